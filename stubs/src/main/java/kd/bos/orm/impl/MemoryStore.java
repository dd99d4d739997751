// Stand-in for the platform's data store: business data as JSON documents by entity name, in memory (stubs/, not the real platform).
package kd.bos.orm.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;

public class MemoryStore {

    private static final Map<String, List<JSONObject>> DOCS = new LinkedHashMap<>();
    private static boolean started;

    private static final Pattern DATE_TEXT =
            Pattern.compile("\\d{4}-\\d{2}-\\d{2}([ T]\\d{2}:\\d{2}(:\\d{2}(\\.\\d{1,3})?)?)?");

    /** Appends the documents of each entity (key: entity name, value: array of documents); one with an id already there replaces that one. */
    public static synchronized void load(JSONObject byEntity) {
        start();
        for (Map.Entry<String, Object> e : byEntity.entrySet()) {
            List<JSONObject> list = docs(e.getKey());
            JSONArray arr = e.getValue() instanceof JSONArray ? (JSONArray) e.getValue()
                    : JSON.parseArray(JSON.toJSONString(e.getValue()));
            for (int i = 0; i < arr.size(); i++) {
                // a document with the id of one already there (a shipped setting) replaces it
                int at = indexOfId(list, arr.getJSONObject(i).get("id"));
                if (at >= 0) {
                    list.set(at, arr.getJSONObject(i));
                } else {
                    list.add(arr.getJSONObject(i));
                }
            }
        }
    }

    private static int indexOfId(List<JSONObject> list, Object id) {
        for (int i = 0; id != null && i < list.size(); i++) {
            if (sameId(id, list.get(i).get("id"))) {
                return i;
            }
        }
        return -1;
    }

    /** The live list of documents of an entity (empty if none). */
    public static synchronized List<JSONObject> getDocuments(String entity) {
        start();
        return docs(entity);
    }

    /** Replaces the document with the same id, else adds it. */
    public static synchronized void save(String entity, JSONObject doc) {
        start();
        List<JSONObject> list = docs(entity);
        Object id = doc.get("id");
        for (int i = 0; i < list.size(); i++) {
            if (id != null && sameId(id, list.get(i).get("id"))) {
                list.set(i, doc);
                return;
            }
        }
        list.add(doc);
    }

    public static synchronized void clear() {
        DOCS.clear();
        started = true;
    }

    private static List<JSONObject> docs(String entity) {
        List<JSONObject> list = DOCS.get(entity);
        if (list == null) {
            list = new ArrayList<>();
            DOCS.put(entity, list);
        }
        return list;
    }

    // Loads the shipped settings named in classpath data/index.txt, once.
    private static void start() {
        if (started) {
            return;
        }
        started = true;
        ClassLoader cl = MemoryStore.class.getClassLoader();
        InputStream index = cl.getResourceAsStream("data/index.txt");
        if (index == null) {
            return;
        }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(index, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                InputStream in = cl.getResourceAsStream(line);
                if (in == null) {
                    throw new IllegalStateException("data/index.txt names a missing resource: " + line);
                }
                load(JSON.parseObject(readAll(in)));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[8192];
            int n;
            while ((n = r.read(buf)) > 0) {
                sb.append(buf, 0, n);
            }
            return sb.toString();
        }
    }

    public static boolean sameId(Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        return String.valueOf(toValue(a)).equals(String.valueOf(toValue(b)));
    }

    // ---- value conversions shared by the stand-in store (stub-internal) ----

    public static boolean isDateText(String s) {
        return s != null && DATE_TEXT.matcher(s).matches();
    }

    /** A JSON scalar as the platform gives it: integers as Long, decimals as BigDecimal, date text as Date. */
    public static Object toValue(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof BigInteger) {
            return ((BigInteger) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && isDateText((String) v)) {
            return toDate(v);
        }
        return v;
    }

    public static Date toDate(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim().replace('T', ' ');
        if (s.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String p : patterns) {
            if (s.length() == p.length() || (p.endsWith("SSS") && s.length() > 19)) {
                try {
                    SimpleDateFormat f = new SimpleDateFormat(p);
                    f.setLenient(false);
                    return f.parse(s);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        throw new IllegalArgumentException("not a date: " + v);
    }

    public static String formatDate(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        boolean midnight = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0
                && c.get(Calendar.SECOND) == 0 && c.get(Calendar.MILLISECOND) == 0;
        return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(d);
    }

    /** Wraps a document (copied): references as nested DynamicObjects, entries as DynamicObjectCollections. */
    public static DynamicObject toDynamicObject(Map<String, Object> doc, IDataEntityType type) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : doc.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> m = (Map<String, Object>) v;
                obj.set(e.getKey(), toDynamicObject(m, null));
            } else if (v instanceof Collection) {
                Collection<?> items = (Collection<?>) v;
                if (isObjectList(items)) {
                    IDataEntityType entryType = type instanceof EntityType
                            ? ((EntityType) type).getEntryType(e.getKey()) : null;
                    DynamicObjectCollection coll = new DynamicObjectCollection(entryType);
                    for (Object item : items) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> m = (Map<String, Object>) item;
                        coll.add(toDynamicObject(m, entryType));
                    }
                    obj.set(e.getKey(), coll);
                } else {
                    List<Object> list = new ArrayList<>();
                    for (Object item : items) {
                        list.add(toValue(item));
                    }
                    obj.set(e.getKey(), list);
                }
            } else {
                obj.set(e.getKey(), toValue(v));
            }
        }
        return obj;
    }

    private static boolean isObjectList(Collection<?> items) {
        for (Object item : items) {
            if (!(item instanceof Map)) {
                return false;
            }
        }
        return true;
    }

    /** The document form of a DynamicObject (dates as yyyy-MM-dd[ HH:mm:ss] text). */
    public static JSONObject toJson(DynamicObject obj) {
        JSONObject doc = new JSONObject(true);
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            doc.put(e.getKey(), toJsonValue(e.getValue()));
        }
        return doc;
    }

    private static Object toJsonValue(Object v) {
        if (v instanceof DynamicObject) {
            return toJson((DynamicObject) v);
        }
        if (v instanceof Collection) {
            JSONArray arr = new JSONArray();
            for (Object item : (Collection<?>) v) {
                arr.add(toJsonValue(item));
            }
            return arr;
        }
        if (v instanceof Object[]) {
            JSONArray arr = new JSONArray();
            for (Object item : (Object[]) v) {
                arr.add(toJsonValue(item));
            }
            return arr;
        }
        if (v instanceof Date) {
            return formatDate((Date) v);
        }
        if (v instanceof Character || v instanceof LocaleString) {
            return v.toString();
        }
        return v;
    }
}
