/*
 * Base for install steps, each bound at construction to one destination that describe() names and
 * execute() writes, failing with InstallException. Subclasses can write through copyAtomically,
 * which stages the bytes in a temporary file and then moves that file over the destination in one
 * step.
 */
package com.cleanroommc.installer.target.action;

import com.cleanroommc.installer.target.InstallContext;
import com.cleanroommc.installer.target.InstallException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * One step of an install, which writes to its destination.
 */
public abstract class Action {

    private final Path destination;

    protected Action(final Path destination) {
        this.destination = destination;
    }

    public final Path destination() {
        return this.destination;
    }

    public abstract String describe();

    public abstract void execute(InstallContext context) throws InstallException;

    /**
     * Writes the stream beside the destination first, so a failed write leaves an existing
     * destination as it was and no temporary file behind.
     */
    protected static void copyAtomically(final InputStream input, final Path destination) throws IOException {
        // The temporary file sits in the destination's own folder and takes its name as a prefix,
        // so the move stays on one file system and can be atomic.
        final Path temporary = Files.createTempFile(destination.toAbsolutePath().getParent(),
                destination.getFileName().toString(), ".tmp");
        try {
            Files.copy(input, temporary, StandardCopyOption.REPLACE_EXISTING);
            try {
                Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE);
            } catch (final AtomicMoveNotSupportedException e) {
                // Some file systems can't move atomically; a plain replacing move still works.
                Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary path is gone and this does nothing; after a
            // failed copy or move it removes the leftover file.
            Files.deleteIfExists(temporary);
        }
    }
}
