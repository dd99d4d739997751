/*
 * Maps inbound or outbound rows into the quantity and amount columns named by a prefix and tags
 * them with their block flag. For the beforePDOut block it also moves the row into the start
 * period. The detailed-report constructor picks periodnotwriteoff for the periodNotWF block and
 * periodin otherwise. The summary-report constructor always uses periodin and may switch the
 * amount to processing cost, and subclasses reach the protected constructor with their own prefix.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

/**
 * 入库（出库）数据：periodNotWF 记入未核销，其余记入本期入库；beforePDOut 的期间置为起始期间
 */
public class PeriodOutMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    private String blockFlag;
    private long startPeriodId;
    private boolean isDealProcess;
    private Set<String> omInObjectSet;
    /**
     * Prefix of the target columns; rowMeta must contain the prefix plus qty and the prefix plus
     * amount.
     */
    private String field;

    public PeriodOutMapFunction(RowMeta rowMeta, EstimateDtlRptParam reportParam, String blockFlag) {
        this(rowMeta, blockFlag, reportParam.getStartPeriodId(), false, null,
                "periodNotWF".equals(blockFlag) ? "periodnotwriteoff" : "periodin");
    }

    public PeriodOutMapFunction(RowMeta rowMeta, EstimateSumRptParam reportParam, String blockFlag,
            boolean isDealProcess, Set<String> omInObjectSet) {
        this(rowMeta, blockFlag, reportParam.getStartPeriodId(), isDealProcess, omInObjectSet, "periodin");
    }

    protected PeriodOutMapFunction(RowMeta rowMeta, String blockFlag, long startPeriodId, boolean isDealProcess,
            Set<String> omInObjectSet, String field) {
        this.field = field;
        this.rowMeta = rowMeta;
        this.blockFlag = blockFlag;
        this.startPeriodId = startPeriodId;
        this.isDealProcess = isDealProcess;
        this.omInObjectSet = omInObjectSet;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        rowX.set(rowMeta.getFieldIndex(field + "qty"), rowX.getBigDecimal(rowMeta.getFieldIndex("baseqty")));
        // The amount comes from estimateAmount, so it can be the processing cost rather than the
        // actual amount.
        rowX.set(rowMeta.getFieldIndex(field + "amount"), estimateAmount(rowMeta, rowX, isDealProcess, omInObjectSet));
        // Rows of beforePDOut are re-dated so they fall into the first reported period. Example:
        // with a start period id of 5, a row from an earlier period gets period 5.
        if ("beforePDOut".equals(blockFlag)) {
            rowX.set(rowMeta.getFieldIndex("period"), startPeriodId);
        }
        rowX.set(rowMeta.getFieldIndex("blockflag"), blockFlag);
        return rowX;
    }

    /**
     * 暂估金额：委外入库业务对象只暂估加工费
     */
    static BigDecimal estimateAmount(RowMeta rowMeta, RowX rowX, boolean isDealProcess, Set<String> omInObjectSet) {
        // omInObjectSet is read only when isDealProcess is true, which is why the detailed-report
        // path can pass null. A row whose bizentityobject is in the set takes processcost, and any
        // other row takes actualamount.
        if (isDealProcess && omInObjectSet.contains(rowX.getString(rowMeta.getFieldIndex("bizentityobject")))) {
            return rowX.getBigDecimal(rowMeta.getFieldIndex("processcost"));
        }
        return rowX.getBigDecimal(rowMeta.getFieldIndex("actualamount"));
    }
}
