// Stand-in for the platform's save service: writes DynamicObjects back to the in-memory store (stubs/, not the real platform).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            MemoryStore.save(obj.getDataEntityType().getName(), MemoryStore.toJson(obj));
        }
        return objs;
    }
}
