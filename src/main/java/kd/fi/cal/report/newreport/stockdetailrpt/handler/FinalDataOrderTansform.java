/*
 * Reuses FinalDataOrderTransform unchanged for this report, passing the order fields straight to
 * its constructor.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import kd.fi.cal.report.newreport.estimatedtlrpt.function.FinalDataOrderTransform;

/**
 * 最终数据按排序字段排序
 */
public class FinalDataOrderTansform extends FinalDataOrderTransform {

    public FinalDataOrderTansform(String[] order) {
        super(order);
    }
}
