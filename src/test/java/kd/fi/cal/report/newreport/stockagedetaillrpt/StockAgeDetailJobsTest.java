/*
 * Exercises the stock age detail form through StockAgeDetailHost using the shipped bills and the
 * drill-down parameter. Tests that store the export flag remove it in a finally block, because the
 * host's run() never touches t_cal_dbparam and the flag would otherwise outlive the test.
 */
package kd.fi.cal.report.newreport.stockagedetaillrpt;

import static kd.fi.cal.report.newreport.stockagedetaillrpt.StockAgeDetailHost.column;
import static kd.fi.cal.report.newreport.stockagedetaillrpt.StockAgeDetailHost.drillDown;
import static kd.fi.cal.report.newreport.stockagedetaillrpt.StockAgeDetailHost.rows;
import static kd.fi.cal.report.newreport.stockagedetaillrpt.StockAgeDetailHost.run;
import static kd.fi.cal.report.newreport.stockagedetaillrpt.StockAgeDetailHost.shownColumns;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.cal.common.constant.CalDbParamConstant;

/**
 * The report's jobs through the host: open the filter form, query, click a bill number, export.
 */
public class StockAgeDetailJobsTest {

    private static final String QUERY = "{\"do\":\"query\"}";
    private static final String EXPORT_FLAG = CalDbParamConstant.NEWREPORT_EXPORT_QUERYDATA;

    @Test
    public void opensFilterFormWithDrillDownCondition() throws Exception {
        JSONObject param = drillDown("2024-01-01", "2024-03-31", 25, 260, "10.4");
        param.put("condition", JSON.parseObject(
                "{\"filterRow\":[{\"fieldName\":\"material.number\",\"compareType\":\"EQUAL\",\"value\":[{\"value\":\"M1\"}]}]}"));
        // A condition in the drill-down parameter is passed to the commonfs filter. The printed
        // form adds "logic":"0" and orders the keys alphabetically.
        String out = run(param, null, null);
        assertTrue(out, out.contains("[open cal_stockagedetail_rpt] {\"action\":\"setCondition\",\"key\":\"commonfs\","
                + "\"condition\":[{\"compareType\":\"EQUAL\",\"fieldName\":\"material.number\",\"logic\":\"0\",\"value\":[{\"value\":\"M1\"}]}]}"));
        // The filter drops the organisation, book and unit columns, leaving six.
        assertTrue(out, out.contains("\"action\":\"setFilterColumns\",\"key\":\"commonfs\",\"removedColumns\":[\"calorg.number\","
                + "\"calorg.name\",\"costaccount.number\",\"costaccount.name\",\"costaccount.calorg.number\",\"costaccount.calorg.name\","
                + "\"baseunit.number\",\"baseunit.name\"],\"columnCount\":6}"));

        // When the form is opened without a drill-down parameter, no condition is set, but the
        // filter columns are still limited.
        out = run(null, null, null);
        assertFalse(out, out.contains("setCondition"));
        assertTrue(out, out.contains("\"action\":\"setFilterColumns\""));
    }

    @Test
    public void queriesDirectlyAndFromDrillDown() throws Exception {
        // Drill-down: the 25 in stock are spread over M1's receipts from the newest back, each
        // priced at 10.4, the oldest taking what is left of the amount.
        List<Map<String, String>> rows = rows(run(drillDown("2024-01-01", "2024-03-31", 25, 260, "10.4"), null, null, QUERY));
        // The quantities are taken newest first: SR-001 gets 3, PI-002 gets 20, and PI-001 gets
        // only the remaining 25 - 3 - 20 = 2 of its 10. The last row is the total row, which has
        // no bill number and a linetype of 1.
        assertEquals(Arrays.asList("SR-001", "PI-002", "PI-001", "null"), column(rows, "billno"));
        assertEquals(Arrays.asList("3", "20", "2", "25"), column(rows, "interrangeqty"));
        // The amounts are 3 × 10.4 = 31.2 and 20 × 10.4 = 208.0, and the oldest row takes 260 -
        // 31.2 - 208.0 = 20.8.
        assertEquals(Arrays.asList("31.2", "208.0", "20.8", "260.0"), column(rows, "interrangeamount"));
        assertEquals(Arrays.asList("0-90天", "0-90天", "0-90天", "null"), column(rows, "agegroup"));
        assertEquals(Arrays.asList("0", "0", "0", "1"), column(rows, "linetype"));

        // Directly: no balance is handed over, so each material shows its newest receipt up to the
        // end date with nothing left in stock.
        String out = run(null, null, null, QUERY);
        rows = rows(out);
        // Each material's row is followed by a total row whose material is null.
        assertEquals(Arrays.asList("1001", "null", "1002", "null"), column(rows, "material"));
        assertEquals(Arrays.asList("SR-001", "null", "PI-002", "null"), column(rows, "billno"));
        assertEquals(Arrays.asList("0", "0", "0", "0"), column(rows, "interrangeqty"));
        // The age group column is shown, and the age days column is not.
        assertEquals(Arrays.asList("costaccount", "calorg", "material", "warehouse", "baseunit", "currency", "billno", "bookdate",
                "billtype", "invscheme", "agegroup", "interrangeqty", "interrangeamount"), shownColumns(out));
    }

