package com.cleanroommc.installer.target.server;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

//JAR manifest: Main-Class is this class; Class-Path and Launch-* are written by StarterJarAction.
public final class ServerStarter {

    // The game's real main-class.
    static final String MAIN_CLASS = "Launch-Main-Class";
    // The game arguments passed before the command line's own.
    static final String ARGUMENTS = "Launch-Arguments";
    // The lowest/highest Java version in which this server runs.
    static final String JAVA_MINIMUM = "Launch-Java-Minimum";
    static final String JAVA_MAXIMUM = "Launch-Java-Maximum";

    private ServerStarter() {
    }

    private static int javaVersion() {
        // Handles both the old "1.8" form and the newer "17" form.
        final String version = System.getProperty("java.specification.version");
        // For example, "1.8" gives 8 and "17" gives 17.
        return Integer.parseInt(version.startsWith("1.") ? version.substring(2) : version);
    }

    /**
     * Manifest arguments come first, then the command line's.
     */
    public static void main(final String[] args) throws Throwable {
        final Path bootstrapJar = Paths.get(ServerStarter.class.getProtectionDomain().getCodeSource().getLocation().toURI());

        final Attributes attributes;
        try (final JarFile bootstrapFile = new JarFile(bootstrapJar.toFile())) {
            attributes = bootstrapFile.getManifest().getMainAttributes();
        }

        final int runningJava = javaVersion();
        final int minimumJava = Integer.parseInt(attributes.getValue(JAVA_MINIMUM));
        final String maximum = attributes.getValue(JAVA_MAXIMUM);
        // No maximum attribute means there is no upper bound.
        if (runningJava < minimumJava || maximum != null && runningJava > Integer.parseInt(maximum)) {
            System.err.println("Cleanroom needs Java " + minimumJava +
                    (maximum == null ? " or newer" : " to " + maximum) +
                    ", but this is Java " + runningJava + ". Pick another Java " +
                    "version in the server host's settings.");
            System.exit(1);
        }

        // Class-Path entries resolve against the starter jar's directory.
        final URI root = bootstrapJar.toAbsolutePath().getParent().toUri();
        final StringBuilder classpath = new StringBuilder();
        // Entries are percent-encoded URIs, so a single space always separates them. Relative ones
        // resolve against root, and absolute file URIs stay as they are.
        for (final String entry : attributes.getValue(Attributes.Name.CLASS_PATH).split(" ")) {
            if (classpath.length() > 0) classpath.append(File.pathSeparatorChar);
            classpath.append(Paths.get(root.resolve(entry)));
        }
        // Launched with -jar, java.class.path holds only this jar. Replacing it lets code that
        // reads the property see every library as a path.
        System.setProperty("java.class.path", classpath.toString());

        final String gameArguments = attributes.getValue(ARGUMENTS);
        final List<String> arguments = new ArrayList<>();
        // "".split(" ") gives one empty string, an argument that no one passed.
        if (!gameArguments.isEmpty()) arguments.addAll(Arrays.asList(gameArguments.split(" ")));
        arguments.addAll(Arrays.asList(args));
        final String[] finalArguments = arguments.toArray(new String[0]);
        // invokeExact needs the exact type void(String[]), which finalArguments, typed as
        // String[], matches.
        MethodHandles.publicLookup().findStatic(Class.forName(attributes.getValue(MAIN_CLASS)),
                "main", MethodType.methodType(void.class, String[].class)).invokeExact(finalArguments);
    }
}
