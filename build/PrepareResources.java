/*
 * Unpacks the AAR libraries under target/aars, links their resources with the app's through aapt,
 * and turns the symbol table aapt writes into Java R sources. main handles each main AAR in turn:
 * its classes go to target/classes, its res gets a patched copy, and its manifest package and
 * R.txt are recorded. It then unpacks the test-only AARs into target/test-classes, runs aapt once,
 * and reads target/aar/linked/R.txt. Every library R is rebuilt from that final table, so library
 * classes and app code use the same ids. All work files live under target/aar, and unpack and
 * writeR skip work already done, so reruns repeat little.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven in generate-sources: puts the classes of the AAR dependencies on the class path,
 * links the app's resources with the libraries' ones through Debian's aapt and writes the R classes
 * (the app's R, in the manifest's package, with every symbol, and each library's own R with its symbols at
 * their final ids).
 * Usage: java build/PrepareResources.java BASEDIR GENERATED_SOURCES_DIR
 */
public class PrepareResources {
    /**
     * Framework resource package given to aapt with -I, so android: references resolve against it
     * without being packed into the app.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Package of the app's R, which gets every linked symbol; a library whose manifest declares
     * this same package is skipped so its R cannot overwrite the app's.
     */
    static final String APP_R_PACKAGE = "fenvirio.com.fenvirio.FenviRio";

