/*
 * Exercises the gather report's interactive jobs through the host. Each test gives form values,
 * documents and a list of actions, then reads the printed log. Actions run in order, so a set
 * before a query changes what the query sees. rows and column turn the printed table into values
 * read by column name. The expected figures follow the example data: materials M001 and M002,
 * their groups 11 and 12, and the receive/send types 1001, 1002 and 1003.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt;

import static kd.fi.cal.report.newreport.stockagedetaillrpt.StockAgeDetailHost.column;
import static kd.fi.cal.report.newreport.stockagedetaillrpt.StockAgeDetailHost.rows;
import static kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherHost.example;
import static kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherHost.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * The report's jobs through the host on the example input: open the filter form, field reactions
 * and F7 limits, query, the export guard and the material drill-down.
 */
public class StockCostGatherJobsTest {

    /**
     * The query action; the host answers it by printing the result rows that rows() parses.
     */
    private static final String QUERY = "{\"do\":\"query\"}";
    /**
     * A start date of 10 January puts CR-001 of 5 January before the range, so it counts in the
     * begin balance instead of as a receipt.
     */
    private static final String START = "{\"do\":\"set\",\"field\":\"startdate\",\"value\":\"2024-01-10\"}";

    @Test
    public void opensWithLoginOrgItsCostAccountAndCurrentPeriod() throws Exception {
        // Nothing but the login org 100: its cost account 200 and the current period January 2024
        // are filled in, so CR-001 of 5 January is a receipt and CR-005 of 3 February is left out.
        String out = run(JSON.parseObject("{\"showreceiver\":[1001,1003]}"), null, QUERY);
        // Opening the form disables mulnosumbiztype; the next test shows that setting
        // mulnojoinsumrange to A enables it again.
        assertTrue(out, out.contains("[open cal_stock_costgather_rpt] {\"action\":\"setEnable\",\"keys\":[\"mulnosumbiztype\"],\"value\":false}"));
        List<Map<String, String>> rows = rows(out);
        // With only showreceiver given, two rows come back, one per material, and no subtotal or
        // total lines.
        assertEquals(Arrays.asList("200", "200"), column(rows, "costaccount"));
        assertEquals(Arrays.asList("30", "5"), column(rows, "rec1001_qty"));
        assertEquals(Arrays.asList("100", "50"), column(rows, "bgn_qty"));
        assertEquals(Arrays.asList("30", "0"), column(rows, "sed1003_qty"));
    }

    @Test
    public void reactsToFieldsAndLimitsF7() throws Exception {
        // An empty values object starts every filter field blank, so only the actions below set
        // the org and the material.
        String out = run(JSON.parseObject("{}"), null,
                "{\"do\":\"set\",\"field\":\"mulcalorg\",\"value\":[]}",
                "{\"do\":\"f7\",\"field\":\"mulcostaccount\"}",
                "{\"do\":\"set\",\"field\":\"mulcalorg\",\"value\":[100]}",
                "{\"do\":\"f7\",\"field\":\"mulcostaccount\"}",
                "{\"do\":\"set\",\"field\":\"mulmaterial\",\"value\":[1]}",
                "{\"do\":\"f7\",\"field\":\"materialto\"}",
                "{\"do\":\"set\",\"field\":\"mulnojoinsumrange\",\"value\":\"A\"}",
                "{\"do\":\"set\",\"field\":\"showkeycols\",\"value\":\"calorg,material,group\"}");
        // With no org chosen, the cost account F7 filters on id = -1, which matches no account;
        // once org 100 is set, the filter becomes calorg in [100].
        assertTrue(out, out.contains("\"key\":\"mulcostaccount\",\"row\":0,\"billFormId\":\"cal_bd_costaccount\",\"filter\":{\"property\":\"id\",\"cp\":\"=\",\"value\":-1"));
        assertTrue(out, out.contains("\"key\":\"mulcostaccount\",\"row\":0,\"billFormId\":\"cal_bd_costaccount\",\"filter\":{\"property\":\"calorg\",\"cp\":\"in\",\"value\":[100]"));
        // Once material 1 is chosen, the upper material bound only offers numbers at or above
        // M001.
        assertTrue(out, out.contains("\"key\":\"materialto\",\"row\":0,\"billFormId\":\"bd_material\",\"qFilters\":[{\"property\":\"number\",\"cp\":\">=\",\"value\":\"M001\""));
        assertTrue(out, out.contains("[set mulnojoinsumrange] {\"action\":\"setEnable\",\"keys\":[\"mulnosumbiztype\"],\"value\":true}"));
        // Only material groups besides the base columns: no sum columns, the level field shown.
        assertTrue(out, out.contains("[set showkeycols] {\"action\":\"setEnable\",\"keys\":[\"sumkeycols\"],\"value\":false}"));
        assertTrue(out, out.contains("[set showkeycols] {\"action\":\"setVisible\",\"keys\":[\"level\"],\"value\":true}"));
    }

