/*
 * Turns the R.txt of each AAR given on the command line into a compilable R class for its package.
 * main opens each archive, takes R.txt and the package attribute of AndroidManifest.xml, and
 * passes both to write, which returns the source text. write hands out ids from the static counter
 * next, which is never reset, so ids stay distinct across all libraries of one run. It then
 * rebuilds each styleable array from those ids and prints every resource type as a nested class.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Writes the R class of each AAR library from its R.txt, whose ids are 0x0 placeholders: every
 * resource gets a unique id of its own (type byte 0x7f80 on, which no app resource uses), and each
 * styleable array is sorted ascending with its index fields renumbered to match.
 * Usage: java LibraryR.java OUTDIR SKIPDIR AAR...  (packages with an R.java under SKIPDIR are left out)
 */
public class LibraryR {
    /**
     * Each resource that is not a styleable field takes the next value, including attrs.
     */
    static int next = 0x7f800000;

    public static void main(String[] args) throws Exception {
        Path out = Paths.get(args[0]);
        Path skip = Paths.get(args[1]);
        for (int a = 2; a < args.length; a++) {
            String pkg = null, rtxt = null;
            try (ZipFile zip = new ZipFile(args[a])) {
                ZipEntry r = zip.getEntry("R.txt"), m = zip.getEntry("AndroidManifest.xml");
                // An archive lacking either entry is skipped and gets no R class.
                if (r == null || m == null) continue;
                rtxt = new String(zip.getInputStream(r).readAllBytes(), "UTF-8");
                String manifest = new String(zip.getInputStream(m).readAllBytes(), "UTF-8");
                int i = manifest.indexOf("package=\"");
                // The 9 skips the text package=" itself: for package="a.b" the name runs from
                // there up to the closing quote, giving a.b.
                pkg = manifest.substring(i + 9, manifest.indexOf('"', i + 9));
            }
            if (rtxt.isBlank() || Files.exists(skip.resolve(pkg.replace('.', '/') + "/R.java"))) continue;
            // The package becomes the folder path: a.b.c is written to OUTDIR/a/b/c/R.java.
            Path file = out.resolve(pkg.replace('.', '/') + "/R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, write(pkg, rtxt));
        }
    }

    static String write(String pkg, String rtxt) {
        // Tree maps sort the nested classes and their fields by name.
        Map<String, Map<String, String>> types = new TreeMap<>();
        Map<String, Integer> attrs = new HashMap<>();
        Map<String, long[]> arrays = new LinkedHashMap<>();
        Map<String, List<String>> children = new HashMap<>();
        for (String line : rtxt.split("\n")) {
            // At most four parts (kind, type, name, value), so an array value such as "{ 0x0, 0x0
            // }" stays whole in p[3].
            String[] p = line.trim().split(" ", 4);
            // Blank or short lines are skipped.
            if (p.length < 4) continue;
            Map<String, String> fields = types.computeIfAbsent(p[1], t -> new TreeMap<>());
            if (p[0].equals("int[]")) {
                String body = p[3].replaceAll("[{}\\s]", "");
                // An empty "{ }" leaves an empty body, which gives a zero-length array instead of
                // one empty string that Long.decode would reject.
                String[] v = body.isEmpty() ? new String[0] : body.split(",");
                long[] ids = new long[v.length];
                for (int i = 0; i < v.length; i++) ids[i] = Long.decode(v[i]);
                arrays.put(p[2], ids);
            } else if (p[1].equals("styleable")) {
                // Styleable ints are indexes into their array, kept as read and renumbered below.
                fields.put(p[2], p[3]);
            } else {
                // The placeholder value in p[3] is ignored.
                int id = next++;
                if (p[1].equals("attr")) attrs.put(p[2], id);
                fields.put(p[2], String.format("0x%08x", id));
            }
        }
        Map<String, String> styleable = types.getOrDefault("styleable", new TreeMap<>());
        Map<String, String> result = new TreeMap<>();
        for (Map.Entry<String, long[]> e : arrays.entrySet()) {
            String name = e.getKey();
            long[] ids = e.getValue();
            String[] owner = new String[ids.length];
            for (Map.Entry<String, String> f : styleable.entrySet()) {
                // Only fields named "array_..." belong to this array.
                if (!f.getKey().startsWith(name + "_")) continue;
                int index = Integer.parseInt(f.getValue());
                // Indexes past the array's end are skipped; when two fields claim one index, the
                // shorter name is kept. For arrays A and A_B, the field A_B_y also begins with
                // "A_", but A_x at the same index wins for A.
                if (index >= ids.length || owner[index] != null && owner[index].length() < f.getKey().length()) continue;
                owner[index] = f.getKey();
            }
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == 0 && owner[i] != null) {
                    // A placeholder entry takes the id of the attr named after the prefix: field
                    // Foo_bar takes attr bar. Names not in attrs keep their value.
                    Integer id = attrs.get(owner[i].substring(name.length() + 1));
                    if (id != null) ids[i] = id;
                }
            }
            Integer[] order = new Integer[ids.length];
            for (int i = 0; i < order.length; i++) order[i] = i;
            // Arrays.sort on objects is stable, so equal ids keep their order.
            Arrays.sort(order, Comparator.comparingLong(i -> ids[i]));
            StringBuilder arr = new StringBuilder("{");
            for (int k = 0; k < order.length; k++) {
                arr.append(k == 0 ? " " : ", ").append(String.format("0x%08x", ids[order[k]]));
                // The sorted position becomes the field's index. Example: ids {0x7f800005,
                // 0x7f800002} owned by Foo_a and Foo_b sort to {0x7f800002, 0x7f800005}, giving
                // Foo_b = 0 and Foo_a = 1.
                if (owner[order[k]] != null) result.put(owner[order[k]], String.valueOf(k));
            }
            // The "[]" prefix marks an array field for the printer below.
            result.put("[]" + name, arr.append(" }").toString());
        }
        // Styleable fields that no array claimed are not carried into result, so they are dropped.
        types.put("styleable", result);
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, Map<String, String>> t : types.entrySet()) {
            sb.append("    public static final class ").append(t.getKey()).append(" {\n");
            for (Map.Entry<String, String> f : t.getValue().entrySet()) {
                boolean array = f.getKey().startsWith("[]");
                sb.append("        public static ").append(array ? "int[] " : "int ")
                        .append(array ? f.getKey().substring(2) : f.getKey()).append(" = ")
                        .append(f.getValue()).append(";\n");
            }
            sb.append("    }\n");
        }
        return sb.append("}\n").toString();
    }
}
