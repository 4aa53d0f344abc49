/*
 * Runs the starter jar end to end. start() writes it with StarterJarAction, launches it with the
 * current JVM's java -jar and captures the output lines and error text into fields. Each test then
 * checks those fields. GameServer is the launched main class, so its printed lines show which
 * arguments and class path the starter passed on.
 */
package com.cleanroommc.installer.target.server;

import com.cleanroommc.installer.target.InstallContext;
import game.GameServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

final class ServerStarterTest {

    @TempDir
    Path folder;

    /**
     * Set by each start() call and read right after it; a second call replaces them.
     */
    private List<String> out;
    private String err;

    // Writes a starter jar for the stand-in, then starts it as a server host does, with java -jar.
    private int start(final List<String> gameArguments, final int minimumJava, final int maximumJava, final String... args) throws Exception {
        final Path jar = this.folder.resolve("server-starter.jar");
        // The first library never exists; it only checks that spaces in a folder and file name
        // survive to the game's class path.
        new StarterJarAction(jar, this.folder, Arrays.asList(this.folder.resolve("my libs/a b.jar"), standIn()),
                GameServer.class.getName(), gameArguments, Collections.emptyList(), minimumJava, maximumJava)
                .execute(new InstallContext());
        final List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar", jar.toString()));
        command.addAll(Arrays.asList(args));
        final File out = this.folder.resolve("out").toFile();
        final File err = this.folder.resolve("err").toFile();
        final int status = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start().waitFor();
        this.out = Files.readAllLines(out.toPath());
        this.err = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
        return status;
    }

    private static Path standIn() throws Exception {
        return Paths.get(GameServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    @Test
    void startsGameWithArgumentsAndLibraries() throws Exception {
        // Game arguments come first, then those given to java -jar; the last line lists the
        // libraries in order, joined by the platform's path separator.
        assertEquals(0, start(Arrays.asList("--port", "1"), 8, 0, "nogui"), this.err);
        assertEquals(Arrays.asList("[--port]", "[1]", "[nogui]",
                this.folder.resolve("my libs/a b.jar") + File.pathSeparator + standIn()), this.out);
    }

    @Test
    void noGameArgumentsAddNone() throws Exception {
        assertEquals(0, start(Collections.emptyList(), 8, 0, "x y"), this.err);
        // The class path line is dropped; the one command-line argument arrives unsplit despite
        // its space.
        assertEquals(Arrays.asList("[x y]"), this.out.subList(0, this.out.size() - 1));
    }

    @Test
    void refusesJavaOutsideRange() throws Exception {
        // A minimum of 1000 refuses the running Java with status 1 before the game prints
        // anything.
        assertEquals(1, start(Collections.emptyList(), 1000, 0));
        assertTrue(this.err.contains("Java 1000 or newer"), this.err);
        assertEquals(Collections.emptyList(), this.out);
        // The range 6 to 7 must exclude the running Java, and the message names both bounds.
        assertEquals(1, start(Collections.emptyList(), 6, 7));
        assertTrue(this.err.contains("Java 6 to 7"), this.err);
        assertEquals(Collections.emptyList(), this.out);
    }
}
