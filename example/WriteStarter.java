// The README's example: it plays the installer's part and writes <folder>/server-starter.jar.
// Arguments: the server folder, the game's main class, then the library jars.
import com.cleanroommc.installer.target.InstallContext;
import com.cleanroommc.installer.target.server.StarterJarAction;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class WriteStarter {

    public static void main(final String[] args) throws Exception {
        // Absolute and normalized, as each library below is, so the action can set each library
        // against the server folder; a library under the folder is written relative to it.
        final Path folder = Paths.get(args[0]).toAbsolutePath().normalize();
        final List<Path> libraries = new ArrayList<>();
        // Every argument after the main class is a library jar; with exactly two arguments the
        // list stays empty.
        for (final String library : Arrays.asList(args).subList(2, args.length)) {
            libraries.add(Paths.get(library).toAbsolutePath().normalize());
        }
        // Java 8 is the minimum and 0 as the maximum writes no upper bound; "nogui" always goes to
        // the game, and of the JVM arguments only the --add-opens pair is carried.
        final StarterJarAction action = new StarterJarAction(folder.resolve("server-starter.jar"), folder, libraries,
                args[1], Collections.singletonList("nogui"),
                Arrays.asList("--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Xmx2G"), 8, 0);
        System.out.println(action.describe());
        action.execute(new InstallContext());
        // These, here -Xmx2G, reach the game only if the host sets them on its own java command.
        System.out.println("JVM arguments left to the server host: " + action.skippedJvmArgs());
    }
}
