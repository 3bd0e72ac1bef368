/*
 * Generates R.java sources for the unpacked libraries from their R.txt files, resolving every 0x0
 * placeholder against the app's compiled ids, or first unpacks .aar archives into folders. main
 * loads the app's ids into the shared ids map. It then walks the library folders in sorted order,
 * collecting field lines per package and type, and hands each library's styleable lines to
 * writeStyleables. Last, it writes one R class per package. id is the single source of every
 * number, and ids, types and nextEntry are static and never reset, so a name gets the same value
 * wherever it appears in one run.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Writes the R classes that the unpacked AARs' own code reads. Each AAR's R.txt names its resources
 * with 0x0 ids; a name that aapt also compiled into the app (target/R.txt) takes the app's id, any
 * other name gets one unique id of its own, the same in every package. Packages whose R class is
 * already in the source tree are left alone.
 *
 * Arguments: the folder of unpacked AARs, the app's R.txt, the output source folder, the source tree;
 * or "unpack" and the folder of AARs, each of which is unpacked into a folder of its name.
 */
public class LibraryR {
    /**
     * Splits an R.txt line into its kind (int or int[]), resource type, name and value; for "int
     * styleable Foo_bar 0" the groups are int, styleable, Foo_bar and 0.
     */
    private static final Pattern LINE = Pattern.compile("^(int|int\\[\\]) (\\w+) (\\w+) (.*)$");
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    /**
     * Keys are "type/name"; filled first from the app's R.txt, then by id with every newly
     * allocated name.
     */
    private static final Map<String, Integer> ids = new HashMap<>();
    /**
     * Per type, how many new ids id has handed out; types holds each such type in first-allocation
     * order, and its position there picks the type's block.
     */
    private static final Map<String, Integer> nextEntry = new HashMap<>();
    private static final List<String> types = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        if (args[0].equals("unpack")) {
            unpack(Path.of(args[1]));
            return;
        }
        Path aars = Path.of(args[0]);
        Path out = Path.of(args[2]);
        Path sources = Path.of(args[3]);
        for (String line : Files.readAllLines(Path.of(args[1]))) {
            Matcher m = LINE.matcher(line);
            // Only the app's plain int lines are kept, since every styleable array is rebuilt from
            // attr ids; Integer.decode reads the 0x-prefixed hex that R.txt uses.
            if (m.matches() && m.group(1).equals("int")) {
                ids.put(m.group(2) + "/" + m.group(3), Integer.decode(m.group(4).trim()));
            }
        }
        // Packages and types sorted by name keep the output stable; several AARs with the same
        // package merge into one class map.
        Map<String, Map<String, Map<String, String>>> packages = new TreeMap<>();
        List<Path> dirs;
        try (Stream<Path> list = Files.list(aars)) {
            // Sorting fixes the order in which new ids are allocated, so the same inputs give the
            // same numbers on every run.
            dirs = list.filter(Files::isDirectory).sorted().toList();
        }
        for (Path dir : dirs) {
            Path rTxt = dir.resolve("R.txt");
            Path manifest = dir.resolve("AndroidManifest.xml");
            // A library without resources, or without a manifest to name its package, gets no R
            // class.
            if (!Files.exists(rTxt) || !Files.exists(manifest) || Files.size(rTxt) == 0) {
                continue;
            }
            Matcher p = PACKAGE.matcher(Files.readString(manifest));
            if (!p.find()) {
                continue;
            }
            String pkg = p.group(1);
            if (Files.exists(sources.resolve(pkg.replace('.', '/')).resolve("R.java"))) {
                continue;
            }
            Map<String, Map<String, String>> classes = packages.computeIfAbsent(pkg, k -> new TreeMap<>());
            // Styleable lines are held back in file order, because each index field is numbered
            // from its array's sorted attrs, which needs the array line and the index lines after
            // it together.
            List<String[]> styleables = new ArrayList<>();
            for (String line : Files.readAllLines(rTxt)) {
                Matcher m = LINE.matcher(line);
                if (!m.matches()) {
                    continue;
                }
                String type = m.group(2), name = m.group(3);
                Map<String, String> fields = classes.computeIfAbsent(type, k -> new LinkedHashMap<>());
                if (type.equals("styleable")) {
                    styleables.add(new String[] {m.group(1), name, m.group(4).trim()});
                } else {
                    // A name met again in a later library gets the same id through the shared map,
                    // so a repeated field is overwritten with identical text.
                    fields.put(name, "public static int " + name + " = 0x" + Integer.toHexString(id(type, name)) + ";");
                }
            }
            // Creating the styleable map even with no styleables adds nothing to the output: empty
            // type maps are skipped when writing.
            writeStyleables(classes.computeIfAbsent("styleable", k -> new LinkedHashMap<>()), styleables);
        }
        for (Map.Entry<String, Map<String, Map<String, String>>> pkg : packages.entrySet()) {
            Path file = out.resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            try (PrintWriter w = new PrintWriter(Files.newBufferedWriter(file))) {
                w.println("package " + pkg.getKey() + ";");
                w.println();
                w.println("public final class R {");
                for (Map.Entry<String, Map<String, String>> type : pkg.getValue().entrySet()) {
                    if (type.getValue().isEmpty()) {
                        continue;
                    }
                    w.println("    public static final class " + type.getKey() + " {");
                    for (String field : type.getValue().values()) {
                        w.println("        " + field);
                    }
                    w.println("    }");
                }
                w.println("}");
            }
        }
    }

    /** A styleable array holds its attrs sorted by id, as aapt writes it; each index field is a position in it. */
    private static void writeStyleables(Map<String, String> fields, List<String[]> styleables) {
        for (int i = 0; i < styleables.size(); i++) {
            if (!styleables.get(i)[0].equals("int[]")) {
                continue;
            }
            String name = styleables.get(i)[1];
            TreeMap<Long, String> attrs = new TreeMap<>();
            // The int lines directly after an int[] line are its index fields, named
            // "<array>_<attr>", so cutting the array name and the underscore leaves the attr.
            for (int j = i + 1; j < styleables.size() && styleables.get(j)[0].equals("int"); j++) {
                String index = styleables.get(j)[1];
                String attr = index.substring(name.length() + 1);
                // Keys are unsigned so the TreeMap orders the ids as unsigned values: for
                // 0x7f400002 and 0x7f030010 the latter gets index 0 and the former index 1.
                attrs.put(Integer.toUnsignedLong(attr.startsWith("android_") ? androidAttr(attr.substring(8)) : id("attr", attr)), index);
            }
            List<String> values = new ArrayList<>();
            for (Map.Entry<Long, String> attr : attrs.entrySet()) {
                // Index fields are written in id order, each holding its position in the array
                // being built.
                fields.put(attr.getValue(), "public static int " + attr.getValue() + " = " + values.size() + ";");
                values.add("0x" + Long.toHexString(attr.getKey()));
            }
            fields.put(name, "public static int[] " + name + " = { " + String.join(", ", values) + " };");
        }
    }

    private static int androidAttr(String name) {
        try {
            // Reads the platform's attr id by reflection, so android.R must be on this tool's
            // classpath; a missing class or field stops the run with the attr named.
            return Class.forName("android.R$attr").getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("android:attr/" + name, e);
        }
    }

    private static void unpack(Path aars) throws IOException {
        List<Path> files;
        try (Stream<Path> list = Files.list(aars)) {
            files = list.filter(f -> f.toString().endsWith(".aar")).toList();
        }
        for (Path aar : files) {
            // Each archive goes to a sibling folder named after it without ".aar"; reruns
            // overwrite files already there.
            Path dir = aars.resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry entry : zip.stream().filter(e -> !e.isDirectory()).toList()) {
                    Path target = dir.resolve(entry.getName()).normalize();
                    // Entries whose normalized path would fall outside the archive's folder, such
                    // as names with "..", are skipped.
                    if (!target.startsWith(dir)) {
                        continue;
                    }
                    Files.createDirectories(target.getParent());
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /** The app's id where aapt gave one, else a new id in a type block that the app does not use. */
    private static int id(String type, String name) {
        // computeIfAbsent returns the app's id when the key came from its R.txt; only unknown
        // names reach the allocator, each at most once.
        return ids.computeIfAbsent(type + "/" + name, key -> {
            if (!types.contains(type)) {
                types.add(type);
            }
            int entry = nextEntry.merge(type, 1, Integer::sum) - 1;
            // The type's first-allocation position picks the block from 0x40 upward, and its
            // counter picks the entry: the first new type's first two names get 0x7f400000 and
            // 0x7f400001, and a second new type's first name gets 0x7f410000.
            return 0x7f000000 | ((0x40 + types.indexOf(type)) << 16) | entry;
        });
    }
}
