/*
 * Builds cost difference rows from grouped stock detail data. It first makes sure the
 * "priorityorder" and "yearshow" columns exist. It then reduces each group on the given keys with
 * one of two reducers: CostDiffReduceFunc for the summary view, or CostDiffDetailReduceFunc for
 * the detail view. The detail reducer also gets the chosen sub-element ids and a flag telling
 * whether a quantity or amount display condition is set.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.CostDiffDetailReduceFunc;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.CostDiffReduceFunc;

public class CostDiffTransform implements IDataXTransform {

    private String costAdjustName;
    private String[] group;
    private StockDetailRptParam param;

    public CostDiffTransform(String costAdjustName, String[] group, StockDetailRptParam param){
        this.costAdjustName = costAdjustName;
        this.group = group;
        this.param = param;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The field names are copied into a set so that each column's presence can be checked
        // before adding it.
        String[] filedNames = srcData.getRowMeta().getFieldNames();
        Set<String> filedNameSet = new HashSet<>(16);
        for(String filedName : filedNames){
            filedNameSet.add(filedName);
        }
        // Missing columns get defaults of "0" for priorityorder and an empty string for yearshow;
        // existing columns are left as they are, so neither is added twice.
        if (!filedNameSet.contains("priorityorder")) {
            List<Field> fields = new ArrayList<>(16);
            List<Object> values = new ArrayList<>(16);
            fields.add(new Field("priorityorder", DataType.StringType));
            values.add("0");
            srcData = srcData.addFields(fields.toArray(new Field[0]), values.toArray());
        }
        if (!filedNameSet.contains("yearshow")) {
            List<Field> fields = new ArrayList<>(16);
            List<Object> values = new ArrayList<>(16);
            fields.add(new Field("yearshow", DataType.StringType));
            values.add("");
            srcData = srcData.addFields(fields.toArray(new Field[0]), values.toArray());
        }
        DataSetX costAdjust = null;
        if (!param.isShowDetail()) {
            costAdjust = srcData.groupBy(group).reduceGroup(new CostDiffReduceFunc(srcData.getRowMeta(), costAdjustName,param.getPeriodInOutFieldKeySet(),param.getPeriodInQtyBakPeriodInAmountBakSet()));
        } else {
            // Each sub-element's primary key is parsed from its string form. A key of 1024 becomes
            // 1024L and is kept, while a null key maps to 0 and, like a real 0, is dropped.
            DynamicObjectCollection subElements = param == null ? null : param.getSubElements();
            Set<Long> subElementIds = new HashSet<>();
            if (subElements != null) {
                Iterator subElementIterator = subElements.iterator();
                while(subElementIterator.hasNext()) {
                    DynamicObject subElement = (DynamicObject)subElementIterator.next();
                    Long id = subElement.getPkValue() == null ? 0L : Long.parseLong(subElement.getPkValue().toString());
                    if (id != 0L) {
                        subElementIds.add(id);
                    }
                }
            }
            String amountShowCondition = param.getAmountShowCondition();
            String qtyShowCondition = param.getQtyShowCondition();
            // The flag is true when either condition holds text, for example an amount condition
            // set and the quantity condition empty.
            boolean filter_qty_amt = !StringUtils.isEmpty(amountShowCondition) || !StringUtils.isEmpty(qtyShowCondition);
            costAdjust = srcData.groupBy(group).reduceGroup(new CostDiffDetailReduceFunc(srcData.getRowMeta(), costAdjustName, subElementIds,filter_qty_amt,param.getPeriodInOutFieldKeySet(),param.getPeriodInQtyBakPeriodInAmountBakSet()));
        }
        // Only the reduced rows are returned.
        return costAdjust;
    }
}
