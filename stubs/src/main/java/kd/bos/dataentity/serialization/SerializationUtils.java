// Stand-in for the platform's JSON serialization, via fastjson; DynamicObjects and QFilters are written as plain JSON (stubs/, not the real platform).
package kd.bos.dataentity.serialization;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson2.JSONFactory;
import com.alibaba.fastjson2.JSONReader;
import com.alibaba.fastjson2.JSONWriter;
import com.alibaba.fastjson2.reader.ObjectReader;
import com.alibaba.fastjson2.reader.ObjectReaderProvider;
import com.alibaba.fastjson2.writer.ObjectWriter;
import com.alibaba.fastjson2.writer.ObjectWriterProvider;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;

public class SerializationUtils {

    private static boolean registered;

    public static String toJsonString(Object obj) {
        register();
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        register();
        return JSON.parseObject(json, type);
    }

    /** Stub-internal: teaches fastjson the JSON form of DynamicObject, DynamicObjectCollection and QFilter. */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        ObjectWriter<Object> objWriter = new ObjectWriter<Object>() {
            public void write(JSONWriter w, Object obj, Object fieldName, Type fieldType, long features) {
                w.writeAny(MemoryStore.toJson((DynamicObject) obj));
            }
        };
        ObjectWriter<Object> collWriter = new ObjectWriter<Object>() {
            public void write(JSONWriter w, Object obj, Object fieldName, Type fieldType, long features) {
                JSONArray arr = new JSONArray();
                for (DynamicObject o : (DynamicObjectCollection) obj) {
                    arr.add(MemoryStore.toJson(o));
                }
                w.writeAny(arr);
            }
        };
        ObjectWriter<Object> filterWriter = new ObjectWriter<Object>() {
            public void write(JSONWriter w, Object obj, Object fieldName, Type fieldType, long features) {
                w.writeAny(filterToJson((QFilter) obj));
            }
        };
        ObjectReader<DynamicObject> objReader = new ObjectReader<DynamicObject>() {
            public DynamicObject readObject(JSONReader r, Type fieldType, Object fieldName, long features) {
                if (r.nextIfNull()) {
                    return null;
                }
                return MemoryStore.toDynamicObject(r.readObject(), null);
            }
        };
        ObjectReader<DynamicObjectCollection> collReader = new ObjectReader<DynamicObjectCollection>() {
            @SuppressWarnings("unchecked")
            public DynamicObjectCollection readObject(JSONReader r, Type fieldType, Object fieldName, long features) {
                if (r.nextIfNull()) {
                    return null;
                }
                DynamicObjectCollection coll = new DynamicObjectCollection();
                for (Object item : r.readArray()) {
                    coll.add(MemoryStore.toDynamicObject((Map<String, Object>) item, null));
                }
                return coll;
            }
        };
        ObjectReader<QFilter> filterReader = new ObjectReader<QFilter>() {
            public QFilter readObject(JSONReader r, Type fieldType, Object fieldName, long features) {
                if (r.nextIfNull()) {
                    return null;
                }
                return filterFromJson(r.readObject());
            }
        };
        // both the fastjson 1.x API and the fastjson2 API keep their own providers
        ObjectWriterProvider[] writers = {JSONFactory.getDefaultObjectWriterProvider(),
                SerializeConfig.getGlobalInstance().getProvider()};
        for (ObjectWriterProvider p : writers) {
            p.register(DynamicObject.class, objWriter);
            p.register(DynamicObjectCollection.class, collWriter);
            p.register(QFilter.class, filterWriter);
        }
        ObjectReaderProvider[] readers = {JSONFactory.getDefaultObjectReaderProvider(),
                ParserConfig.getGlobalInstance().getProvider()};
        for (ObjectReaderProvider p : readers) {
            p.register(DynamicObject.class, objReader);
            p.register(DynamicObjectCollection.class, collReader);
            p.register(QFilter.class, filterReader);
        }
    }

    private static JSONObject filterToJson(QFilter f) {
        JSONObject json = new JSONObject(true);
        json.put("property", f.getProperty());
        json.put("cp", f.getCP());
        json.put("value", f.getValue());
        JSONArray nests = new JSONArray();
        for (QFilter.QFilterNest n : f.getNests(false)) {
            JSONObject nest = new JSONObject(true);
            nest.put("op", n.getOp());
            nest.put("filter", filterToJson(n.getFilter()));
            nests.add(nest);
        }
        json.put("nests", nests);
        return json;
    }

    @SuppressWarnings("unchecked")
    private static QFilter filterFromJson(Map<String, Object> json) {
        Object value = json.get("value");
        if (QFilter.EXPR.equals(json.get("cp")) && value instanceof List) {
            value = ((List<Object>) value).toArray();
        }
        QFilter f = new QFilter((String) json.get("property"), (String) json.get("cp"), value);
        Object nests = json.get("nests");
        if (nests instanceof List) {
            for (Object item : (List<Object>) nests) {
                Map<String, Object> nest = (Map<String, Object>) item;
                QFilter child = filterFromJson((Map<String, Object>) nest.get("filter"));
                if ("OR".equals(nest.get("op"))) {
                    f.or(child);
                } else {
                    f.and(child);
                }
            }
        }
        return f;
    }

}
