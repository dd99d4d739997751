/*
 * Turns every incoming row into an opening issue row. It tags each row with the
 * cal_costrecord_begin_out object name and moves the base quantity and actual cost into
 * periodinqtybak and periodinamountbak. It then clears the quantity, cost, unit cost and entry id
 * and copies period into month. No row is dropped or added, and the layout is unchanged.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * 期初出库处理：调拨出库行转为期初行，出库数量、成本记入期初辅助字段
 */
public class BeginOutObjectNameNoinDataxTransform implements IDataXTransform {

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        final RowMeta rowMeta = srcData.getRowMeta();
        return srcData.map(new MapFunction<RowX, RowX>() {
            private static final long serialVersionUID = 1L;

            @Override
            public RowX map(RowX rowX) {
                // Both values are read before the zeroing below. Reversing that order would copy
                // zeros into the bak fields, for example losing a quantity of 5 and a cost of 100.
                BigDecimal baseqty = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "baseqty");
                BigDecimal actualcost = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "actualcost");
                StockDetailUtils.setRowValue(rowX, rowMeta, "bizentityobject", "cal_costrecord_begin_out");
                StockDetailUtils.setRowValue(rowX, rowMeta, "baseqty", BigDecimal.ZERO);
                StockDetailUtils.setRowValue(rowX, rowMeta, "actualcost", BigDecimal.ZERO);
                StockDetailUtils.setRowValue(rowX, rowMeta, "month", StockDetailUtils.getRowValue(rowX, rowMeta, "period"));
                StockDetailUtils.setRowValue(rowX, rowMeta, "entryid", null);
                // Unit actual cost is zeroed along with the quantity and cost, so no price remains
                // on the converted row.
                StockDetailUtils.setRowValue(rowX, rowMeta, "unitactualcost", BigDecimal.ZERO);
                // 期初的出库成本和出库数量即出库项里对应的数据
                StockDetailUtils.setRowValue(rowX, rowMeta, "periodinqtybak", baseqty);
                StockDetailUtils.setRowValue(rowX, rowMeta, "periodinamountbak", actualcost);
                return rowX;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
    }
}
