/*
 * Boots the command-line program: it sets up console logging, parses the arguments, records
 * platform facts in ApplicationData and loads the benchmark test data. It then builds a Spring
 * context around the parsed arguments, runs the runner once, closes the context and exits. Logging
 * must exist before parsing, which logs bad values, and the platform flags are set before the
 * context starts.
 */
package com.nornetec.choroscli;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;

import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.choros.ChorosConfiguration;
import com.nornetec.choros.service.SystemInfoServiceImpl;
import com.nornetec.choros.util.ApplicationData;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The command-line program: parses the arguments, builds the application's Spring context with
 * the command-line runner in it, runs the operations the arguments ask for and exits.
 */
public class ChorosCommandLineApplication {

    private static final String OUTPUT_LOGGER = "command_line";

    public static void main(String[] args) {
        // Set up before parsing, which logs a bad value through the output logger.
        boolean trace = Arrays.asList(args).contains("--trace");
        initLogger(trace);
        Logger log = LoggerFactory.getLogger(OUTPUT_LOGGER);

        ParsedArguments parsedArguments = new ParsedArguments(args);

        // getVersion() caches its flavour from these flags on first use.
        boolean arm = false;
        try {
            // Any exception while detecting the architecture is logged at trace level and treated
            // as non-ARM.
            arm = new SystemInfoServiceImpl().isArmArchitecture();
        } catch (Exception e) {
            log.trace("Arm verification failed", e);
        }
        ApplicationData.setRunningArm(arm);
        // 64-bit is reported only for non-ARM JVMs whose sun.arch.data.model property is "64"; a
        // JVM without the property leaves it false.
        ApplicationData.setRunning64Bit(!arm && "64".equals(System.getProperty("sun.arch.data.model")));
        ApplicationData.setTestRun(parsedArguments.isTestRun());

        TestDb.loadAllBenchmarkTests();

        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.register(ChorosConfiguration.class);
        context.scan(ChorosCommandLineApplication.class.getPackage().getName());
        // The arguments object, already built, is supplied as a bean so the scanned runner can be
        // constructed with it; it has to be registered before refresh().
        context.registerBean(ParsedArguments.class, () -> parsedArguments);
        context.refresh();

        // The runner's @Async listener method puts it behind an interface proxy; run() is called
        // on the runner itself.
        AbstractCommandLineRunner runner = (AbstractCommandLineRunner) AopProxyUtils.getSingletonTarget(
                context.getBean("abstractCommandLineRunner"));
        runner.run();

        context.close();
        // System.exit ends the JVM even if non-daemon threads are still alive, and the exit status
        // is always 0, whatever the runner did.
        System.exit(0);
    }

    /**
     * Whether the benchmark runs without starting its workloads (--testrun).
     */
    public static boolean isTestRun() {
        return ApplicationData.isTestRun();
    }

    /**
     * Only the output logger prints, from INFO up; with --trace every logger prints.
     */
    private static void initLogger(boolean trace) {
        // The cast assumes SLF4J is bound to Logback. Detaching the root appenders discards any
        // appenders configured earlier, so the console appender built here is the only output.
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        PatternLayoutEncoder ple = new PatternLayoutEncoder();
        ple.setContext(lc);
        ple.setPattern("%d{HH:mm:ss.SSS} %-5level %msg%n");
        ple.start();
        ConsoleAppender<ILoggingEvent> console = new ConsoleAppender<>();
        console.setContext(lc);
        console.setEncoder(ple);
        console.start();

        ch.qos.logback.classic.Logger root = lc.getLogger(Logger.ROOT_LOGGER_NAME);
        root.detachAndStopAllAppenders();
        root.addAppender(console);
        // With the root at OFF every other logger is silent by default; with --trace, Spring is
        // held at WARN so its output stays limited.
        root.setLevel(trace ? Level.TRACE : Level.OFF);
        if (trace) {
            lc.getLogger("org.springframework").setLevel(Level.WARN);
        }
        lc.getLogger(OUTPUT_LOGGER).setLevel(trace ? Level.TRACE : Level.INFO);
    }
}
