/*
 * When the option to hide rows without movement is on, drops rows whose receive and send quantity
 * and amount are all zero; otherwise the data passes through. A row with only an opening or ending
 * balance is dropped, and any single non-zero movement column keeps it.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt.transform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;

/**
 * 显示设置：勾选“不显示无收发的行”时去掉收入、发出数量金额都为 0 的行
 */
public class DisplaySettingFilterTransform implements IDataXTransform {

    private StockCostGatherRptParam reportParam;

    public DisplaySettingFilterTransform(ReportDataCtx ctx) {
        this.reportParam = (StockCostGatherRptParam) ctx.getParam(StockCostGatherRptParam.class.getName());
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        if (this.reportParam.isNoShowZeroInOut()) {
            srcData = srcData.filter("rec_qty <> 0 or rec_amount <> 0 or sed_qty <> 0 or sed_amount <> 0");
        }
        return srcData;
    }
}
