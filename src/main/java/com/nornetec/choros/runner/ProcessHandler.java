/*
 * Runs a workload executable as a child process and hands its parsed JSON result to a completion
 * callback. `startProcess` writes the settings to a temporary JSON file and launches the binary
 * with `--in`/`--out` paths. It then starts one reader thread each for stdout and stderr. When
 * stdout ends, `readResultAfterRun` parses the result file, calls the callback and deletes both
 * temporary files. `stop` uses the `process` and `stdIn` fields stored by the latest launch, so it
 * must follow `startProcess`.
 */
package com.nornetec.choros.runner;

import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.types.SettingType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.util.JsonUtil;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ProcessHandler implements WorkloadRunner {

  private static final Logger log = LoggerFactory.getLogger(ProcessHandler.class);

  public interface ProcessEvent {

    void onEvent();
  }

  private enum LogLevel {
    INFO,
    ERROR,
    NONE
  }

  /**
   * These fixed settings replace the workload's own settings when `writeSettings` sees the
   * latency-display workload type.
   */
  private static ImmutableList<ConcreteSetting> LATENCY_DISPLAY_SETTINGS = ImmutableList
      .of(
          new ConcreteSetting(SettingType.ONLY_CHECK_SETUP, false),
          new ConcreteSetting(SettingType.SAVE_RAW_DATA, true),
          new ConcreteSetting(SettingType.SCOPE, "Ps2000"),
          new ConcreteSetting(SettingType.WORKLOAD, "DisplayLatencyWorkload"),
          new ConcreteSetting(SettingType.SERIAL, "TTL232R"),
          new ConcreteSetting(SettingType.RENDERER, "DesktopRenderer"));

  /**
   * These are the same as the display settings except for the renderer, and they are used for the
   * VR latency workload type.
   */
  private static ImmutableList<ConcreteSetting> LATENCY_VR_SETTINGS = ImmutableList
      .of(new ConcreteSetting(SettingType.ONLY_CHECK_SETUP, false),
          new ConcreteSetting(SettingType.SAVE_RAW_DATA, true),
          new ConcreteSetting(SettingType.SCOPE, "Ps2000"),
          new ConcreteSetting(SettingType.WORKLOAD, "DisplayLatencyWorkload"),
          new ConcreteSetting(SettingType.SERIAL, "TTL232R"),
          new ConcreteSetting(SettingType.RENDERER, "VrRenderer"));

  /**
   * Both fields are overwritten on every launch, so `stop` acts only on the most recent process.
   */
  private Process process;
  private OutputStream stdIn;

  @Override
  public void startProcess(Workload workload, CompletedEvent completed)
      throws IOException {
    // `findSetting` throws `NoSuchElementException` if the workload has no `LAUNCH_BINARY`
    // setting.
    String launchBinary = findSetting(SettingType.LAUNCH_BINARY, workload.getSettings()).getStringValue();

    File executable = new File(launchBinary);
    // A missing executable reports a null result right away, before any temporary file is created.
    if (!executable.exists()) {
      log.error("Can not find workload executable at {}", launchBinary);
      completed.onEvent(null);
      return;
    }
    File settingsFile = File.createTempFile("fm-workload-", ".json");
    File resultFile = File.createTempFile("fm-result-", ".json");
    // The result file is deleted so that its existence after the run shows the workload wrote it.
    // If the delete fails, the empty file remains, and `readResult` can no longer return
    // `NO_RESULT_PRODUCED`.
    if (!resultFile.delete()) {
      log.warn("failed to delete new temporary file, this disables no result detection.");
    }

    // If the launch fails before both reader threads start, the `finally` block deletes the
    // temporary files. Once the threads are running, `readResultAfterRun` owns that cleanup
    // instead.
    boolean threadsStarted = false;
    try {
      writeSettings(workload, settingsFile);
      String[] launchCommand = {launchBinary, "--in", settingsFile.getAbsolutePath(), "--out",
          resultFile.getAbsolutePath()};
      // A null environment makes the child inherit this JVM's environment. The working directory
      // is the executable's own folder.
      String[] environment = null;
      File workingDirectory = executable.getParentFile();

      log.trace("launching workload");
      log.trace("  working directory: {}", workingDirectory.getCanonicalPath());
      log.trace("         executable: {}", executable.getCanonicalPath());
      log.trace("           settings: {}", settingsFile.getCanonicalPath());
      log.trace("             result: {}", resultFile.getCanonicalPath());

      Process process = Runtime.getRuntime()
          .exec(launchCommand, environment, workingDirectory);
      stdIn = process.getOutputStream();
      // The completion path is tied to stdout reaching end of stream, which normally happens when
      // the process exits.
      new Thread(
          () -> read(process.getInputStream(), LogLevel.INFO,
              () -> readResultAfterRun(completed, resultFile, settingsFile)),
          "standard-out-reader").start();
      // Stderr is also logged at `INFO` level but triggers nothing when it closes.
      new Thread(
          () -> read(process.getErrorStream(), LogLevel.INFO, this::nop),
          "standard-err-reader").start();
      threadsStarted = true;

      this.process = process;
    } finally {
      if (!threadsStarted) {
        if (!settingsFile.delete()) {
          log.warn("failed to delete temporary file in {}", settingsFile.getAbsolutePath());
        }
        if (!resultFile.delete()) {
          log.warn("failed to delete temporary file in {}", resultFile.getAbsolutePath());
        }
      }

    }
  }

  /**
   * This runs on the stdout reader thread. Both temporary files are removed even if the callback
   * throws.
   */
  private void readResultAfterRun(CompletedEvent completed, File resultFile, File settingsFile) {
    try {
      completed.onEvent(readResult(resultFile));
    } finally {
      if (settingsFile.exists()) {
        if (!settingsFile.delete()) {
          log.warn("failed to delete temporary file in {}", settingsFile.getAbsolutePath());
        }
      }
      if (resultFile.exists()) {
        if (!resultFile.delete()) {
          log.warn("failed to delete temporary file in {}", resultFile.getAbsolutePath());
        }
      }
    }
  }

  @Nonnull
  private WorkloadRunResult readResult(File resultFile) {
    // A result file that is absent or unreadable means the workload wrote nothing.
    if (!resultFile.exists() || !resultFile.canRead()) {
      log.error("workload produced no result");
      return WorkloadRunResult.NO_RESULT_PRODUCED;
    }

    try {
      log.trace("reading workload result {}",
          Joiner.on("\n").join(Files.readAllLines(resultFile.toPath(), Charsets.UTF_8)));
      // Any parse failure, of any exception type, is mapped to `OUTPUT_FORMAT_WAS_FAULTY`, and the
      // raw file contents are traced.
      return JsonUtil.deserialize(WorkloadRunResult.class, resultFile);
    } catch (Exception e) {
      log.trace("Unable to parse workload result, marking as error.", e);
      log.trace("extended run error", e);
      try {
        log.trace(
            Joiner.on("\n").join(Files.readAllLines(resultFile.toPath(), Charsets.UTF_8)));
      } catch (IOException e1) {
        e1.printStackTrace();
      }
      log.trace("workload produced faulty result");
      return WorkloadRunResult.OUTPUT_FORMAT_WAS_FAULTY;
    }

  }

  private void writeSettings(Workload workload, File settingsFile) {
    try (FileOutputStream fout = new FileOutputStream(settingsFile)) {
      // `Collectors.toMap` throws `IllegalStateException` on two settings with the same raw name,
      // and `NullPointerException` on a null value.
      Optional<Map<?, ?>> settingsMap = Optional.empty();
      if (workload.getType() == WorkloadType.VRMARK_LATENCY_DISPLAY_DEFAULT) {
        settingsMap = Optional.of(LATENCY_DISPLAY_SETTINGS.stream()
            .collect(Collectors.toMap(ConcreteSetting::getRawName, ConcreteSetting::getValue)));
      } else if (workload.getType() == WorkloadType.VRMARK_LATENCY_VR_DEFAULT) {
        settingsMap = Optional.of(LATENCY_VR_SETTINGS.stream()
            .collect(Collectors.toMap(ConcreteSetting::getRawName, ConcreteSetting::getValue)));
      } else {
        settingsMap = Optional.of(workload.getSettings().stream()
            .collect(Collectors.toMap(ConcreteSetting::getRawName, ConcreteSetting::getValue)));
        // For ordinary workloads, the `launch_binary` entry is removed so the executable path is
        // not written into the settings file.
        settingsMap.get().remove("launch_binary");
      }

      JsonUtil.getCommonMapper().writeValue(fout, settingsMap.orElse(ImmutableMap.of()));
      log.trace("settings sent to workload\n{}",
          JsonUtil.serializeObjectToPrettyJsonString(settingsMap.get()));
    } catch (IOException e) {
      // A write failure is only logged, and `startProcess` still launches the workload with
      // whatever the file holds.
      log.error("could not write settings to file {}", settingsFile.getAbsolutePath(), e);
    }
  }

  private void nop() {
  }

  private ConcreteSetting findSetting(SettingType type,
      ImmutableList<ConcreteSetting> settings) {
    // The first setting of the matching type wins, and `get()` throws when none matches.
    return settings.stream().filter(c -> c.getType() == type).findFirst().get();
  }

  public void read(InputStream stream, LogLevel level, ProcessEvent closed) {
    byte[] array = new byte[1024];
    int read;
    try {
      // The stream is read in chunks of up to 1024 bytes until it ends. Each chunk is split on
      // `"\n"`, so a 1500-byte line is logged as two entries of 1024 and 476 bytes.
      while ((read = stream.read(array)) > 0) {
        // With `NONE`, the stream is still drained but nothing is logged, so the child never
        // blocks on a full pipe.
        if (level == LogLevel.NONE) {
          continue;
        }
        String txt = new String(array, 0, read, Charsets.UTF_8);
        List<String> strings = Arrays.asList(txt.split("\n"));
        strings.stream()
            .filter(s -> !s.isEmpty())
            .map(s -> String.format("workload: %s", s))
            .forEach(log::info);
      }
    } catch (IOException e) {
      log.error("stdOut failed", e);
    }
    // The close callback fires even after a read error, so the completion path still runs.
    closed.onEvent();
  }


  private String trimTrailingLinefeed(String s) {
    if (s.endsWith("\r\n")) {
      return s.substring(0, s.length() - 2);
    }
    if (s.endsWith("\n")) {
      return s.substring(0, s.length() - 1);
    }
    return s;
  }

  /**
   * Killing the process ends its stdout, which normally lets the reader thread run the result
   * handling with whatever result file exists.
   */
  public void stop() {
    close(stdIn);
    process.destroyForcibly();
  }

  private void close(Closeable stream) {
    try {
      stream.close();
    } catch (IOException e) {
      // Close failures are logged and otherwise ignored, so `stop` still goes on to kill the
      // process.
      log.error("failed to close stream");
    }
  }
}
