/*
 * Launches the application in a child JVM with the test's classpath and a fresh user.home and temp
 * dir, then talks to it over HTTPS and its websocket through UiClient. Each test builds a command
 * with application(), and start() records the process for cleanup and writes its combined output
 * to a temp file. port() then polls that file until the listening line appears. Tests cover
 * serving the page, stopping through standard input, moving DLCs from an older folder and Steam
 * mode run through a Python launcher script.
 */
package com.nornetec.choros.server;

import com.nornetec.choros.ChorosApplication;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import static com.nornetec.choros.server.UiClient.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * ChorosApplication started as the README starts it, in a process of its own (its settings are
 * per process) with user.home in a temp folder: it prints where it listens, serves the UI page,
 * answers on the websocket and stops on q. Steam mode is started by the Steam launcher stand-in.
 */
public class ChorosApplicationStartTest {

    /**
     * Group 1 captures the port; the address is always loopback.
     */
    private static final Pattern LISTENING = Pattern.compile("Choros listening at https://127\\.0\\.0\\.1:(\\d+)/view\\.html");

    @Rule
    public Timeout timeout = Timeout.seconds(120);
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<Process> started = new ArrayList<>();
    private File output;
    private File home;

    @After
    public void stopWhatIsLeft() {
        for (Process process : started) {
            // Killing descendants as well ends processes the started one spawned, such as the
            // application the Steam test passes to its launcher after --.
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
        }
    }

    private Process start(List<String> command) throws Exception {
        // Reassigned on every start, and port reads the latest file, so processes must be started
        // and awaited one at a time.
        output = tmp.newFile();
        // Merging stderr into stdout finds the listening line whichever stream prints it.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
        started.add(process);
        return process;
    }

    private List<String> application(String... arguments) throws Exception {
        // Reassigned on every call; the DLC test places files in home after application() and
        // before start.
        home = tmp.newFolder();
        // The JVM from java.home and the test's classpath run the classes under test, while
        // user.home and java.io.tmpdir point into the new folder.
        List<String> command = Lists.newArrayList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-Djava.io.tmpdir=" + home, "-cp", System.getProperty("java.class.path"),
                ChorosApplication.class.getName(), "--hosted");
        command.addAll(ImmutableList.copyOf(arguments));
        return command;
    }

    private int port(Process process) throws Exception {
        while (true) {
            // Rereads the whole output every 200 ms until the listening line is found or the
            // process has ended.
            Matcher listening = LISTENING.matcher(new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
            if (listening.find()) {
                return Integer.parseInt(listening.group(1));
            }
            assertTrue("ended before listening", process.isAlive());
            Thread.sleep(200);
        }
    }

    @Test
    public void startsServesAndStopsOnQ() throws Exception {
        File result = tmp.newFile("result.zip");
        Process application = start(application(result.getPath()));
        try (UiClient ui = new UiClient(port(application))) {
            assertTrue(ui.get("/view.html").body().contains(" Basic Edition</title>"));

            // the file named on the command line is opened at /ready, but only for a licence above BASIC
            ui.send("/v1/result", "/ready", 7);
            Thread.sleep(1000);
            ui.send("/v1/license", "/status", 8);
            JsonNode first = ui.next();
            // The failure message shows the whole reply.
            assertEquals(first.toString(), "LICENSE_STATE", first.path("type").asText());
        }

        // the first line on standard input goes to the Steam service's reader, which drops it
        OutputStream input = application.getOutputStream();
        // q is written every 500 ms until the process exits, because the first line is dropped.
        while (!application.waitFor(500, TimeUnit.MILLISECONDS)) {
            input.write("q\n".getBytes(StandardCharsets.US_ASCII));
            input.flush();
        }
        assertEquals(1, application.exitValue());
    }

    /**
     * DLCs installed under the old company folder before the start: the discovery moves them to
     * the current one, where the DLC client then finds them installed.
     */
    @Test
    public void discoveryMovesTheOldCompanyFoldersDlcsToTheCurrentOne() throws Exception {
        // Called first so home exists before the old folder's files are written into it.
        List<String> command = application();
        File old = new File(home, ".chops/Nornetec/DM/chops");
        // The manifest's size and SHA-256 hex are computed from these same bytes, so the installed
        // file matches its manifest entry.
        byte[] workload = "#!/bin/sh\n".getBytes(StandardCharsets.US_ASCII);
        Files.createDirectories(new File(old, "dlc/night-raid-test/bin").toPath());
        Files.write(new File(old, "dlc/night-raid-test/bin/workload").toPath(), workload);
        // the manifest that installing the DLC wrote
        Files.createDirectories(new File(old, "manifests").toPath());
        Files.write(new File(old, "manifests/night-raid-test.json").toPath(), ("{\"key\": {\"name\": \"night-raid-test\", \"version\": \"1.0.0.0\"}, "
                + "\"chopsFiles\": [{\"path\": \"bin/workload\", \"size\": " + workload.length + ", \"hash\": \"" + Hashing.sha256().hashBytes(workload) + "\"}]}")
                .getBytes(StandardCharsets.US_ASCII));
        try (UiClient ui = new UiClient(port(start(command)))) {
            ui.send("/v1/chops", "/discovery", 7);
            // Skips CHOPS_STATE messages until one lists at least one DLC.
            JsonNode state = ui.next("CHOPS_STATE", message -> message.path("payload").path("dlcs").size() > 0).path("payload");
            assertEquals("FIXED_INSTALL", find(state.path("dlcs"), "dlcName", "night-raid-test").path("installState").asText());
        }
        // After the UI client closes, the workload is in the current folder and the old folder is
        // gone.
        assertTrue(new File(home, ".chops/UL/DM/chops/dlc/night-raid-test/bin/workload").isFile());
        assertFalse(old.exists());
    }

    @Test
    public void steamModeReportsItsDlcState() throws Exception {
        File steam = tmp.newFolder("steam");
        // The launcher script comes first, and the application's own command follows after --.
        List<String> command = Lists.newArrayList("python3", "stubs/steam-launcher", "--");
        command.addAll(application("--steam", "--steam_dlc_dir=" + new File(steam, "dlc"), "--steam_data_dir=" + new File(steam, "data")));
        Process launcher = start(command);
        try (UiClient ui = new UiClient(port(launcher))) {
            ui.send("/v1/chops", "/", 7);
            // Waits for the reply carrying the id sent above.
            JsonNode state = ui.next("CHOPS_STATE", message -> message.path("messageId").asLong() == 7).path("payload");
            // the launcher stand-in answers for a Steam user who bought nothing
            for (String dlc : new String[] {"time-spy-test", "fire-strike-test", "night-raid-test"}) {
                assertEquals(state.toString(), "NOT_AVAILABLE", find(state.path("dlcStates"), "chopsDlcName", dlc).path("state").asText());
            }
        }

        // the application stops when its standard input ends, and the launcher with it
        launcher.getOutputStream().close();
        assertTrue(launcher.waitFor(30, TimeUnit.SECONDS));
    }
}
