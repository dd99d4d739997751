/*
 * Reduces one group of report rows so that each cost sub-element row shows the quantities of the
 * group's E001/SE001 row. reduce makes two passes. The first copies the begin, in, out and end
 * quantities of that row into locals and collects every row into a HashSet. The second overwrites
 * those four fields on each row whose sub-element is non-empty and not SE001, then emits the row.
 * Field positions come from the RowMeta given to the constructor, which is also returned as the
 * result schema.
 */
package kd.fi.cal.report.newreport.stockdiffsumlrpt.function;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 调整成本要素维度的数量：非SE001成本子要素行的数量取E001/SE001行的数量
 */
public class ChangeDiffCostelementQtyReduceFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;
    /**
     * Shared by getResultRowMeta and reduce; the same indices are used both to read and to write,
     * so it must hold the six field names looked up in reduce.
     */
    private RowMeta rowMeta;

    public ChangeDiffCostelementQtyReduceFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> iterator = iterable.iterator();
        // These start at zero, so a group without an E001/SE001 row sets zero quantities on its
        // other sub-element rows.
        BigDecimal costelementBeginQty = BigDecimal.ZERO;
        BigDecimal costelementInQty = BigDecimal.ZERO;
        BigDecimal costelementOutQty = BigDecimal.ZERO;
        BigDecimal costelementEndQty = BigDecimal.ZERO;
        Set<RowX> resultRowxs = new HashSet<>();
        int costelementnumberIndex = rowMeta.getFieldIndex("costelementnumber");
        int costsubelementnumerIndex = rowMeta.getFieldIndex("costsubelementnumer");
        int periodbeginqtyIndex = rowMeta.getFieldIndex("periodbeginqty");
        int periodinqtyIndex = rowMeta.getFieldIndex("periodinqty");
        int periodoutqtyIndex = rowMeta.getFieldIndex("periodoutqty");
        int periodendqtyIndex = rowMeta.getFieldIndex("periodendqty");
        while (iterator.hasNext()) {
            RowX rowX = iterator.next();
            String costelementnumber = rowX.getString(costelementnumberIndex);
            String costsubelementnumer = rowX.getString(costsubelementnumerIndex);
            // If several rows match, the last one iterated wins. Example: an E001/SE001 row with
            // begin 10, in 5, out 3 and end 12 makes an SE002 row in the same group read 10, 5, 3,
            // 12.
            if (!StringUtils.isEmpty(costelementnumber) && !StringUtils.isEmpty(costsubelementnumer)
                    && "E001".equals(costelementnumber) && "SE001".equals(costsubelementnumer)) {
                costelementBeginQty = rowX.getBigDecimal(periodbeginqtyIndex);
                costelementInQty = rowX.getBigDecimal(periodinqtyIndex);
                costelementOutQty = rowX.getBigDecimal(periodoutqtyIndex);
                costelementEndQty = rowX.getBigDecimal(periodendqtyIndex);
            }
            resultRowxs.add(rowX);
        }
        // Rows are emitted in HashSet order, not input order.
        for (RowX rowX : resultRowxs) {
            String costsubelementnumer = rowX.getString(costsubelementnumerIndex);
            // Only the sub-element is tested here, so SE001 rows under any element, and rows with
            // an empty sub-element, keep their own quantities.
            if (!StringUtils.isEmpty(costsubelementnumer) && !"SE001".equals(costsubelementnumer)) {
                rowX.set(periodbeginqtyIndex, costelementBeginQty);
                rowX.set(periodinqtyIndex, costelementInQty);
                rowX.set(periodoutqtyIndex, costelementOutQty);
                rowX.set(periodendqtyIndex, costelementEndQty);
            }
            collector.collect(rowX);
        }
    }
}
