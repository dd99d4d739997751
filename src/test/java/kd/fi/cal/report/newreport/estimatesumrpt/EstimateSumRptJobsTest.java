/*
 * Runs the stock and sales estimate summary examples and compares the printed rows with fixed
 * text. Rows come per period and material, then a period subtotal (material 0, periodrow 1), and
 * last a grand total (sumrow 1) that carries the first period's number. The export test checks
 * that the export action follows the export switch, as in the detail report.
 */
package kd.fi.cal.report.newreport.estimatesumrpt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateRptRunner;

public class EstimateSumRptJobsTest {

    // costaccount | period | material | materialnum | baseunit | amtprecision | precision | currency | periodtype
    // | calorg | beforeperiodqty | beforeperiodamount | periodinqty | periodinamount | periodwriteoffqty
    // | periodwriteoffamount | periodendqty | periodendamount | subrow | periodrow | sumrow | linetype | prices
    static final String STOCK_ROWS = String.join("\n",
            "9 | 202401 | 1 | M1 | 7 | 0 | 0 | 1 | 1 | 100 | 0 | 0 | 5 | 50 | 0 | 0 | 5 | 50 | 0 | 0 | 0 | 0 | 0 | 10 | 0 | 10",
            "9 | 202401 | 2 | M2 | 7 | 0 | 0 | 1 | 1 | 100 | 4 | 40 | 0 | 0 | 0 | 0 | 4 | 40 | 0 | 0 | 0 | 0 | 10 | 0 | 0 | 10",
            "9 | 202401 | 0 |  | 0 | 0 | 0 | 0 | 1 | 100 | 4 | 40 | 5 | 50 | 0 | 0 | 9 | 90 | 0 | 1 | 0 | 1 | 10 | 10 | 0 | 10",
            "9 | 202402 | 1 | M1 | 7 | 0 | 0 | 1 | 1 | 100 | 5 | 50 | 18 | 180 | 13 | 130 | 10 | 100 | 0 | 0 | 0 | 0 | 10 | 10 | 10 | 10",
            "9 | 202402 | 2 | M2 | 7 | 0 | 0 | 1 | 1 | 100 | 4 | 40 | 2 | 20 | 0 | 0 | 6 | 60 | 0 | 0 | 0 | 0 | 10 | 10 | 0 | 10",
            "9 | 202402 | 0 |  | 0 | 0 | 0 | 0 | 1 | 100 | 9 | 90 | 20 | 200 | 13 | 130 | 16 | 160 | 0 | 1 | 0 | 1 | 10 | 10 | 10 | 10",
            "9 | 202401 | 0 |  | 0 | 0 | 0 | 0 | 1 | 100 | 4 | 40 | 25 | 250 | 13 | 130 | 16 | 160 | 0 | 0 | 1 | 1 | 10 | 10 | 10 | 10",
            "(7 rows)");

    /**
     * Sales: February's subtotal opens with January's ends, 3 + 10 = 13, and M2's February
     * write-off of 4 takes its 10 down to 6.
     */
    static final String SALE_ROWS = String.join("\n",
            "9 | 202401 | 1 | M1 | 7 | 0 | 0 | 1 | 1 | 100 | 3 | 30 | 6 | 60 | 6 | 60 | 3 | 30 | 0 | 0 | 0 | 0 | 10 | 10 | 10 | 10",
            "9 | 202401 | 2 | M2 | 7 | 0 | 0 | 1 | 1 | 100 | 0 | 0 | 10 | 100 | 0 | 0 | 10 | 100 | 0 | 0 | 0 | 0 | 0 | 10 | 0 | 10",
            "9 | 202401 | 0 |  | 0 | 0 | 0 | 0 | 1 | 100 | 3 | 30 | 16 | 160 | 6 | 60 | 13 | 130 | 0 | 1 | 0 | 1 | 10 | 10 | 10 | 10",
            "9 | 202402 | 1 | M1 | 7 | 0 | 0 | 1 | 1 | 100 | 3 | 30 | 4 | 40 | 3 | 30 | 4 | 40 | 0 | 0 | 0 | 0 | 10 | 10 | 10 | 10",
            "9 | 202402 | 2 | M2 | 7 | 0 | 0 | 1 | 1 | 100 | 10 | 100 | 0 | 0 | 4 | 40 | 6 | 60 | 0 | 0 | 0 | 0 | 10 | 0 | 10 | 10",
            "9 | 202402 | 0 |  | 0 | 0 | 0 | 0 | 1 | 100 | 13 | 130 | 4 | 40 | 7 | 70 | 10 | 100 | 0 | 1 | 0 | 1 | 10 | 10 | 10 | 10",
            "9 | 202401 | 0 |  | 0 | 0 | 0 | 0 | 1 | 100 | 3 | 30 | 20 | 200 | 13 | 130 | 10 | 100 | 0 | 0 | 1 | 1 | 10 | 10 | 10 | 10",
            "(7 rows)");

    @Test
    public void stockEstimateSummary() throws Exception {
        String out = EstimateRptRunner.run(query("cal_stockestimate_sum_rpt.json", "query"), false);
        // materialnum is visible, while the row flags and linetype are printed in the rows but are
        // not among the shown columns.
        assertTrue(out, out.contains("shown columns: costaccount, calorg, material, materialnum, period, currency,"
                + " baseunit, beforeperiodqty, beforeperiodprice, beforeperiodamount, periodinqty, periodinprice,"
                + " periodinamount, periodwriteoffqty, periodwriteoffprice, periodwriteoffamount, periodendqty,"
                + " periodendprice, periodendamount\n"));
        // The grand total takes opening 4 from January and adds both periods' in, 5 + 20 = 25, and
        // written off 13. It ends at February's 16, which is 9 + 20 - 13. Prices are 10 where a
        // quantity is nonzero and 0 elsewhere.
        assertTrue(out, out.contains(STOCK_ROWS));
    }

    @Test
    public void saleEstimateSummary() throws Exception {
        // Only the rows are checked for the sales example, not its column list.
        assertTrue(EstimateRptRunner.run(query("cal_saleestimate_sum_rpt.json", "query"), false).contains(SALE_ROWS));
    }

    @Test
    public void exportFollowsTheExportSwitch() throws Exception {
        for (String example : new String[]{"cal_stockestimate_sum_rpt.json", "cal_saleestimate_sum_rpt.json"}) {
            String rows = example.startsWith("cal_stock") ? STOCK_ROWS : SALE_ROWS;
            String out = EstimateRptRunner.run(query(example, "export"), true);
            assertTrue(out, out.contains("== export") && out.contains(rows));
            out = EstimateRptRunner.run(query(example, "export"), false);
            // Switch off: export prints the no-data marker and no row count.
            assertTrue(out, out.contains("(no data set)"));
            assertFalse(out, out.contains("rows)"));
        }
    }

    /**
     * Same as the detail test's helper: the example input with its actions replaced by the single
     * action given.
     */
    static JSONObject query(String example, String action) throws Exception {
        JSONObject input = EstimateRptRunner.example(example);
        input.put("actions", JSONArray.parseArray("[{\"do\": \"" + action + "\"}]"));
        return input;
    }
}
