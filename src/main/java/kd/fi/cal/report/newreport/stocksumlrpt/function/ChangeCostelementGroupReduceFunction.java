/*
 * Keeps one copy of each quantity per group of rows. For every quantity field present in the
 * schema, reduce records the distinct values seen across the group, treating null as zero, and
 * zeroes the field on each row. Afterwards the first row gets the largest recorded value and all
 * rows are emitted, so summing the group counts the quantity once while amount fields stay on
 * their own rows.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 数量字段取组内最大值放在第一行，其余行清零
 **/
public class ChangeCostelementGroupReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    private Set<String> qtyFieldKeySet;// 数量字段key

    /**
     * Keys with no field in rowMeta are dropped when the index map is built, so they never affect
     * the rows.
     */
    public ChangeCostelementGroupReduceFunction(RowMeta rowMeta, Set<String> qtyFieldKeySet) {
        this.rowMeta = rowMeta;
        this.qtyFieldKeySet = qtyFieldKeySet;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }


    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // With no quantity fields, the group's rows pass through unchanged.
        if (qtyFieldKeySet == null || qtyFieldKeySet.isEmpty()) {
            for (RowX row : iterable) {
                collector.collect(row);
            }
            return;
        }

        //数量字段与值映射关系
        Map<Integer, Set<BigDecimal>> fieldIndexValuesMap = new LinkedHashMap<Integer, Set<BigDecimal>>();
        for (String fieldKey : qtyFieldKeySet) {
            int index = rowMeta.getFieldIndex(fieldKey);
            if (index >= 0) {
                fieldIndexValuesMap.put(index, new HashSet<>(16));
            }
        }

        Iterator<RowX> iterator = iterable.iterator();
        List<RowX> resultRowxS = new ArrayList<>(16);
        while (iterator.hasNext()) {


            RowX row = iterator.next();
            //统计数据
            for (Map.Entry<Integer, Set<BigDecimal>> entry : fieldIndexValuesMap.entrySet()) {
                int idx = entry.getKey();
                BigDecimal val = row.getBigDecimal(idx);
                entry.getValue().add(val == null ? BigDecimal.ZERO : val);
                // The field is cleared only after its value has been recorded, so each row ends up
                // with zero here unless it is the first row.
                row.set(idx, BigDecimal.ZERO);
            }
            resultRowxS.add(row);

        }
        if (!resultRowxS.isEmpty()) {
            RowX firstRow = resultRowxS.get(0);
            //用取最大后的结果择取设置
            for (Map.Entry<Integer, Set<BigDecimal>> entry : fieldIndexValuesMap.entrySet()) {
                // In the 5, 5, 3 example the first row ends with 5 and the other two rows with 0.
                // An empty group emits nothing.
                firstRow.set(entry.getKey(), Collections.max(entry.getValue()));
            }
            for (RowX row : resultRowxS) {
                collector.collect(row);
            }
        }
    }
}
