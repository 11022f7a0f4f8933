/*
 * Runs one workload as a child process and turns its exit into a WorkloadRunResult. startProcess
 * works on the caller's thread: it finds the executable, reserves a unique result path and
 * serializes the settings. Only then does it start a named thread, which runs the process and
 * calls the CompletedEvent once with the outcome. In run, a caught exception wins over a STATUS
 * line, which wins over a missing result file; only when none of these applies is the file parsed.
 */
package com.nornetec.choros.runner;

import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.util.JsonUtil;
import com.nornetec.arielle.util.Pair;
import com.nornetec.choros.util.ApplicationData;
import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Launches the workloads that are not in WorkloadType.NEW_INTERFACE_WORKLOADS. The protocol:
 * <ul>
 * <li>the executable (the LAUNCH_BINARY setting) starts in its own directory, after the
 * pre-workload delay, as {@code <executable> --result <LocalAppData>/UL/<product>/<n>.tempresult};
 * <li>its standard input gets the workload's settings as one JSON object keyed by raw name (the
 * launch binary left out), and is then closed;
 * <li>it prints progress steps (WorkloadEventType names) on standard output, which are logged, and
 * writes its XML result to the --result file, which StreamingResultParser reads;
 * <li>a workload that cannot run prints {@code STATUS ERROR <message>} or
 * {@code STATUS CANCEL <message>} instead of writing a result.
 * </ul>
 * The result is reported once the process has exited, from a thread of its own.
 */
public class StdInOutProcessHandler implements WorkloadRunner {

  private static final Logger log = LoggerFactory.getLogger(StdInOutProcessHandler.class);
  private static final String STATUS_PREFIX = "STATUS ";

  @Override
  public void startProcess(Workload workload, CompletedEvent completed) throws IOException {
    // The first LAUNCH_BINARY setting wins. With none, the path is empty and fails the isFile
    // check below.
    String launchBinary = workload.getSettings().stream()
        .filter(s -> s.getType() == SettingType.LAUNCH_BINARY)
        .map(ConcreteSetting::getStringValue)
        .findFirst().orElse("");
    File executable = new File(launchBinary);
    if (!executable.isFile()) {
      log.error("Can not find workload executable at {}", launchBinary);
      // Reported on the caller's thread with a null result; no process or thread is started.
      completed.onEvent(null);
      return;
    }
    Path resultDir = Paths.get(ApplicationData.getLocalAppData(), "UL",
        ApplicationData.getProduct().getName());
    Files.createDirectories(resultDir);
    // createTempFile is used only to get a name that no other run holds in this directory.
    File resultFile = File.createTempFile("workload-", ".tempresult", resultDir.toFile());
    // The result file must not exist until the workload writes it.
    Files.delete(resultFile.toPath());
    // Serialized before the thread starts, so settings that cannot be written throw IOException to
    // the caller instead of failing inside the thread.
    byte[] settings = JsonUtil.getCommonMapper().writeValueAsBytes(settingsOf(workload));

    // The thread is named after the workload type, and whatever run returns goes to the callback.
    new Thread(() -> completed.onEvent(run(workload, executable, settings, resultFile)),
        "workload-" + workload.getType()).start();
  }

  private Map<String, Object> settingsOf(Workload workload) {
    Map<String, Object> settings = new LinkedHashMap<>();
    for (ConcreteSetting setting : workload.getSettings()) {
      if (setting.getType() != SettingType.LAUNCH_BINARY) {
        // Settings keep their order; a raw name seen twice keeps its last value.
        settings.put(setting.getRawName(), setting.getValue());
      }
    }
    return settings;
  }

  private WorkloadRunResult run(Workload workload, File executable, byte[] settings,
      File resultFile) {
    String status = null;
    Instant start;
    try {
      // The delay is in milliseconds, as Thread.sleep takes. start is taken after it, so the time
      // base handed to the parser excludes the delay.
      Thread.sleep(ApplicationData.getPreWorkloadDelay());
      start = Instant.now();
      // Standard error is merged into standard output, so one reader drains both and neither pipe
      // can fill and stall the process.
      Process process = new ProcessBuilder(executable.getAbsolutePath(), "--result",
          resultFile.getAbsolutePath())
          .directory(executable.getParentFile())
          .redirectErrorStream(true)
          .start();
      // Closing standard input after the settings tells the workload it has received the whole
      // JSON object.
      try (OutputStream stdIn = process.getOutputStream()) {
        stdIn.write(settings);
      }
      try (BufferedReader stdOut = new BufferedReader(
          new InputStreamReader(process.getInputStream(), Charsets.UTF_8))) {
        String line;
        // Reads until the process closes its output. If several STATUS lines appear, the last one
        // counts.
        while ((line = stdOut.readLine()) != null) {
          log.info("workload: {}", line);
          if (line.startsWith(STATUS_PREFIX)) {
            status = line.substring(STATUS_PREFIX.length());
          }
        }
      }
      // Output has ended, so waitFor normally returns at once. The exit code is only logged and
      // does not affect the result.
      log.trace("workload exited with {}", process.waitFor());
    } catch (IOException | InterruptedException e) {
      log.error("could not run workload {}", executable, e);
      if (e instanceof InterruptedException) {
        // Restores the interrupt flag that catching the exception cleared, so the thread's owner
        // can still see it.
        Thread.currentThread().interrupt();
      }
      // Any partial result file is removed so that it cannot be read later.
      resultFile.delete();
      return statusResult(workload, "ERROR " + e.getMessage());
    }
    // A status overrides any result file the workload may have written, and that file is deleted.
    if (status != null) {
      resultFile.delete();
      return statusResult(workload, status);
    }
    if (!resultFile.exists()) {
      log.error("workload produced no result");
      return WorkloadRunResult.NO_RESULT_PRODUCED;
    }
    Pair<Boolean, WorkloadRunResult> parsed =
        StreamingResultParser.parse(resultFile, workload.getType(), start);
    // A parse that reports failure in its first element maps to OUTPUT_FORMAT_WAS_FAULTY;
    // otherwise the parsed result is returned.
    return parsed.first ? parsed.second : WorkloadRunResult.OUTPUT_FORMAT_WAS_FAULTY;
  }

  /**
   * A result with no outputs from a status line such as "CANCEL no hardware attached".
   */
  private WorkloadRunResult statusResult(Workload workload, String status) {
    // Splits at the first space only: "CANCEL no hardware attached" gives code CANCEL and message
    // "no hardware attached".
    String[] parts = status.split(" ", 2);
    WorkloadStatus.WorkloadStatusCode code;
    try {
      code = WorkloadStatus.WorkloadStatusCode.valueOf(parts[0]);
    } catch (IllegalArgumentException e) {
      // A first word that is not a status code, such as "FAILED x", is treated as ERROR.
      code = WorkloadStatus.WorkloadStatusCode.ERROR;
    }
    WorkloadRunResult result = new WorkloadRunResult();
    // The metadata version here is always 1.0, whatever the workload.
    result.setWorkload(new WorkloadMetadata(workload.getType().getName(), new Version("1.0")));
    // With no space, the whole status is the message: "ERROR" gives code ERROR and message
    // "ERROR".
    result.setStatus(new WorkloadStatus(code, parts.length > 1 ? parts[1] : status));
    return result;
  }
}
