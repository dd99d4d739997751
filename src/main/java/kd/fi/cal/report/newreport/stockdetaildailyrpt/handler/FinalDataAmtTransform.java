/*
 * Removes the fields listed in waitForDelete. It then maps the rows through FinalDataPriceMapFunc,
 * passing the marker values "period" and "period_all", the in and out quantity fields and the
 * ending quantity field.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.FinalDataPriceMapFunc;

/**
 * 去掉后台字段，按金额/数量计算本期收入、本期发出和结存的单价
 */
public class FinalDataAmtTransform implements IDataXTransform {

    private List<String> waitForDelete;

    public FinalDataAmtTransform(StockDetailDailyRptParam param, ReportDataCtx ctx, List<String> waitForDelete) {
        this.waitForDelete = waitForDelete;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Fields are removed before the map function is built, so the function gets the trimmed
        // row meta and its field indexes match the rows it receives.
        srcData = srcData.removeFields(waitForDelete.toArray(new String[0]));
        Set<String> color = new HashSet<>(Arrays.asList("period", "period_all"));
        Set<String> periodInOutFieldKeySet = new HashSet<>(Arrays.asList("periodinqty", "periodoutqty"));
        Set<String> periodEndFieldKeySet = new HashSet<>(Arrays.asList("periodendqty"));
        return srcData.map(new FinalDataPriceMapFunc(srcData.getRowMeta(), color, periodInOutFieldKeySet, periodEndFieldKeySet));
    }
}
