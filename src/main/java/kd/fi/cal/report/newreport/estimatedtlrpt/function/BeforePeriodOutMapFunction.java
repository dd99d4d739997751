/*
 * Maps each row of a before-period block so that its base quantity and actual amount land in the
 * two columns named by a field prefix, and tags the row with its block flag. The public
 * constructor uses the prefix beforeperiod. Subclasses pass another prefix through the protected
 * constructor, so the same map routine can fill different column pairs.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;

/**
 * 期初入库（出库）及以前期间暂估：数量金额记入期初数量金额
 */
public class BeforePeriodOutMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    private String blockFlag;
    /**
     * Column prefix: map writes to prefix plus qty and prefix plus amount, so rowMeta must contain
     * both of those columns.
     */
    private String field;

    public BeforePeriodOutMapFunction(RowMeta rowMeta, EstimateDtlRptParam reportParam, String blockFlag) {
        this(rowMeta, blockFlag, "beforeperiod");
    }

    protected BeforePeriodOutMapFunction(RowMeta rowMeta, String blockFlag, String field) {
        this.rowMeta = rowMeta;
        this.blockFlag = blockFlag;
        this.field = field;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        // The same row object is changed and returned, and every column other than the two targets
        // and blockflag keeps its value.
        rowX.set(rowMeta.getFieldIndex(field + "qty"), rowX.getBigDecimal(rowMeta.getFieldIndex("baseqty")));
        rowX.set(rowMeta.getFieldIndex(field + "amount"), rowX.getBigDecimal(rowMeta.getFieldIndex("actualamount")));
        rowX.set(rowMeta.getFieldIndex("blockflag"), blockFlag);
        return rowX;
    }
}
