/*
 * Splits a group's stock quantity and actual cost across its age ranges, emitting one row per
 * range plus an optional remainder row flagged -1. reduce buffers the group, sorts it by
 * rangeflag, then walks the rows accumulating each row's interrangeqty and its cost at the unit
 * price actualamount / baseqty. Once the running quantity reaches baseqty, that row takes the
 * leftover and later rows are dropped. A negative baseqty collapses the whole group into one row
 * carrying that quantity and cost.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * @Description 分区阶梯时判断期初偏差
 */
public class RangeIntervalDaysReduceGroupFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta;

	public RangeIntervalDaysReduceGroupFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		Iterator<RowX> iterator = iterable.iterator();

		BigDecimal toatalactualqty = BigDecimal.ZERO;// 累计减少实物库存
		BigDecimal toatalactualamount = BigDecimal.ZERO;// 累计减少实际成本

		List<RowX> resultRowList = new ArrayList<>(16);

		// 索引位置
		int baseqtyIndex = rowMeta.getFieldIndex("baseqty");
		int actualamountIndex = rowMeta.getFieldIndex("actualamount");
		int interrangeqtyIndex = rowMeta.getFieldIndex("interrangeqty");
		int interrangeamountIndex = rowMeta.getFieldIndex("interrangeamount");

		int rangeflagIndex = rowMeta.getFieldIndex("rangeflag");
		BigDecimal baseqty = BigDecimal.ZERO;// 实物库存
		BigDecimal actualamount = BigDecimal.ZERO;// 实际成本
		// baseqtyLessZero is set by the first row with a negative baseqty and stops all further
		// allocation; rangeqtyLargeBaseQty is set by the row whose running total reaches baseqty.
		boolean baseqtyLessZero = false;
		boolean rangeqtyLargeBaseQty = false;

		// Totals already given to emitted rows, so the capping row can receive exactly what
		// remains.
		BigDecimal preRowTotalQty = BigDecimal.ZERO;
		BigDecimal preRowTotalAmount = BigDecimal.ZERO;

		List<RowX> tempResultRowLists = new ArrayList<>(16);
		// Rows are copied into a list so they can be sorted before allocation.
		while (iterator.hasNext()) {
			RowX rowX = iterator.next();
			tempResultRowLists.add(rowX);
		}

		// 排序
		Collections.sort(tempResultRowLists, new Comparator<RowX>() {
			@Override
			public int compare(RowX p1, RowX p2) {
				// Ascending rangeflag order decides which ranges are filled first.
				return Integer.compare(p1.getInteger(rangeflagIndex), p2.getInteger(rangeflagIndex));
			}
		});
		
		for (RowX rowX : tempResultRowLists) {

			// 获取基本数据
			baseqty = rowX.getBigDecimal(baseqtyIndex);
			if (baseqty == null) {
				baseqty = BigDecimal.ZERO;// 默认为0
			}

			actualamount = rowX.getBigDecimal(actualamountIndex);
			if (actualamount == null) {
				actualamount = BigDecimal.ZERO;// 默认为0
			}

			BigDecimal interrangeqty = rowX.getBigDecimal(interrangeqtyIndex);
			if (interrangeqty == null) {
				interrangeqty = BigDecimal.ZERO;// 默认为0
			}

			// 实物库存为负数的
			if (baseqty.compareTo(BigDecimal.ZERO) < 0 && !baseqtyLessZero) {
				rowX.set(interrangeamountIndex, actualamount);
				rowX.set(interrangeqtyIndex, baseqty);
				resultRowList.add(rowX);
				baseqtyLessZero = true;
			}

			// 负数只分摊一次
			if (!baseqtyLessZero) {

				// 累加可以累计分摊的实物数量
				toatalactualqty = toatalactualqty.add(interrangeqty);

				// 账面单价=实际成本/实物库存数量
				BigDecimal actualprice = actualamount.divide(baseqty, 10, BigDecimal.ROUND_HALF_UP);
				if (actualprice == null) {
					actualprice = BigDecimal.ZERO;
				}

				// 累加可以累计分摊的实际成本
				toatalactualamount = toatalactualamount.add(interrangeqty.multiply(actualprice));

				// 如果累计摊销的实物数量大于库存实物数量，则把累计分摊的实物数量赋予本行，实际成本赋予本行，然后生成分摊行，然后把本行摊销的实物数量实际成本累计到表里
				if ((toatalactualqty.compareTo(baseqty) >= 0) && !rangeqtyLargeBaseQty) {
					// 本行：累计分摊的实物数量-已分摊累计实物数量
					rowX.set(interrangeqtyIndex, baseqty.subtract(preRowTotalQty));
					// 本行：累计分摊的实物金额-已分摊累计实物金额
					rowX.set(interrangeamountIndex, actualamount.subtract(preRowTotalAmount));

					// Example: baseqty 100, actualamount 1000 (unit price 10), interrangeqty 30,
					// 50, 40 at flags 0, 1, 2; flags 0 and 1 get 300 and 500, and flag 2 gets 100
					// - 80 = 20 units and 1000 - 800 = 200.
					resultRowList.add(rowX);
					// Once this flag is set, later rows match neither branch and are not emitted.
					rangeqtyLargeBaseQty = true;
				} else if (!rangeqtyLargeBaseQty) {
					// 累加 已分摊累计实物数量
					preRowTotalQty = preRowTotalQty.add(interrangeqty);
					// 累加 已分摊累计实物金额
					preRowTotalAmount = preRowTotalAmount.add(interrangeqty.multiply(actualprice));

					// 本行：分摊的实际成本
					rowX.set(interrangeamountIndex, interrangeqty.multiply(actualprice));
					// Rows before the cap keep their own interrangeqty and get its cost at the
					// unit price.
					resultRowList.add(rowX);
				}
			}
		}

		// For a negative group, the first collected row is cloned, given the last-read baseqty and
		// actualamount, flagged -1 and emitted alone, discarding rows collected earlier.
		if (baseqtyLessZero) {
			if( !resultRowList.isEmpty() ) {
				// 负数的分摊行
				RowX diffrow = new RowX(rowMeta.getFieldCount());
				String[] fieldNames = rowMeta.getFieldNames();
				RowX row = resultRowList.get(0);
				for (String fieldName : fieldNames) {
					// 基本信息
					int fieldIndex = rowMeta.getFieldIndex(fieldName);
					diffrow.set(fieldIndex, row.get(fieldIndex));
				}
				
				diffrow.set(interrangeqtyIndex, baseqty);
				diffrow.set(interrangeamountIndex, actualamount);
				diffrow.set(rangeflagIndex, -1);
				// 负数只分摊一次
				resultRowList.clear();
				resultRowList.add(diffrow);
			}
		} else if (!rangeqtyLargeBaseQty) {
			// 期初和分摊的有差异
			if (baseqty.subtract(toatalactualqty).compareTo(BigDecimal.ZERO) != 0) {

				// 生成最后一行的分摊行 - 期初和分摊的有差异
				if( !resultRowList.isEmpty() ) {
                    RowX diffrow = new RowX(rowMeta.getFieldCount());
                    String[] fieldNames = rowMeta.getFieldNames();
                    RowX row = resultRowList.get(0);
                    for (String fieldName : fieldNames) {
                        // 基本信息
                        int fieldIndex = rowMeta.getFieldIndex(fieldName);
                        diffrow.set(fieldIndex, row.get(fieldIndex));
                    }
                    // Without a cap, any shortfall becomes a -1 row: with only the 30 and 50 rows
                    // above, it carries 20 units and 1000 - 800 = 200.
                    diffrow.set(interrangeqtyIndex, baseqty.subtract(toatalactualqty));

                    diffrow.set(interrangeamountIndex, actualamount.subtract(toatalactualamount));

                    diffrow.set(rangeflagIndex, -1);
                    resultRowList.add(diffrow);
                }
			}
		}

		// 输出结果行
		for (RowX rowX : resultRowList) {
			collector.collect(rowX);
		}

	}

}
