/*
 * Checks the stock age detail rules with a balance of 100 and a price of 10. Because 100 covers
 * every receipt in full, each row's quantity is its own bill's quantity and each amount is that
 * quantity times 10.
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

/**
 * The rules the stock age detail rests on. A balance of 100 leaves every receipt its own quantity.
 */
public class StockAgeDetailRulesTest {

    private static final String QUERY = "{\"do\":\"query\"}";

    @Test
    public void showsAgeGroupOrAgeDays() throws Exception {
        // By default the form shows the age group column and not the age days column. The value
        // comes from the drill-down parameter.
        String out = run(drillDown("2024-01-01", "2024-03-31", 100, 1000, "10"), null, null, QUERY);
        assertTrue(shownColumns(out).contains("agegroup"));
        assertFalse(shownColumns(out).contains("agedays"));
        assertEquals("0-90天", rows(out).get(0).get("agegroup"));

        // Setting showagetype to showagedays swaps the age group column for the age days column,
        // filled from the parameter's "45天".
        out = run(drillDown("2024-01-01", "2024-03-31", 100, 1000, "10"), JSON.parseObject("{\"showagetype\":\"showagedays\"}"), null, QUERY);
        assertTrue(shownColumns(out).contains("agedays"));
        assertFalse(shownColumns(out).contains("agegroup"));
        assertEquals("45天", rows(out).get(0).get("agedays"));
    }

    @Test
    public void turnsAnOutBillsNegativeQuantityBack() throws Exception {
        // SR-001 is an out bill of -3 (a return): it counts as 3 received; the issue SO-001 of 12
        // is no receipt and is left out.
        List<Map<String, String>> rows = rows(run(drillDown("2024-01-01", "2024-03-31", 100, 1000, "10"), null, null, QUERY));
        assertEquals(Arrays.asList("SR-001", "PI-002", "PI-001", "null"), column(rows, "billno"));
        assertEquals(Arrays.asList("OUT", "IN", "IN", "null"), column(rows, "calbilltype"));
        // The total row holds 3 + 20 + 10 = 33, and its amount is 33 × 10 = 330.
        assertEquals(Arrays.asList("3", "20", "10", "33"), column(rows, "interrangeqty"));
        assertEquals(Arrays.asList("30", "200", "100", "330"), column(rows, "interrangeamount"));
    }

    @Test
    public void leavesOutTheNoStatisticalBills() throws Exception {
        JSONObject param = drillDown("2024-01-01", "2024-03-31", 100, 1000, "10");
        // The filter excludes any bill whose bill type is 62 and whose business type is 73, which
        // removes SR-001.
        param.put("noStatisticalFilter", "1=1 and ( billtype <> 62 or biztype <> 73)");
        assertEquals(Arrays.asList("PI-002", "PI-001", "null"), column(rows(run(param, null, null, QUERY)), "billno"));

        // Bill type and business type must both match to leave a bill out.
        param.put("noStatisticalFilter", "1=1 and ( billtype <> 62 or biztype <> 72)");
        assertEquals(Arrays.asList("SR-001", "PI-002", "PI-001", "null"), column(rows(run(param, null, null, QUERY)), "billno"));
    }

    @Test
    public void keepsBillsWithinTheDateBounds() throws Exception {
        // Both bound days are included.
        assertEquals(Arrays.asList("SR-001", "PI-002", "null"),
                column(rows(run(drillDown("2024-02-15", "2024-03-01", 100, 1000, "10"), null, null, QUERY)), "billno"));
        // An earlier start takes in the initial bill; the receipt after the end date stays out.
        assertEquals(Arrays.asList("SR-001", "PI-002", "PI-001", "IB-001", "null"),
                column(rows(run(drillDown("2023-12-31", "2024-04-04", 100, 1000, "10"), null, null, QUERY)), "billno"));
        // Opened directly, the form's end date bounds the bills.
        List<Map<String, String>> rows = rows(run(null, JSON.parseObject("{\"enddate\":\"2024-02-14\"}"), null, QUERY));
        assertEquals(Arrays.asList("PI-001", "null", "IB-001", "null"), column(rows, "billno"));
    }
}
