// Build step (run by maven-antrun-plugin): jetifies the AARs built on the old support library, unpacks every
// AAR copied to target/aars, puts its classes into target/classes, runs aapt to make R and the resource APK,
// and tells Robolectric where that APK is.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class UnpackAars {
    public static void main(String[] args) throws Exception {
        Path target = Paths.get("target").toAbsolutePath(), classes = target.resolve("classes");
        // -m writes R.java into package directories under the -J folder. --auto-add-overlay lets
        // each library's -S directory add new resources instead of only overriding existing ones.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
        List<String> packages = new ArrayList<>();
        File[] aars = target.resolve("aars").toFile().listFiles();
        // Sorting by file name gives the same -S order and the same class-overwrite order on every
        // run.
        Arrays.sort(aars);
        for (File aar : aars) {
            String name = aar.getName().replaceAll("\\.aar$", "");
            if (name.startsWith("com.afollestad") || name.startsWith("me.zhanghai")) {
                File out = target.resolve("jetified/" + aar.getName()).toFile();
                out.getParentFile().mkdirs();
                Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true,
                        false, false, null).transform2(Set.of(new FileMapping(aar, out)), true, false);
                // The jetified copy replaces the original for the rest of the loop, so its classes
                // and resources are the ones unpacked.
                aar = out;
            }
            Path dir = target.resolve("aar/" + name);
            // For example, x.aar is unpacked in full into target/aar/x, because its res folder,
            // R.txt and manifest are needed below.
            unzip(new FileInputStream(aar), dir, false);
            for (File jar : jars(dir)) {
                // All jars are merged into one classes folder, so a class that appears in a later
                // jar overwrites the same class from an earlier one.
                unzip(new FileInputStream(jar), classes, true);
            }
            Path rTxt = dir.resolve("R.txt");
            if (Files.isDirectory(dir.resolve("res"))) {
                command.addAll(List.of("-S", dir.resolve("res").toString()));
            }
            // Only libraries with a non-empty R.txt add their manifest package. aapt then also
            // writes an R class in each of those packages. Only the first package="…" match is
            // used.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
            }
        }
        Files.createDirectories(target.resolve("generated-sources/r"));
        // Packages are joined with colons, e.g. a.b and c.d become "a.b:c.d". -I supplies the
        // framework's android: resources, and -F writes the resource APK.
        command.addAll(List.of("-I", "/usr/share/android-framework-res/framework-res.apk",
                "--extra-packages", String.join(":", packages), "-J", "target/generated-sources/r",
                "-F", "target/resources.ap_"));
        // aapt's output goes to the build log, and a non-zero exit stops the build.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        // Writing the file under test-classes puts it on the test classpath. The APK path is
        // absolute.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_") + "\n");
    }

    /**
     * Returns classes.jar if present, plus every file in libs. listFiles gives null when there is
     * no libs folder, which is why it is checked.
     */
    private static List<File> jars(Path dir) {
        List<File> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar").toFile());
        File[] libs = dir.resolve("libs").toFile().listFiles();
        if (libs != null) jars.addAll(Arrays.asList(libs));
        return jars;
    }

    /**
     * Copies each file entry to the same relative path under dir. With classesOnly, only .class
     * files are kept, so jar manifests and resources stay out of target/classes.
     */
    private static void unzip(InputStream in, Path dir, boolean classesOnly) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory() || (classesOnly && !e.getName().endsWith(".class"))) continue;
                Path out = dir.resolve(e.getName());
                // Entries can come without their directory entries, so parent folders are created
                // here.
                Files.createDirectories(out.getParent());
                // Reading from the zip stream copies only the current entry's bytes.
                // REPLACE_EXISTING lets a rerun or a later jar overwrite a file.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
