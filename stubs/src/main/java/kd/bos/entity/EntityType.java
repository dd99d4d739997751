// Stand-in for the platform's entity type: fields plus nested entries (stubs/, not the real platform).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class EntityType implements IDataEntityType {

    private String name;
    private IDataEntityType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final List<EntryType> entries = new ArrayList<>();

    public EntityType() {
    }

    public EntityType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The entries directly under this entity (stub-internal). */
    public List<EntryType> getEntryTypes() {
        return entries;
    }

    public EntryType getEntryType(String entryName) {
        for (EntryType e : entries) {
            if (e.getName().equalsIgnoreCase(entryName)) {
                return e;
            }
        }
        return null;
    }

    /** A field of this entity or of any entry below it, by its simple name. */
    public IDataEntityProperty findProperty(String propName) {
        if (propName == null) {
            return null;
        }
        IDataEntityProperty p = properties.get(propName);
        if (p != null) {
            return p;
        }
        for (EntryType e : entries) {
            p = e.findProperty(propName);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /** Every field of this entity and its entries, by name (the first one found wins). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collect(fields);
        return fields;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return getFields();
    }

    private void collect(Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty p : properties) {
            if (!fields.containsKey(p.getName())) {
                fields.put(p.getName(), p);
            }
        }
        for (EntryType e : entries) {
            ((EntityType) e).collect(fields);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
