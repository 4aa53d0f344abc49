/*
 * Checks the jar StarterJarAction writes by reading it back. write() runs the action, asserts the
 * jar holds exactly one entry and returns the manifest's main attributes. The tests cover the
 * launch attributes, how JVM arguments become manifest attributes or are skipped, describe(), and
 * a failed write that must leave the destination and its folder as they were.
 */
package com.cleanroommc.installer.target.server;

import com.cleanroommc.installer.target.ExitCode;
import com.cleanroommc.installer.target.InstallContext;
import com.cleanroommc.installer.target.InstallException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

final class StarterJarActionTest {

    @TempDir
    Path folder;

    private StarterJarAction action(final Path destination, final List<String> jvmArguments, final int maximumJava) throws Exception {
        // The second library lies beside the temporary folder, not inside it, so it cannot be
        // written relative to the folder.
        return new StarterJarAction(destination, this.folder,
                Arrays.asList(this.folder.resolve("my libs/a b.jar"), this.folder.resolveSibling("outside.jar")),
                "game.Main", Arrays.asList("--port", "1"), jvmArguments, 8, maximumJava);
    }

    private static Attributes write(final StarterJarAction action) throws Exception {
        action.execute(new InstallContext());
        try (JarInputStream jar = new JarInputStream(Files.newInputStream(action.destination()))) {
            // JarInputStream reads the manifest apart from the entries, so the first entry must be
            // ServerStarter's class file and nothing may follow it.
            assertEquals(ServerStarter.class.getName().replace('.', '/') + ".class", jar.getNextJarEntry().getName());
            assertNull(jar.getNextJarEntry());
            return jar.getManifest().getMainAttributes();
        }
    }

    @Test
    void writesStarterJar() throws Exception {
        // The out folder does not exist yet, so the action has to create it.
        final Path destination = this.folder.resolve("out/starter.jar");
        final Attributes attributes = write(action(destination, Collections.emptyList(), 0));
        assertEquals(ServerStarter.class.getName(), attributes.getValue(Attributes.Name.MAIN_CLASS));
        // A library under the folder becomes a relative URI with each space as %20, and one
        // outside it becomes an absolute file URI; a single space separates the entries.
        assertEquals("my%20libs/a%20b.jar " + this.folder.resolveSibling("outside.jar").toUri().toASCIIString(),
                attributes.getValue(Attributes.Name.CLASS_PATH));
        assertEquals("game.Main", attributes.getValue("Launch-Main-Class"));
        assertEquals("--port 1", attributes.getValue("Launch-Arguments"));
        assertEquals("8", attributes.getValue("Launch-Java-Minimum"));
        // A maximum of 0 writes no maximum attribute, while 17 is written as given.
        assertNull(attributes.getValue("Launch-Java-Maximum"));
        assertEquals("17", write(action(destination, Collections.emptyList(), 17)).getValue("Launch-Java-Maximum"));
    }

    @Test
    void carriesJvmArguments() throws Exception {
        final List<String> jvmArguments = Arrays.asList("-Xmx2G", "--add-opens=java.base/java.lang=ALL-UNNAMED",
                "--add-exports", "java.base/sun.nio.ch=ALL-UNNAMED", "--add-opens", "java.base/java.io=ALL-UNNAMED",
                "--enable-native-access=ALL-UNNAMED", "--add-opens", "java.base/java.net=other", "--add-opens");
        final StarterJarAction action = action(this.folder.resolve("starter.jar"), jvmArguments, 0);
        // Skipped are -Xmx2G, an --add-opens whose target is not ALL-UNNAMED, and a trailing
        // --add-opens with no value; both the joined form with = and the two-word form are read.
        assertEquals(Arrays.asList("-Xmx2G", "--add-opens java.base/java.net=other", "--add-opens"), action.skippedJvmArgs());
        final Attributes attributes = write(action);
        // Only the module/package part is kept, and the parts are joined by spaces in the order
        // given.
        assertEquals("java.base/java.lang java.base/java.io", attributes.getValue("Add-Opens"));
        assertEquals("java.base/sun.nio.ch", attributes.getValue("Add-Exports"));
        assertEquals("ALL-UNNAMED", attributes.getValue("Enable-Native-Access"));
    }

    @Test
    void describesDestination() throws Exception {
        final Path destination = this.folder.resolve("starter.jar");
        assertEquals("WRITE " + destination + " (starter jar)", action(destination, Collections.emptyList(), 0).describe());
    }

    @Test
    void failedWriteLeavesDestination() throws Exception {
        // A non-empty directory stands where the jar should go, so the final move onto it fails.
        final Path destination = Files.createDirectories(this.folder.resolve("starter.jar"));
        final byte[] kept = {1, 2, 3};
        Files.write(destination.resolve("kept"), kept);
        final InstallException thrown = assertThrows(InstallException.class,
                () -> write(action(destination, Collections.emptyList(), 0)));
        assertEquals(ExitCode.TARGET, thrown.exitCode());
        // The directory's file keeps its bytes, and the folder holds only that directory, so no
        // temporary file was left behind.
        assertArrayEquals(kept, Files.readAllBytes(destination.resolve("kept")));
        try (Stream<Path> left = Files.list(this.folder)) {
            assertEquals(1, left.count());
        }
    }
}
