// Build step (run by exec-maven-plugin in generate-sources): unpacks the AARs' classes into the
// class folders, rewrites copies of their resources where Debian's aapt v1 can't read them, runs
// aapt once for R and the resource APK, and writes Robolectric's test_config.properties.
// Arguments: <main AAR path file> <test AAR path file> <framework-res.apk>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AarResources {
    /**
     * Relative to the working directory, as are the src/main paths below, so the step must run
     * from the project root.
     */
    static final Path TARGET = Paths.get("target");
    /**
     * Names of non-framework attrs already defined with child values. The set is shared across
     * both unpack calls and every res folder, so the first definition met is the one kept, in
     * main-then-test and sorted-file order.
     */
    static final Set<String> attrsDefined = new HashSet<>();
    /**
     * supportLayouts holds layout names from support AARs without ".xml". supportPackages keeps
     * those AARs' manifest packages in first-seen order for pointSupportLayouts.
     */
    static final Set<String> supportLayouts = new HashSet<>(), supportPackages = new LinkedHashSet<>();

    public static void main(String[] args) throws Exception {
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
        // An AAR listed for both main and test is dropped from the test list, so its classes land
        // only in target/classes and aapt gets its resources once.
        List<String> main = read(args[0]), testOnly = new ArrayList<>(read(args[1]));
        testOnly.removeAll(main);
        unpack(main, TARGET.resolve("classes"), resDirs, packages);
        unpack(testOnly, TARGET.resolve("test-classes"), resDirs, packages);

        Path gen = TARGET.resolve("generated-sources/r");
        Files.createDirectories(gen);
        // With several -S folders aapt takes the leftmost match first, so the app's own
        // src/main/res wins over AAR resources.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", "src/main/AndroidManifest.xml", "-I", args[2],
                "-S", "src/main/res"));
        for (String dir : resDirs) { cmd.add("-S"); cmd.add(dir); }
        // --extra-packages makes aapt write an R class with the same ids for each AAR package; the
        // packages must be colon-joined.
        cmd.addAll(List.of("--extra-packages", String.join(":", packages), "-J", gen.toString(),
                "-F", TARGET.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // Runs after aapt because it edits the R sources aapt just generated.
        pointSupportLayouts(gen);

        // Robolectric reads this file from the test classpath; its paths are made absolute from
        // the current directory.
        Path config = TARGET.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        String base = Paths.get("").toAbsolutePath().toString();
        Files.writeString(config, "android_merged_manifest=" + base + "/src/main/AndroidManifest.xml\n"
                + "android_merged_assets=" + base + "/src/main/assets\n"
                + "android_resource_apk=" + base + "/target/resources.ap_\n"
                + "android_custom_package=com.sytetor.ocrscreenshot\n");
    }

    static List<String> read(String file) throws IOException {
        // The file holds one list joined by the path separator. trim drops a trailing newline, and
        // an empty file gives an empty list rather than one empty entry.
        String s = Files.readString(Paths.get(file)).trim();
        return s.isEmpty() ? List.of() : Arrays.asList(s.split(File.pathSeparator));
    }

    static void unpack(List<String> aars, Path classes, List<String> resDirs, List<String> packages)
            throws Exception {
        Set<Path> supportRes = new HashSet<>();
        int first = resDirs.size();
        for (String aar : aars) {
            if (!aar.endsWith(".aar")) continue;
            Path dir = TARGET.resolve("aars/" + Paths.get(aar).getFileName().toString().replace(".aar", ""));
            // Old files are deleted so a rerun starts from the archive. Otherwise name_support.xml
            // from the last run would remain, and moving the fresh name.xml onto it would fail
            // because the target exists.
            if (Files.exists(dir)) for (Path f : files(dir)) Files.delete(f);
            unzip(new FileInputStream(aar), dir);
            // Extracts classes.jar plus every entry of libs; the exists check skips a missing
            // classes.jar.
            try (Stream<Path> jars = Stream.concat(Stream.of(dir.resolve("classes.jar")),
                    Files.isDirectory(dir.resolve("libs")) ? Files.list(dir.resolve("libs")) : Stream.empty())) {
                for (Path jar : (Iterable<Path>) jars::iterator) {
                    if (Files.exists(jar)) unzip(Files.newInputStream(jar), classes);
                }
            }
            // The first package attribute in the AAR manifest is taken as the library's R package.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            m.find();
            if (!packages.contains(m.group(1))) packages.add(m.group(1));
            Path res = dir.resolve("res");
            // An AAR without res still contributes its classes and its package.
            if (!Files.isDirectory(res)) continue;
            resDirs.add(res.toString());
            if (aar.contains("/com/android/support/")) {
                supportRes.add(res);
                supportPackages.add(m.group(1));
                for (Path f : files(res)) {
                    if (f.getParent().getFileName().toString().startsWith("layout")) {
                        supportLayouts.add(f.getFileName().toString().replace(".xml", ""));
                    }
                }
            }
        }
        for (String dir : resDirs.subList(first, resDirs.size())) {
            rewrite(Paths.get(dir), supportRes.contains(Paths.get(dir)));
        }
    }

    /**
     * Sorted so files are visited in a fixed order, which decides which attr definition
     * attrsDefined keeps.
     */
    static List<Path> files(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    static void unzip(InputStream in, Path to) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            // Skips directory entries and any entry whose normalized path leaves the target
            // folder, such as one starting with "../". Parent folders are created from each file's
            // own path. Closing the ZipInputStream also closes the given stream.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path out = to.resolve(e.getName()).normalize();
                if (e.isDirectory() || !out.startsWith(to)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // Rewrites what aapt v1 rejects; renames the old support library's layouts (support set).
    static void rewrite(Path res, boolean support) throws Exception {
        // Each .xml file gets its text edits first, then its values changes, then the rename, so
        // the renamed layout carries the rewritten text. For example, a support layout abc_foo.xml
        // that refers to the support layout abc_bar gets @layout/abc_bar_support and is moved to
        // abc_foo_support.xml.
        for (Path f : files(res)) {
            String folder = f.getParent().getFileName().toString();
            if (!f.toString().endsWith(".xml")) continue;
            String text = Files.readString(f), before = text;
            // A reference "@id/x" in a layout becomes the declaration "@+id/x", so an id that no
            // file declares is still created.
            if (folder.startsWith("layout")) text = text.replace("\"@id/", "\"@+id/");
            if (support) {
                Matcher m = Pattern.compile("@layout/(\\w+)").matcher(text);
                text = m.replaceAll(r -> "@layout/" + r.group(1) + (supportLayouts.contains(r.group(1)) ? "_support" : ""));
            }
            // Written before rewriteValues, because that method parses the file again from disk.
            if (!text.equals(before)) Files.writeString(f, text);
            if (folder.startsWith("values")) rewriteValues(f);
            if (folder.startsWith("layout") && support) {
                Files.move(f, f.resolveSibling(f.getFileName().toString().replace(".xml", "_support.xml")));
            }
        }
    }

    /**
     * Turns each id element into an item element with type id, and passes top-level and styleable
     * attrs to attr. The file is reserialized only when something changed, so untouched files keep
     * their formatting.
     */
    static void rewriteValues(Path f) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f.toFile());
        boolean changed = false;
        for (Element e : elements(doc.getDocumentElement().getChildNodes())) {
            if (e.getTagName().equals("id")) {
                doc.renameNode(e, null, "item");
                e.setAttribute("type", "id");
                changed = true;
            } else if (e.getTagName().equals("attr")) {
                changed |= attr(e, true);
            } else if (e.getTagName().equals("declare-styleable")) {
                for (Element a : elements(e.getChildNodes())) {
                    if (a.getTagName().equals("attr")) changed |= attr(a, false);
                }
            }
        }
        if (changed) {
            TransformerFactory.newInstance().newTransformer()
                    .transform(new DOMSource(doc), new StreamResult(f.toFile()));
        }
    }

    // Drops a format on a framework attribute; keeps only the first definition of an enum or flag.
    static boolean attr(Element a, boolean topLevel) {
        String name = a.getAttribute("name");
        if (name.startsWith("android:")) {
            if (!a.hasAttribute("format")) return false;
            a.removeAttribute("format");
            return true;
        }
        // An attr without child elements is always kept. add registers a name only when child
        // elements exist, so the first such definition stays. For example, "orientation" with enum
        // values in two AARs keeps the first; a second top-level one is removed, and a second
        // styleable one is stripped to a bare reference.
        if (elements(a.getChildNodes()).isEmpty() || attrsDefined.add(name)) return false;
        if (topLevel) {
            a.getParentNode().removeChild(a);
        } else {
            while (a.hasChildNodes()) a.removeChild(a.getFirstChild());
            a.removeAttribute("format");
        }
        return true;
    }

    /**
     * Keeps only Element children, skipping text and comment nodes.
     */
    static List<Element> elements(NodeList nodes) {
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) list.add((Element) nodes.item(i));
        }
        return list;
    }

    // Points layout.<name> of each support package's R at <name>_support.
    static void pointSupportLayouts(Path gen) throws IOException {
        for (String pkg : supportPackages) {
            Path r = gen.resolve(pkg.replace('.', '/') + "/R.java");
            String text = Files.readString(r);
            // The slice ends at the first closing brace after the layout class header, which
            // closes that class because it holds only fields.
            int start = text.indexOf("public static final class layout {"), end = text.indexOf("}", start);
            String layout = text.substring(start, end);
            for (String name : supportLayouts) {
                // For example, "int abc_foo_support=0x7f0b0012;" turns an existing "int
                // abc_foo=…;" into "int abc_foo=0x7f0b0012;". Support code asking for
                // R.layout.abc_foo then inflates the renamed copy. Names without both fields are
                // left as they are.
                Matcher m = Pattern.compile("int " + name + "_support=(0x[0-9a-f]+);").matcher(layout);
                if (m.find()) layout = layout.replaceFirst("int " + name + "=0x[0-9a-f]+;", "int " + name + "=" + m.group(1) + ";");
            }
            Files.writeString(r, text.substring(0, start) + layout + text.substring(end));
        }
    }
}
