/* Stand-in of the host platform (kd.bos): in-memory evaluation of filters, select strings and order-by over the store. */
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Answers finds and flat select queries by scanning the rows held in Store and judging each
 * QFilter tree in memory, where the platform's query services run SQL against a database. Both
 * find and query go through matching. It expands each header row into one Pair per row of the
 * first entry or multi-reference that the select names, or a single Pair with no entry row when
 * there is none. It keeps the pairs that pass all filters and sorts them by the order-by string.
 * Paths are read through values and walk: references give their primary keys, entries give one
 * value per row, and an unset decimal gives zero. A filter passes when any of those values
 * satisfies its operator, and an operator outside the handled set throws IllegalArgumentException.
 * With distinct, top counts only the rows kept.
 */
public final class Query {
    private Query() {
    }

    /** A header row, optionally pinned to one row of one entry (for selects naming entry fields). */
    private static final class Pair {
        final DynamicObject row;
        final String entry;
        final DynamicObject entryRow;

        Pair(DynamicObject row, String entry, DynamicObject entryRow) {
            this.row = row;
            this.entry = entry;
            this.entryRow = entryRow;
        }
    }

    /** Stored objects matching all filters (null elements skipped), ordered, at most top (top <= 0: all). */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> out = new ArrayList<>();
        for (Pair p : matching(entity, null, filters, orderBy)) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            out.add(p.row);
        }
        return out;
    }

    /** Flat rows for a select string: dotted paths, "x as y", distinct(x), "*" (header fields), entry fields one row per entry row. */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        Meta.EntityMeta meta = Meta.entity(entity);
        List<String[]> fields = new ArrayList<>();
        boolean distinct = false;
        String entry = null;
        for (String item : (select == null ? "" : select).split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String alias = s;
            String[] as = s.split("(?i)\\s+as\\s+");
            if (as.length == 2) {
                s = as[0].trim();
                alias = as[1].trim();
            }
            if (s.toLowerCase().startsWith("distinct(") && s.endsWith(")")) {
                distinct = true;
                s = s.substring(9, s.length() - 1).trim();
                alias = as.length == 2 ? alias : s;
            }
            String head = s.split("\\.")[0];
            String t = meta.fieldType(head);
            if (entry == null && ("entry".equals(t) || "mulref".equals(t))) {
                entry = head;
            }
            fields.add(new String[]{s, alias});
        }
        List<Pair> pairs = matching(entity, entry, filters, orderBy);
        DynamicObjectCollection out = new DynamicObjectCollection(new DynamicObjectType(entity, Meta.entity("")));
        Set<List<Object>> seen = new HashSet<>();
        for (Pair p : pairs) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            List<Object> key = new ArrayList<>();
            DynamicObject r = new DynamicObject(out.getRowType());
            for (String[] f : fields) {
                if ("*".equals(f[0])) {
                    for (Map.Entry<String, Object> e : p.row.values().entrySet()) {
                        if (!(e.getValue() instanceof DynamicObjectCollection)) {
                            r.values().put(e.getKey(), first(p, e.getKey()));
                        }
                    }
                    continue;
                }
                Object v = first(p, f[0]);
                key.add(v == null ? null : Conv.toStr(v));
                r.values().put(f[1], v);
            }
            if (!distinct || seen.add(key)) {
                out.add(r);
            }
        }
        return out;
    }

    /** The stored rows (one pair per row of the entry, when given) matching all filters, ordered. */
    private static List<Pair> matching(String entity, String entry, QFilter[] filters, String orderBy) {
        List<Pair> pairs = new ArrayList<>();
        for (DynamicObject row : new ArrayList<>(Store.rows(entity))) {
            List<DynamicObject> entryRows = entry == null ? Collections.<DynamicObject>emptyList()
                    : row.getDynamicObjectCollection(entry);
            for (DynamicObject er : entryRows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : entryRows) {
                Pair p = new Pair(row, entry, er);
                if (matches(p, filters)) {
                    pairs.add(p);
                }
            }
        }
        sort(pairs, orderBy);
        return pairs;
    }

    private static boolean matches(Pair p, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(f, p)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean test(QFilter f, Pair p) {
        boolean r = leaf(f, p);
        for (QFilter.QFilterNest n : f.getNests()) {
            r = "or".equals(n.getOp()) ? r || test(n.getFilter(), p) : r && test(n.getFilter(), p);
        }
        return r;
    }

    private static boolean leaf(QFilter f, Pair p) {
        if (f.getProperty() == null || f.getCP() == null) {
            return true;
        }
        String cp = f.getCP().trim().toLowerCase().replaceAll("\\s+", " ");
        for (Object v : values(p, f.getProperty())) {
            if (op(v, cp, f.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static boolean op(Object v, String cp, Object x) {
        Integer c;
        switch (cp) {
            case "=":
                // the host stores an unset text field as "", so = "" also matches a field never set
                return x == null ? v == null : "".equals(x) && v == null || Conv.eq(v, x);
            case "!=":
            case "<>":
                return x == null ? v != null : !Conv.eq(v, x);
            case ">":
                return (c = Conv.compare(v, x)) != null && c > 0;
            case ">=":
                return (c = Conv.compare(v, x)) != null && c >= 0;
            case "<":
                return (c = Conv.compare(v, x)) != null && c < 0;
            case "<=":
                return (c = Conv.compare(v, x)) != null && c <= 0;
            case "in":
                return items(x).stream().anyMatch(i -> Conv.eq(v, i));
            case "not in":
                return items(x).stream().noneMatch(i -> Conv.eq(v, i));
            case "like":
                return v != null && like(v, x);
            case "not like":
                return v == null || !like(v, x);
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            default:
                throw new IllegalArgumentException("QFilter operator not supported: " + cp);
        }
    }

    private static boolean like(Object v, Object pattern) {
        String[] parts = String.valueOf(pattern).split("%", -1);
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            re.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(Conv.toStr(v)).matches();
    }

    private static List<Object> items(Object x) {
        if (x instanceof Collection) {
            return new ArrayList<>((Collection<?>) x);
        }
        if (x instanceof Object[]) {
            return Arrays.asList((Object[]) x);
        }
        if (x instanceof long[]) {
            List<Object> l = new ArrayList<>();
            for (long v : (long[]) x) {
                l.add(v);
            }
            return l;
        }
        return Collections.singletonList(x);
    }

    private static Object first(Pair p, String path) {
        List<Object> vals = values(p, path);
        return vals.isEmpty() ? null : vals.get(0);
    }

    /** The values a path reaches: references give their id at the end, entries one value per row. */
    private static List<Object> values(Pair p, String path) {
        List<Object> out = new ArrayList<>();
        walk(p.row, path.trim().split("\\."), 0, out, p);
        if (out.isEmpty()) {
            out.add(null);
        }
        return out;
    }

    private static void walk(DynamicObject obj, String[] parts, int i, List<Object> out, Pair pin) {
        String name = parts[i];
        boolean last = i == parts.length - 1;
        String t = obj.getDataEntityType().getMeta().fieldType(name);
        Object raw = obj.values().get(name);
        if (raw instanceof DynamicObjectCollection || "entry".equals(t) || "mulref".equals(t)) {
            List<DynamicObject> rows = obj.getDynamicObjectCollection(name);
            if (pin != null && name.equalsIgnoreCase(pin.entry)) {
                rows = pin.entryRow == null ? Collections.<DynamicObject>emptyList()
                        : Collections.singletonList(pin.entryRow);
            }
            for (DynamicObject row : rows) {
                if (!last) {
                    walk(row, parts, i + 1, out, null);
                } else if (rows instanceof MulBasedataDynamicObjectCollection || "mulref".equals(t)) {
                    walk(row, new String[]{"fbasedataid"}, 0, out, null);
                } else {
                    out.add(row.getPkValue());
                }
            }
            return;
        }
        if (last) {
            out.add(raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue()
                    : raw == null && "decimal".equals(t) ? BigDecimal.ZERO : raw);
            return;
        }
        if (raw == null) {
            out.add(null);
            return;
        }
        Object next = obj.get(name);
        if (next instanceof DynamicObject) {
            if (i + 2 == parts.length && "id".equalsIgnoreCase(parts[i + 1])) {
                out.add(((DynamicObject) next).getPkValue());
            } else {
                walk((DynamicObject) next, parts, i + 1, out, null);
            }
        } else {
            out.add(i + 2 == parts.length && "id".equalsIgnoreCase(parts[i + 1]) ? raw : null);
        }
    }

    private static void sort(List<Pair> pairs, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Pair> cmp = null;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Pair> c = (a, b) -> {
                Object x = first(a, parts[0]);
                Object y = first(b, parts[0]);
                Integer r = x == null || y == null ? Integer.valueOf(x == null ? (y == null ? 0 : -1) : 1)
                        : Conv.compare(x, y);
                return desc ? -r : r;
            };
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            pairs.sort(cmp);
        }
    }
}
