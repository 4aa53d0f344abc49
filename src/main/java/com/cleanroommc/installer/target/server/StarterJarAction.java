/*
 * Builds a small executable starter jar for a server install. The constructor fills one manifest:
 * ServerStarter becomes the main class, and custom Launch attributes carry the real program class,
 * the game arguments and the allowed Java range. Library paths become the Class-Path. JVM
 * arguments that have a manifest equivalent become Add-Opens, Add-Exports or Enable-Native-Access,
 * and the rest are collected for skippedJvmArgs. execute later writes that manifest plus
 * ServerStarter's class bytes to the destination.
 */
package com.cleanroommc.installer.target.server;

import com.cleanroommc.installer.target.ExitCode;
import com.cleanroommc.installer.target.InstallContext;
import com.cleanroommc.installer.target.InstallException;
import com.cleanroommc.installer.target.action.Action;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public final class StarterJarAction extends Action {

    /**
     * Resource path of ServerStarter's class file, for example a.b.C becomes "a/b/C.class". It is
     * used both to read the class from the installer and as the entry name in the new jar.
     */
    private static final String STARTER_ENTRY = ServerStarter.class.getName().replace('.', '/') + ".class";

    private static final String ALL_UNNAMED = "=ALL-UNNAMED";

    private final Manifest manifest = new Manifest();
    private final List<String> skippedJvmArgs = new ArrayList<>();

    public StarterJarAction(final Path destination, final Path cleanroomDirectory, final List<Path> libraries, final String programClass, final List<String> gameArguments, final List<String> jvmArguments, final int minimumJava, final int maximumJava) throws InstallException {
        super(destination);

        final Attributes attributes = this.manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.put(Attributes.Name.MAIN_CLASS, ServerStarter.class.getName());
        attributes.put(Attributes.Name.CLASS_PATH, classpath(cleanroomDirectory, libraries));
        attributes.putValue(ServerStarter.MAIN_CLASS, programClass); //program class
        // ServerStarter splits this back on single spaces, so each argument must be free of
        // spaces. An empty list gives "", which ServerStarter skips.
        attributes.putValue(ServerStarter.ARGUMENTS, String.join(" ", gameArguments));
        attributes.putValue(ServerStarter.JAVA_MINIMUM, Integer.toString(minimumJava));
        // A maximum of zero or less means no upper bound: the attribute is left out and
        // ServerStarter accepts any newer Java.
        if (maximumJava > 0) {
            attributes.putValue(ServerStarter.JAVA_MAXIMUM, Integer.toString(maximumJava));
        }

        // Turn jvm arguments into manifest attributes where possible
        final List<String> add_opens = new ArrayList<>();
        final List<String> add_exports = new ArrayList<>();
        for (int i = 0; i < jvmArguments.size(); i++) {
            String arg = jvmArguments.get(i);
            String key = arg;
            String value = null;
            int eq = arg.indexOf('=');
            // Handles the "--key=value" form by splitting at the first '='. For example
            // "--add-opens=java.base/java.lang=ALL-UNNAMED" gives key "--add-opens" and value
            // "java.base/java.lang=ALL-UNNAMED".
            if (arg.startsWith("--") && eq > 0) {
                key = arg.substring(0, eq);
                value = arg.substring(eq + 1);
            } else if (arg.equals("--add-opens") || arg.equals("--add-exports")) {
                if (i + 1 < jvmArguments.size()) {
                    value = jvmArguments.get(++i);
                    arg += " " + value;
                }
            }
            // Only targets given to ALL-UNNAMED fit a manifest attribute. The suffix is stripped,
            // so the value above keeps "java.base/java.lang".
            if (value != null && value.endsWith(ALL_UNNAMED) && key.equals("--add-opens")) {
                add_opens.add(value.substring(0, value.length() - ALL_UNNAMED.length()));
            } else if (value != null && value.endsWith(ALL_UNNAMED) && key.equals("--add-exports")) {
                add_exports.add(value.substring(0, value.length() - ALL_UNNAMED.length()));
            } else if (arg.equals("--enable-native-access=ALL-UNNAMED")) {
                attributes.putValue("Enable-Native-Access", "ALL-UNNAMED");
            } else {
                // Everything else lands here, including a trailing "--add-opens" with no value
                // after it.
                this.skippedJvmArgs.add(arg);
            }
        }

        if (!add_opens.isEmpty()) {
            attributes.putValue("Add-Opens", String.join(" ", add_opens));
        }
        if (!add_exports.isEmpty()) {
            attributes.putValue("Add-Exports", String.join(" ", add_exports));
        }
    }

    private static String classpath(final Path cleanroomDirectory, final List<Path> libraries) throws InstallException {
        final StringBuilder classpath = new StringBuilder();
        for (final Path library : libraries) {
            // Manifest Class-Path entries are separated by single spaces.
            if (classpath.length() > 0) classpath.append(' ');
            // If we're under the Cleanroom directory, relativize.
            if (library.startsWith(cleanroomDirectory)) {
                // The relativized path must be set inside a URI to
                // ensure proper encoding.
                String relative = cleanroomDirectory.relativize(library).toString()
                        .replace(library.getFileSystem().getSeparator(), "/");
                try {
                    // The URI form percent-encodes spaces, so "libs/a b.jar" becomes
                    // "libs/a%20b.jar" and cannot be split into two entries.
                    classpath.append(new URI(null, null, relative, null).toASCIIString());
                } catch (URISyntaxException e) {
                    throw new InstallException(ExitCode.TARGET,
                            "Unable to put " + library + " on the classpath", e);
                }
            } else {
                // Paths outside the directory go in as absolute file URIs.
                classpath.append(library.toUri().toASCIIString());
            }
        }
        return classpath.toString();
    }

    public List<String> skippedJvmArgs() {
        return this.skippedJvmArgs;
    }

    @Override
    public String describe() {
        return "WRITE " + destination() + " (starter jar)";
    }

    @Override
    public void execute(final InstallContext context) throws InstallException {
        // Copy ServerStarter's compiled bytecode from the installer jar into the starter jar.
        try {
            // The jar is built fully in memory, so the destination is written only after every
            // entry is complete.
            final ByteArrayOutputStream buffered = new ByteArrayOutputStream();
            try (JarOutputStream jar = new JarOutputStream(buffered, this.manifest);
                 final InputStream input = ServerStarter.class.getResourceAsStream('/' + STARTER_ENTRY)) {
                // getResourceAsStream returns null when the class file is not available as a
                // resource.
                if (input == null) throw new IOException("missing: " + STARTER_ENTRY);
                jar.putNextEntry(new JarEntry(STARTER_ENTRY));
                final byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    jar.write(buffer, 0, read);
                }
                jar.closeEntry();
            }
            final Path parent = destination().getParent();
            // getParent is null for a relative path with a single name; then no directories are
            // created.
            if (parent != null) Files.createDirectories(parent);
            copyAtomically(new ByteArrayInputStream(buffered.toByteArray()), destination());
        } catch (IOException e) {
            throw new InstallException(ExitCode.TARGET, "Unable to write " + destination(), e);
        }
    }
}
