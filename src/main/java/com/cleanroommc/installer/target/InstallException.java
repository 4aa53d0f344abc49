/*
 * Carries an ExitCode beside the usual message and cause, so a caller catching it reads exitCode()
 * to learn which part of the install failed.
 */
package com.cleanroommc.installer.target;

/**
 * An install step that failed, with the exit code that names where.
 */
public final class InstallException extends Exception {

    private final ExitCode exitCode;

    public InstallException(final ExitCode exitCode, final String message, final Throwable cause) {
        super(message, cause);
        this.exitCode = exitCode;
    }

    public ExitCode exitCode() {
        return this.exitCode;
    }
}
