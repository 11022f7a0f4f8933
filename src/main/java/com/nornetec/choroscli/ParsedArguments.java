/*
 * Turns the raw argument array into an ordered list of operations plus typed accessors for every
 * option value, all worked out once in the constructor. Only long options are defined, and numeric
 * options are checked up front. A parse failure or an inconsistent combination replaces the
 * operation list with a single ERROR. No options, --help or a stray argument give PRINT_HELP. The
 * accessors read the stored CommandLine and return null or false when parsing produced none.
 */
package com.nornetec.choroscli;

import com.google.common.collect.ImmutableList;

import java.io.PrintWriter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The command line, parsed once into the operations to run and their values. It is the Spring
 * bean the runner is built with (ChorosCommandLineApplication registers it).
 */
public class ParsedArguments {

    /**
     * Shares the output logger's name, so its error messages are printed at the default level of
     * INFO and up.
     */
    private static final Logger log = LoggerFactory.getLogger("command_line");

    /**
     * Why the command line cannot be carried out.
     */
    public enum ArgumentError {
        /** A result package is given but neither an export file nor online publishing. */
        INPUT_OR_OUTPUT_MUST_BE_DEFINED,
        /** An export, output or online publishing is asked for with no result package or definition. */
        INPUT_OR_DEFINITION_MUST_BE_DEFINED,
        /** A value is missing or not a number. */
        INVALID_ARGUMENT
    }

    /**
     * Every option is long-only (--name); flags take no value and value options take exactly one.
     * This set is also what printHelp lists.
     */
    private static final Options OPTIONS = new Options()
            .addOption(flag("help", "print this help"))
            .addOption(value("definition", "file", "run the benchmark the definition file describes"))
            .addOption(value("out", "file", "where the benchmark run writes its result package (a file, or a folder when looping)"))
            .addOption(value("loop", "count", "run the benchmark this many times, 0 for ever (default 1)"))
            .addOption(value("gpucount", "count", "the number of GPUs the benchmark uses (default 1)"))
            .addOption(flag("systeminfo", "scan the system information into the result"))
            .addOption(flag("systeminfomonitoring", "record hardware monitoring during the run"))
            .addOption(flag("audio", "play the benchmark's audio"))
            .addOption(flag("debuglog", "have the workload write its debug log"))
            .addOption(value("scalingmode", "mode", "the scaling mode setting of the run"))
            .addOption(value("featurelevel", "level", "the DirectX feature level setting of the run"))
            .addOption(value("in", "file", "a result package to export or publish"))
            .addOption(value("export", "file", "export the result (--in, or the run's) as XML to this file"))
            .addOption(flag("online", "publish the result online"))
            .addOption(value("register", "key", "register a licence key"))
            .addOption(flag("unregister", "unregister the licence keys in use"))
            .addOption(value("install", "folder", "install the DLCs in a sideload folder (or the folder of a file)"))
            .addOption(flag("uninstall", "uninstall all DLCs"))
            .addOption(flag("migrate", "move DLCs from the old install location"))
            .addOption(value("language", "language", "change the application's language"))
            .addOption(value("chopspath", "folder", "move the DLCs to this folder"))
            .addOption(flag("testrun", "run without starting the workloads"))
            .addOption(flag("trace", "log everything"));

    /**
     * Null when the parser itself threw; it stays set when only a count was rejected. The value
     * and flag accessors guard on null.
     */
    private final CommandLine line;
    /**
     * Never empty: either the requested operations in execution order, or exactly ERROR, or
     * exactly PRINT_HELP.
     */
    private final ImmutableList<CommandLineOperation> operations;
    /**
     * The first unknown option or the first leftover positional argument; when set, no operations
     * are collected, so the list becomes PRINT_HELP.
     */
    private final String unrecognizedOption;
    private final ArgumentError error;
    private final int loopCount;
    private final int gpuCount;

