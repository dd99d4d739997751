/*
 * Reuses the before-period map with the prefix beforeperiodwf, so base quantity and actual amount
 * go to beforeperiodwfqty and beforeperiodwfamount instead of the opening columns.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.function;

import kd.bos.algo.RowMeta;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;

/**
 * 期初核销：数量金额记入期初核销数量金额
 */
public class BeforePeriodWFMapFunction extends BeforePeriodOutMapFunction {

    private static final long serialVersionUID = 1L;

    public BeforePeriodWFMapFunction(RowMeta rowMeta, EstimateDtlRptParam reportParam, String blockFlag) {
        super(rowMeta, blockFlag, "beforeperiodwf");
    }
}
