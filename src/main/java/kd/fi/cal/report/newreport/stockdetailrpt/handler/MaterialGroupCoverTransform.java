/*
 * Sets materialgroup to null on rows where it holds 0 and leaves every other value and the row
 * layout unchanged. The constructor arguments are not kept.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * 没有物料分组的行（分组为 0）物料分组置空
 */
public class MaterialGroupCoverTransform implements IDataXTransform {

    public MaterialGroupCoverTransform(ReportDataCtx ctx, StockDetailRptParam param) {
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        final RowMeta rowMeta = srcData.getRowMeta();
        return srcData.map(new MapFunction<RowX, RowX>() {
            private static final long serialVersionUID = 1L;

            @Override
            public RowX map(RowX rowX) {
                Object group = StockDetailUtils.getRowValue(rowX, rowMeta, "materialgroup");
                // The value is compared through its string form, so Long 0 and Integer 0 both
                // match, and a non-numeric value throws NumberFormatException.
                if (group != null && Long.parseLong(group.toString()) == 0L) {
                    StockDetailUtils.setRowValue(rowX, rowMeta, "materialgroup", null);
                }
                return rowX;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
    }
}
