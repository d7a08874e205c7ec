/*
 * main drives one pass. It stops early when upToDate finds no input newer than the stamp.
 * Otherwise it empties the work directories and unpacks each main AAR, sending it through jetify
 * first when its name matches NEEDS_JETIFIER. It compiles each AAR's resources and adds them to a
 * single aapt2 link command, compiles the app's own resources last, and runs the link.
 * writeLibraryRs reads the target/R.txt that the link produces, so it must follow it, and the
 * stamp is written only at the very end. unzip, list, deleteTree and run are helpers shared by
 * these steps, all working under TARGET.
 */
import com.android.tools.build.jetifier.core.config.Config;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven (generate-sources): turns the AAR dependencies that maven-dependency-plugin
 * copied to target/aars into what plain javac and Robolectric can use. It jetifies the AARs still
 * built on android.support, unpacks their classes into target/classes (test AARs into
 * target/test-classes), links all resources with Debian's aapt2 against framework-res.apk, writes R
 * for the app and for every library, and tells Robolectric where the linked resources are.
 * Usage: java -cp (jetifier) buildsrc/PrepareAndroid.java /path/to/framework-res.apk
 */
public class PrepareAndroid {
    /**
     * All paths are relative, so the program must run with the project root as its working
     * directory.
     */
    static final Path TARGET = Path.of("target");
    /**
     * Empty file whose modification time marks the last complete run.
     */
    static final Path STAMP = TARGET.resolve("android-resources.stamp");
    /**
     * Matches AAR file names, without .aar, that start with refresh- or ucrop; only those pass
     * through jetify.
     */
    static final Pattern NEEDS_JETIFIER = Pattern.compile("^(refresh-|ucrop).*");

