// Stand-in for the platform's business data service: whole documents of the store as DynamicObjects (stubs/, not the real platform).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.DocumentQuery;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    // The select list is not needed: the whole document is loaded.
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<JSONObject> docs = DocumentQuery.findDocuments(entityName, filters);
        DynamicObject[] result = new DynamicObject[docs.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = MemoryStore.toDynamicObject(docs.get(i), type);
        }
        return result;
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = load(entityName, selectProperties, filters);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(entityName, selectProperties, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }

    /**
     * Every call loads afresh from the in-memory store and keeps no cache, unlike the platform's
     * loadFromCache, which reads through its data cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : load(entityName, null, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
