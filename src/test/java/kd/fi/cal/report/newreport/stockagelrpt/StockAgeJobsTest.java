/*
 * Drives the stock age form through StockAgeHost on the example data. The tests cover its
 * open-time state, its reactions to field changes, its F7 filters, querying with two or three age
 * groups, and the hyperlink from an age group quantity to the detail report. The detail's output
 * is parsed with StockAgeDetailHost's helpers, which read the first printed table.
 */
package kd.fi.cal.report.newreport.stockagelrpt;

import static kd.fi.cal.report.newreport.stockagedetaillrpt.StockAgeDetailHost.column;
import static kd.fi.cal.report.newreport.stockagedetaillrpt.StockAgeDetailHost.rows;
import static kd.fi.cal.report.newreport.stockagedetaillrpt.StockAgeDetailHost.shownColumns;
import static kd.fi.cal.report.newreport.stockagelrpt.StockAgeHost.example;
import static kd.fi.cal.report.newreport.stockagelrpt.StockAgeHost.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * The stock age report's jobs through the host: open the filter form, its field reactions and F7
 * lists, query, drill down on a range.
 */
public class StockAgeJobsTest {

    private static final String END_DATE = "{\"do\":\"set\",\"field\":\"enddate\",\"value\":\"2024-03-31\"}";
    private static final String QUERY = "{\"do\":\"query\"}";

    @Test
    public void opensWithTheUsersBookAndTwoAgeGroups() throws Exception {
        // No organisation or book is given: the login org's book is queried, in the default
        // groups 0 to 30 days and 31 days and more.
        String out = run(example(END_DATE, QUERY));
        // When the form opens, the age group field is disabled.
        assertTrue(out, out.contains("[open cal_stock_age_newrpt] {\"action\":\"setEnable\",\"keys\":[\"invagegroup\"],\"value\":false}"));
        // With the two default groups, the last four shown columns are the quantity and amount of
        // group 0 and group 1.
        assertEquals(Arrays.asList("range0qty", "range0amount", "range1qty", "range1amount"),
                shownColumns(out).subList(shownColumns(out).size() - 4, shownColumns(out).size()));
        // The balance of 30 at 03-31 splits as 10 received on 03-20, within 30 days, and 20 in the
        // open last group.
        assertEquals("200 100 1 10 20", String.join(" ", rows(out).get(0).get("costaccount"), rows(out).get(0).get("calorg"),
                rows(out).get(0).get("currency"), rows(out).get(0).get("range0qty"), rows(out).get(0).get("range1qty")));
    }

    @Test
    public void addsAndDeletesAgeGroupRowsAsTheFormDoes() throws Exception {
        // An interval on the open last row adds a new open row; rows 0 and 1 stay; deleting
        // row 2 makes row 1 the open last group again.
        String add = "{\"do\":\"set\",\"field\":\"intervaldays\",\"value\":30,\"row\":1}";
        // In order, the actions add a third group, try to delete row 1, query, delete row 2, and
        // query again.
        String out = run(example(END_DATE, add, "{\"do\":\"deleterow\",\"entry\":\"entry2\",\"row\":1}", QUERY,
                "{\"do\":\"deleterow\",\"entry\":\"entry2\",\"row\":2}", QUERY));
        // An interval on the open last row adds a new entry row and disables that row's age group
        // field.
        assertTrue(out, out.contains("[set intervaldays] {\"action\":\"invokeOperation\",\"key\":\"newentry\"}"));
        assertTrue(out, out.contains("[set intervaldays] {\"action\":\"setEnable\",\"keys\":[\"invagegroup\"],\"value\":false,\"row\":2}"));
        // Row 1 is reserved, so the deletion is refused with an error.
        assertTrue(out, out.contains("{\"action\":\"error\",\"message\":\"第一行和第二行为保留行，不能删除。\"}"));
        assertTrue(out, shownColumns(out).contains("range2qty"));
        // The output is cut at the "[deleterow]" mark so that shownColumns and rows read the table
        // printed after it.
        String second = out.substring(out.indexOf("[deleterow]"));
        assertTrue(second, shownColumns(second).contains("range1qty") && !shownColumns(second).contains("range2qty"));
        // After row 2 is deleted, group 1 is open again and takes the 20 that are not in group 0.
        assertEquals("10 20", rows(second).get(0).get("range0qty") + " " + rows(second).get(0).get("range1qty"));
    }

    @Test
    public void reactsToFieldsAndLimitsTheF7Lists() throws Exception {
        String out = run(example("{\"do\":\"f7\",\"field\":\"mulcostaccount\"}", "{\"do\":\"f7\",\"field\":\"mulwarehouse\"}",
                "{\"do\":\"set\",\"field\":\"intervaldays\",\"value\":0,\"row\":0}",
                "{\"do\":\"set\",\"field\":\"showagetype\",\"value\":\"showagedays\"}"));
        // The cost account F7 list is limited to books of cost organisation 100.
        assertTrue(out, out.contains("\"billFormId\":\"cal_bd_costaccount\",\"filter\":{\"property\":\"calorg\",\"cp\":\"in\",\"value\":[100]"));
        // The warehouse F7 list is limited to warehouse id 301.
        assertTrue(out, out.contains("\"billFormId\":\"bd_warehouse\",\"filter\":{\"property\":\"id\",\"cp\":\"in\",\"value\":[301]"));
        // An interval of 0 days on row 0 is reported as incomplete.
        assertTrue(out, out.contains("[set intervaldays] {\"action\":\"error\",\"message\":\"请完善间隔天数。\"}"));
        // Choosing age days hides the age group panel and shows the retrospect days field.
        assertTrue(out, out.contains("[set showagetype] {\"action\":\"setVisible\",\"keys\":[\"flexpanelap7\"],\"value\":false}"));
        assertTrue(out, out.contains("[set showagetype] {\"action\":\"setVisible\",\"keys\":[\"retrospectdays\"],\"value\":true}"));
    }

