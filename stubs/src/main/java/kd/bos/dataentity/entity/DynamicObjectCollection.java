// Stand-in for the platform's DynamicObjectCollection: a list of DynamicObjects, e.g. the rows of an entry (stubs/, not the real platform).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private transient IDataEntityType dynamicObjectType;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(IDataEntityType dynamicObjectType) {
        this.dynamicObjectType = dynamicObjectType;
    }

    public DynamicObjectCollection(Collection<? extends DynamicObject> items) {
        super(items);
    }

    /** Adds a new empty item and returns it. */
    public DynamicObject addNew() {
        DynamicObject obj = new DynamicObject(dynamicObjectType);
        add(obj);
        return obj;
    }
}
