/*
 * Names the operations a command line can request; PRINT_HELP and ERROR never appear alongside
 * other operations.
 */
package com.nornetec.choroscli;

/**
 * The operations the command-line runner carries out, in the order ParsedArguments lists them.
 */
public enum CommandLineOperation {
    PRINT_HELP,
    ERROR,
    CHOPS_PATH_CHANGE,
    MIGRATE_DLCS,
    UNINSTALL,
    INSTALL_SIDELOADABLES,
    CHANGE_LANGUAGE,
    UNREGISTER,
    REGISTER,
    RUN_BENCHMARK,
    EXPORT,
    ONLY_PUBLISH
}