    public static void main(String[] args) throws Exception {
        // The framework-res.apk path is required; aapt2 gets it as the -I base.
        String frameworkRes = args[0];
        if (upToDate()) {
            System.out.println("[android] resources up to date");
            return;
        }
        Path work = TARGET.resolve("aar-work");
        Path compiled = TARGET.resolve("aapt");
        Path rDir = TARGET.resolve("generated-sources/r");
        // These three are wiped and recreated, so nothing from an AAR that is gone stays behind;
        // target/classes and target/test-classes are not cleared.
        for (Path p : List.of(work, compiled, rDir)) {
            deleteTree(p);
            Files.createDirectories(p);
        }
        // The link command grows across the loop: each AAR with resources appends -R and its
        // compiled zip, and the app's zip comes last. Under aapt2's overlay rules a later -R
        // overrides an earlier one, so app resources win over library ones.
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "-o", TARGET.resolve("app.ap_").toString(),
                "-I", frameworkRes, "--manifest", "src/main/AndroidManifest.xml", "--auto-add-overlay",
                "--java", rDir.toString(), "--output-text-symbols", TARGET.resolve("R.txt").toString()));
        // Maps each library's own R.txt to its manifest package, in AAR order, for writeLibraryRs.
        Map<Path, String> libraryPackages = new LinkedHashMap<>();
        // list returns the AARs sorted, so the -R order, and with it which library wins a clash,
        // is the same on every run.
        for (Path aar : list(TARGET.resolve("aars/main"))) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            if (NEEDS_JETIFIER.matcher(name).matches()) {
                // The jetified copy replaces aar for the rest of this iteration, while dir keeps
                // the original name.
                aar = jetify(aar, work.resolve(name + "-jetified.aar"));
            }
            Path dir = work.resolve(name);
            unzip(aar, dir);
            unpackClasses(dir, TARGET.resolve("classes"));
            // Only a non-empty res directory is compiled; an AAR without resources adds nothing to
            // the link.
            if (Files.isDirectory(dir.resolve("res")) && !list(dir.resolve("res")).isEmpty()) {
                Path zip = compiled.resolve(name + ".zip");
                run("aapt2", "compile", "--dir", dir.resolve("res").toString(), "-o", zip.toString());
                link.add("-R");
                link.add(zip.toString());
            }
            // An AAR without R.txt gets no R class of its own.
            if (Files.exists(dir.resolve("R.txt"))) {
                libraryPackages.put(dir.resolve("R.txt"), manifestPackage(dir.resolve("AndroidManifest.xml")));
            }
        }
        // Test AARs contribute classes only; their resources are neither compiled nor linked.
        for (Path aar : list(TARGET.resolve("aars/test"))) {
            Path dir = work.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
            unzip(aar, dir);
            unpackClasses(dir, TARGET.resolve("test-classes"));
        }
        Path app = compiled.resolve("app.zip");
        run("aapt2", "compile", "--dir", "src/main/res", "-o", app.toString());
        link.add("-R");
        link.add(app.toString());
        // The link writes app.ap_, the app's R under rDir, and target/R.txt, which lists every
        // symbol with its final id.
        run(link.toArray(new String[0]));
        writeLibraryRs(libraryPackages, rDir);
        writeRobolectricConfig();
        // Written last, so a run that throws leaves the stamp missing or older than the inputs,
        // and the next build runs again.
        Files.writeString(STAMP, "");
    }

    /** The step is skipped while no input is newer than the stamp of its last run. */
    static boolean upToDate() throws IOException {
        if (!Files.exists(STAMP)) {
            return false;
        }
        long stamp = Files.getLastModifiedTime(STAMP).toMillis();
        // buildsrc is among the inputs, so editing this program also forces a rerun; one newer
        // file under any input is enough.
        for (String input : List.of("src/main/res", "src/main/AndroidManifest.xml", "target/aars", "buildsrc")) {
            try (Stream<Path> files = Files.walk(Path.of(input))) {
                if (files.anyMatch(p -> p.toFile().lastModified() > stamp)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Rewrites the AAR's android.support references into out, using Jetifier's default config, and
     * returns out so the caller uses it in place of in.
     */
    static Path jetify(Path in, Path out) {
        Config config = ConfigParser.INSTANCE.loadDefaultConfig();
        Processor processor = Processor.Companion.createProcessor3(config, false, false, true, false, false, null);
        processor.transform2(Collections.singleton(new FileMapping(in.toFile(), out.toFile())), true, false);
        return out;
    }

    /**
     * classes.jar and every file under libs are unpacked into the same directory; a name present
     * in several jars keeps the content of the last one unzipped, since unzip replaces existing
     * files.
     */
    static void unpackClasses(Path aarDir, Path into) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aarDir.resolve("classes.jar"))) {
            jars.add(aarDir.resolve("classes.jar"));
        }
        if (Files.isDirectory(aarDir.resolve("libs"))) {
            jars.addAll(list(aarDir.resolve("libs")));
        }
        for (Path jar : jars) {
            unzip(jar, into);
        }
    }

    /**
     * Copies each file entry into into, creating parent directories first. It skips any entry
     * whose normalized path falls outside into, and every META-INF entry: for example ../x.class
     * normalizes to a path beside into and is not written.
     */
    static void unzip(Path zip, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = into.resolve(e.getName()).normalize();
                if (!out.startsWith(into) || e.getName().startsWith("META-INF/")) {
                    continue;
                }
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    // Files.copy reads from the ZipInputStream only up to the end of the current
                    // entry.
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Returns the first package="..." attribute anywhere in the manifest text, or null when there
     * is none; writeLibraryRs skips null packages.
     */
    static String manifestPackage(Path manifest) throws IOException {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /**
     * Each library reads its own R class: it gets the symbols of its R.txt with the final ids that
     * linking gave them (target/R.txt).
     */
    static void writeLibraryRs(Map<Path, String> libraries, Path rDir) throws IOException {
        // Each line of the linked symbol list, keyed by symbolKey, so a library's symbol can be
        // matched to its final id.
        Map<String, String> linked = new TreeMap<>();
        for (String line : Files.readAllLines(TARGET.resolve("R.txt"))) {
            linked.put(symbolKey(line), line);
        }
        // Package, then resource type, then field name, mapped to the Java field line. TreeMaps
        // give sorted output on every run, and libraries that share a package merge into one R.
        Map<String, Map<String, Map<String, String>>> byPackage = new TreeMap<>();
        for (Map.Entry<Path, String> lib : libraries.entrySet()) {
            // Libraries without a package, and those whose package is com.bririlin, get no R here.
            if (lib.getValue() == null || lib.getValue().equals("com.bririlin")) {
                continue;
            }
            Map<String, Map<String, String>> types = byPackage.computeIfAbsent(lib.getValue(), k -> new TreeMap<>());
            for (String line : Files.readAllLines(lib.getKey())) {
                // Symbols in the library's R.txt that the linked list lacks are dropped; the field
                // is built from the linked line, so it carries the final value.
                String resolved = linked.get(symbolKey(line));
                if (resolved != null) {
                    // Splitting into at most four parts keeps an array value such as { 0x1, 0x2 }
                    // whole in parts[3].
                    String[] parts = resolved.split(" ", 4);
                    types.computeIfAbsent(parts[1], k -> new TreeMap<>()).put(parts[2], javaField(parts));
                }
            }
        }
        for (Map.Entry<String, Map<String, Map<String, String>>> pkg : byPackage.entrySet()) {
            // Each type becomes a nested static class, such as R.id, holding its fields sorted by
            // name.
            StringBuilder java = new StringBuilder("package " + pkg.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, Map<String, String>> type : pkg.getValue().entrySet()) {
                java.append("  public static final class ").append(type.getKey()).append(" {\n");
                type.getValue().values().forEach(java::append);
                java.append("  }\n");
            }
            // For example, package a.b.c is written to rDir/a/b/c/R.java.
            Path file = rDir.resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, java.append("}\n"));
        }
    }

    /** "int[] styleable Foo {...}" and "int id foo 0x7f..." are keyed by kind, type and name. */
    static String symbolKey(String line) {
        // For example, int id foo 0x7f0a0001 gives the key int id foo, and a line with fewer than
        // three words is its own key.
        String[] parts = line.split(" ", 4);
        return parts.length < 3 ? line : parts[0] + " " + parts[1] + " " + parts[2];
    }

    static String javaField(String[] parts) {
        // For int[] the value is the brace list with each run of whitespace collapsed to one
        // space. The parts int, id, foo, 0x7f0a0001 yield public static final int foo =
        // 0x7f0a0001; indented by four spaces.
        String value = parts[0].equals("int[]") ? parts[3].replaceAll("\\s+", " ") : parts[3];
        return "    public static final " + parts[0] + " " + parts[2] + " = " + value + ";\n";
    }

    static void writeRobolectricConfig() throws IOException {
        // Robolectric reads com/android/tools/test_config.properties from the test classpath;
        // absolute paths keep the entries valid whatever directory the tests run in.
        Path file = TARGET.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "android_merged_manifest=" + Path.of("src/main/AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_resource_apk=" + TARGET.resolve("app.ap_").toAbsolutePath()
                + "\nandroid_custom_package=com.bririlin\n");
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing directory yields an empty list, so when aars/main or aars/test is absent its
        // loop does nothing.
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> files = Files.list(dir)) {
            // Sorted, so every caller handles entries in the same order on each run.
            return files.sorted().collect(java.util.stream.Collectors.toList());
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse order puts children before their parents, for example dir/a/f before
                // dir/a before dir, so each directory is already empty when it is deleted.
                files.sorted(Collections.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    static void run(String... command) throws IOException, InterruptedException {
        // stderr is merged into stdout, so a failure message carries both.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output;
        try (InputStream in = p.getInputStream()) {
            // All output is read before waitFor, so a process that writes a lot cannot block on a
            // full pipe.
            output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // A nonzero exit code stops the build with the command line and its output.
        if (p.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + " failed:\n" + output);
        }
    }
}