    @Test
    public void opensTheBillOfARowOnly() throws Exception {
        // A receipt stored with id 0 is the newest row.
        JSONObject billIdZero = JSON.parseObject("{\"cal_costrecord_subentity\":[{\"id\":0,\"billno\":\"PI-000\",\"bookdate\":\"2024-03-20\","
                + "\"calbilltype\":\"IN\",\"bizentityobject\":\"im_purinbill\",\"billstatus\":\"C\",\"issplitcreate\":false,\"isinitbill\":false,"
                + "\"costaccount\":{\"id\":200},\"calorg\":{\"id\":100},\"billtype\":{\"id\":61},\"entry\":[{\"material\":{\"id\":1001},\"baseqty\":1,"
                + "\"invtype\":{\"id\":91,\"isforwardamount\":true}}]}]}");
        String link = "{\"do\":\"hyperlink\",\"field\":\"billno\",\"row\":%d}";
        // The actions are: query, then click the bill number on row 1 (SR-001), row 0 (the id-0
        // receipt) and row 4 (the total row).
        String out = run(drillDown("2024-01-01", "2024-03-31", 25, 260, "10.4"), null, billIdZero,
                QUERY, String.format(link, 1), String.format(link, 0), String.format(link, 4));
        assertEquals(Arrays.asList("PI-000", "SR-001", "PI-002", "PI-001", "null"), column(rows(out), "billno"));
        // Clicking SR-001 opens im_saloutbill in view mode with its id, 14.
        assertTrue(out, out.contains("[hyperlink billno] {\"action\":\"showForm\",\"formId\":\"im_saloutbill\",\"showType\":\"MainNewTabPage\","
                + "\"status\":\"VIEW\",\"pkId\":\"14\""));
        // Counting the pieces of a split counts the matches: exactly one showForm, so neither row
        // 0 nor the total row opened a form.
        assertEquals(1, out.split("showForm", -1).length - 1);
    }

    @Test
    public void exportsWhenTheExportQueriesData() throws Exception {
        String export = "{\"do\":\"export\"}";
        // The flag is deleted first, so the first export runs without it whatever an earlier test
        // stored.
        DB.execute(DBRoute.of("cal"), "delete from t_cal_dbparam where fkey = ?", new Object[]{EXPORT_FLAG});
        try {
            // Without the flag, export prints no data set.
            assertTrue(run(drillDown("2024-01-01", "2024-03-31", 25, 260, "10.4"), null, null, export).contains("(no data set)"));
            DB.loadRows("t_cal_dbparam", JSON.parseArray("[{\"fkey\":\"" + EXPORT_FLAG + "\",\"fvalue\":\"1\"}]"));
            String out = run(drillDown("2024-01-01", "2024-03-31", 25, 260, "10.4"), null, null, export);
            assertTrue(out, out.contains("== export cal_stock_age_det_newrpt"));
            // With the flag stored as "1", the export contains the same spread of quantities as
            // the drill-down query.
            assertEquals(Arrays.asList("3", "20", "2", "25"), column(rows(out), "interrangeqty"));
        } finally {
            DB.execute(DBRoute.of("cal"), "delete from t_cal_dbparam where fkey = ?", new Object[]{EXPORT_FLAG});
        }
    }
}
