/*
 * Marks and orders the rows produced by the level transform and appends one grand-total row per
 * costaccount and calorg. Rows with a material become detail rows with 0 in ordercol, linetype and
 * ordercol1. Rows with material 0, the group subtotals, get lesstotalName, prices recomputed as
 * amount over quantity, and 1 in those columns. The union is sorted by the shown dimensions and
 * the mgid fields from the report parameter. Totals built from the detail rows take 2, and the
 * report flags decide whether detail rows are dropped and whether totals are sorted to the top.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt.transform;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;

/**
 * 增加不同层级物料分组的合计数据行
 */
public class AddMaterialGroupLevelTotalDataTransform implements IDataTransform {

    /**
     * Supplies the mgid field list written by the level transform and the topSumRow and
     * onlyShowSumRow flags.
     */
    private StockCostGatherRptParam reportParam;


    /**
     * costaccount and calorg enter the sort only when BplatReportUtil finds them in this set.
     */
    private Set<String> showKeyCols;

    /**
     * Literal written into materialnum of the subtotal rows; totalName plays the same role for the
     * grand-total rows.
     */
    private String lesstotalName;

    private String totalName;

    public AddMaterialGroupLevelTotalDataTransform(StockCostGatherRptParam reportParam, Set<String> showKeyCols, String lesstotalName,String totalName) {
        this.reportParam = reportParam;
        this.showKeyCols = showKeyCols;
        this.lesstotalName = lesstotalName;
        this.totalName = totalName;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        boolean topSumRow = this.reportParam.isTopSumRow();
        String[] fieldNames = srcData.getRowMeta().getFieldNames();
        StringBuilder normalsb = new StringBuilder();
        StringBuilder unNormalsb = new StringBuilder();
        for (String fieldName : fieldNames) {
            if (!StringUtils.isEmpty(fieldName)) {
                normalsb.append(fieldName).append(",");
                if ("materialnum".equals(fieldName)) {
                    // 空的物料
                    unNormalsb.append("'");
                    unNormalsb.append(lesstotalName);
                    unNormalsb.append("'");
                    unNormalsb.append(" as materialnum");
                    unNormalsb.append(",");
                } else if (fieldName.contains("_price")) {
                    String aliaPre = fieldName.substring(0, fieldName.lastIndexOf("_"));
                    String qtyf = aliaPre + "_qty";
                    String newfield = "case when " + qtyf + " = 0 then 0 else " + aliaPre +"_amount/"+qtyf + " end as " + fieldName;

                    unNormalsb.append(newfield);
                    unNormalsb.append(",");
                }
                else {
                    unNormalsb.append(fieldName).append(",");
                }
            }
        }
        // Detail rows keep their material id, while the grouped rows from the level transform
        // carry 0. The copy taken here, before the select, keeps the original columns for the
        // grand total.
        DataSet normalsrcData = srcData.filter("material!=0");
        DataSet unNormalsrcData = srcData.filter("material=0");
        DataSet totalDataSet = normalsrcData.copy();
        // 0 不为空的物料 1 空的物料 2 合计
        normalsb.append("0 as ordercol").append(",").append("0 as linetype").append(",")
                .append("0 as ordercol1");
        normalsrcData = normalsrcData.select(normalsb.toString());
        unNormalsb.append("1 as ordercol").append(",").append("1 as linetype").append(",")
                .append("1 as ordercol1");
        unNormalsrcData = unNormalsrcData.select(unNormalsb.toString());
        // Both selects list the same columns in the same order plus the three marker columns, so
        // the union lines up.
        srcData = normalsrcData.union(unNormalsrcData);

        // 排序要根据显示的维度进行排序
        StringBuilder orderStr = new StringBuilder();
        if (BplatReportUtil.hasGroupByName(this.showKeyCols, "costaccount")) {
            orderStr.append("costaccount");
            orderStr.append(",");

        }
        if (BplatReportUtil.hasGroupByName(this.showKeyCols, "calorg")) {
            orderStr.append("calorg");
            orderStr.append(",");
        }
        List<String> fieldList = reportParam.getFieldList();
        //如果总计要放在物料分组维度的最上层。就不要加对应维度字段了
        if (!topSumRow && fieldList != null && fieldList.size() > 0) {
            for (String field : fieldList) {
                if (StringUtils.isEmpty(field)) {
                    continue;
                }
                orderStr.append(field);
                // Deeper levels sort descending, so a subtotal, whose deeper levels are 0, follows
                // the rows of its subgroups.
                if (!field.equals(fieldList.get(0))) {
                    orderStr.append(" desc");
                }
                orderStr.append(",");
            }
        }
        // With topSumRow the mgid fields are left out and ordercol/ordercol1 sort descending, so
        // within a costaccount and calorg the total (2) precedes subtotals (1) and details (0).
        // Otherwise details precede subtotals that have equal keys.
        if (topSumRow) {
            orderStr.append("ordercol desc,");
        } else {
            orderStr.append("ordercol,");
        }
        if (topSumRow) {
            orderStr.append("ordercol1 desc");
        } else {
            orderStr.append("ordercol1");
        }
        srcData = srcData.orderBy(orderStr.toString().split(","));

        StringBuilder fieldSelectSb = new StringBuilder();
        Set<String> fieldQtyAmountSet = new HashSet<>(16);
        fieldNames = srcData.getRowMeta().getFieldNames();
        // Builds the grand-total select: material columns blanked, materialnum set to totalName,
        // marker columns set to 2, mgid fields set to 0 and prices recomputed. Only _qty and
        // _amount fields are summed, since prices are derived.
        for (String field : fieldNames) {
            if (StringUtils.isEmpty(field)) {
                continue;
            }
            if ("group".equals(field)) {
                fieldSelectSb.append("null as group");
                fieldSelectSb.append(",");
            } else if ("materialnum".equals(field)) {
                fieldSelectSb.append("'");
                fieldSelectSb.append(totalName);
                fieldSelectSb.append("'");
                fieldSelectSb.append(" as materialnum");
                fieldSelectSb.append(",");
            } else if ("materialmodel".equals(field)) {
                fieldSelectSb.append("null as materialmodel");
                fieldSelectSb.append(",");
            }
            else if ("material".equals(field)) {
                fieldSelectSb.append("0 as material");
                fieldSelectSb.append(",");
            } else if ("currencyid".equals(field)) {
                fieldSelectSb.append("0 as currencyid");
                fieldSelectSb.append(",");
            } else if ("ordercol".equals(field)) {
                fieldSelectSb.append("2 as ordercol");
                fieldSelectSb.append(",");
            } else if ("linetype".equals(field)) {
                fieldSelectSb.append("2 as linetype");
                fieldSelectSb.append(",");
            } else if ("ordercol1".equals(field)) {
                fieldSelectSb.append("2 as ordercol1");
                fieldSelectSb.append(",");
            } else if (field.contains("_price")) {
                String aliaPre = field.substring(0, field.lastIndexOf("_"));
                String qtyf = aliaPre + "_qty";
                String newfield = "case when " + qtyf + " = 0 then 0 else " + aliaPre +"_amount/"+qtyf + " end as " + field;
                fieldSelectSb.append(newfield);
                fieldSelectSb.append(",");
            }
            // 新加的字段是空的
            else if (fieldList != null && fieldList.size() > 0 && fieldList.contains(field)) {
                fieldSelectSb.append("0 as ");
                fieldSelectSb.append(field);
                fieldSelectSb.append(",");
            } else {
                fieldSelectSb.append(field);
                fieldSelectSb.append(",");
            }
            if (field.contains("_qty") || field.contains("_amount")) {
                fieldQtyAmountSet.add(field);
            }
        }
        String selectstr = fieldSelectSb.substring(0, fieldSelectSb.length() - 1);
        // Totals are summed from detail rows only, so the subtotal rows are not counted twice.
        GroupbyDataSet groupbyDataSet = totalDataSet.groupBy("costaccount,calorg".split(","));
        for (String field : fieldQtyAmountSet) {
            if (StringUtils.isEmpty(field)) {
                continue;
            }
            groupbyDataSet = groupbyDataSet.sum(field);
        }
        groupbyDataSet = groupbyDataSet
                .max("qtyprecision")
                .maxP("qtyprecision", "baseunit");
        totalDataSet = groupbyDataSet.finish().select(selectstr);
        // Reorders the total columns to match srcData before the union.
        totalDataSet = totalDataSet.select(srcData.getRowMeta().getFieldNames());
        srcData = srcData.union(totalDataSet);
        boolean onlyShowSumRow = this.reportParam.isOnlyShowSumRow();
        // 处理 只显示合计行的情况
        if (onlyShowSumRow) {
            // Keeps only subtotal and total rows (linetype 1 and 2).
            srcData = srcData.filter("linetype != 0");
        }
        // Only the topSumRow case re-sorts after the totals are appended.
        if (topSumRow) {
            srcData = srcData.orderBy(orderStr.toString().split(","));
        }
        return srcData;
    }
}
