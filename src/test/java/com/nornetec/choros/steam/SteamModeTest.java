/*
 * Checks Steam mode end to end by starting the application's context in child JVMs and reading
 * what they print. javaCommand builds each child's command line from the current JVM and class
 * path with a fresh user.home. The probes' main methods build the context and print lines prefixed
 * with PROBE, which the tests parse. Steam talks to the child over its standard streams: the child
 * prints a line such as STEAM COMMAND:getTicket and expects a ticket: line on its input. One test
 * answers these requests itself; another leaves them to the python launcher script.
 */
package com.nornetec.choros.steam;

import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.choros.ChorosConfiguration;
import com.nornetec.choros.apis.ChopsApi;
import com.nornetec.choros.model.state.ProductState;
import com.nornetec.choros.service.ProductStateService;
import com.nornetec.choros.steam.model.SteamDlcState;
import com.nornetec.choros.steam.service.SteamService;
import com.nornetec.choros.util.ApplicationData;
import com.google.common.collect.ImmutableList;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Steam mode is set for a whole process, so the application's context runs in a process of its own,
 * started by the Steam launcher stand-in as Steam starts the application.
 */
public class SteamModeTest {

    /**
     * Each wait on a child below is shorter than this 60-second limit, so a hanging child fails
     * its own assertion and is killed in its finally block before the rule stops the test.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * Builds the application's context in Steam mode, as ChorosApplication does for --steam, and
     * prints what the Steam service and the product state report.
     */
    public static class Probe {
        public static void main(String[] args) {
            // args[0] and args[1] are the two folders the tests name under the child's home. The
            // Steam settings are set before anything else, so the context below is built in Steam
            // mode.
            ApplicationData.setSteamSettings(args[0], args[1]);
            TestDb.loadAllBenchmarkTests();
            // Set before the context is created, since the beans are built inside the constructor
            // on the next line.
            ChorosConfiguration.systemInfoDisabled = true;
            AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ChorosConfiguration.class);
            SteamService steam = context.getBean(SteamService.class);
            // Prints only whether the ticket is non-empty, so the ticket's text never reaches the
            // assertions. aTicketAnsweredEmptyIsAskedForAgainAndWaitedFor expects true even though
            // the first answer it gives is empty.
            System.out.println("PROBE ticket " + !steam.getTicket().isEmpty());
            // One line per DLC, in the order getDlcStates returns them: its name, the state Steam
            // reports and the install state the Steam service gives for that name.
            for (SteamDlcState dlc : steam.getState().getDlcStates()) {
                System.out.println("PROBE dlc " + dlc.getChopsDlcName() + " " + dlc.getState() + " " + steam.getChopsInstallState(dlc.getChopsDlcName()));
            }
            // Asks the product state service for the state of the client that ChopsApi returns,
            // then reads the install state of the first benchmark belonging to the time-spy-test
            // DLC.
            ProductState product = context.getBean(ProductStateService.class).getProductState(context.getBean(ChopsApi.class).getChopsClient().getState());
            System.out.println("PROBE test " + product.findFirstBenchmarkForDlc("time-spy-test").getInstallState());
            // Ends the JVM explicitly, because the context here is never closed. Only
            // ClosingProbe's case, outside Steam, is tested to end when main returns.
            System.exit(0);
        }
    }

    /**
     * Builds the application's context outside Steam and closes it again, then returns from main.
     */
    public static class ClosingProbe {
        public static void main(String[] args) {
            TestDb.loadAllBenchmarkTests();
            ChorosConfiguration.systemInfoDisabled = true;
            // Closing the context at once leaves main with nothing more to do, so the process
            // should end by itself; outsideSteamTheProcessEndsWhenMainReturns asserts that it
            // does.
            new AnnotationConfigApplicationContext(ChorosConfiguration.class).close();
        }
    }

    /**
     * The command that runs a class of this test's class path in a Java process of its own, with
     * its home in the given folder.
     */
    private static List<String> javaCommand(File home, Class<?> main, String... args) {
        // The child reuses this JVM's java binary and class path, so the probes and the
        // application classes load as they do in the test. Wrapping the immutable list in an
        // ArrayList lets the probe's arguments be appended after the class name.
        List<String> command = new ArrayList<>(ImmutableList.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(Arrays.asList(args));
        return command;
    }

    @Test
    public void outsideSteamTheProcessEndsWhenMainReturns() throws Exception {
        File home = Files.createTempDirectory("closing-home").toFile();
        // its standard input stays open, as the parent process's does
        Process program = new ProcessBuilder(javaCommand(home, ClosingProbe.class))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            // waitFor returns false if the child is still alive after 40 seconds, which would mean
            // something in the context kept it running after main returned.
            assertTrue(program.waitFor(40, TimeUnit.SECONDS));
        } finally {
            // Also runs when the wait succeeds, where it has no effect. Otherwise it kills a child
            // that is still running, so the child does not outlive the test.
            program.destroyForcibly();
        }
    }

    @Test
    public void aTicketAnsweredEmptyIsAskedForAgainAndWaitedFor() throws Exception {
        File home = Files.createTempDirectory("steam-home").toFile();
        // Started directly, with no launcher in between, so this test reads the child's Steam
        // commands and writes the replies itself.
        Process program = new ProcessBuilder(javaCommand(home, Probe.class, new File(home, "steam-dlc").getPath(),
                new File(home, "steam-data").getPath())).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // this test is the launcher: its first ticket is empty, later ones take a while
        int asked = 0;
        String report = null;
        // Replies are written as UTF-8 lines and flushed one at a time, since the child waits for
        // each answer before going on.
        Writer input = new OutputStreamWriter(program.getOutputStream(), StandardCharsets.UTF_8);
        try (BufferedReader output = new BufferedReader(new InputStreamReader(program.getInputStream(), StandardCharsets.UTF_8))) {
            while (report == null) {
                String line = output.readLine();
                if ("STEAM COMMAND:getTicket".equals(line)) {
                    // The post-increment counts this request. The first request moves asked from 0
                    // to 1 and is answered at once with an empty ticket. Every later request waits
                    // a second and gets a non-empty ticket.
                    if (asked++ > 0) {
                        Thread.sleep(1000);
                    }
                    // Writing can fail once the child has stopped reading or has ended. The
                    // failure is ignored because the report line may still be in the output
                    // waiting to be read.
                    try {
                        input.write(asked == 1 ? "ticket:\n" : "ticket:abc\n");
                        input.flush();
                    } catch (IOException ended) {
                        // it has given up asking and reported
                    }
                } else if (line.startsWith("PROBE ticket ")) {
                    // Only the ticket line is awaited. The DLC lines that follow are never read,
                    // and the finally block kills the child.
                    report = line;
                }
            }
        } finally {
            program.destroyForcibly();
        }
        assertEquals("PROBE ticket true", report);
    }

    @Test
    public void steamModeReportsNoDlcOwned() throws Exception {
        File home = Files.createTempDirectory("steam-home").toFile();
        // The launcher script takes the child's command after the -- and runs it, answering its
        // Steam commands as the previous test does by hand.
        List<String> command = new ArrayList<>(ImmutableList.of("python3", "stubs/steam-launcher", "--"));
        command.addAll(javaCommand(home, Probe.class, new File(home, "steam-dlc").getPath(), new File(home, "steam-data").getPath()));
        Process launcher = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        List<String> report;
        try (BufferedReader output = new BufferedReader(new InputStreamReader(launcher.getInputStream(), StandardCharsets.UTF_8))) {
            // Reads to the end of the stream. substring(6) drops the six characters of the PROBE
            // prefix and its space.
            report = output.lines().filter(line -> line.startsWith("PROBE ")).map(line -> line.substring(6)).collect(Collectors.toList());
        }
        // Checked only after the output has been read to the end, so the child never blocks on a
        // full output pipe while this waits.
        assertTrue(launcher.waitFor(50, TimeUnit.SECONDS));

        // the launcher hands out a ticket, but Steam knows of nothing bought: no DLC is there
        assertEquals(ImmutableList.of("ticket true",
                "dlc time-spy-test NOT_AVAILABLE NOT_AVAILABLE",
                "dlc fire-strike-test NOT_AVAILABLE NOT_AVAILABLE",
                "dlc night-raid-test NOT_AVAILABLE NOT_AVAILABLE",
                "test NOT_AVAILABLE"), report);
        // exitValue is read only after waitFor has returned true; before the process ends it would
        // throw.
        assertEquals(0, launcher.exitValue());
    }
}
