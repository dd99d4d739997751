/*
 * Builds the final sort order of the summary report from the report options and applies it in one
 * orderBy call.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.transform;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.StringUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

/**
 * 结果排序：成本账簿、累计合计行（置顶时在前）、期间、期间合计行、小计字段、小计行、物料编码
 */
public class DoOrderDataSetTransfrom implements IDataTransform {

    private EstimateSumRptParam rptParam;

    public DoOrderDataSetTransfrom(EstimateSumRptParam reportParam, ReportDataCtx ctx) {
        this.rptParam = reportParam;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        List<String> orders = new ArrayList<>(16);
        orders.add("costaccount");
        // When the sum rows are set to appear on top, sumrow is sorted descending so rows with a
        // higher sumrow value come first within each cost account.
        orders.add(rptParam.isTopsumrow() ? "sumrow desc" : "sumrow");
        orders.add("period");
        orders.add("periodrow");
        // Material group subtotal levels take precedence over the sum key columns. If both options
        // are on, only the mgid fields are used.
        if (rptParam.isIsshowsubrow4MatGroup() && rptParam.getMgFieldList() != null) {
            orders.addAll(rptParam.getMgFieldList());
        } else if (rptParam.isIsshowsubrow()) {
            // Blank entries, such as those from a trailing or doubled comma, are skipped so no
            // empty column name reaches orderBy.
            for (String sumKey : rptParam.getSumkeycols().split(",")) {
                if (!StringUtils.isEmpty(sumKey)) {
                    orders.add(sumKey);
                }
            }
        }
        orders.add("subrow");
        orders.add("materialnum");
        return srcData.orderBy(orders.toArray(new String[0]));
    }
}
