// Stand-in for the platform's Row: one row of a DataSet read by index or field name with lenient getters (stubs/, not the real platform).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    public Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field, true)];
    }

    public String getString(int index) {
        return (String) DataType.StringType.convert(get(index));
    }

    public String getString(String field) {
        return (String) DataType.StringType.convert(get(field));
    }

    public Long getLong(int index) {
        return (Long) DataType.LongType.convert(get(index));
    }

    public Long getLong(String field) {
        return (Long) DataType.LongType.convert(get(field));
    }

    public Integer getInteger(int index) {
        return (Integer) DataType.IntegerType.convert(get(index));
    }

    public Integer getInteger(String field) {
        return (Integer) DataType.IntegerType.convert(get(field));
    }

    public BigDecimal getBigDecimal(int index) {
        return (BigDecimal) DataType.BigDecimalType.convert(get(index));
    }

    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) DataType.BigDecimalType.convert(get(field));
    }

    public Date getDate(int index) {
        return (Date) DataType.DateType.convert(get(index));
    }

    public Date getDate(String field) {
        return (Date) DataType.DateType.convert(get(field));
    }

    public Boolean getBoolean(int index) {
        return (Boolean) DataType.BooleanType.convert(get(index));
    }

    public Boolean getBoolean(String field) {
        return (Boolean) DataType.BooleanType.convert(get(field));
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
