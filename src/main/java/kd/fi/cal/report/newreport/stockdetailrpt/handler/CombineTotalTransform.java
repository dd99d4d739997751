/*
 * Adds year-total rows when the report parameter asks for them. The parameter is read from the
 * context on each call. With the option off, the input dataset comes back unchanged; otherwise
 * each group on the given keys is reduced by CombineTotalReduceFunc with the period in/out field
 * keys.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.formplugin.StockDetailNewRptFormPlugin;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.CombineTotalReduceFunc;

/**
* @see 合并年合计
*/
public class CombineTotalTransform implements IDataXTransform  {

    private String[] group;
    private ReportDataCtx ctx;
    public CombineTotalTransform(String[] group,ReportDataCtx ctx){
        this.group = group;
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        StockDetailRptParam param = (StockDetailRptParam)ctx.getParam(StockDetailNewRptFormPlugin.class.getName());
        boolean showyeartotal = param.isShowyeartotal();
        if(showyeartotal) {
            srcData = srcData.groupBy(group).reduceGroup(new CombineTotalReduceFunc(srcData.getRowMeta(),param.getPeriodInOutFieldKeySet()));
        }
        return srcData;
    }
}
