/*
 * Checks the inventory account comparison report through InvAccountRptRunner in three modes:
 * balance model settings, detail per bill entry, and the initial period. In the full rows, the
 * columns after the three keys run calculated begin, in and out, then inventory begin, in and out,
 * then both ends, then the four differences.
 */
package kd.fi.cal.report.newreport.invaccountrpt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

public class InvAccountRptHandleTest {

    /** The new model reads cal_bal (its two rows of one key: the larger, or both summed when compressed). */
    @Test
    public void balanceModelChoosesTheBalanceEntity() throws Exception {
        String out = InvAccountRptRunner.run(InvAccountRptRunner.input(), "cal_new_balance", "1");
        // Begin is 60 against inventory 100. The calculated end is 60 + 20 - 8 = 72 and the
        // inventory end is 100 + 20 - 10 = 110, so the differences are -40, 0, -2 and -38.
        assertTrue(out, out.contains("100 | 1 | 11 | 60 | 20 | 8 | 100 | 20 | 10 | 72 | 110 | -40 | 0 | -2 | -38"));

        out = InvAccountRptRunner.run(InvAccountRptRunner.input(), "cal_new_balance", "1", "cal_bal_data_compression", "1");
        // When compressed, the two balance rows are summed to 90, so the begin and end differences
        // shrink to -10 and -8.
        assertTrue(out, out.contains("100 | 1 | 11 | 90 | 20 | 8 | 100 | 20 | 10 | 102 | 110 | -10 | 0 | -2 | -8"));

        out = InvAccountRptRunner.run(InvAccountRptRunner.input(), "cal_new_balance", "0");
        // With the new balance setting at 0, begin comes out as 100 instead.
        assertTrue(out, out.contains("100 | 1 | 11 | 100 | 20 | 8 |"));
    }

    /** Show detail: no balances, one row per source bill entry, begin and end columns hidden. */
    @Test
    public void showDetailComparesBillEntries() throws Exception {
        JSONObject input = InvAccountRptRunner.input();
        input.getJSONObject("param").put("showdetail", true);
        String out = InvAccountRptRunner.run(input);
        assertTrue(out, out.contains("shown columns: storageorgunit, material, warehouse, bizentityobject, bizbillentryid,"
                + " calinqty, caloutqty, invinqty, invoutqty, diffinqty, diffoutqty\n"));
        // Each detail row is keyed by its business object and source bill entry id; material 2
        // appears here, although the initial-period mode leaves it out.
        assertTrue(out, out.contains("100 | 1 | 11 | im_purinbill | 5001 | 0 | 20 | 0 | 0 | 20 | 0 |"));
        assertTrue(out, out.contains("100 | 2 | 11 | im_purinbill | 5002 | 0 | 0 | 0 | 0 | 5 | 0 |"));
        assertTrue(out, out.contains("100 | 1 | 11 | im_saloutbill | 6001 | 0 | 0 | 8 | 0 | 0 | 10 | -8 | -10 | 0 | 0 | -2 | 2"));
        assertTrue(out, out.contains("(3 rows)"));
    }

    /** Initial period: begin balances only; keys without any begin quantity are left out. */
    @Test
    public void initialPeriodComparesBeginBalances() throws Exception {
        JSONObject input = InvAccountRptRunner.input();
        input.getJSONObject("param").put("isinit", true);
        String out = InvAccountRptRunner.run(input);
        assertTrue(out, out.contains("shown columns: storageorgunit, material, warehouse, calbeginqty, invbeginqty, diffbeginqty\n"));
        assertTrue(out, out.contains("100 | 1 | 11 | 100 | 0 | 0 | 100 | 0 | 0 | 100 | 100 | 0 | 0 | 0 | 0\n(1 rows)"));
        // Material 2 has no begin quantity, so it is absent from the initial-period result.
        assertFalse(out, out.contains("100 | 2 | 11"));
    }
}
