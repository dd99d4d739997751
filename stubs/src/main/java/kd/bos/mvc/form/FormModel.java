// Stand-in for the platform's form data model: head fields and entry rows in one DynamicObject; changes outside beginInit/endInit fire the view's events (stubs/, not the real platform).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.impl.MemoryStore;

public class FormModel implements IDataModel {

    private final String entityId;
    private final FormView view;
    private DynamicObject dataEntity = new DynamicObject();
    private int initDepth;
    private final Map<String, String> fieldEntry = new HashMap<>();
    private final Map<String, String> fieldRef = new HashMap<>();
    private final Set<String> multiFields = new HashSet<>();
    private final Map<String, Integer> entryDefaultRows = new LinkedHashMap<>();
    private final Map<String, Integer> entryCurrentRows = new HashMap<>();

    public FormModel(String entityId, FormView view) {
        this.entityId = entityId;
        this.view = view;
    }

    // stub-internal: a field of the form; entryKey null for a head field, refEntity for base data
    // (multi: a multi-select field whose rows hold the base data under fbasedataid)
    public void declareField(String key, String entryKey, String refEntity, boolean multi) {
        if (entryKey != null) {
            fieldEntry.put(key, entryKey);
        }
        if (refEntity != null) {
            fieldRef.put(key, refEntity);
        }
        if (multi) {
            multiFields.add(key);
        }
    }

    // stub-internal: an entry of the form and the number of rows a new form has in it
    public void declareEntry(String entryKey, int defaultRows) {
        entryDefaultRows.put(entryKey, defaultRows);
    }

    @Override
    public void createNewData() {
        dataEntity = new DynamicObject();
        for (String key : multiFields) {
            if (!fieldEntry.containsKey(key)) {
                dataEntity.set(key, new DynamicObjectCollection());
            }
        }
        for (Map.Entry<String, Integer> entry : entryDefaultRows.entrySet()) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (int i = 0; i < entry.getValue(); i++) {
                rows.add(new DynamicObject());
            }
            dataEntity.set(entry.getKey(), rows);
        }
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // The includeEntry argument is ignored in this stub, which always returns the same object
        // with every entry row already in it; in the platform, the flag chooses whether entry data
        // is included.
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, 0);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObject target = target(key, rowIndex);
        if (multiFields.contains(key)) {
            return target.getDynamicObjectCollection(key);
        }
        return target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject target = target(key, rowIndex);
        Object oldValue = target.get(key);
        Object newValue = convert(key, value);
        target.set(key, newValue);
        if (initDepth == 0 && !Objects.equals(plain(oldValue), plain(newValue))) {
            ChangeData change = new ChangeData(rowIndex, newValue, oldValue, target);
            view.firePropertyChanged(new PropertyChangedArgs(getProperty(key), new ChangeData[] {change}));
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexs = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows.add(new DynamicObject());
            indexs[i] = rows.size() - 1;
        }
        if (initDepth == 0 && rowCount > 0) {
            view.fireAfterAddRow(getProperty(entryKey), indexs);
        }
        return indexs;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        int[] indexs = {rowIndex};
        if (initDepth == 0) {
            view.fireBeforeDeleteRow(getProperty(entryKey), indexs);
        }
        getEntryEntity(entryKey).remove(rowIndex);
        if (initDepth == 0) {
            view.fireAfterDeleteRow(getProperty(entryKey), indexs);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer rowIndex = entryCurrentRows.get(entryKey);
        return rowIndex == null ? (getEntryRowCount(entryKey) > 0 ? 0 : -1) : rowIndex;
    }

    // stub-internal: the row of an entry field the user works in becomes the entry's current row
    public void focusRow(String key, int rowIndex) {
        String entryKey = fieldEntry.containsKey(key) ? fieldEntry.get(key) : null;
        if (entryKey != null) {
            entryCurrentRows.put(entryKey, rowIndex);
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    // stub-internal: the property a field's events name
    public IDataEntityProperty getProperty(String key) {
        FieldProp prop = fieldRef.containsKey(key) ? new BasedataProp() : new FieldProp() {
        };
        prop.setName(key);
        return prop;
    }

    private DynamicObject target(String key, int rowIndex) {
        String entryKey = fieldEntry.get(key);
        if (entryKey == null) {
            return dataEntity;
        }
        return getEntryEntity(entryKey).get(rowIndex);
    }

    // Base data given by id (or as a document) becomes the loaded object; multi-select fields
    // become rows holding it under fbasedataid (row properties in the platform's order: pkid,
    // fbasedataid, fbasedataid_id).
    private Object convert(String key, Object value) {
        String refEntity = fieldRef.get(key);
        if (refEntity == null) {
            // a date text given for a plain field is a date, as a date field holds it
            return value instanceof String && MemoryStore.isDateText((String) value) ? MemoryStore.toDate(value) : value;
        }
        if (!multiFields.contains(key)) {
            return toBasedata(refEntity, value);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        List<Object> items = new ArrayList<>();
        if (value instanceof Object[]) {
            for (Object item : (Object[]) value) {
                items.add(item);
            }
        } else if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null) {
            items.add(value);
        }
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                rows.add((DynamicObject) item);
                continue;
            }
            DynamicObject basedata = toBasedata(refEntity, item);
            if (basedata != null) {
                DynamicObject row = new DynamicObject();
                row.set("pkid", 0L);
                row.set("fbasedataid", basedata);
                row.set("fbasedataid_id", basedata.getPkValue());
                rows.add(row);
            }
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject toBasedata(String refEntity, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (value instanceof Map) {
            return MemoryStore.toDynamicObject((Map<String, Object>) value, null);
        }
        for (JSONObject doc : MemoryStore.getDocuments(refEntity)) {
            if (MemoryStore.sameId(doc.get("id"), value)) {
                return MemoryStore.toDynamicObject(doc, null);
            }
        }
        return null;
    }

    // A value as compared for change: base data by id, collections by their items.
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            return obj.containsProperty("fbasedataid") ? plain(obj.get("fbasedataid")) : obj.getPkValue();
        }
        if (value instanceof Collection) {
            List<Object> items = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                items.add(plain(item));
            }
            return items.isEmpty() ? null : items;
        }
        return value;
    }
}
