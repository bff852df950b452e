/*
 * Gathers the class files of a folder of AARs into one class folder and, given a target folder and
 * a framework APK, also runs aapt over the app's resources and theirs. AARs are handled in sorted
 * order, and every copy uses REPLACE_EXISTING, so when two AARs hold the same entry path the later
 * one's file wins. Each AAR with resources adds a -S folder and its manifest package. The package
 * goes to --extra-packages, so aapt also writes an R class in that package. aapt runs only after
 * the loop, once both lists are complete.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build, run with `java AndroidBuild.java`:
 *   AndroidBuild AAR_DIR CLASSES_DIR                       unpacks each AAR's classes.jar and libs/*.jar
 *   AndroidBuild AAR_DIR CLASSES_DIR TARGET FRAMEWORK_APK  also unpacks their res/ folders and runs aapt,
 *     which writes R.java (TARGET/generated-sources/r) and the resource APK that Robolectric reads
 *     (TARGET/resources.ap_), from src/main/res and the AARs' resources.
 */
public class AndroidBuild {
    public static void main(String[] args) throws Exception {
        Path aars = Paths.get(args[0]);
        Path classes = Paths.get(args[1]);
        Files.createDirectories(classes);
        List<String> resDirs = new ArrayList<>();
        // A TreeSet sorts the packages and drops duplicates, so two AARs with one package give a
        // single --extra-packages entry.
        Set<String> packages = new TreeSet<>();
        // Any third argument turns on the resource step; that step also reads args[3].
        Path resRoot = args.length > 2 ? Paths.get(args[2], "aar-res") : null;
        File[] files = aars.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        // Sorting fixes which AAR wins a clashing path and the order of the -S folders, the same
        // on every run.
        Arrays.sort(files);
        for (File aar : files) {
            // Only a trailing ".aar" is cut, e.g. "lib-1.0.aar" gives "lib-1.0", the AAR's own
            // folder under aar-res.
            String name = aar.getName().replaceAll("\\.aar$", "");
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    // Only jars directly under libs/ match: "libs/a.jar" does, "libs/x/b.jar" does
                    // not.
                    if (e.getName().equals("classes.jar") || e.getName().matches("libs/[^/]+\\.jar")) {
                        unpackJar(zip.getInputStream(e), classes);
                    }
                }
                // androidx core's resources clash with the support library's (fontProviderFetchStrategy).
                if (resRoot == null || name.startsWith("androidx.")) continue;
                Path res = resRoot.resolve(name).resolve("res");
                boolean hasRes = false;
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (!e.isDirectory() && e.getName().startsWith("res/")) {
                        // substring(4) drops "res/", so "res/values/values.xml" lands at
                        // aar-res/NAME/res/values/values.xml.
                        Path out = res.resolve(e.getName().substring(4));
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(e)) {
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                        hasRes = true;
                    }
                }
                ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
                // aapt gets an AAR's folder only if it held at least one resource file and has a
                // manifest to name its package.
                if (hasRes && manifest != null) {
                    resDirs.add(res.toString());
                    String xml = new String(zip.getInputStream(manifest).readAllBytes(), "UTF-8");
                    // Takes the first package="..." attribute in the manifest text.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(xml);
                    if (m.find()) packages.add(m.group(1));
                }
            }
        }
        if (resRoot == null) return;

        Path target = Paths.get(args[2]);
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m",
                "-J", gen.toString(), "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
        for (String dir : resDirs) {
            cmd.add("-S");
            cmd.add(dir);
        }
        if (Files.isDirectory(Paths.get("src/main/assets"))) {
            cmd.add("-A");
            cmd.add("src/main/assets");
        }
        // --auto-add-overlay lets the later -S folders add resources that src/main/res lacks; -I
        // links against the framework APK.
        cmd.addAll(Arrays.asList("--auto-add-overlay", "-I", args[3],
                "--extra-packages", String.join(":", packages),
                "-F", target.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit fails the build, and the message holds the full command.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + cmd);
    }

    /** Unpacks a jar into the class folder, keeping META-INF's *.kotlin_module files only. */
    private static void unpackJar(InputStream jar, Path classes) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            String n = e.getName();
            // Folders and META-INF entries are skipped, except for *.kotlin_module:
            // META-INF/MANIFEST.MF is dropped, META-INF/a.kotlin_module is kept.
            if (e.isDirectory() || (n.startsWith("META-INF/") && !n.endsWith(".kotlin_module"))) continue;
            Path out = classes.resolve(n);
            Files.createDirectories(out.getParent());
            // Copying from the ZipInputStream reads only the current entry's bytes.
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
