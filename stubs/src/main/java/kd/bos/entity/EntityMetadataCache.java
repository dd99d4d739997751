// Stand-in for the platform's metadata cache: an entity's type is derived from the shape of its documents in the store (stubs/, not the real platform).
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.impl.MemoryStore;

public class EntityMetadataCache {

    /**
     * The entity's type from its documents: an object with id is a base data reference (one
     * whose sibling "&lt;name&gt;type" is text is an item-class reference), another object a flex
     * field, an array of objects an entry (its fields from its rows), date text a date field,
     * other text a text field, numbers integer or decimal fields, true/false a yes/no field.
     */
    public static MainEntityType getDataEntityType(String entityName) {
        // Unlike the platform, which reads an entity's designed metadata, this builds a new type
        // on every call from the stored documents. An entity with no documents therefore has no
        // fields. Where documents disagree on a field, the kinds are merged: int with dec gives a
        // decimal field, date with datetime gives a datetime field, ref with anything gives a
        // reference, and any other mix gives a text field.
        MainEntityType type = new MainEntityType(entityName);
        fill(type, new ArrayList<Map<String, Object>>(MemoryStore.getDocuments(entityName)));
        return type;
    }

    @SuppressWarnings("unchecked")
    private static void fill(EntityType type, List<Map<String, Object>> rows) {
        Map<String, String> kinds = new LinkedHashMap<>();
        Map<String, List<Map<String, Object>>> entryRows = new LinkedHashMap<>();
        Map<String, String> displayProps = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            for (Map.Entry<String, Object> e : row.entrySet()) {
                String key = e.getKey();
                Object v = e.getValue();
                // A field that is null in every document gets no property here, while the platform
                // still has the designed field.
                if (v == null) {
                    continue;
                }
                if (v instanceof List) {
                    List<Map<String, Object>> list = entryRows.get(key);
                    if (list == null) {
                        list = new ArrayList<>();
                        entryRows.put(key, list);
                    }
                    for (Object item : (List<Object>) v) {
                        if (item instanceof Map) {
                            list.add((Map<String, Object>) item);
                        }
                    }
                    kinds.put(key, "entry");
                    continue;
                }
                String kind = kindOf(v);
                if ("ref".equals(kind) && !displayProps.containsKey(key)) {
                    Map<String, Object> ref = (Map<String, Object>) v;
                    displayProps.put(key, ref.containsKey("number") || !ref.containsKey("name") ? "number" : "name");
                }
                kinds.put(key, merge(kinds.get(key), kind));
            }
        }
        for (Map.Entry<String, String> e : kinds.entrySet()) {
            String key = e.getKey();
            String kind = e.getValue();
            if ("entry".equals(kind)) {
                EntryType entry = new EntryType(key);
                entry.setParent(type);
                fill(entry, entryRows.get(key));
                type.getEntryTypes().add(entry);
                continue;
            }
            FieldProp prop;
            if ("ref".equals(kind)) {
                BasedataProp ref = "text".equals(kinds.get(key + "type")) ? new ItemClassProp() : new BasedataProp();
                ref.setDisplayProp(displayProps.get(key));
                prop = ref;
            } else if ("text".equals(kind)) {
                boolean typeOfRef = key.endsWith("type") && "ref".equals(kinds.get(key.substring(0, key.length() - 4)));
                prop = typeOfRef ? new ItemClassTypeProp() : new TextProp();
            } else if ("date".equals(kind) || "datetime".equals(kind)) {
                DateTimeProp date = new DateTimeProp();
                if ("date".equals(kind)) {
                    date.setDateFormatPattern("yyyy-MM-dd");
                }
                prop = date;
            } else if ("int".equals(kind)) {
                prop = new IntegerProp();
            } else if ("dec".equals(kind)) {
                prop = new DecimalProp();
            } else if ("bool".equals(kind)) {
                prop = new BooleanProp();
            } else {
                prop = new FlexProp();
            }
            prop.setName(key);
            prop.setParent(type);
            type.getProperties().add(prop);
        }
    }

    @SuppressWarnings("unchecked")
    private static String kindOf(Object v) {
        if (v instanceof Map) {
            return ((Map<String, Object>) v).containsKey("id") ? "ref" : "flex";
        }
        if (v instanceof Boolean) {
            return "bool";
        }
        if (v instanceof BigDecimal || v instanceof Double || v instanceof Float) {
            return "dec";
        }
        if (v instanceof Number) {
            return "int";
        }
        if (v instanceof Date) {
            return "datetime";
        }
        String s = v.toString();
        if (MemoryStore.isDateText(s)) {
            return s.length() > 10 ? "datetime" : "date";
        }
        return "text";
    }

    private static String merge(String prev, String kind) {
        if (prev == null || prev.equals(kind)) {
            return kind;
        }
        if ("ref".equals(prev) || "ref".equals(kind)) {
            return "ref";
        }
        if (("int".equals(prev) && "dec".equals(kind)) || ("dec".equals(prev) && "int".equals(kind))) {
            return "dec";
        }
        if (prev.startsWith("date") && kind.startsWith("date")) {
            return "datetime";
        }
        return "text";
    }
}
