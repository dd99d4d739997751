/*
 * Prepares source rows for the stock cost summary report according to the entity they come from.
 * Balance rows are grouped on key columns and their opening quantity and amount are aggregated.
 * Cost record rows are optionally filtered and then mapped by CostRecordMapFunction. Cost
 * adjustment and standard cost difference rows are mapped by CostAdjustMapFunction, and rows of
 * any other entity pass through unchanged.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt.transform;

import java.util.Iterator;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;
import kd.fi.cal.report.newreport.stockcostgatherrpt.function.CostAdjustMapFunction;
import kd.fi.cal.report.newreport.stockcostgatherrpt.function.CostRecordMapFunction;
import kd.fi.cal.report.newreport.stockdetailrpt.mapfunction.NoInOutCostRecordFilterFunction;

public class StockCostGatherDataXTransform implements IDataXTransform {
    private ReportDataCtx ctx;
    private StockCostGatherRptParam rptParam;
    private String srcEntity;

    public StockCostGatherDataXTransform(ReportDataCtx ctx, StockCostGatherRptParam rptParam, String srcEntity) {
        this.ctx = ctx;
        this.rptParam = rptParam;
        this.srcEntity = srcEntity;
    }

    public DataSetX doTransform(DataSetX srcData) {
        switch (this.srcEntity) {
            case "cal_bal":
                // The grouping keys are the big-table columns of cal type "A", plus invstatus,
                // invtype and mversion, plus every shown key column. "group" is dropped unless it
                // is shown.
                Set<String> allKeyCols = ReportUtil.filterBigtableCols(this.ctx.getReportConf(), (colConf) -> {
                    return "A".equals(((BigTableColConf)colConf).getCalType());
                });
                Set<String> showKeyCols = this.ctx.getShowKeyCols();
                allKeyCols.add("invstatus");
                allKeyCols.add("invtype");
                allKeyCols.add("mversion");
                if (!showKeyCols.contains("group"))
                    allKeyCols.remove("group");
                if (allKeyCols.size() > 0) {
                    allKeyCols.addAll(showKeyCols);
                    StringBuilder builder = new StringBuilder();
                    Iterator<String> keyColIterator = allKeyCols.iterator();

                    while(keyColIterator.hasNext()) {
                        String keyCol = keyColIterator.next();
                        builder.append(keyCol);
                        builder.append(",");
                    }

                    // Joins the keys with commas and strips the trailing one so the string can be
                    // split back into the groupBy field array.
                    String groupSelect = builder.substring(0, builder.length() - 1);
                    // The CAL_BAL_DATA_COMPRESSION database parameter decides how bgn_qty is
                    // merged: without it the group maximum is taken, with it the quantities are
                    // summed. bgn_amount is summed in both cases.
                    boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
                    if (!balCompress)
                        srcData = srcData.groupBy(groupSelect.split(",")).max("bgn_qty").sum("bgn_amount");
                    else
                        srcData = srcData.groupBy(groupSelect.split(",")).sum("bgn_qty").sum("bgn_amount");
                }
                break;
            case "cal_costrecord":
                String mulnojoinsumrange = this.rptParam.getMulnojoinsumrange();
                // Rows pass through NoInOutCostRecordFilterFunction, using getMulnosumbiztypeIdSet
                // and mulnojoinsumrange, only when mulnojoinsumrange is non-empty. The mapping
                // below runs on whatever rows remain.
                if (StringUtils.isNotEmpty(mulnojoinsumrange)){
                    srcData = srcData.filter(new NoInOutCostRecordFilterFunction(srcData.getRowMeta(), this.rptParam.getMulnosumbiztypeIdSet(), this.rptParam.getMulnojoinsumrange()));
                }
                srcData = srcData.map(new CostRecordMapFunction(srcData.getRowMeta(), this.rptParam));
                break;
            case "cal_costadjustbill":
            case "cal_stdcostdiffbill":
                // No break follows this mapping, so control falls into default and returns the
                // mapped set directly.
                srcData = srcData.map(new CostAdjustMapFunction(srcData.getRowMeta(), this.rptParam));
            default:
                return srcData;
        }

        return srcData;
    }
}
