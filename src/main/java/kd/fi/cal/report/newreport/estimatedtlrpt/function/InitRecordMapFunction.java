package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

/**
 * 初始化单据：数量金额记入初始化数量金额
 */
public class InitRecordMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    private String blockFlag;
    private boolean isDealProcess;
    private Set<String> omInObjectSet;

    public InitRecordMapFunction(RowMeta rowMeta, EstimateDtlRptParam reportParam, String blockFlag) {
        this.rowMeta = rowMeta;
        this.blockFlag = blockFlag;
    }

    public InitRecordMapFunction(RowMeta rowMeta, EstimateSumRptParam reportParam, String blockFlag,
            boolean isDealProcess, Set<String> omInObjectSet) {
        this.rowMeta = rowMeta;
        this.blockFlag = blockFlag;
        this.isDealProcess = isDealProcess;
        this.omInObjectSet = omInObjectSet;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        rowX.set(rowMeta.getFieldIndex("initqty"), rowX.getBigDecimal(rowMeta.getFieldIndex("baseqty")));
        rowX.set(rowMeta.getFieldIndex("initamount"),
                PeriodOutMapFunction.estimateAmount(rowMeta, rowX, isDealProcess, omInObjectSet));
        rowX.set(rowMeta.getFieldIndex("blockflag"), blockFlag);
        return rowX;
    }
}
