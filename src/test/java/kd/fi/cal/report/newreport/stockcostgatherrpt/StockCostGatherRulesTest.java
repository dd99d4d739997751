/*
 * Checks the gather report's calculation rules by changing the example's values or documents for
 * each case and reading the rows of one query. values() merges overrides into the example's form
 * values, whereas the host's run replaces them. Document changes go through the host's data
 * argument or are made on a full input passed to run directly. The figures follow the example
 * data: materials M001 and M002, groups 11 and 12, and cost account 200.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt;

import static kd.fi.cal.report.newreport.stockagedetaillrpt.StockAgeDetailHost.column;
import static kd.fi.cal.report.newreport.stockagedetaillrpt.StockAgeDetailHost.rows;
import static kd.fi.cal.report.newreport.stockagedetaillrpt.StockAgeDetailHost.shownColumns;
import static kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherHost.example;
import static kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherHost.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The report's rules: a column pair per receive/send type, end = begin + in - out, material group
 * levels and totals, the adjustment and display options, the new balance and the query checks.
 */
public class StockCostGatherRulesTest {

    private static final String QUERY = "{\"do\":\"query\"}";

    /**
     * putAll overrides only the keys given; every key absent from json keeps the example's value.
     */
    private static JSONObject values(String json) throws Exception {
        JSONObject values = example().getJSONObject("values");
        values.putAll(JSON.parseObject(json));
        return values;
    }

    @Test
    public void oneColumnPairPerReceiveOrSendType() throws Exception {
        // 1005 is received and sent: a pair on both sides; the cost adjustment bill has its amount only.
        JSONObject data = JSON.parseObject("{\"cal_costrecord\":[{\"id\":706,\"costaccount\":{\"id\":200},\"calorg\":{\"id\":100},"
                + "\"currency\":{\"id\":1},\"bookdate\":\"2024-01-16\",\"calbilltype\":\"OUT\",\"billstatus\":\"C\",\"issplitcreate\":false,"
                + "\"isinitbill\":false,\"biztype\":{\"id\":64},\"bizentityobject\":{\"id\":\"im_transoutbill\"},"
                + "\"invscheme\":{\"id\":75,\"transceivertype\":{\"id\":1005}},\"entry\":[{\"id\":7061,\"material\":{\"id\":2,\"number\":\"M002\",\"modelnum\":\"5kW\"},"
                + "\"baseunit\":{\"id\":9,\"precision\":2},\"accounttype\":\"A\",\"baseqty\":4,\"actualcost\":128}]}]}");
        // The new record is appended to the example's records, and the merged list is put back
        // below, because the host's putAll would otherwise leave this record alone.
        JSONArray docs = example().getJSONObject("data").getJSONArray("cal_costrecord");
        docs.addAll(data.getJSONArray("cal_costrecord"));
        data.put("cal_costrecord", docs);
        String out = run(values("{\"showreceiver\":[1001,1003,1005]}"), data, QUERY);
        List<String> shown = shownColumns(out);
        // Between rec_qty and end_price come the receipt totals, one qty/price/amount triple per
        // chosen type in order, the adjustment bill amount, then the issues laid out the same way;
        // 1005 gets a triple on both sides although it is only issued.
        assertEquals(Arrays.asList("rec_qty", "rec_price", "rec_amount", "rec1001_qty", "rec1001_price", "rec1001_amount",
                "rec1005_qty", "rec1005_price", "rec1005_amount", "reccal_costadjustbill0_amount", "sed_qty", "sed_price", "sed_amount",
                "sed1003_qty", "sed1003_price", "sed1003_amount", "sed1005_qty", "sed1005_price", "sed1005_amount", "end_qty"),
                shown.subList(shown.indexOf("rec_qty"), shown.indexOf("end_price")));
        List<Map<String, String>> rows = rows(out);
        // The five rows are M001, its subtotal, M002, its subtotal and the total, so the 4 issued
        // units show on M002's lines and on the total.
        assertEquals(Arrays.asList("0", "0", "4", "4", "4"), column(rows, "sed1005_qty"));
        assertEquals(Arrays.asList("0", "0", "0", "0", "0"), column(rows, "rec1005_qty"));
        // The price is amount / qty: 128 / 4 = 32 on M002, its subtotal and the total.
        assertEquals(Arrays.asList("32", "32", "32"), column(rows, "sed1005_price").subList(2, 5));
    }

