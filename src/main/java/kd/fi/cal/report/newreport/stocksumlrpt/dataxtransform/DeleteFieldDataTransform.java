/*
 * Drops the sort-only columns ordercol and ordercol1 from the final data set when they are
 * present. The transform does not read the context or parameter the instance holds.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

/**
 * 删除只用于排序的辅助字段
 */
public class DeleteFieldDataTransform implements IDataTransform {

    private ReportDataCtx ctx;

    private StockGatherSumReportParam reportParam;

    public DeleteFieldDataTransform(ReportDataCtx ctx, StockGatherSumReportParam reportParam) {
        this.ctx = ctx;
        this.reportParam = reportParam;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        List<String> fields = new ArrayList<>(2);
        // Only columns that exist are passed to removeFields; when neither is present the input
        // set is returned as it is.
        for (String field : new String[]{"ordercol", "ordercol1"}) {
            if (dataSet.getRowMeta().getFieldIndex(field, false) >= 0) {
                fields.add(field);
            }
        }
        return fields.isEmpty() ? dataSet : dataSet.removeFields(fields.toArray(new String[0]));
    }
}
