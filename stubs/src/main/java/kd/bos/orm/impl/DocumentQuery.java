// Stand-in for the platform's ORM query: flattens the JSON documents of an entity into rows, one per innermost named entry row (stubs/, not the real platform).
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.impl.Expression;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class DocumentQuery {

    /** The rows of a query: column names (the select aliases) and values. */
    public static class Result {
        public final List<String> names = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
        /** Per column, a value of it from the unfiltered data (null if none), to type empty columns. */
        public Object[] samples;
    }

    private static final Pattern PATH = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)*");
    private static final Pattern PLAIN_ITEM = Pattern.compile(
            "\\s*([A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)*)(?:\\s+as\\s+([A-Za-z_][A-Za-z0-9_.]*))?\\s*",
            Pattern.CASE_INSENSITIVE);

    private final MainEntityType type;
    private final List<JSONObject> docs;
    private final Map<String, String> normalized = new HashMap<>();
    private List<String> chain = new ArrayList<>();

    private static class Ctx {
        final Map<String, Object> doc;
        final Map<String, Map<String, Object>> rows;

        Ctx(Map<String, Object> doc, Map<String, Map<String, Object>> rows) {
            this.doc = doc;
            this.rows = rows;
        }
    }

    private static class Item {
        String alias;
        String path;
        Expression expr;
    }

    private DocumentQuery(String entity) {
        this.type = EntityMetadataCache.getDataEntityType(entity);
        this.docs = new ArrayList<>(MemoryStore.getDocuments(entity));
    }

    /** Runs a query: select items (paths, expressions, `as` aliases), filters (all must hold), order, top (0: all). */
    public static Result query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DocumentQuery q = new DocumentQuery(entity);
        List<Item> items = q.parseSelect(selectFields);
        List<String[]> orders = parseOrder(orderBy);
        Set<String> names = new LinkedHashSet<>();
        for (Item item : items) {
            if (item.path != null) {
                names.add(item.path);
            } else {
                names.addAll(item.expr.getFieldNames());
            }
        }
        filterNames(filters, names);
        for (String[] o : orders) {
            if (aliasIndex(items, o[0]) < 0) {
                names.add(o[0]);
            }
        }
        q.chooseChain(names);
        List<Ctx> all = q.flatten();

        final List<Object[]> rows = new ArrayList<>();
        final List<Ctx> kept = new ArrayList<>();
        for (Ctx c : all) {
            if (q.passes(c, filters)) {
                kept.add(c);
                rows.add(q.project(c, items));
            }
        }
        if (!orders.isEmpty()) {
            List<Integer> order = new ArrayList<>();
            final List<Object[]> keys = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                order.add(i);
                Object[] key = new Object[orders.size()];
                for (int k = 0; k < orders.size(); k++) {
                    int col = aliasIndex(items, orders.get(k)[0]);
                    key[k] = col >= 0 ? rows.get(i)[col] : q.value(kept.get(i), orders.get(k)[0]);
                }
                keys.add(key);
            }
            final List<String[]> fOrders = orders;
            Collections.sort(order, new Comparator<Integer>() {
                public int compare(Integer a, Integer b) {
                    for (int k = 0; k < fOrders.size(); k++) {
                        int c = compareNullsFirst(keys.get(a)[k], keys.get(b)[k]);
                        if (c != 0) {
                            return "desc".equals(fOrders.get(k)[1]) ? -c : c;
                        }
                    }
                    return 0;
                }
            });
            List<Object[]> sorted = new ArrayList<>();
            for (Integer i : order) {
                sorted.add(rows.get(i));
            }
            rows.clear();
            rows.addAll(sorted);
        }
        Result result = new Result();
        for (Item item : items) {
            result.names.add(item.alias);
        }
        for (Object[] row : rows) {
            if (top > 0 && result.rows.size() >= top) {
                break;
            }
            result.rows.add(row);
        }
        result.samples = new Object[items.size()];
        for (int col = 0; col < items.size(); col++) {
            for (Ctx c : all) {
                Object v = q.eval(c, items.get(col));
                if (v != null) {
                    result.samples[col] = v;
                    break;
                }
            }
        }
        return result;
    }

    /** The documents (live) of which at least one flattened row meets all the filters. */
    public static List<JSONObject> findDocuments(String entity, QFilter[] filters) {
        DocumentQuery q = new DocumentQuery(entity);
        Set<String> names = new LinkedHashSet<>();
        filterNames(filters, names);
        q.chooseChain(names);
        List<JSONObject> found = new ArrayList<>();
        for (Ctx c : q.flatten()) {
            if (q.passes(c, filters) && (found.isEmpty() || found.get(found.size() - 1) != c.doc)) {
                found.add((JSONObject) c.doc);
            }
        }
        return found;
    }

    private static void filterNames(QFilter[] filters, Set<String> names) {
        if (filters == null) {
            return;
        }
        for (QFilter f : filters) {
            if (f != null) {
                filterNames(f, names);
            }
        }
    }

    private static void filterNames(QFilter f, Set<String> names) {
        String p = f.getProperty() == null ? "" : f.getProperty().trim();
        if (QFilter.EXPR.equals(f.getCP())) {
            Object[] params = f.getValue() instanceof Object[] ? (Object[]) f.getValue() : new Object[] {f.getValue()};
            names.addAll(Expression.parse(p, params).getFieldNames());
        } else if (PATH.matcher(p).matches()) {
            names.add(p);
        } else if (!p.isEmpty()) {
            names.addAll(Expression.parse(p).getFieldNames());
        }
        for (QFilter.QFilterNest n : f.getNests(false)) {
            filterNames(n.getFilter(), names);
        }
    }

    private boolean passes(final Ctx c, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !f.test(new Function<String, Object>() {
                public Object apply(String name) {
                    return value(c, name);
                }
            })) {
                return false;
            }
        }
        return true;
    }

    private List<Item> parseSelect(String selectFields) {
        String select = selectFields == null || selectFields.trim().isEmpty() ? "id" : selectFields;
        List<String> parts = new ArrayList<>();
        if (select.indexOf('(') < 0 && select.indexOf('\'') < 0) {
            for (String s : select.split(",")) {
                parts.add(s);
            }
        } else {
            parts.addAll(Expression.splitList(select));
        }
        List<Item> items = new ArrayList<>();
        for (String part : parts) {
            if (part.trim().isEmpty()) {
                continue;
            }
            Item item = new Item();
            Matcher m = PLAIN_ITEM.matcher(part);
            if (m.matches() && !isKeyword(m.group(1))) {
                item.path = m.group(1);
                item.alias = m.group(2) != null ? m.group(2) : m.group(1);
            } else {
                item.expr = Expression.parse(part.trim());
                item.alias = item.expr.getAlias();
            }
            items.add(item);
        }
        return items;
    }

    private static boolean isKeyword(String s) {
        String l = s.toLowerCase(Locale.ROOT);
        return "null".equals(l) || "true".equals(l) || "false".equals(l);
    }

    private static List<String[]> parseOrder(String orderBy) {
        List<String[]> orders = new ArrayList<>();
        if (orderBy == null) {
            return orders;
        }
        for (String term : orderBy.split(",")) {
            String[] words = term.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String dir = words.length > 1 ? words[1].toLowerCase(Locale.ROOT) : "asc";
            orders.add(new String[] {words[0], dir});
        }
        return orders;
    }

    private static int aliasIndex(List<Item> items, String name) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).alias.equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    private static int compareNullsFirst(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return QFilter.compare(a, b);
    }

    // ---- paths ----

    // A name with its entry path in front: a field or entry of an entry may be named without it.
    private String normalize(String name) {
        String n = normalized.get(name);
        if (n != null) {
            return n;
        }
        n = name;
        String first = name.split("\\.")[0];
        if (type.getEntryType(first) == null && type.getProperties().get(first) == null && !"id".equalsIgnoreCase(first)) {
            EntryType entry = findEntry(type, first);
            IDataEntityType owner = entry != null ? entry.getParent() : null;
            if (entry == null) {
                IDataEntityProperty p = type.findProperty(first);
                owner = p != null ? p.getParent() : null;
            }
            if (owner instanceof EntryType) {
                n = entryPath((EntryType) owner) + "." + name;
            }
        }
        normalized.put(name, n);
        return n;
    }

    private static EntryType findEntry(EntityType t, String name) {
        for (EntryType e : t.getEntryTypes()) {
            if (e.getName().equalsIgnoreCase(name)) {
                return e;
            }
            EntryType found = findEntry(e, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String entryPath(EntryType e) {
        String path = e.getName();
        IDataEntityType p = e.getParent();
        while (p instanceof EntryType) {
            path = p.getName() + "." + path;
            p = p.getParent();
        }
        return path;
    }

    // The entry paths (outermost first) that a normalized name runs through.
    private List<String> entryPrefixes(String name) {
        List<String> prefixes = new ArrayList<>();
        EntityType t = type;
        String path = "";
        for (String seg : name.split("\\.")) {
            EntryType e = t.getEntryType(seg);
            if (e == null) {
                break;
            }
            path = path.isEmpty() ? seg : path + "." + seg;
            prefixes.add(path.toLowerCase(Locale.ROOT));
            t = e;
        }
        return prefixes;
    }

    private void chooseChain(Set<String> names) {
        for (String name : names) {
            List<String> prefixes = entryPrefixes(normalize(name));
            if (prefixes.size() > chain.size()) {
                chain = prefixes;
            }
        }
    }

    private List<Ctx> flatten() {
        List<Ctx> out = new ArrayList<>();
        for (JSONObject doc : docs) {
            expand(doc, 0, new HashMap<String, Map<String, Object>>(), out);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private void expand(Map<String, Object> doc, int level, Map<String, Map<String, Object>> rows, List<Ctx> out) {
        if (level < chain.size()) {
            String path = chain.get(level);
            Map<String, Object> parent = level == 0 ? doc : rows.get(chain.get(level - 1));
            Object arr = parent == null ? null : get(parent, path.substring(path.lastIndexOf('.') + 1));
            if (arr instanceof List && !((List<?>) arr).isEmpty()) {
                for (Object item : (List<Object>) arr) {
                    if (item instanceof Map) {
                        rows.put(path, (Map<String, Object>) item);
                        expand(doc, level + 1, rows, out);
                        rows.remove(path);
                    }
                }
                return;
            }
        }
        // all entries walked, or an empty entry: the row carries no values below it
        out.add(new Ctx(doc, new HashMap<>(rows)));
    }

    private Object eval(final Ctx c, Item item) {
        if (item.path != null) {
            return value(c, item.path);
        }
        return item.expr.eval(new Function<String, Object>() {
            public Object apply(String name) {
                return value(c, name);
            }
        });
    }

    private Object[] project(Ctx c, List<Item> items) {
        Object[] row = new Object[items.size()];
        for (int i = 0; i < items.size(); i++) {
            row[i] = eval(c, items.get(i));
        }
        return row;
    }

    // The value of a property path in a row: a reference gives its id, an entry its row's id.
    @SuppressWarnings("unchecked")
    private Object value(Ctx c, String name) {
        String[] segs = normalize(name).split("\\.");
        Object cur = c.doc;
        String path = "";
        for (int i = 0; i < segs.length; i++) {
            if (!(cur instanceof Map)) {
                return null;
            }
            Object v = get((Map<String, Object>) cur, segs[i]);
            path = path.isEmpty() ? segs[i].toLowerCase(Locale.ROOT) : path + "." + segs[i].toLowerCase(Locale.ROOT);
            boolean last = i == segs.length - 1;
            if (v instanceof List && c.rows.containsKey(path)) {
                Map<String, Object> row = c.rows.get(path);
                if (last) {
                    return MemoryStore.toValue(row.get("id"));
                }
                cur = row;
                continue;
            }
            if (v instanceof List) {
                return null;
            }
            if (last) {
                if (v instanceof Map) {
                    Object id = ((Map<String, Object>) v).get("id");
                    return id != null ? MemoryStore.toValue(id) : v.toString();
                }
                return MemoryStore.toValue(v);
            }
            cur = v;
        }
        return null;
    }

    private static Object get(Map<String, Object> m, String key) {
        if (m.containsKey(key)) {
            return m.get(key);
        }
        for (Map.Entry<String, Object> e : m.entrySet()) {
            if (e.getKey().equalsIgnoreCase(key)) {
                return e.getValue();
            }
        }
        return null;
    }
}
