/*
 * Adds a unit price column for each of five quantity and amount pairs, computed as amount divided
 * by quantity, or zero when the quantity is zero. Pairs whose columns are missing from the current
 * layout are skipped, so the same transform serves both the detailed and the summary report.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.transform;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

/**
 * 计算单价：金额/数量，数量为0时单价为0
 */
public class CalPriceDataXTransform implements IDataXTransform {

    private static final String[] PRICE_FIELDS = {"beforeperiod", "periodin", "periodwriteoff", "periodnotwriteoff",
            "periodend"};

    public CalPriceDataXTransform(EstimateDtlRptParam reportParam, ReportDataCtx ctx) {
    }

    public CalPriceDataXTransform(EstimateSumRptParam reportParam) {
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        for (String field : PRICE_FIELDS) {
            // The row meta is read again on each pass because every addField returns a new data
            // set with one more column.
            RowMeta rowMeta = srcData.getRowMeta();
            if (rowMeta.getFieldIndex(field + "qty") < 0 || rowMeta.getFieldIndex(field + "amount") < 0) {
                continue;
            }
            // Only an exact zero quantity is guarded. Example: periodinamount 100 and periodinqty
            // 8 give a periodinprice of 12.5.
            srcData = srcData.addField("case when " + field + "qty = 0 then 0 else " + field + "amount / " + field
                    + "qty end", field + "price");
        }
        return srcData;
    }
}
