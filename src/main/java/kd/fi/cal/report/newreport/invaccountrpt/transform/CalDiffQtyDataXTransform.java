/*
 * Sums the cost-side rows and the inventory-side rows for each key and adds the end quantities and
 * the differences (cost side minus inventory side). The columns come from the big-table column
 * settings: calculation type A gives the key columns, type B gives the summed quantities, and type
 * C is added to the key only when show detail is on. The six derived columns match those that
 * InvAccountRptHelper.createDecimalColumns adds to the report.
 */
package kd.fi.cal.report.newreport.invaccountrpt.transform;

import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupbyDataSetX;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.report.newreport.invaccountrpt.InvAccountRptParam;

/**
 * Sums the cost-side and inventory-side rows of each key and adds the end quantities and the
 * differences (cost side minus inventory side).
 */
public class CalDiffQtyDataXTransform implements IDataXTransform {

    private InvAccountRptParam rptParam;
    private ReportDataCtx ctx;

    public CalDiffQtyDataXTransform(InvAccountRptParam rptParam, ReportDataCtx ctx) {
        this.rptParam = rptParam;
        this.ctx = ctx;
    }

    /**
     * The key is the A columns; with show detail the C columns (the source bill entry) join it.
     * Other columns, such as the extra balance dimensions, are dropped.
     */
    @Override
    public DataSetX doTransform(DataSetX srcData) {
        Set<String> keyCols = ReportUtil.filterBigtableCols(ctx.getReportConf(),
                colConf -> "A".equals(((BigTableColConf) colConf).getCalType()));
        if (rptParam.isShowdetail()) {
            keyCols.addAll(ReportUtil.filterBigtableCols(ctx.getReportConf(),
                    colConf -> "C".equals(((BigTableColConf) colConf).getCalType())));
        }
        Set<String> qtyCols = ReportUtil.filterBigtableCols(ctx.getReportConf(),
                colConf -> "B".equals(((BigTableColConf) colConf).getCalType()));
        // After grouping, only the key columns and the summed quantities remain, so the
        // expressions below must use type B column names such as calbeginqty and invinqty.
        GroupbyDataSetX groupData = srcData.groupBy(keyCols.toArray(new String[0]));
        for (String qtyCol : qtyCols) {
            groupData = groupData.sum(qtyCol);
        }
        DataSetX data = groupData;
        // The end quantities are added before diffendqty, which refers to them. For example, cal
        // 10+5-3=12 and inv 10+4-3=11 give a diffendqty of 1.
        data = data.addField("calbeginqty + calinqty - caloutqty", "calendqty");
        data = data.addField("invbeginqty + invinqty - invoutqty", "invendqty");
        data = data.addField("calbeginqty - invbeginqty", "diffbeginqty");
        data = data.addField("calinqty - invinqty", "diffinqty");
        data = data.addField("caloutqty - invoutqty", "diffoutqty");
        data = data.addField("calendqty - invendqty", "diffendqty");
        return data;
    }
}
