/*
 * Reshapes each row of one estimate data block to fit the report's write-off columns and stamps
 * the row with its block flag. map changes the row in place, in a fixed order. It copies amounts
 * for some blocks, moves the quantity, amount, period and entry into their write-off fields, and
 * may recompute the write-off amount. Last, it pins beginning write-offs to the start period.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

public class PeriodWFMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    private String blockFlag;

    public PeriodWFMapFunction(RowMeta rowMeta, EstimateDtlRptParam reportParam, String blockFlag) {
        this.rowMeta = rowMeta;
        this.blockFlag=blockFlag;
    }

    private long startPeriodId;
    private boolean isDealProcess;
    private Set<String> omInObjectSet;

    /**
     * When the object is built through the other constructor, startPeriodId stays 0 and
     * isDealProcess stays false.
     */
    public PeriodWFMapFunction(RowMeta rowMeta, EstimateSumRptParam reportParam, String blockFlag,
            boolean isDealProcess, Set<String> omInObjectSet) {
        this(rowMeta, (EstimateDtlRptParam) null, blockFlag);
        this.startPeriodId = reportParam.getStartPeriodId();
        this.isDealProcess = isDealProcess;
        this.omInObjectSet = omInObjectSet;
    }

    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        int entryIdx = rowMeta.getFieldIndex("entryid");
        int subEntryIdx = rowMeta.getFieldIndex("subentryid");
        int baseQtyIdx = rowMeta.getFieldIndex("baseqty");
        int periodWFQtyIdx = rowMeta.getFieldIndex("periodwriteoffqty");
        int actualAmountIdx = rowMeta.getFieldIndex("actualamount");
        int periodInAmountIdx = rowMeta.getFieldIndex("periodinamount");
        int periodWFAmountIdx = rowMeta.getFieldIndex("periodwriteoffamount");
        int periodIdx = rowMeta.getFieldIndex("period");
        int wfPeriodIdx = rowMeta.getFieldIndex("writeoffperiod");
        int blockFlagIdx = rowMeta.getFieldIndex("blockflag");
        if("adjustbill".equals(blockFlag) || "estimate_current".equals(blockFlag)) {
            rowX.set(periodInAmountIdx, rowX.getBigDecimal(actualAmountIdx));
        }
        // For every block except estimate_current, the row is moved to its write-off period and
        // keyed by its sub-entry ID. Its base quantity and actual amount become the write-off
        // quantity and amount.
        if(!"estimate_current".equals(blockFlag)) {
            rowX.set(periodIdx, rowX.getLong(wfPeriodIdx));
            rowX.set(periodWFQtyIdx, rowX.getBigDecimal(baseQtyIdx));
            rowX.set(periodWFAmountIdx, rowX.getBigDecimal(actualAmountIdx));
            rowX.set(entryIdx, rowX.getLong(subEntryIdx));
        }
        // This runs after the copy above, so its result replaces the actual amount that was
        // written into the write-off amount.
        if (isDealProcess) {
            rowX.set(periodWFAmountIdx, PeriodOutMapFunction.estimateAmount(rowMeta, rowX, true, omInObjectSet));
        }
        // 期初核销与期初出库同记在起始期间
        if ("beforePDWF".equals(blockFlag)) {
            // This comes after the period change above, so it overrides the write-off period: a
            // beforePDWF row whose write-off period is P ends up in startPeriodId.
            rowX.set(periodIdx, startPeriodId);
        }
        rowX.set(blockFlagIdx, this.blockFlag);
        return rowX;
    }
}
