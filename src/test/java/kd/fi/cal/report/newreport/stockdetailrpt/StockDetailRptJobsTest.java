/*
 * Checks the stock detail report as opened from the stock gather drill-down. It checks the queried
 * rows for the drilled-down material and the print output of head and list.
 */
package kd.fi.cal.report.newreport.stockdetailrpt;

import static kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptHost.run;
import static kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptHost.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The report's jobs through the host: opened with the stock gather drill-down parameter, query, print.
 */
public class StockDetailRptJobsTest {

    @Test
    public void queriesTheDrilledDownMaterial() throws Exception {
        // Only M1 in warehouse W1 (the condition row): January opens with 10 / 100 from cal_balance,
        // +5 / 60, -4 / 44, +6 adjustment; February has no movement and opens with January's end.
        String out = run(null, null, null);
        // January opens at 10/100. PI-001 adds 5/60, giving 15/160. SO-001 issues 4/44, giving
        // 11/116. CA-001 adds 6 to the amount, giving 11/122. period_all sums the in side to 5/66.
        // February opens at 11/122 with no bills. Total rows print material as Long.MAX_VALUE.
        assertEquals(Arrays.asList(
                "1001/1/period/null/0/0/null/null/10/100",
                "1001/1/cal_costrecord_subentity/PI-001/5/60/0/0/15/160",
                "1001/1/cal_costrecord_subentity/SO-001/0/0/4/44/11/116",
                "1001/1/cal_costadjust_subentity/CA-001/0/6/0/0/11/122",
                "1001/1/period_all/null/5/66/4/44/11/122",
                "9223372036854775807/1/total/null/5/66/4/44/11/122",
                "1001/2/period/null/0/0/null/null/11/122",
                "1001/2/period_all/null/0/0/0/0/11/122",
                "9223372036854775807/2/total/null/0/0/0/0/11/122"),
                table(out, "material", "period", "bizentityobject", "billno", "periodinqty", "periodinamount", "periodoutqty",
                        "periodoutamount", "periodendqty", "periodendamount"));
        // By position, linetype is 1 on opening rows, null on bill rows, 2 on period_all rows and
        // 4 on total rows.
        assertEquals(Arrays.asList("1", "null", "null", "null", "2", "4", "1", "2", "4"), table(out, "linetype"));
        assertTrue(out, out.contains("shown columns: calorg, costaccount, material, materialmodelnum, materialgroup, baseunit,"));
    }

    @Test
    public void printsHeadAndList() throws Exception {
        String out = run(null, null, null, "{\"do\":\"query\"}",
                "{\"do\":\"print\",\"datasource\":\"printhead\",\"fields\":[\"startperiod\",\"endperiod\"]}",
                "{\"do\":\"print\",\"datasource\":\"list\",\"fields\":[\"billno\",\"materialnumber\",\"periodinqty\","
                        + "\"periodinprice\",\"periodinamount\",\"periodendqty\",\"periodendprice\",\"periodendamount\"]}");
        // The print head data source gives a single row holding the start and end periods.
        assertTrue(out, out.contains("== print printhead\nstartperiod=2024 P1 | endperiod=2024 P2\n(1 rows)"));
        // Quantities at the unit's precision, prices and amounts at the currency's, zero as no cell.
        assertTrue(out, out.contains("seq=2 | billno=PI-001 | materialnumber=M1 | materialname=Material 1 | model=X-1 | group=Group 1"
                + " | periodinqty=5.00 | periodendqty=15.00 | periodinprice=¥12.0000 | periodendprice=¥10.6667"
                + " | periodinamount=¥60.00 | periodendamount=¥160.00\n"));
        // On the period_all row, the in price is 66 / 5 = 13.2000 and the end price is 122 / 11 =
        // 11.0909. Its quantities print with ten decimals rather than the unit's two.
        assertTrue(out, out.contains("seq=6 | billno= | materialnumber= | materialname= | model= | group= | linetype=本期合计"
                + " | periodinqty=5.0000000000 | periodendqty=11.0000000000 | periodinprice=¥13.2000 | periodendprice=¥11.0909"
                + " | periodinamount=¥66.00 | periodendamount=¥122.00\n"));
        assertTrue(out, out.contains("(9 rows)\n"));
    }
}