    @Test
    public void endIsBeginPlusInMinusOutWithoutGroups() throws Exception {
        // Without the group column there are no subtotal or total rows, just one row per material.
        List<Map<String, String>> rows = rows(run(values("{\"showkeycols\":\"calorg,costaccount,material\"}"), null, QUERY));
        assertEquals(Arrays.asList("M001", "M002"), column(rows, "materialnum"));
        // compareTo checks the identity for qty and amount on every row, so values that differ
        // only in scale, such as 1032 and 1032.00, still count as equal.
        for (Map<String, String> row : rows) {
            for (String v : new String[] {"qty", "amount"}) {
                BigDecimal end = new BigDecimal(row.get("bgn_" + v)).add(new BigDecimal(row.get("rec_" + v)))
                        .subtract(new BigDecimal(row.get("sed_" + v)));
                assertEquals(0, end.compareTo(new BigDecimal(row.get("end_" + v))));
            }
        }
        // The end amounts match those of the query from 10 January in the jobs test, since the end
        // balance does not depend on the start date.
        assertEquals(Arrays.asList("1032", "1960"), column(rows, "end_amount"));
    }

    @Test
    public void materialGroupLevelsWithSubtotalsAndTotal() throws Exception {
        JSONObject data = example().getJSONObject("data");
        // Group 13 (0101) is placed under 01 through longnumber 01!0101 in the same standard, and
        // the first group detail, the one of M001, is moved to it.
        data.getJSONArray("bd_materialgroup").add(JSON.parseObject("{\"id\":13,\"number\":\"0101\",\"longnumber\":\"01!0101\","
                + "\"standard\":{\"id\":730148448254487552},\"status\":\"C\"}"));
        data.getJSONArray("bd_materialgroupdetail").getJSONObject(0).put("group", JSON.parseObject("{\"id\":13,\"number\":\"0101\",\"longnumber\":\"01!0101\"}"));
        // Level 2 fills two group columns, mgid1 and mgid2.
        List<Map<String, String>> rows = rows(run(values("{\"level\":2}"), data, QUERY));
        // Each subtotal follows the rows of its subgroups.
        assertEquals(Arrays.asList("M001", "小计", "小计", "M002", "小计", "合计"), column(rows, "materialnum"));
        assertEquals(Arrays.asList("11", "11", "11", "12", "12", "0"), column(rows, "mgid1"));
        assertEquals(Arrays.asList("13", "13", "0", "0", "0", "0"), column(rows, "mgid2"));
        assertEquals(Arrays.asList("100", "100", "100", "65", "65", "165"), column(rows, "end_qty"));
        // Group 01 chosen: M001 of its subgroup 0101 only.
        rows = rows(run(values("{\"level\":2,\"materialgroupstandard\":730148448254487552,\"mulmaterialgroup\":[11]}"), data, QUERY));
        assertEquals(Arrays.asList("M001", "小计", "小计", "合计"), column(rows, "materialnum"));
        // M002 without a group keeps its row (group ids 0) and counts in the total.
        data.getJSONArray("bd_materialgroupdetail").remove(1);
        rows = rows(run(values("{\"level\":2}"), data, QUERY));
        assertEquals(Arrays.asList("M002", "M001", "小计", "小计", "合计"), column(rows, "materialnum"));
        // The total is 165 = 65 + 100, so the ungrouped M002 still counts.
        assertEquals(Arrays.asList("65", "100", "100", "100", "165"), column(rows, "end_qty"));
    }

    @Test
    public void adjustmentToItsTypeAndRowsWithoutMovementHidden() throws Exception {
        // With adjustment differences shown, ADJ-001 (type 1001) goes to the purchase column; M002
        // without receipts or issues of 1001 / 1003 is hidden.
        List<Map<String, String>> rows = rows(run(values("{\"showadjustdiffamout\":true,\"noshowzeroinout\":true,"
                + "\"showreceiver\":[1001,1003],\"showspecialbill\":\",costadjustbillrec,\",\"showkeycols\":\"calorg,costaccount,material\"}"),
                JSON.parseObject("{\"cal_costrecord\":[]}"), QUERY));
        assertEquals(Arrays.asList("M001"), column(rows, "materialnum"));
        // The 12 goes to the purchase column, while the adjustment bill column stays in the table
        // at 0.
        assertEquals(Arrays.asList("12"), column(rows, "rec1001_amount"));
        assertEquals(Arrays.asList("0"), column(rows, "reccal_costadjustbill0_amount"));
    }

