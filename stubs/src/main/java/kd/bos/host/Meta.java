/* Stand-in of the host platform (kd.bos): metadata loader for every kdmeta/*.json on the classpath. */
package kd.bos.host;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class Meta {
    private static Map<String, Object> root;
    private static final Map<String, EntityMeta> CACHE = new HashMap<>();

    private Meta() {
    }

    /** Metadata of an entity; an undeclared entity has no typed fields. Never null. */
    public static synchronized EntityMeta entity(String number) {
        String key = number == null ? "" : number.toLowerCase();
        EntityMeta m = CACHE.get(key);
        if (m == null) {
            Map<String, Object> e = section("entities", number);
            m = new EntityMeta(e == null ? null : (Map<String, Object>) e.get("fields"),
                    e == null ? null : (String) e.get("billno"));
            CACHE.put(key, m);
        }
        return m;
    }

    /** Whether metadata declares the number: an entity, or a form (a form is its own entity). */
    public static boolean declared(String number) {
        return section("entities", number) != null || form(number) != null;
    }

    public static Map<String, Object> form(String formNumber) {
        return section("forms", formNumber);
    }

    public static Map<String, Object> operation(String entity, String opKey) {
        Map<String, Object> ops = section("operations", entity);
        return ops == null || opKey == null ? null : (Map<String, Object>) ops.get(opKey);
    }

    public static synchronized void reload() {
        root = null;
        CACHE.clear();
    }

    private static Map<String, Object> section(String name, String key) {
        Map<String, Object> s = (Map<String, Object>) root().get(name);
        return s == null || key == null ? null : (Map<String, Object>) s.get(key);
    }

    private static synchronized Map<String, Object> root() {
        if (root == null) {
            Map<String, Object> r = ci();
            r.put("entities", ci());
            r.put("forms", ci());
            r.put("operations", ci());
            for (String text : readAll()) {
                merge(r, JSON.parseObject(text));
            }
            root = r;
        }
        return root;
    }

    private static List<String> readAll() {
        List<String> texts = new ArrayList<>();
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) {
                cl = Meta.class.getClassLoader();
            }
            Enumeration<URL> urls = cl.getResources("kdmeta");
            List<String> seen = new ArrayList<>();
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if (seen.contains(url.toString())) {
                    continue;
                }
                seen.add(url.toString());
                if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (JarEntry je : Collections.list(jar.entries())) {
                        if (je.getName().startsWith("kdmeta/") && je.getName().endsWith(".json")) {
                            try (InputStream in = jar.getInputStream(je)) {
                                texts.add(read(in));
                            }
                        }
                    }
                } else {
                    try (Stream<Path> s = Files.list(Paths.get(url.toURI()))) {
                        for (Path p : s.filter(p -> p.toString().endsWith(".json")).sorted().collect(Collectors.toList())) {
                            texts.add(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("kdmeta: " + e.getMessage(), e);
        }
        return texts;
    }

    private static String read(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void merge(Map<String, Object> into, Map<String, Object> from) {
        for (Map.Entry<String, Object> e : from.entrySet()) {
            Object old = into.get(e.getKey());
            if (old instanceof Map && e.getValue() instanceof Map) {
                merge((Map<String, Object>) old, (Map<String, Object>) e.getValue());
            } else if (e.getValue() instanceof Map) {
                Map<String, Object> m = ci();
                merge(m, (Map<String, Object>) e.getValue());
                into.put(e.getKey(), m);
            } else {
                into.put(e.getKey(), e.getValue());
            }
        }
    }

    private static Map<String, Object> ci() {
        return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    /** Field types of an entity (or of an entry / multi-reference row). Names match case-insensitively. */
    public static final class EntityMeta {
        private final Map<String, Object> fields;
        private final String billno;
        private final Map<String, EntityMeta> subs = new HashMap<>();

        EntityMeta(Map<String, Object> fields, String billno) {
            this.fields = fields == null ? ci() : fields;
            this.billno = billno;
        }

        /** Bill-number prefix, or null. */
        public String billno() {
            return billno;
        }

        /** The declared field names. */
        public List<String> fields() {
            return new ArrayList<>(fields.keySet());
        }

        /** ref | mulref | entry | date | decimal | boolean | int | long | text..., or null when undeclared. */
        public String fieldType(String field) {
            Object f = field == null ? null : fields.get(field);
            if (f instanceof Map) {
                return (String) ((Map<String, Object>) f).get("type");
            }
            return (String) f;
        }

        public String refEntity(String field) {
            Object f = field == null ? null : fields.get(field);
            return f instanceof Map ? (String) ((Map<String, Object>) f).get("entity") : null;
        }

        /** Field types of the rows of an entry or multi-reference field (rows: fbasedataid ref). */
        public synchronized EntityMeta entry(String field) {
            String type = fieldType(field);
            if (!"entry".equals(type) && !"mulref".equals(type)) {
                return null;
            }
            String key = field.toLowerCase();
            EntityMeta m = subs.get(key);
            if (m == null) {
                Map<String, Object> f = (Map<String, Object>) fields.get(field);
                Map<String, Object> sub = ci();
                if ("mulref".equals(type)) {
                    Map<String, Object> ref = ci();
                    ref.put("type", "ref");
                    ref.put("entity", f.get("entity"));
                    sub.put("fbasedataid", ref);
                } else if (f.get("fields") != null) {
                    sub.putAll((Map<String, Object>) f.get("fields"));
                }
                m = new EntityMeta(sub, null);
                subs.put(key, m);
            }
            return m;
        }

        /** Field types of an entry's rows as a map (empty when none). */
        public Map<String, Object> entryFields(String field) {
            EntityMeta m = entry(field);
            return m == null ? Collections.emptyMap() : m.fields;
        }
    }
}
