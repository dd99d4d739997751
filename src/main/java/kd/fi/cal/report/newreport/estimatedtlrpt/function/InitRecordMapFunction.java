/*
 * Routes initialisation records through the PeriodOutMapFunction logic with the prefix init, so
 * base quantity lands in initqty and the estimated amount in initamount. The detailed-report
 * constructor never switches to processing cost, while the summary-report constructor passes its
 * flag and business-object set through.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

/**
 * 初始化单据：数量金额记入初始化数量金额
 */
public class InitRecordMapFunction extends PeriodOutMapFunction {

    private static final long serialVersionUID = 1L;

    public InitRecordMapFunction(RowMeta rowMeta, EstimateDtlRptParam reportParam, String blockFlag) {
        super(rowMeta, blockFlag, reportParam.getStartPeriodId(), false, null, "init");
    }

    public InitRecordMapFunction(RowMeta rowMeta, EstimateSumRptParam reportParam, String blockFlag,
            boolean isDealProcess, Set<String> omInObjectSet) {
        super(rowMeta, blockFlag, reportParam.getStartPeriodId(), isDealProcess, omInObjectSet, "init");
    }
}