    @Test
    public void newBalanceTakesTheLargestQuantityOfSplitRows() throws Exception {
        JSONObject input = example();
        // Only this input turns the new balance on, since the host deletes cal_new_balance before
        // every run.
        input.getJSONObject("sql").getJSONArray("t_cal_dbparam").add(JSON.parseObject("{\"fkey\":\"cal_new_balance\",\"fvalue\":\"1\"}"));
        String bal = "{\"costaccount\":{\"id\":200},\"calorg\":{\"id\":100},\"currency\":{\"id\":1},\"material\":{\"id\":1,\"number\":\"M001\",\"modelnum\":\"2mm\"},"
                + "\"baseunit\":{\"id\":9,\"precision\":2},\"period\":202312,\"endperiod\":999912,\"baseqty\":70,\"actualcost\":700}";
        // Two identical balance rows of 70 units and 700 for M001 from 202312 replace the
        // example's balances.
        input.getJSONObject("data").put("cal_bal", JSON.parseArray("[" + bal + "," + bal + "]"));
        input.put("actions", JSON.parseArray("[" + QUERY + "]"));
        List<Map<String, String>> rows = rows(run(input));
        // Quantity is 70, not 140, while the amounts add to 1400 = 700 * 2; M002 has no balance
        // row, so it begins at 0.
        assertEquals(Arrays.asList("70", "70", "0", "0", "70"), column(rows, "bgn_qty"));
        assertEquals(Arrays.asList("1400", "1400", "0", "0", "1400"), column(rows, "bgn_amount"));
    }

    @Test
    public void queryChecksRefuseWithTips() throws Exception {
        String refused = "== query refused by verifyQuery";
        // The example data holds no period for 2025-06-01, so the start date check refuses the
        // query.
        String out = run(null, null, "{\"do\":\"set\",\"field\":\"startdate\",\"value\":\"2025-06-01\"}", QUERY);
        assertTrue(out, out.contains("\"message\":\"开始日期对应的期间不存在。\"") && out.contains(refused));
        // 2023-12-31 lies before the start date, so the query is refused.
        out = run(null, null, "{\"do\":\"set\",\"field\":\"enddate\",\"value\":\"2023-12-31\"}", QUERY);
        assertTrue(out, out.contains("\"message\":\"结束日期必须大于等于开始日期。\"") && out.contains(refused));
        // The copy gets id 201 and cost type B, so choosing 200 and 201 mixes two types.
        JSONObject account = example().getJSONObject("data").getJSONArray("cal_bd_costaccount").getJSONObject(0);
        account.put("id", 201);
        account.put("accountcosttype", "B");
        JSONObject data = JSON.parseObject("{\"cal_bd_costaccount\":[]}");
        // Both the original account and the copy go into the list, because the host's putAll
        // replaces the example's account list.
        data.getJSONArray("cal_bd_costaccount").addAll(Arrays.asList(example().getJSONObject("data").getJSONArray("cal_bd_costaccount").get(0), account));
        out = run(null, data, "{\"do\":\"set\",\"field\":\"mulcostaccount\",\"value\":[200,201]}", QUERY);
        assertTrue(out, out.contains("\"message\":\"一次查询仅支持选择同一类型的成本账簿。\"") && out.contains(refused));
        JSONObject input = example();
        // permOrgs 999 leaves the user without org 100; the values set org 100, its account and
        // January dates explicitly, so only the permission check can fail.
        input.put("permOrgs", JSON.parseArray("[999]"));
        input.getJSONObject("values").put("mulcalorg", JSON.parseArray("[100]"));
        input.getJSONObject("values").put("mulcostaccount", JSON.parseArray("[200]"));
        input.getJSONObject("values").put("startdate", "2024-01-01");
        input.getJSONObject("values").put("enddate", "2024-01-31");
        input.put("actions", JSON.parseArray("[" + QUERY + "]"));
        out = run(input);
        assertTrue(out, out.contains("\"message\":\"当前用户无该核算组织权限。\"") && out.contains(refused));
    }
}
