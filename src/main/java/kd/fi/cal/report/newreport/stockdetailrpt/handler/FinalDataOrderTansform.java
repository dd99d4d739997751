package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

/**
 * 最终数据按排序字段排序
 */
public class FinalDataOrderTansform implements IDataTransform {

    private String[] order;

    public FinalDataOrderTansform(String[] order) {
        this.order = order;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        return srcData.orderBy(order);
    }
}
