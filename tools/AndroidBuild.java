/*
 * Prepares an Android app for a plain Maven compile without the Gradle plugin. main unpacks every
 * AAR in target/aars, copying its classes into target/classes and its patched resources into
 * target/aar-res, and collects each library's resource folder and package name. It then runs aapt
 * once over the app's and the libraries' resources to produce R sources and target/res.ap_. Last,
 * writeBindings turns each app layout into a binding class and writes the mapper classes that
 * androidx data binding uses to find them. The steps share only the paths built from BASEDIR and
 * TARGETDIR.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

/**
 * The build steps the Android Gradle plugin would do, run by Maven before compiling:
 * unpacks the AARs copied to target/aars (classes into target/classes, res/ patched for aapt v1),
 * runs Debian's aapt on the app's and the libraries' resources (R classes and target/res.ap_),
 * and writes the data-binding classes for the layouts in src/main/res/layout.
 * Usage: java tools/AndroidBuild.java BASEDIR TARGETDIR
 */
public class AndroidBuild {
    /**
     * Passed to aapt with -I so that android: attributes and framework resources resolve.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * The namespace that the first id lookup in writeBindings uses.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        Path classes = target.resolve("classes"), libRes = target.resolve("aar-res");
        Files.createDirectories(classes);
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
        // target/aars must exist; otherwise listFiles gives null and the sort fails. Sorting fixes
        // the order of the -S arguments and decides which AAR's copy of a class is written last.
        File[] aars = target.resolve("aars").toFile().listFiles((d, n) -> n.endsWith(".aar"));
        Arrays.sort(aars);
        for (File aar : aars) {
            // Each library gets its own folder named after the file, e.g. foo-1.0.aar becomes
            // aar-res/foo-1.0/res/....
            Path res = libRes.resolve(aar.getName().replace(".aar", ""));
            String pkg = null;
            boolean hasR = false;
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    // Both the main classes.jar and any jars bundled under libs/ are flattened
                    // into the same classes folder.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (n.startsWith("res/") && !e.isDirectory()) {
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        // Layout references are turned into declarations so aapt v1 accepts an id
                        // used before it is declared elsewhere.
                        if (n.startsWith("res/values")) data = patchValues(new String(data, "UTF-8")).getBytes("UTF-8");
                        if (n.startsWith("res/layout")) data = new String(data, "UTF-8").replace("\"@id/", "\"@+id/").getBytes("UTF-8");
                        Path out = res.resolve(n);
                        Files.createDirectories(out.getParent());
                        Files.write(out, data);
                    } else if (n.equals("AndroidManifest.xml")) {
                        String m = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                        java.util.regex.Matcher p = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                        // Only the first package attribute in the manifest is taken; without one,
                        // the library adds no package.
                        if (p.find()) pkg = p.group(1);
                    } else if (n.equals("R.txt")) {
                        // An empty R.txt means the library declares no resources, so it gets no R
                        // class.
                        hasR = zip.getInputStream(e).readAllBytes().length > 0;
                    }
                }
            }
            // Only libraries that actually contained res/ files add a -S folder.
            if (Files.isDirectory(res.resolve("res"))) resDirs.add(res.resolve("res").toString());
            // Duplicates are dropped because the list becomes one colon-joined --extra-packages
            // value.
            if (hasR && pkg != null && !packages.contains(pkg)) packages.add(pkg);
        }

        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // -m with -J writes R.java under generated-sources/r. The app's own res folder comes
        // before the library folders.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "-J", rDir.toString(),
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        // --auto-add-overlay lets library folders add resources the app lacks, and
        // --extra-packages makes aapt also write an R class for each library package.
        cmd.addAll(List.of("--auto-add-overlay", "-I", FRAMEWORK, "-F", target.resolve("res.ap_").toString(),
                "--extra-packages", String.join(":", packages)));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        // A failed aapt run stops the build before any binding sources are written.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Bindings are made only for the app's own layouts, not for library layouts.
        writeBindings(base.resolve("src/main/res/layout"), target.resolve("generated-sources/binding"));
    }

    /**
     * Entries are copied in stream order; REPLACE_EXISTING lets a later jar overwrite a class of
     * the same name. Jar manifests are skipped so they don't land in the classes output.
     */
    static void unjar(InputStream in, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path out = classes.resolve(e.getName());
            Files.createDirectories(out.getParent());
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** What aapt v1 rejects in newer libraries: bare id declarations, the android:lStar attribute
     *  and formats given again to framework attributes
     *  (and, in layouts, ids referenced before they are declared, given "@+id/" above). */
    static String patchValues(String xml) {
        // For example, <id name="foo"/> becomes <item name="foo" type="id"/>, and <attr
        // format="color" name="android:textColor"> loses its format. The last pattern only matches
        // when format comes before name.
        return xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
                .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>")
                .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:");
    }

    /**
     * Drops each underscore and uppercases the next character, e.g. ("activity_main", true) gives
     * "ActivityMain" and ("btn_ok", false) gives "btnOk". Repeated underscores act like one, and a
     * trailing one is dropped.
     */
    static String camel(String s, boolean upperFirst) {
        StringBuilder b = new StringBuilder();
        boolean up = upperFirst;
        for (char c : s.toCharArray()) {
            if (c == '_') { up = true; continue; }
            b.append(up ? Character.toUpperCase(c) : c);
            up = false;
        }
        return b.toString();
    }

    /**
     * A tag with a dot is taken as a full class name. The listed names map to android.view or
     * android.webkit, and any other tag, e.g. Button, is given android.widget.
     */
    static String viewType(String tag) {
        if (tag.contains(".")) return tag;
        switch (tag) {
            case "View": case "ViewStub": case "SurfaceView": case "TextureView": return "android.view." + tag;
            case "WebView": return "android.webkit.WebView";
            default: return "android.widget." + tag;
        }
    }

    static void writeBindings(Path layouts, Path out) throws Exception {
        // All generated bindings go into the app package com.dratemex.databinding.
        Path pkgDir = out.resolve("com/dratemex/databinding");
        Files.createDirectories(pkgDir);
        File[] files = layouts.toFile().listFiles((d, n) -> n.endsWith(".xml"));
        // Sorting keeps the order of the mapper's cases stable from run to run.
        Arrays.sort(files);
        StringBuilder cases = new StringBuilder();
        for (File f : files) {
            String layout = f.getName().replace(".xml", "");
            String cls = camel(layout, true) + "Binding";
            Document doc = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(f);
            StringBuilder fields = new StringBuilder(), init = new StringBuilder();
            Set<String> seen = new HashSet<>();
            // "*" yields every element in document order, the root included.
            NodeList all = doc.getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                Element e = (Element) all.item(i);
                String id = e.getAttributeNS(ANDROID_NS, "id");
                // The default factory is not namespace-aware, so the literal prefixed name is the
                // fallback that matches android:id.
                if (id.isEmpty()) id = e.getAttribute("android:id");
                if (id.isEmpty() || !id.contains("/")) continue;
                // Keeps the name after the slash, e.g. "@+id/btn_ok" becomes "btn_ok". R.id still
                // uses this raw name.
                id = id.substring(id.indexOf('/') + 1);
                // Ids without an underscore keep their exact spelling as field names.
                String field = id.contains("_") ? camel(id, false) : id;
                // When ids repeat, the first element in document order wins, so no field is
                // declared twice.
                if (!seen.add(field)) continue;
                // An include field is typed with the included layout's binding, e.g.
                // layout="@layout/row_item" gives RowItemBinding, and is bound from the view found
                // under the include's id.
                if (e.getTagName().equals("include")) {
                    String inc = e.getAttribute("layout");
                    String incCls = camel(inc.substring(inc.indexOf('/') + 1), true) + "Binding";
                    fields.append("    public final ").append(incCls).append(' ').append(field).append(";\n");
                    init.append("        ").append(field).append(" = ").append(incCls)
                            .append(".bind(root.findViewById(com.dratemex.R.id.").append(id).append("));\n");
                } else {
                    String type = viewType(e.getTagName());
                    fields.append("    public final ").append(type).append(' ').append(field).append(";\n");
                    init.append("        ").append(field).append(" = root.findViewById(com.dratemex.R.id.")
                            .append(id).append(");\n");
                }
            }
            // The constructor fills every field through findViewById. inflate always inflates with
            // attach false and adds the root to the parent itself. The overrides report no
            // variables and no pending bindings.
            String src = "package com.dratemex.databinding;\n\n"
                    + "import android.view.LayoutInflater;\nimport android.view.View;\nimport android.view.ViewGroup;\n\n"
                    + "/** Generated by tools/AndroidBuild.java from res/layout/" + f.getName() + ". */\n"
                    + "public class " + cls + " extends androidx.databinding.ViewDataBinding {\n" + fields
                    + "\n    public " + cls + "(Object component, View root) {\n        super(component, root, 0);\n" + init + "    }\n\n"
                    + "    public static " + cls + " inflate(LayoutInflater inflater) {\n        return inflate(inflater, null, false);\n    }\n\n"
                    + "    public static " + cls + " inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {\n"
                    + "        View root = inflater.inflate(com.dratemex.R.layout." + layout + ", parent, false);\n"
                    + "        if (attach) parent.addView(root);\n        return new " + cls + "(null, root);\n    }\n\n"
                    + "    public static " + cls + " bind(View root) {\n        return new " + cls + "(null, root);\n    }\n\n"
                    + "    @Override protected boolean onFieldChange(int id, Object object, int field) { return false; }\n"
                    + "    @Override public boolean setVariable(int id, Object value) { return false; }\n"
                    + "    @Override protected void executeBindings() {}\n"
                    + "    @Override public void invalidateAll() {}\n"
                    + "    @Override public boolean hasPendingBindings() { return false; }\n}\n";
            Files.writeString(pkgDir.resolve(cls + ".java"), src);
            // One equality check per layout id; the generated method returns null for any id that
            // is not listed.
            cases.append("        if (layoutId == com.dratemex.R.layout.").append(layout).append(") return new com.dratemex.databinding.")
                    .append(cls).append("(component, view);\n");
        }
        Files.createDirectories(out.resolve("com/dratemex"));
        // The app mapper: the array form uses only the first view, getLayoutId always answers 0,
        // and convertBrIdToString only knows BR._all.
        Files.writeString(out.resolve("com/dratemex/DataBinderMapperImpl.java"), "package com.dratemex;\n\n"
                + "import android.view.View;\nimport androidx.databinding.DataBindingComponent;\nimport androidx.databinding.ViewDataBinding;\n\n"
                + "/** Generated by tools/AndroidBuild.java: maps each layout id to its binding class. */\n"
                + "public class DataBinderMapperImpl extends androidx.databinding.DataBinderMapper {\n"
                + "    @Override public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {\n"
                + cases + "        return null;\n    }\n\n"
                + "    @Override public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {\n"
                + "        return views.length == 0 ? null : getDataBinder(component, views[0], layoutId);\n    }\n\n"
                + "    @Override public int getLayoutId(String tag) { return 0; }\n\n"
                + "    @Override public String convertBrIdToString(int id) { return id == BR._all ? \"_all\" : null; }\n}\n");
        Path dbDir = out.resolve("androidx/databinding");
        Files.createDirectories(dbDir);
        // Its package-private constructor registers the app mapper with MergedDataBinderMapper.
        Files.writeString(dbDir.resolve("DataBinderMapperImpl.java"), "package androidx.databinding;\n\n"
                + "/** Generated by tools/AndroidBuild.java: the app's mapper, as DataBindingUtil looks it up. */\n"
                + "public class DataBinderMapperImpl extends MergedDataBinderMapper {\n"
                + "    DataBinderMapperImpl() {\n        addMapper(new com.dratemex.DataBinderMapperImpl());\n    }\n}\n");
        // An empty interface, so generated code that names the component type still compiles.
        Files.writeString(dbDir.resolve("DataBindingComponent.java"), "package androidx.databinding;\n\n"
                + "/** Generated by tools/AndroidBuild.java: the app declares no binding adapters. */\n"
                + "public interface DataBindingComponent {\n}\n");
    }
}
