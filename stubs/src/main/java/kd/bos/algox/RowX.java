// Stand-in for the platform's RowX: a mutable row of a DataSetX read by index with lenient getters (stubs/, not the real platform).
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.DataType;

public class RowX implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object[] values;

    public RowX(int size) {
        this.values = new Object[size];
    }

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object[] values() {
        return values;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public String getString(int index) {
        return (String) DataType.StringType.convert(values[index]);
    }

    public Long getLong(int index) {
        return (Long) DataType.LongType.convert(values[index]);
    }

    public Integer getInteger(int index) {
        return (Integer) DataType.IntegerType.convert(values[index]);
    }

    public BigDecimal getBigDecimal(int index) {
        return (BigDecimal) DataType.BigDecimalType.convert(values[index]);
    }

    public Date getDate(int index) {
        return (Date) DataType.DateType.convert(values[index]);
    }

    public Boolean getBoolean(int index) {
        return (Boolean) DataType.BooleanType.convert(values[index]);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
