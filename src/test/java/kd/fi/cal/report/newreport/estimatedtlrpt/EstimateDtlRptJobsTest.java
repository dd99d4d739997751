/*
 * Runs the stock and sales estimate detail report examples end to end through EstimateRptRunner
 * and compares the printed rows with fixed expected text. Each material gets an opening row
 * (beginrow 1), one row per bill, a period subtotal (periodsumrow 1) and a grand total (sumrow 1).
 * The expected strings pin every printed column, including the derived prices. The export test
 * also shows that the export action yields rows only when the export switch is on.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class EstimateDtlRptJobsTest {

    // costaccount | calorg | material | baseunit | currency | period | billno | bookdate | entryid | periodinqty
    // | periodinamount | periodwriteoffqty | periodwriteoffamount | periodnotwriteoffqty | periodnotwriteoffamount
    // | auditdate | beginrow | beforeperiodqty | beforeperiodamount | periodendqty | periodendamount | initqty
    // | initamount | sumrow | periodsumrow | prices (beforeperiod, periodin, periodwriteoff, periodnotwriteoff, periodend)
    static final String STOCK_ROWS = String.join("\n",
            "9 | 100 | 1 | 7 | 1 | 202402 | null | null | null | 0 | 0 | 0 | 0 | 0 | 0 | null | 1 | 5 | 50 | 5 | 50 | 0 | 0 | 0 | 0 | 10 | 0 | 0 | 0 | 10",
            "9 | 100 | 1 | 7 | 1 | 202402 | PI-1 | 2024-02-05 | 7021 | 10 | 100 | 10 | 100 | 0 | 0 | 2024-02-05 | 0 | 0 | 0 | 0 | 0 | 0 | 0 | 0 | 0 | 0 | 10 | 10 | 0 | 0",
            "9 | 100 | 1 | 7 | 1 | 202402 | PI-2 | 2024-02-10 | 7031 | 8 | 80 | 3 | 30 | 5 | 50 | 2024-02-10 | 0 | 0 | 0 | 5 | 50 | 0 | 0 | 0 | 0 | 0 | 10 | 10 | 10 | 10",
            "9 | 100 | 1 | null | null | 202402 | null | null | null | 18 | 180 | 13 | 130 | 5 | 50 | null | 0 | 5 | 50 | 10 | 100 | null | null | 0 | 1 | 10 | 10 | 10 | 10 | 10",
            "9 | 100 | 1 | null | null | null | null | null | null | 18 | 180 | 13 | 130 | 5 | 50 | null | 0 | 5 | 50 | 10 | 100 | null | null | 1 | 0 | 10 | 10 | 10 | 10 | 10",
            "9 | 100 | 2 | 7 | 1 | 202402 | null | null | null | 0 | 0 | 0 | 0 | 0 | 0 | null | 1 | 4 | 40 | 4 | 40 | 4 | 40 | 0 | 0 | 10 | 0 | 0 | 0 | 10",
            "9 | 100 | 2 | 7 | 1 | 202402 | PI-3 | 2024-02-12 | 7061 | 2 | 20 | 0 | 0 | 2 | 20 | 2024-02-12 | 0 | 0 | 0 | 2 | 20 | 4 | 40 | 0 | 0 | 0 | 10 | 0 | 10 | 10",
            "9 | 100 | 2 | null | null | 202402 | null | null | null | 2 | 20 | 0 | 0 | 2 | 20 | null | 0 | 4 | 40 | 6 | 60 | null | null | 0 | 1 | 10 | 10 | 0 | 10 | 10",
            "9 | 100 | 2 | null | null | null | null | null | null | 2 | 20 | 0 | 0 | 2 | 20 | null | 0 | 4 | 40 | 6 | 60 | null | null | 1 | 0 | 10 | 10 | 0 | 10 | 10",
            "(9 rows)");

    /**
     * Sales side: SO-0, booked in January, has 3 written off in February against the opening 3, so
     * its row ends at -3, and the subtotal ends at 3 + 10 - 9 = 4.
     */
    static final String SALE_ROWS = String.join("\n",
            "9 | 100 | 1 | 7 | 1 | 202402 | null | null | null | 0 | 0 | 0 | 0 | 0 | 0 | null | 1 | 3 | 30 | 3 | 30 | 0 | 0 | 0 | 0 | 10 | 0 | 0 | 0 | 10",
            "9 | 100 | 1 | 7 | 1 | 202402 | SO-0 | 2024-01-20 | 8001 | 0 | 0 | 3 | 30 | 0 | 0 | 2024-01-20 | 0 | 0 | 0 | -3 | -30 | 0 | 0 | 0 | 0 | 0 | 0 | 10 | 0 | 10",
            "9 | 100 | 1 | 7 | 1 | 202402 | SO-1 | 2024-02-06 | 8011 | 6 | 60 | 6 | 60 | 0 | 0 | 2024-02-06 | 0 | 0 | 0 | 0 | 0 | 0 | 0 | 0 | 0 | 0 | 10 | 10 | 0 | 0",
            "9 | 100 | 1 | 7 | 1 | 202402 | SO-2 | 2024-02-16 | 8021 | 4 | 40 | 0 | 0 | 4 | 40 | 2024-02-16 | 0 | 0 | 0 | 4 | 40 | 0 | 0 | 0 | 0 | 0 | 10 | 0 | 10 | 10",
            "9 | 100 | 1 | null | null | 202402 | null | null | null | 10 | 100 | 9 | 90 | 4 | 40 | null | 0 | 3 | 30 | 4 | 40 | null | null | 0 | 1 | 10 | 10 | 10 | 10 | 10",
            "9 | 100 | 1 | null | null | null | null | null | null | 10 | 100 | 9 | 90 | 4 | 40 | null | 0 | 3 | 30 | 4 | 40 | null | null | 1 | 0 | 10 | 10 | 10 | 10 | 10",
            "(6 rows)");

    @Test
    public void stockEstimateDetail() throws Exception {
        String out = EstimateRptRunner.run(query("cal_stockestimate_dtl_rpt.json", "query"), false);
        // Lists the visible columns in order; entryid and the row flags beginrow, sumrow and
        // periodsumrow are printed in every row but are not among them.
        assertTrue(out, out.contains("shown columns: costaccount, calorg, material, baseunit, currency, period, billno,"
                + " bookdate, auditdate, periodinqty, periodinprice, periodinamount, periodwriteoffqty, periodwriteoffprice,"
                + " periodwriteoffamount, periodnotwriteoffqty, periodnotwriteoffprice, periodnotwriteoffamount,"
                + " periodendqty, periodendprice, periodendamount\n"));
        // Material 1 traces as opening 5, plus in 18 (PI-1 10, PI-2 8), minus written off 13,
        // ending at 10. A bill row's end is its not-written-off part (PI-2 5, PI-1 0). Each price
        // is amount over quantity, 10 here, and 0 where the quantity is 0.
        assertTrue(out, out.contains(STOCK_ROWS));
    }

    @Test
    public void saleEstimateDetail() throws Exception {
        String out = EstimateRptRunner.run(query("cal_saleestimate_dtl_rpt.json", "query"), false);
        assertTrue(out, out.contains(SALE_ROWS));
        // OO-1 is in the example data but must not reach the sales detail rows.
        assertFalse(out, out.contains("OO-1"));
    }

    @Test
    public void exportFollowsTheExportSwitch() throws Exception {
        for (String example : new String[]{"cal_stockestimate_dtl_rpt.json", "cal_saleestimate_dtl_rpt.json"}) {
            String rows = example.startsWith("cal_stock") ? STOCK_ROWS : SALE_ROWS;
            String out = EstimateRptRunner.run(query(example, "export"), true);
            // Switch on: the export action prints the same rows as the query.
            assertTrue(out, out.contains("== export") && out.contains(rows));
            out = EstimateRptRunner.run(query(example, "export"), false);
            // Switch off: export prints the no-data marker and no row count at all.
            assertTrue(out, out.contains("(no data set)") && !out.contains("rows)"));
        }
    }

    /**
     * Loads the example and replaces its actions with the single action given, leaving the
     * example's param and data as they are.
     */
    static JSONObject query(String example, String action) throws Exception {
        JSONObject input = EstimateRptRunner.example(example);
        input.put("actions", JSONArray.parseArray("[{\"do\": \"" + action + "\"}]"));
        return input;
    }
}
