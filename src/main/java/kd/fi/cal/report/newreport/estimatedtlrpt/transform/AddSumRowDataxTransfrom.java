/*
 * Adds two kinds of total rows to the detail data: one per material and period, flagged with
 * periodsumrow 1, and one per material, flagged with sumrow 1. Both flags are first added as zero
 * to the detail rows so that all three parts share one layout. Period totals sum the movement and
 * balance columns. Material totals are built from the period totals: they sum movement and take
 * the opening from the earliest period and the closing from the latest. The three parts are
 * combined by union.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.transform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupbyDataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;

/**
 * 添加期间合计行（periodsumrow = 1）及物料合计行（sumrow = 1）：
 * 合计行的期初取首个期间的期初，结存取最后期间的结存
 */
public class AddSumRowDataxTransfrom implements IDataXTransform {

    private static final String[] SUM_FIELDS = {"periodinqty", "periodinamount", "periodwriteoffqty",
            "periodwriteoffamount", "periodnotwriteoffqty", "periodnotwriteoffamount"};
    private static final String[] BALANCE_FIELDS = {"beforeperiodqty", "beforeperiodamount", "periodendqty",
            "periodendamount"};

    public AddSumRowDataxTransfrom(EstimateDtlRptParam reportParam, ReportDataCtx ctx) {
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The flags must exist before the field list is read, because sumRowSelects builds every
        // select against this full list.
        DataSetX dataSetX = srcData.addFields(new Field[]{new Field("sumrow", DataType.BigDecimalType),
                new Field("periodsumrow", DataType.BigDecimalType)}, new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});
        String[] fields = dataSetX.getRowMeta().getFieldNames();
        GroupbyDataSetX periodGroup = dataSetX.groupBy("calorg", "costaccount", "material", "period");
        for (String field : SUM_FIELDS) {
            periodGroup.sum(field);
        }
        // Summing periodend over a period's opening row and its detail rows gives the opening plus
        // inbound minus write-off, that is the closing balance. Example: an opening of 7 with
        // detail rows of 3 and -1 gives 9.
        for (String field : BALANCE_FIELDS) {
            periodGroup.sum(field);
        }
        DataSetX periodSumSetX = periodGroup;
        GroupbyDataSetX materialGroup = periodSumSetX.groupBy("calorg", "costaccount", "material");
        for (String field : SUM_FIELDS) {
            materialGroup.sum(field);
        }
        // minP and maxP take the value from the row with the smallest or largest period. Example:
        // closings of 9 in period 1 and 12 in period 2 give a material closing of 12.
        materialGroup.minP("period", "beforeperiodqty", "beforeperiodqty")
                .minP("period", "beforeperiodamount", "beforeperiodamount")
                .maxP("period", "periodendqty", "periodendqty")
                .maxP("period", "periodendamount", "periodendamount");
        DataSetX sumSetX = materialGroup;
        return dataSetX.union(periodSumSetX.select(sumRowSelects(fields, false)),
                sumSetX.select(sumRowSelects(fields, true)));
    }

    /**
     * Builds a select list in the exact field order of the detail rows so that the union lines up.
     * Grouping and summed columns pass through, the flags are set as literals, beginrow becomes 0
     * and every other column becomes null. For material totals period is not a key, so it is null
     * too.
     */
    private static String[] sumRowSelects(String[] fields, boolean isSumRow) {
        List<String> keys = new ArrayList<>(Arrays.asList("calorg", "costaccount", "material"));
        keys.addAll(Arrays.asList(SUM_FIELDS));
        keys.addAll(Arrays.asList(BALANCE_FIELDS));
        if (!isSumRow) {
            keys.add("period");
        }
        List<String> selects = new ArrayList<>(fields.length);
        for (String field : fields) {
            if (keys.contains(field)) {
                selects.add(field);
            } else if ("sumrow".equals(field)) {
                selects.add((isSumRow ? "1" : "0") + " as sumrow");
            } else if ("periodsumrow".equals(field)) {
                selects.add((isSumRow ? "0" : "1") + " as periodsumrow");
            } else if ("beginrow".equals(field)) {
                selects.add("0 as beginrow");
            } else {
                selects.add("null as " + field);
            }
        }
        return selects.toArray(new String[0]);
    }
}