    @Test
    public void queriesBeginReceiptsIssuesAndEndPerTypeWithGroupTotals() throws Exception {
        String out = run(null, null, START, QUERY);
        List<Map<String, String>> rows = rows(out);
        // M001: 100 / 1000 at the end of December plus CR-001 before the start date; CR-002 is a
        // purchase receipt, ADJ-001 adds 12, CR-004 issues 30.
        assertEquals(Arrays.asList("M001", "小计", "M002", "小计", "合计"), column(rows, "materialnum"));
        // Begin 110 = 100 + CR-001's 10, and 1110 = 1000 + 110; each subtotal repeats its single
        // material, and the total adds both materials.
        assertEquals(Arrays.asList("110", "110", "50", "50", "160"), column(rows, "bgn_qty"));
        assertEquals(Arrays.asList("1110", "1110", "1500", "1500", "2610"), column(rows, "bgn_amount"));
        assertEquals(Arrays.asList("20", "20", "5", "5", "25"), column(rows, "rec1001_qty"));
        assertEquals(Arrays.asList("0", "0", "300", "300", "300"), column(rows, "rec1002_amount"));
        assertEquals(Arrays.asList("12", "12", "0", "0", "12"), column(rows, "reccal_costadjustbill0_amount"));
        assertEquals(Arrays.asList("252", "252", "460", "460", "712"), column(rows, "rec_amount"));
        assertEquals(Arrays.asList("330", "330", "0", "0", "330"), column(rows, "sed1003_amount"));
        // M001 ends at 100 = 110 + 20 received - 30 issued.
        assertEquals(Arrays.asList("100", "100", "65", "65", "165"), column(rows, "end_qty"));
        // 1032 = 1110 + 252 - 330 for M001; the total is 2992 = 1032 + 1960.
        assertEquals(Arrays.asList("1032", "1032", "1960", "1960", "2992"), column(rows, "end_amount"));
        // end_price is end_amount / end_qty to ten places: 1960 / 65 = 30.1538461538 and 2992 /
        // 165 = 18.1333333333.
        assertEquals(Arrays.asList("10.32", "10.32", "30.1538461538", "30.1538461538", "18.1333333333"), column(rows, "end_price"));
        // mgid1 holds each row's first-level group id; the total row has 0.
        assertEquals(Arrays.asList("11", "11", "12", "12", "0"), column(rows, "mgid1"));
    }

    @Test
    public void refusesExportOfMoreThan256Columns() throws Exception {
        String export = "{\"do\":\"click\",\"item\":\"exportexcel\"}";
        // 41 types received and sent: 6 + 4 * 3 + 82 * 3 + 1 = 265 columns.
        String out = run(null, null, export, "{\"do\":\"set\",\"field\":\"showreceiver\",\"value\":" + ids(2001, 41) + "}", export);
        assertTrue(out, out.endsWith("[click] {\"action\":\"error\",\"message\":\"要导出的列数超过256列，无法导出，请减少显示收发类型的勾选项或重新设置其他查询条件。\"}\n"));
        // Splitting on the message and subtracting one counts how often it appears: once, so the
        // first export was not refused.
        assertEquals(1, out.split("要导出的列数超过256列").length - 1);
        // 40 of them: 6 + 12 + 80 * 3 + 1 = 259; with the cost adjustment bill 260.
        assertTrue(run(null, null, "{\"do\":\"set\",\"field\":\"showreceiver\",\"value\":" + ids(2001, 40) + "}", export).contains("超过256列"));
        JSONObject values = example().getJSONObject("values");
        // By the same count, 39 types come to 6 + 12 + 78 * 3 + 1 = 253 columns, 254 with the cost
        // adjustment bill, which stays under 256.
        values.put("showreceiver", JSON.parseArray(ids(2001, 39)));
        assertFalse(run(values, null, export).contains("超过256列"));
    }

    @Test
    public void drillsDownFromMaterialToDailyDetail() throws Exception {
        // Row 2 is M002, the row after M001 and its subtotal, so the drill-down carries material
        // id 2 and group 12.
        String out = run(null, null, START, QUERY, "{\"do\":\"hyperlink\",\"field\":\"material\",\"row\":2}");
        String line = out.substring(out.indexOf("[hyperlink material]"));
        // The JSON payload runs from the first brace to the end of the hyperlink entry's line.
        JSONObject shown = JSON.parseObject(line.substring(line.indexOf('{'), line.indexOf('\n')));
        assertEquals("cal_stockdetaildaily_rpt", shown.getString("formId"));
        assertEquals("MainNewTabPage", shown.getString("showType"));
        // The daily report's parameter travels as a JSON string keyed by its class name inside
        // customParams, so it has to be parsed a second time.
        JSONObject param = JSON.parseObject(shown.getJSONObject("customParams")
                .getString("kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam"));
        assertEquals("[]", param.getJSONObject("condition").getString("filterRow"));
        Map<String, String> filter = new java.util.HashMap<>();
        // Each filter item is keyed by propName and holds its string form, so list and map values
        // appear in Java toString form, such as [{id=2}].
        for (Object item : shown.getJSONObject("queryParam").getJSONObject("filter").getJSONArray("filterItems")) {
            filter.put(((JSONObject) item).getString("propName"), ((JSONObject) item).getString("string"));
        }
        assertEquals("[{id=2}]", filter.get("mulmaterial"));
        assertEquals("{id=2}", filter.get("materialto"));
        assertTrue(filter.get("mulmaterialgroup"), filter.get("mulmaterialgroup").contains("id=12"));
        // The start date arrives as a Date and is compared by its toString in UTC.
        assertEquals("Wed Jan 10 00:00:00 UTC 2024", filter.get("startdate"));
        assertEquals("[1001, 1002, 1003]", filter.get("showreceiver"));
        // The column choice of the gather report is not handed on to the daily report.
        assertFalse(filter.containsKey("showkeycols"));
    }

    /**
     * Builds JSON array text of count consecutive ids starting at first: ids(2001, 3) gives
     * "[2001,2002,2003]", and count 0 gives "[]".
     */
    static String ids(long first, int count) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "" : ",").append(first + i);
        }
        return sb.append(']').toString();
    }
}
