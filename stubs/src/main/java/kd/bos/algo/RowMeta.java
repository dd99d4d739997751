// Stand-in for the platform's RowMeta: the ordered, typed columns of a row set (stubs/, not the real platform).
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RowMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Field[] fields;
    private final Map<String, Integer> indexes = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields == null ? new Field[0] : fields;
        for (int i = this.fields.length - 1; i >= 0; i--) {
            indexes.put(this.fields[i].getName(), i);
            indexes.putIfAbsent(this.fields[i].getName().toLowerCase(), i);
        }
    }

    /** The index of the named field, -1 when there is none. */
    public int getFieldIndex(String name) {
        if (name == null) {
            return -1;
        }
        Integer i = indexes.get(name);
        if (i == null) {
            i = indexes.get(name.trim().toLowerCase());
        }
        return i == null ? -1 : i;
    }

    public int getFieldIndex(String name, boolean throwIfMissing) {
        int i = getFieldIndex(name);
        if (i < 0 && throwIfMissing) {
            throw new IllegalArgumentException("Field '" + name + "' not found in " + this);
        }
        return i;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        int i = getFieldIndex(name);
        return i < 0 ? null : fields[i];
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }

    public String getFieldName(int index) {
        return fields[index].getName();
    }

    public Field[] getFields() {
        return fields;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldCount() {
        return fields.length;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
