package com.cleanroommc.installer.target;

/**
 * What an action runs in. The installer creates it; no action reads anything from it yet.
 */
public final class InstallContext {
}
