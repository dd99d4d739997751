/*
 * Turns cal_bal balance rows into opening records. Rows that agree on every field except baseqty,
 * actualcost and standardcost are grouped, and both costs are summed. baseqty is summed when the
 * data-compression parameter is on and takes the maximum when it is off. The merged rows are then
 * mapped by BeginOutDetailMapFunction with the period.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupbyDataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction.BeginOutDetailMapFunction;

/**
 * 新余额表（cal_bal）：同一维度的拆分行先合并（未压缩时数量取最大、压缩时数量求和，成本求和），再作为期初记录
 */
public class CalBalTransform implements IDataXTransform {

    private static final List<String> AMOUNT_FIELDS = Arrays.asList("baseqty", "actualcost", "standardcost");

    private Integer period;

    public CalBalTransform(Integer period) {
        this.period = period;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Grouping keys are taken from the current row meta, so any added dimension column
        // automatically becomes a key.
        List<String> group = new ArrayList<>(Arrays.asList(srcData.getRowMeta().getFieldNames()));
        group.removeAll(AMOUNT_FIELDS);
        boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        GroupbyDataSetX grouped = srcData.groupBy(group.toArray(new String[0]));
        // For example, two rows with baseqty 5 and 5 and actualcost 30 and 20 give qty 5 and cost
        // 50 without compression, and qty 10 and cost 50 with it.
        srcData = (balCompress ? grouped.sum("baseqty") : grouped.max("baseqty")).sum("actualcost").sum("standardcost");
        return srcData.map(new BeginOutDetailMapFunction(srcData.getRowMeta(), period));
    }
}