    public ParsedArguments(String[] args) {
        CommandLine parsed = null;
        String unrecognized = null;
        ArgumentError foundError = null;
        int loops = 1;
        int gpus = 1;
        try {
            parsed = new DefaultParser().parse(OPTIONS, args);
            // intValue throws ParseException on a non-number, which lands in the ParseException
            // catch below and gives INVALID_ARGUMENT.
            loops = intValue(parsed, "loop", 1);
            gpus = intValue(parsed, "gpucount", 1);
            // Leftover tokens, for example a bare word after the options, are reported like an
            // unknown option, using the first one.
            if (!parsed.getArgList().isEmpty()) {
                unrecognized = parsed.getArgList().get(0);
            }
        } catch (UnrecognizedOptionException e) {
            unrecognized = e.getOption();
        } catch (ParseException e) {
            // Covers a missing value for a value option and the non-numeric counts that intValue
            // rejects.
            log.error(e.getMessage());
            foundError = ArgumentError.INVALID_ARGUMENT;
        }

        ImmutableList.Builder<CommandLineOperation> ops = ImmutableList.builder();
        // Operations are collected only when parsing succeeded with at least one option and no
        // --help; otherwise the list falls through to PRINT_HELP or ERROR below.
        if (foundError == null && unrecognized == null && parsed.getOptions().length > 0 && !parsed.hasOption("help")) {
            // The order of these calls is the execution order, whatever the order on the command
            // line: "--register K --uninstall" gives [UNINSTALL, REGISTER].
            add(ops, parsed, "chopspath", CommandLineOperation.CHOPS_PATH_CHANGE);
            add(ops, parsed, "migrate", CommandLineOperation.MIGRATE_DLCS);
            add(ops, parsed, "uninstall", CommandLineOperation.UNINSTALL);
            add(ops, parsed, "install", CommandLineOperation.INSTALL_SIDELOADABLES);
            add(ops, parsed, "language", CommandLineOperation.CHANGE_LANGUAGE);
            add(ops, parsed, "unregister", CommandLineOperation.UNREGISTER);
            add(ops, parsed, "register", CommandLineOperation.REGISTER);
            // A definition takes precedence: with --definition, the options --in, --export and
            // --online add no operations of their own.
            if (parsed.hasOption("definition")) {
                ops.add(CommandLineOperation.RUN_BENCHMARK);
            } else if (parsed.hasOption("in")) {
                add(ops, parsed, "export", CommandLineOperation.EXPORT);
                add(ops, parsed, "online", CommandLineOperation.ONLY_PUBLISH);
                if (!parsed.hasOption("export") && !parsed.hasOption("online")) {
                    foundError = ArgumentError.INPUT_OR_OUTPUT_MUST_BE_DEFINED;
                }
            } else if (parsed.hasOption("export") || parsed.hasOption("online") || parsed.hasOption("out")) {
                foundError = ArgumentError.INPUT_OR_DEFINITION_MUST_BE_DEFINED;
            }
        }
        ImmutableList<CommandLineOperation> found = ops.build();
        // An error discards any operations already collected: "--uninstall --in r.zip" gives only
        // ERROR.
        if (foundError != null) {
            found = ImmutableList.of(CommandLineOperation.ERROR);
        } else if (found.isEmpty()) {
            found = ImmutableList.of(CommandLineOperation.PRINT_HELP);
        }

        this.line = parsed;
        this.operations = found;
        this.unrecognizedOption = unrecognized;
        this.error = foundError;
        this.loopCount = loops;
        this.gpuCount = gpus;
    }

    private static Option flag(String name, String description) {
        return Option.builder().longOpt(name).desc(description).build();
    }

    private static Option value(String name, String valueName, String description) {
        return Option.builder().longOpt(name).hasArg().argName(valueName).desc(description).build();
    }

    private static void add(ImmutableList.Builder<CommandLineOperation> ops, CommandLine parsed, String option, CommandLineOperation op) {
        if (parsed.hasOption(option)) {
            ops.add(op);
        }
    }

    /**
     * Returns the default only when the option is absent; surrounding spaces are trimmed, so " 3 "
     * gives 3, while "3.5" or "" throws a ParseException that names the option.
     */
    private static int intValue(CommandLine parsed, String option, int defaultValue) throws ParseException {
        String value = parsed.getOptionValue(option);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ParseException("--" + option + " needs a whole number, not '" + value + "'");
        }
    }

    /**
     * Null both when the option was not given and when parsing produced no CommandLine.
     */
    private String value(String option) {
        return line == null ? null : line.getOptionValue(option);
    }

    private boolean has(String option) {
        return line != null && line.hasOption(option);
    }

    public ImmutableList<CommandLineOperation> getOperations() {
        return operations;
    }

    public String getUnrecognizedOption() {
        return unrecognizedOption;
    }

    /**
     * Set when the operation is ERROR.
     */
    public ArgumentError getError() {
        return error;
    }

    /**
     * Prints to standard output, not through the logger; the writer is flushed but not closed, so
     * System.out stays open.
     */
    public void printHelp() {
        PrintWriter out = new PrintWriter(System.out);
        new HelpFormatter().printHelp(out, HelpFormatter.DEFAULT_WIDTH, ChorosCommandLineApplication.class.getSimpleName() + " [options]",
                null, OPTIONS, HelpFormatter.DEFAULT_LEFT_PAD, HelpFormatter.DEFAULT_DESC_PAD, null);
        out.flush();
    }

    public String getDefinitionFilePath() {
        return value("definition");
    }

    public String getOutputPath() {
        return value("out");
    }

    /**
     * 0 loops for ever.
     */
    public int getLoopCount() {
        return loopCount;
    }

    public int getGpuCount() {
        return gpuCount;
    }

    public boolean isSystemInfoEnabled() {
        return has("systeminfo");
    }

    public boolean isSystemInfoMonitoringEnabled() {
        return has("systeminfomonitoring");
    }

    public boolean isAudioEnabled() {
        return has("audio");
    }

    public boolean isDebugLogEnabled() {
        return has("debuglog");
    }

    public String getScalingMode() {
        return value("scalingmode");
    }

    public String getDirectxFeatureLevel() {
        return value("featurelevel");
    }

    public String getInputPath() {
        return value("in");
    }

    public String getExportPath() {
        return value("export");
    }

    public boolean isOnlineEnabled() {
        return has("online");
    }

    public String getRegistrationLicenseKey() {
        return value("register");
    }

    public String getInstallDlc() {
        return value("install");
    }

    public String getLanguage() {
        return value("language");
    }

    public String getChopsPath() {
        return value("chopspath");
    }

    /**
     * Also read in main before the context exists, to set the test-run flag in ApplicationData.
     */
    public boolean isTestRun() {
        return has("testrun");
    }

    public boolean isTrace() {
        return has("trace");
    }
}
