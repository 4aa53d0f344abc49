package com.cleanroommc.installer.target;

/**
 * What an install ended in, so the installer can tell the user which part failed.
 */
public enum ExitCode {
    // Writing to the install target failed.
    TARGET
}
