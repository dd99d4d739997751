/*
 * Reduces a group of cost rows to one row per storage org unit and material, keeping the row with
 * the latest effectdate. Rows are keyed by the two ids joined with an underscore, and output order
 * follows HashMap iteration rather than input order.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.sdk.annotation.SdkDeprecated;

public class CostInfoGroupReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private RowMeta rowMeta;

    @SdkDeprecated
    public CostInfoGroupReduceFunction(RowMeta rowMeta){
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector out) {
        Map<String,RowX> resultRowMap = new HashMap<>();

        Iterator<RowX> iterator = rows.iterator();
        while (iterator.hasNext()){
            RowX rowX = iterator.next();
            int storageorgunitIndex = rowMeta.getFieldIndex("storageorgunit");
            Long storageorgunit = rowX.getLong(storageorgunitIndex);

            int materialIndex = rowMeta.getFieldIndex("material");
            Long materialId = rowX.getLong(materialIndex);

            int effectdateIndex = rowMeta.getFieldIndex("effectdate");
            Date effectdate = rowX.getDate(effectdateIndex);

            // String concatenation turns a null id into the text "null", so all rows with a null
            // material under one org unit share a key.
            String key = storageorgunit + "_" + materialId;

            RowX result = resultRowMap.get(key);
            if (null == result){
                resultRowMap.put(key,rowX);
            }else{
                // keep the row with the latest effective date
                int effectdateIndext = rowMeta.getFieldIndex("effectdate");
                Date effectdatet = result.getDate(effectdateIndext);
                // Both rows must have a non-null effectdate. Because the test is >=, ties go to
                // the later row: of two rows with the same date, the second one seen is kept.
                if (effectdate.getTime() >= effectdatet.getTime()){
                    resultRowMap.put(key,rowX);
                }
            }
        }

        for (Map.Entry<String, RowX> mapEntry : resultRowMap.entrySet()) {
            out.collect(mapEntry.getValue());
        }
    }
}
