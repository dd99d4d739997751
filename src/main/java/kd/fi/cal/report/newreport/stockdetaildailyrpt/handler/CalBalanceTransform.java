/*
 * Maps cal_balance rows straight through BeginOutDetailMapFunction with the period. Unlike
 * CalBalTransform, it does no grouping, so each input row yields exactly one opening record.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction.BeginOutDetailMapFunction;

/**
 * 旧余额表（cal_balance）：取到的上期期末结存（映射为 baseqty、actualcost、standardcost）作为期初记录
 */
public class CalBalanceTransform implements IDataXTransform {

    private Integer period;

    public CalBalanceTransform(Integer period) {
        this.period = period;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        return srcData.map(new BeginOutDetailMapFunction(srcData.getRowMeta(), period));
    }
}
