/*
 * Copies each input row into a wider row that ends with a string field interrangestr, built from
 * the row's integer rangeflag. A rangeflag of -1 yields retrospectDays followed by outRangeStr,
 * any other value yields the flag followed by rangeStr, and a null flag leaves the field null. The
 * output layout is rebuilt from rowMeta on every map call.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.cal.common.util.ArrayUtils;

/**
 * 库龄分析根据rangflag重算得出区间查询字段字段
 */
public class InterDataSetRangeStrMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    //库龄当前超出日期
    private int retrospectDays;
    //区间字符串前缀
    private String rangeStr;
    //超出区间字符串
    private String outRangeStr;

    public InterDataSetRangeStrMapFunction(RowMeta rowMeta,int retrospectDays,String rangeStr,String outRangeStr) {
        this.rowMeta = rowMeta;
        this.retrospectDays = retrospectDays;
        this.rangeStr = rangeStr;
        this.outRangeStr = outRangeStr;
    }

    @Override
    public Object[] map(Row row) {
        RowMeta resultRowMeta = getResultRowMeta();
        Object[] newRow = new Object[resultRowMeta.getFieldCount()];
        for (String fieldName : rowMeta.getFieldNames()) {
            // Source fields are placed by name, so their positions follow the combined layout,
            // which keeps them in source order ahead of interrangestr.
            int fieldIndex = resultRowMeta.getFieldIndex(fieldName);
            newRow[fieldIndex] = row.get(fieldName);
        }

        //区间范围
        int interrangestrIndex = resultRowMeta.getFieldIndex("interrangestr");
        newRow[interrangestrIndex] = null;
        Integer rangeflag = row.getInteger("rangeflag");
        if (rangeflag != null) {
            //根据库龄设置对应区间段
            if(rangeflag == -1){
                newRow[interrangestrIndex] = retrospectDays + outRangeStr;
            }else{
                // For example, rangeflag 3 gives the digit 3 followed by rangeStr.
                newRow[interrangestrIndex] = rangeflag + rangeStr;
            }
        }

        return newRow;
    }

    @Override
    public RowMeta getResultRowMeta() {
        RowMeta sourceRowMeta = this.rowMeta;
        Field[] fields = sourceRowMeta.getFields();

        //根据日期范围字段区分区间查询
        Field[] intervalRangeFields = {new Field("interrangestr", DataType.StringType)};

        return new RowMeta(ArrayUtils.concatAll(fields, intervalRangeFields));
    }
}
