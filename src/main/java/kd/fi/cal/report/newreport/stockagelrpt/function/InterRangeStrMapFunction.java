/*
 * Sets interrangestr on each row in place from rangeflag, using retrospectDays followed by
 * outRangeStr for -1 and the flag followed by rangeStr for any other value. The result layout is
 * the given rowMeta, so both rangeflag and interrangestr must already be fields of it.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 退货原始数据算法计算重算得出区间查询字段字段
 */
public class InterRangeStrMapFunction extends MapFunction<RowX, RowX> {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    //库龄当前超出日期
    private int retrospectDays;
    //区间字符串前缀
    private String rangeStr;
    //超出区间字符串
    private String outRangeStr;

    public InterRangeStrMapFunction(RowMeta rowMeta,int retrospectDays,String rangeStr,String outRangeStr) {
        this.rowMeta = rowMeta;
        this.retrospectDays = retrospectDays;
        this.rangeStr = rangeStr;
        this.outRangeStr = outRangeStr;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        //区间退货原始数据rangeflag
        int rangeflagIndex = rowMeta.getFieldIndex("rangeflag");
        int interrangestrIndex = rowMeta.getFieldIndex("interrangestr");

        Integer rangeflag = rowX.getInteger(rangeflagIndex);
        // When rangeflag is null nothing is written, so any interrangestr already on the row is
        // kept.
        if (rangeflag != null) {
            if(rangeflag == -1){
                rowX.set(interrangestrIndex,retrospectDays + outRangeStr);
            }else{
                rowX.set(interrangestrIndex,rangeflag + rangeStr);
            }
        }
        return rowX;
    }

}