    @Test
    public void queriesTheAgeGroupsOfTheBalance() throws Exception {
        // Balance 36 / 409 at the end of February, issue 16 / 181.78 and receipt 10 / 130 in
        // March: 30 / 357.22. Receipts 03-20: 10 (0-30 days), 02-10: 15 and the return 02-20: 3
        // (31-60 days); the rest, 2, is older. Unit price 357.22 / 30 = 11.9073333333.
        String out = run(example(END_DATE, "{\"do\":\"set\",\"field\":\"intervaldays\",\"value\":30,\"row\":1}", QUERY));
        assertTrue(out, out.contains("[query] {\"action\":\"verifyQuery\",\"result\":true}"));
        // Both values appear twice: once on the material row (linetype 0) and once on the total
        // row (linetype 2).
        assertEquals(Arrays.asList("30", "30"), column(rows(out), "baseqty"));
        assertEquals(Arrays.asList("357.22", "357.22"), column(rows(out), "amount"));
        assertEquals(Arrays.asList("10", "10"), column(rows(out), "range0qty"));
        assertEquals(Arrays.asList("18", "18"), column(rows(out), "range1qty"));
        assertEquals(Arrays.asList("2", "2"), column(rows(out), "range2qty"));
        // Each group is priced at 11.9073333333. Group 0 is 10 × that = 119.0733333330 and group 1
        // is 18 × that = 214.3319999994. The last group takes 357.22 - 119.0733333330 -
        // 214.3319999994 = 23.8146666676.
        assertEquals("119.0733333330 214.3319999994 23.8146666676", String.join(" ", rows(out).get(0).get("range0amount"),
                rows(out).get(0).get("range1amount"), rows(out).get(0).get("range2amount")));
        assertEquals(Arrays.asList("0", "2"), column(rows(out), "linetype"));
    }

    @Test
    public void beforeQueryTipsAFailedColumnMapUpgradeAndStillQueries() throws Exception {
        // Without the upgraded flags the preset scheme is upgraded first; the source documents
        // carry no wbs field, so the upgrade fails with the code's tip and the query runs on.
        JSONObject input = example(END_DATE, QUERY);
        // These parameter rows go through the "sql" section, so StockAgeHost deletes and reloads
        // those two keys before the run.
        input.put("sql", JSON.parseObject("{\"t_cal_dbparam\":[{\"fkey\":\"fi_cal_stock_age_wbs\",\"fvalue\":\"0\"},"
                + "{\"fkey\":\"fi_cal_stock_age_profitcenter\",\"fvalue\":\"0\"}]}"));
        String out = run(input);
        assertTrue(out, out.contains("[query] {\"action\":\"tip\",\"message\":\"报表字段映射配置更新异常，请查看后台日志。\"}"));
        // Even after the tip, the query returns the full balance of 30.
        assertEquals("30", rows(out).get(0).get("baseqty"));
    }

    @Test
    public void drillsDownFromARangeToTheBillsOfTheDetail() throws Exception {
        // The three clicks are group 1 on row 0, which opens the detail; group 2, which is the
        // open last group; and group 0 on row 1, which is the total row.
        String out = run(example(END_DATE, "{\"do\":\"set\",\"field\":\"intervaldays\",\"value\":30,\"row\":1}", QUERY,
                "{\"do\":\"hyperlink\",\"field\":\"range1qty\",\"row\":0}", "{\"do\":\"hyperlink\",\"field\":\"range2qty\",\"row\":0}",
                "{\"do\":\"hyperlink\",\"field\":\"range0qty\",\"row\":1}"));
        assertTrue(out, out.contains("[hyperlink range2qty] {\"action\":\"tip\",\"message\":\"最后一个账龄分组不支持超链接。\"}"));
        assertTrue(out, out.contains("[hyperlink range0qty] {\"action\":\"tip\",\"message\":\"合计行不支持超链接。\"}"));
        String line = out.substring(out.indexOf("[hyperlink range1qty] "));
        // The shown action is the JSON from the first '{' after the mark to the end of that line.
        JSONObject shown = JSON.parseObject(line.substring(line.indexOf('{'), line.indexOf('\n')));
        assertEquals("cal_stock_age_det_newrpt 存货账龄明细(31到60天)", shown.getString("formId") + " " + shown.getString("caption"));
        String paramKey = "kd.fi.cal.report.newreport.stockagedetaillrpt.StockAgeDetailReportBplatParam";
        // customParams holds the detail parameter as a JSON string under the parameter class's
        // full name.
        JSONObject param = JSON.parseObject(shown.getJSONObject("customParams").getString(paramKey));
        // The quantity and amount passed to the detail are those of group 1: 18 and
        // 214.3319999994.
        assertEquals("18 214.3319999994 31到60天", param.getString("totalqty") + " " + param.getString("totalAmount") + " " + param.getString("agegroup"));

        // The detail opened as printed (its parameter and its query) lists the bills of the range: 15 + the return 3.
        JSONObject detail = example(QUERY);
        detail.put("form", "cal_stockagedetail_rpt");
        detail.put("open", shown.getJSONObject("customParams"));
        detail.put("queryParam", shown.getJSONObject("queryParam"));
        List<Map<String, String>> bills = rows(run(detail));
        assertEquals(Arrays.asList("SR-001", "PI-003", "null"), column(bills, "billno"));
        assertEquals(Arrays.asList("3", "15", "18"), column(bills, "interrangeqty"));
    }
}
