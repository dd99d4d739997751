/*
 * Runs the inventory account report through the host and checks that it sets the cost side beside
 * the inventory side for each storage organisation, material and warehouse, with the differences
 * between them. It also checks that export returns rows only when the export parameter is stored
 * as "1". Each run reloads the store and rewrites t_cal_dbparam, so the two tests do not depend on
 * each other's order.
 */
package kd.fi.cal.report.newreport.invaccountrpt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

public class InvAccountRptQueryTest {

    // storageorgunit | material | warehouse | calbeginqty | calinqty | caloutqty | invbeginqty | invinqty | invoutqty
    // | calendqty | invendqty | diffbeginqty | diffinqty | diffoutqty | diffendqty
    private static final String M1_ROW = "100 | 1 | 11 | 100 | 20 | 8 | 100 | 20 | 10 | 112 | 110 | 0 | 0 | -2 | 2";
    /**
     * Material 2 has a receipt only on the inventory side, so diffinqty and diffendqty are both 0
     * - 5 = -5.
     */
    private static final String M2_ROW = "100 | 2 | 11 | 0 | 0 | 0 | 0 | 5 | 0 | 0 | 5 | 0 | -5 | 0 | -5";

    @Test
    public void queryComparesCostAndInventorySides() throws Exception {
        String out = InvAccountRptRunner.run(InvAccountRptRunner.input());
        assertTrue(out, out.contains("shown columns: storageorgunit, material, warehouse, calbeginqty, calinqty, caloutqty,"
                + " invbeginqty, invinqty, invoutqty, calendqty, invendqty, diffbeginqty, diffinqty, diffoutqty, diffendqty"));
        assertTrue(out, out.contains(M1_ROW + "\n" + M2_ROW + "\n(2 rows)"));
    }

    @Test
    public void exportFollowsTheExportParameter() throws Exception {
        JSONObject input = InvAccountRptRunner.input();
        input.put("actions", JSONObject.parseArray("[{\"do\": \"export\"}]"));
        // The trailing arguments are one fkey/fvalue pair, stored in t_cal_dbparam before the host
        // runs.
        String out = InvAccountRptRunner.run(input, "cal_newreport_export_querydata", "1");
        assertTrue(out, out.contains("== export cal_invaccount_newrpt") && out.contains(M1_ROW) && out.contains("(2 rows)"));

        // This run passes no pairs, so the runner's delete leaves the export parameter unset and
        // export prints no data set.
        out = InvAccountRptRunner.run(input);
        assertTrue(out, out.contains("(no data set)"));
        assertFalse(out, out.contains(M1_ROW));
    }
}
