// Stand-in for the print engine's data row: the named fields of one printed row, in the order added (stubs/, not the real platform).
package kd.bos.print.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.print.core.data.field.TextField;

public class DataRowSet {

    private final Map<String, TextField> fields = new LinkedHashMap<>();

    public void add(String key, TextField field) {
        fields.put(key, field);
    }

    // stub-internal: what the host prints
    public Map<String, TextField> getFields() {
        return fields;
    }
}
