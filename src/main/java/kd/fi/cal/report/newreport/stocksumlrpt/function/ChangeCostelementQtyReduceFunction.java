/*
 * Aligns quantities within a group of rows that differ by cost element. Each group is scanned for
 * the row whose costelement and costsubelement equal two fixed IDs, and that row's opening,
 * receipt, issue and closing quantities are recorded. Every other row whose sub-element is
 * non-null and differs from the fixed sub-element ID is then given those four quantities before
 * all rows are emitted. If no row matches, the recorded quantities stay zero and the overwritten
 * rows get zeros.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.function;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 组内成本要素子项不是指定子项的行，数量取指定成本要素及子项所在行的数量
 **/
public class ChangeCostelementQtyReduceFunction extends GroupReduceFunction {

	
	private static final long serialVersionUID = 1L;
	
	private RowMeta rowMeta;
	
	public ChangeCostelementQtyReduceFunction(RowMeta rowMeta) {
		
        this.rowMeta = rowMeta;
    }
	
	@Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		Iterator<RowX> iterator = iterable.iterator();
		BigDecimal costelementBeginQty = BigDecimal.ZERO;
		BigDecimal costelementInQty = BigDecimal.ZERO;
		BigDecimal costelementOutQty = BigDecimal.ZERO;
		BigDecimal costelementEndQty = BigDecimal.ZERO;
		// The rows are gathered in a hash set, so the emit order is the set's iteration order and
		// not the input order.
		Set<RowX> resultRowxs = new HashSet<>();
		int costelementIndex = rowMeta.getFieldIndex("costelement");
		int costsubelementIndex = rowMeta.getFieldIndex("costsubelement");
		int periodbeginqtyIndex = rowMeta.getFieldIndex("periodbeginqty");
		int periodinqtyIndex = rowMeta.getFieldIndex("periodinqty");
		int periodoutqtyIndex = rowMeta.getFieldIndex("periodoutqty");
		int periodendqtyIndex = rowMeta.getFieldIndex("periodendqty");
		while (iterator.hasNext()) {
			RowX rowX = iterator.next();
			Long costelement = rowX.getLong(costelementIndex);
			Long costsubelement = rowX.getLong(costsubelementIndex);
			if (costelement != null && costsubelement != null && costelement == 773126985240072192L
					&& costsubelement == 773175233367685120L) {
				// If more than one row matches, the last one read supplies the quantities. The
				// values are copied as read, null included.
				costelementBeginQty = rowX.getBigDecimal(periodbeginqtyIndex);
				costelementInQty = rowX.getBigDecimal(periodinqtyIndex);
				costelementOutQty = rowX.getBigDecimal(periodoutqtyIndex);
				costelementEndQty = rowX.getBigDecimal(periodendqtyIndex);
			}
			resultRowxs.add(rowX);
		}
		for (RowX rowX : resultRowxs) {
			Long costsubelement = rowX.getLong(costsubelementIndex);
			// A row with a null sub-element, or with the fixed sub-element ID, keeps its own
			// quantities. This includes the matched row itself.
			if (costsubelement != null && costsubelement != 773175233367685120L) {
				rowX.set(periodbeginqtyIndex, costelementBeginQty);
				rowX.set(periodinqtyIndex, costelementInQty);
				rowX.set(periodoutqtyIndex, costelementOutQty);
				rowX.set(periodendqtyIndex, costelementEndQty);
			}
			collector.collect(rowX);
		}
	}
	

}
