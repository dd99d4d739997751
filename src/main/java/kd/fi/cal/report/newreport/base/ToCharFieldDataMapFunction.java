/*
 * Maps each row of a data set to a new row in which one field holds a string and every other field
 * is unchanged. getResultRowMeta switches that field's type to string in a copy of the input row
 * meta. map then fills the new row by field name, turning null into "" and any other value into
 * its String.valueOf text, for example 1001L into "1001". The field must exist in the row meta.
 */
package kd.fi.cal.report.newreport.base;

import java.util.Arrays;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * @Description 数据集字段类型统一
 **/
public class ToCharFieldDataMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;
    private String toCharField;

    public ToCharFieldDataMapFunction(RowMeta rowMeta, String toCharField) {
        this.rowMeta = rowMeta;
        this.toCharField = toCharField;

    }

    @Override
    public RowMeta getResultRowMeta() {
        Field[] fields = rowMeta.getFields();
        // Copies the array so that the swap below does not change the input row meta's fields.
        Field[] newFields = Arrays.asList(fields).toArray(new Field[0]);
        newFields[rowMeta.getFieldIndex(toCharField)] = new Field(toCharField, DataType.StringType);
        return new RowMeta(newFields);
    }

    @Override
    public Object[] map(Row row) {
        // The result meta is rebuilt for every row.
        RowMeta resultRowMeta = getResultRowMeta();
        Object[] newRow = new Object[resultRowMeta.getFieldCount()];

        for (String fieldName : resultRowMeta.getFieldNames()) {
            int fieldIndex = resultRowMeta.getFieldIndex(fieldName);
            if (toCharField.equals(fieldName)) {
                String cur = row.get(fieldName) == null ? "" : String.valueOf((Object) row.get(fieldName));
                newRow[fieldIndex] = cur;
            } else {
                newRow[fieldIndex] = row.get(fieldName);
            }
        }
        return newRow;
    }
}
