/*
 * Marks every row as an initial balance row. After grouping by the given fields, each row of each
 * group is emitted once with bizentityobject set to initbalance, month copied from period,
 * yearshow set to the year as text and priorityorder_first set to "0". Grouping merges nothing, so
 * the output holds exactly as many rows as the input.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * 初始化余额：标记为 initbalance 行，只参与本年合计
 */
public class InitBalanceTransform implements IDataXTransform {

    private String[] group;

    public InitBalanceTransform(String[] group) {
        this.group = group;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        final RowMeta rowMeta = srcData.getRowMeta();
        return srcData.groupBy(group).reduceGroup(new GroupReduceFunction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void reduce(Iterable<RowX> iterable, Collector collector) {
                for (Iterator<RowX> it = iterable.iterator(); it.hasNext(); ) {
                    RowX rowX = it.next();
                    Object year = StockDetailUtils.getRowValue(rowX, rowMeta, "year");
                    StockDetailUtils.setRowValue(rowX, rowMeta, "bizentityobject", "initbalance");
                    StockDetailUtils.setRowValue(rowX, rowMeta, "month", StockDetailUtils.getRowValue(rowX, rowMeta, "period"));
                    // A missing year gives an empty yearshow string rather than null.
                    StockDetailUtils.setRowValue(rowX, rowMeta, "yearshow", year == null ? "" : year.toString());
                    // priorityorder_first is stored as the string "0", not as a number.
                    StockDetailUtils.setRowValue(rowX, rowMeta, "priorityorder_first", "0");
                    collector.collect(rowX);
                }
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
    }
}