    public static void main(String[] args) throws Exception {
        // Both arguments are made absolute and normalized, so the paths handed to aapt do not
        // depend on the working directory.
        Path base = Paths.get(args[0]).toAbsolutePath().normalize();
        Path gen = Paths.get(args[1]).toAbsolutePath().normalize();
        Path target = base.resolve("target");
        Path work = target.resolve("aar");
        List<Path> mainAars = list(target.resolve("aars/main"));
        Set<String> mainNames = mainAars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        // A test AAR with the same file name as a main one is dropped, since its classes already
        // go to target/classes, which Maven's test class path holds.
        List<Path> testAars = list(target.resolve("aars/test")).stream()
                .filter(p -> !mainNames.contains(p.getFileName().toString())).collect(Collectors.toList());

        List<Path> libRes = new ArrayList<>();
        // LinkedHashMap keeps the sorted AAR order; if two libraries declare the same package, the
        // later R.txt wins while the key keeps its first position.
        Map<String, Path> libSymbols = new LinkedHashMap<>();
        for (Path aar : mainAars) {
            Path dir = unpack(aar, work, target.resolve("classes"));
            Path res = dir.resolve("res");
            // A res folder holding only empty directories is left out, so aapt is never given an
            // empty -S folder.
            if (Files.isDirectory(res) && hasFiles(res)) {
                libRes.add(prepareRes(res, work.resolve("res").resolve(dir.getFileName())));
            }
            String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            // Libraries without a manifest package or an R.txt get no R class of their own, but
            // their resources are still linked.
            if (pkg != null && Files.exists(dir.resolve("R.txt"))) {
                libSymbols.put(pkg, dir.resolve("R.txt"));
            }
        }
        // Test-only AARs contribute classes only; their resources and symbols are never linked.
        for (Path aar : testAars) {
            unpack(aar, work, target.resolve("test-classes"));
        }

        Path out = work.resolve("linked");
        Files.createDirectories(out);
        // --auto-add-overlay lets the later -S folders add resources the app's folder lacks; the
        // app's res comes first, so under aapt's left-to-right precedence its values win over a
        // library's of the same name.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (Path r : libRes) {
            cmd.add("-S");
            cmd.add(r.toString());
        }
        // Assets are optional; without the folder no -A is passed.
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.add("-A");
            cmd.add(base.resolve("src/main/assets").toString());
        }
        // -F writes the packaged resources to target/resources.ap_, -J puts aapt's own R.java
        // under linked, and --output-text-symbols writes linked/R.txt, the table read below.
        cmd.addAll(List.of("-I", FRAMEWORK, "-F", target.resolve("resources.ap_").toString(),
                "-J", out.toString(), "--output-text-symbols", out.toString()));
        // inheritIO sends aapt's messages straight to the build log; a non-zero exit stops the
        // step before any R is written, so earlier R files stay as they were.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        List<String[]> symbols = readSymbols(out.resolve("R.txt"));
        // The key is resType/name, e.g. string/title; if a name appears twice, its last line is
        // kept.
        Map<String, String[]> byKey = new HashMap<>();
        for (String[] s : symbols) {
            byKey.put(s[1] + "/" + s[2], s);
        }
        writeR(gen, APP_R_PACKAGE, symbols);
        for (Map.Entry<String, Path> lib : libSymbols.entrySet()) {
            if (lib.getKey().equals(APP_R_PACKAGE)) {
                continue;
            }
            List<String[]> own = new ArrayList<>();
            for (String[] s : readSymbols(lib.getValue())) {
                // A library's R.txt holds the ids it was built with, and the lookup swaps each for
                // the linked one. For example, its line int string title 0x7f0b0001 is replaced by
                // the linked line for string/title, carrying whatever id aapt assigned. Symbols
                // missing from the linked table are dropped.
                String[] fin = byKey.get(s[1] + "/" + s[2]);
                if (fin != null) {
                    own.add(fin);
                }
            }
            writeR(gen, lib.getKey(), own);
        }
    }

    /**
     * Returns a folder's AARs sorted by path, so link order and R contents are the same on every
     * run; a missing folder gives an empty list.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.anyMatch(Files::isRegularFile);
        }
    }

    /** Unzips the AAR once and copies its classes.jar and libs/*.jar contents into classesDir. */
    static Path unpack(Path aar, Path work, Path classesDir) throws IOException {
        // Only a trailing .aar is removed, e.g. core-1.2.aar gives core-1.2, which names both the
        // extraction folder and the marker.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = work.resolve("x").resolve(name);
        // The marker sits in classesDir, so cleaning target/classes forces the jars to be
        // extracted again even when the unpacked folder is still there.
        Path marker = classesDir.resolve(".aar-" + name);
        if (Files.exists(marker) && Files.exists(dir)) {
            return dir;
        }
        // The whole AAR is extracted, including the res folder, R.txt and the manifest that main
        // reads afterwards.
        unzip(Files.newInputStream(aar), dir);
        Files.createDirectories(classesDir);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) {
            jars.add(dir.resolve("classes.jar"));
        }
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                s.filter(f -> f.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        // All jars land in one folder in list order; a class present in two jars ends up as the
        // copy from the later one.
        for (Path jar : jars) {
            unzip(Files.newInputStream(jar), classesDir);
        }
        // The marker is written last, so a run that fails midway repeats the extraction next time.
        Files.writeString(marker, name);
        return dir;
    }

    /**
     * Extracts every kept entry of the stream under dest and closes the stream at the end.
     */
    static void unzip(InputStream in, Path dest) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                Path f = dest.resolve(e.getName()).normalize();
                // Entries whose normalized path leaves dest, such as ../x, are skipped, as is
                // everything under META-INF/ (jar manifests, signatures, service files).
                if (!f.startsWith(dest) || e.getName().startsWith("META-INF/")) {
                    continue;
                }
                if (e.isDirectory()) {
                    Files.createDirectories(f);
                } else {
                    Files.createDirectories(f.getParent());
                    // ZipInputStream stops reading at the current entry's end, so this copy writes
                    // just that entry.
                    Files.copy(zip, f, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Copies a library's res/ with the rewrites Debian's aapt v1 needs to read it. */
    static Path prepareRes(Path res, Path dest) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path f : files) {
            // relativize keeps the qualifier folder, e.g. res/values-es/strings.xml is written to
            // dest/values-es/strings.xml.
            Path to = dest.resolve(res.relativize(f).toString());
            Files.createDirectories(to.getParent());
            // folder is the file's immediate parent, so values, values-es and values-v21 all take
            // the values branch.
            String folder = f.getParent().getFileName().toString();
            if (!f.toString().endsWith(".xml")) {
                Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
                continue;
            }
            String text = Files.readString(f, StandardCharsets.UTF_8);
            // In every values* XML, <id name="x"/> becomes an item of type id. A format attribute
            // is also dropped from <attr> tags that name an android: attribute, whichever of the
            // two attributes comes first.
            if (folder.startsWith("values")) {
                text = text.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                text = text.replaceAll("(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
            } else {
                // In other XML such as layouts and menus, "@id/ becomes "@+id/, so each such
                // reference declares the id itself; only quoted values that start with @id/
                // change.
                text = text.replace("\"@id/", "\"@+id/");
            }
            Files.writeString(to, text, StandardCharsets.UTF_8);
        }
        return dest;
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) {
            return null;
        }
        // Takes the first package="…" in the raw text without parsing XML; a missing file or no
        // match gives null.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest, StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : null;
    }

    /** Each symbol is {javaType, resType, name, value}. */
    static List<String[]> readSymbols(Path rtxt) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(rtxt, StandardCharsets.UTF_8)) {
            // The limit of 4 keeps the value whole. For example, int[] styleable Box { 0x7f010001,
            // 0x7f010002 } splits into int[], styleable, Box and the braced list with its spaces.
            // Shorter lines, blank ones included, are skipped.
            String[] parts = line.trim().split(" ", 4);
            if (parts.length == 4) {
                out.add(parts);
            }
        }
        return out;
    }

    static void writeR(Path gen, String pkg, List<String[]> symbols) throws IOException {
        // TreeMap orders the inner classes by resource type name (attr, drawable, id, …), while
        // fields keep the order of the symbol list.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String[] s : symbols) {
            StringBuilder b = types.computeIfAbsent(s[1], k -> new StringBuilder());
            // An int[] value is R.txt's braced list, which is already a valid array initializer,
            // so it is copied unchanged.
            if (s[0].equals("int[]")) {
                b.append("        public static final int[] ").append(s[2]).append(" = ")
                        .append(s[3]).append(";\n");
            } else {
                b.append("        public static final int ").append(s[2]).append(" = ").append(s[3]).append(";\n");
            }
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\n/** Generated by build/PrepareResources.java. */\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
            src.append("    public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("    }\n");
        }
        src.append("}\n");
        Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        // The file is written only when its text differs, so an unchanged R keeps its timestamp
        // and does not make dependent classes look out of date.
        if (!Files.exists(file) || !Files.readString(file).equals(src.toString())) {
            Files.writeString(file, src.toString());
        }
    }
}
