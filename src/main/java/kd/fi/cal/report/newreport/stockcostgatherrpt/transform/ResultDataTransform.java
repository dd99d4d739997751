/*
 * Builds the final rows of the stock cost summary report from the queried detail rows. When the
 * context has summary key columns, doTransform keeps the detail rows and adds subtotal rows, total
 * rows per organisation, cost account and currency, and optionally one grand total line. It marks
 * each kind of row with ordercol, ordercol1 and linetype and sorts on them. unionGroupDataSet and
 * createSumLine share the same column rules: quantities and amounts are summed, prices are
 * recomputed from the summed amount and quantity, and other columns get labels or fillers. Without
 * summary keys the rows are only sorted.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt.transform;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.datatype.StringType;
import kd.bos.dataentity.resource.ResManager;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;

public class ResultDataTransform implements IDataTransform {
    private ReportDataCtx ctx;
    private StockCostGatherRptParam reportParam;
    // group fields of the total rows
    private String[] groups = {"calorg", "costaccount", "currencyid"};

    public ResultDataTransform(ReportDataCtx ctx) {
        this.ctx = ctx;
        // The report parameters supply the topSumRow, showTotalQty and onlyShowSumRow switches and
        // the default currency used below.
        this.reportParam = (StockCostGatherRptParam) ctx.getParam(StockCostGatherRptParam.class.getName());
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        // A null result means there are no summary key columns, so no subtotal or total rows are
        // built.
        List<String> groupTypes = this.createGroupTypes();
        if (groupTypes == null) {
            List<String> orders = new ArrayList(16);
            // The sort keys are the shown key columns of cal type "A" without material, then
            // currency, then material number.
            orders.addAll(this.createUnSumKeyGroupTypes());
            orders.add("materialnum");
            srcData = srcData.orderBy(orders.toArray(new String[0]));
            return srcData;
        } else {
            // Only rows with linetype '0' are kept. The marker is then dropped and re-added as a
            // constant so that detail rows and generated rows have the same column layout for
            // union.
            srcData = srcData.filter("linetype = '0'");
            srcData = srcData.removeFields(new String[]{"linetype"});
            String[] fieldNames = srcData.getRowMeta().getFieldNames();
            StringBuilder sb = new StringBuilder();
            String[] names = fieldNames;
            int nameCount = fieldNames.length;

            for (int i = 0; i < nameCount; ++i) {
                String fieldName = names[i];
                sb.append(fieldName).append(",");
            }

            // Detail rows get ordercol 0, linetype 0 and ordercol1 0. Subtotals get 1/1/0, totals
            // 2/2/1 and the grand total 2/2/2, so ordercol separates detail rows from summary rows
            // and ordercol1 singles out totals.
            sb.append("0 as ordercol").append(",").append("0 as linetype").append(",").append("0 as ordercol1");
            srcData = srcData.select(sb.toString());
            // Detail rows copy material into materialauxpty. Subtotal rows get the largest
            // material of their group and total rows get 0, so every part carries the column
            // before the union.
            DataSet resultDs = srcData.addField("material", "materialauxpty").union(this.unionGroupDataSet(srcData, true, groupTypes));
            boolean topSumRow = this.reportParam.isTopSumRow();
            // Subtotals above were still grouped with baseunit. Total rows group by the fixed
            // groups array, so removing baseunit here changes only the sort keys.
            groupTypes.remove("baseunit");
            // With topSumRow, totals join before the first sort and ordercol is sorted descending.
            // Otherwise totals are appended after that sort.
            resultDs = topSumRow ? resultDs.union(this.unionGroupDataSet(srcData, false, groupTypes).addField("0", "materialauxpty")) : resultDs;
            List<String> orders = new ArrayList(groupTypes.size() + 2);
            orders.addAll(groupTypes);
            orders.add(topSumRow ? "ordercol desc" : "ordercol");
            orders.add("materialnum");
            resultDs = resultDs.orderBy(orders.toArray(new String[0]));
            resultDs = topSumRow ? resultDs : resultDs.union(this.unionGroupDataSet(srcData, false, groupTypes).addField("0", "materialauxpty"));
            List<String> sumLineOrders = new ArrayList(4);
            sumLineOrders.add("calorg");
            sumLineOrders.add("costaccount");
            sumLineOrders.add(topSumRow ? "ordercol1 desc" : "ordercol1");
            // The second sort brings each organisation and cost account together. ordercol1 places
            // its total row (1) after its other rows, or first when topSumRow sorts descending.
            resultDs = resultDs.orderBy(sumLineOrders.toArray(new String[0]));
            boolean showTotalQty = this.reportParam.isShowTotalQty();
            if (showTotalQty) {
                // The grand total covers all detail rows. It is placed first when topSumRow is set
                // and last otherwise.
                DataSet sumLineDs = this.createSumLine(srcData).addField("0", "materialauxpty");
                resultDs = topSumRow ? sumLineDs.union(resultDs) : resultDs.union(sumLineDs);
            }
            boolean onlyShowSumRow = this.reportParam.isOnlyShowSumRow();
            // Filtering on ordercol <> 0 keeps only subtotals, totals and the grand total.
            resultDs = onlyShowSumRow ? resultDs.filter("ordercol <> 0") : resultDs;
            return resultDs;
        }
    }

    /**
     * Builds subtotal rows (subTotal true, grouped by groupTypes) or total rows (grouped by
     * calorg, costaccount and currencyid). For each input column it chooses a sum, a computed
     * expression or a constant in the select list.
     */
    private DataSet unionGroupDataSet(DataSet dataSet, boolean subTotal, List<String> groupTypes) {
        String[] groupFields = subTotal ? groupTypes.toArray(new String[0]) : this.groups;
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(groupFields);
        List<String> fields = new ArrayList(32);
        Field[] rowFields = dataSet.getRowMeta().getFields();
        int fieldCount = rowFields.length;
        for (int i = 0; i < fieldCount; ++i) {
            Field field = rowFields[i];
            String alia = field.getAlias();
            String totalName;
            // Any alias containing _qty or _amount is summed and then selected by its own name.
            if (alia.contains("_qty") || alia.contains("_amount")) {
                groupbyDataSet.sum(alia);
            } else if (alia.contains("_price")) {
                // For example, bgn_price becomes "case when bgn_qty = 0 then 0 else
                // bgn_amount/bgn_qty end". A group with amounts 100 and 50 over quantities 10 and
                // 5 gets 150/15 = 10, and a zero quantity yields 0 instead of dividing.
                String aliaPre = alia.substring(0, alia.lastIndexOf("_"));
                String qtyf = aliaPre + "_qty";
                alia = "case when " + qtyf + " = 0 then 0 else " + aliaPre + "_amount/" + qtyf + " end as " + alia;
            } else if (alia.equals("materialnum")) {
                if (subTotal) {
                    totalName = ResManager.loadKDString("小计", "StockGatherRptQueryPlugin_29", "fi-cal-report");
                } else {
                    totalName = ResManager.loadKDString("合计", "StockGatherRptQueryPlugin_45", "fi-cal-report");
                }

                alia = "'" + totalName + "' as " + alia;
            } else if (field.getDataType() instanceof StringType) {
                if (!subTotal || groupTypes.indexOf(alia) < 0) {
                    alia = "' ' as " + alia;
                }
            } else if (alia.equals("ordercol")) {
                alia = (subTotal ? "1" : "2") + " as " + alia;
            } else if (alia.equals("ordercol1")) {
                alia = (subTotal ? "0" : "1") + " as " + alia;
            } else if (alia.equals("linetype")) {
                alia = (subTotal ? "1" : "2") + " as " + alia;
            } else {
                // Total rows keep the organisation, cost account and currency they are grouped by.
                // Other numeric columns become 0 unless they are subtotal grouping columns. This
                // test comes after the StringType branch, so a string column with one of these
                // names would already be blanked.
                if (!subTotal && (alia.equals("costaccount") || alia.equals("calorg") || alia.equals("currencyid"))) {
                    fields.add(alia);
                    continue;
                }

                if (!subTotal || groupTypes.indexOf(alia) < 0) {
                    alia = "0 as " + alia;
                }
            }

            fields.add(alia);
        }

        DataSet groupByDs;
        if (subTotal) {
            // materialauxpty is not among the input columns, so subtotals add it as the largest
            // material value in the group.
            fields.add("materialauxpty");
            groupByDs = groupbyDataSet.max("material", "materialauxpty").finish().select(fields.toArray(new String[0]));
        } else {
            groupByDs = groupbyDataSet.finish().select(fields.toArray(new String[0]));
        }

        return groupByDs;
    }

    /**
     * Returns null when the context has no summary key columns. Otherwise it returns those keys
     * plus organisation, cost account and currency, and adds baseunit when material is a key, so
     * material subtotals are also split by base unit.
     */
    private List<String> createGroupTypes() {
        Set<String> sumKeyCols = this.ctx.getSumKeyCols();
        if (sumKeyCols.isEmpty()) {
            return null;
        } else {
            List<String> groupTypes = new ArrayList(8);
            groupTypes.addAll(sumKeyCols);
            groupTypes.add("calorg");
            groupTypes.add("costaccount");
            groupTypes.add("currencyid");
            if (sumKeyCols.contains("material")) {
                groupTypes.add("baseunit");
            }

            return groupTypes;
        }
    }

    private DataSet createSumLine(DataSet dataSet) {
        // Grouping by no fields gives a single row over all detail rows, with the same sum and
        // price rules as unionGroupDataSet.
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[0]);
        List<String> fields = new ArrayList(32);
        Field[] rowFields = dataSet.getRowMeta().getFields();
        int fieldCount = rowFields.length;

        for (int i = 0; i < fieldCount; ++i) {
            Field field = rowFields[i];
            String alia = field.getAlias();
            String totalName;
            if (alia.contains("_qty") || alia.contains("_amount")) {
                groupbyDataSet.sum(alia);
            } else if (alia.contains("_price")) {
                String aliaPre = alia.substring(0, alia.lastIndexOf("_"));
                String qtyf = aliaPre + "_qty";
                alia = "case when " + qtyf + " = 0 then 0 else " + aliaPre + "_amount/" + qtyf + " end as " + alia;
            } else if (alia.equals("materialnum")) {
                totalName = ResManager.loadKDString("总计", "StockGatherRptQueryPlugin_32", "fi-cal-report");
                alia = "'" + totalName + "' as " + alia;
            } else if (field.getDataType() instanceof StringType) {
                alia = "' ' as " + alia;
            } else if (alia.equals("ordercol")) {
                alia = "2 as " + alia;
            } else if (alia.equals("ordercol1")) {
                alia = "2 as " + alia;
            } else if (alia.equals("linetype")) {
                alia = "2 as " + alia;
            } else if ("currencyid".equals(alia)) {
                // The default currency from the parameters is written into the select expression
                // as a literal, because this row sums across every currency.
                alia = this.reportParam.getDefaultCurrency() + " as " + alia;
            } else {
                alia = "0 as " + alia;
            }

            fields.add(alia);
        }

        return groupbyDataSet.finish().select(fields.toArray(new String[0]));
    }

    /**
     * Builds sort keys for the case without summary keys: shown key columns without material,
     * limited to big-table columns of cal type "A", followed by currency.
     */
    private List<String> createUnSumKeyGroupTypes() {
        Set<String> showKeyCols = this.ctx.getShowKeyCols();
        showKeyCols.remove("material");
        Set<String> allKeyCols = ReportUtil.filterBigtableCols(this.ctx.getReportConf(), (colConf) -> {
            return "A".equals(((BigTableColConf) colConf).getCalType());
        });
        List<String> groupTypes = new ArrayList(8);
        showKeyCols.removeIf((next) -> {
            return !allKeyCols.contains(next);
        });
        groupTypes.addAll(showKeyCols);
        groupTypes.add("currencyid");
        return groupTypes;
    }
}
