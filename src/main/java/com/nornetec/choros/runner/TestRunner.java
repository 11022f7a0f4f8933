/*
 * Writes a workload's settings to a text file in the system temp folder, one "name,value" line per
 * setting sorted by raw name, then calls the callback. It produces no measurement, so the callback
 * always receives NO_RESULT_PRODUCED, whether or not the write succeeded.
 */
package com.nornetec.choros.runner;

import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Workload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TestRunner implements WorkloadRunner {

  private static final Logger logger = LoggerFactory.getLogger(TestRunner.class);

  private static final File TEMP_FOLDER = new File(System.getProperty("java.io.tmpdir"));

  @Override
  public void startProcess(Workload settings, CompletedEvent completed) throws IOException {

    // The name comes from the workload type, so each run of the same type replaces the previous
    // file.
    File file = new File(TEMP_FOLDER, String.format("%s.txt", settings.getType()));
    if (file.exists()) {
      // A failed delete is only logged; FileOutputStream below truncates an existing file anyway.
      if (!file.delete()) {
        logger.error("Could not delete file {}", file);
      }
    }

    try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
      // Sorting a copy leaves the workload's own list untouched; compareTo is case-sensitive, so
      // "Zeta" sorts before "alpha".
      List<ConcreteSetting> workloadSettings = new ArrayList<>(settings.getSettings());
      workloadSettings.sort((s1, s2) -> s1.getRawName().compareTo(s2.getRawName()));
      workloadSettings.forEach((setting) -> {

        String row = String.format("%s,%s\n", setting.getRawName(), setting.getStringValue());

        // The forEach lambda cannot throw IOException, so a write failure is rethrown unchecked,
        // ends the loop and is caught below.
        try {
          writer.write(row);
        } catch (IOException ioe) {
          throw new RuntimeException();
        }
      });
    } catch (RuntimeException rte) {
      logger.error("Could not write settings for testing to file {}", file.getAbsolutePath());

    } catch (Exception e) {
      logger.error("Could not write settings for testing to file {}", file.getAbsolutePath());
    }
    completed.onEvent(WorkloadRunResult.NO_RESULT_PRODUCED);
  }
}
