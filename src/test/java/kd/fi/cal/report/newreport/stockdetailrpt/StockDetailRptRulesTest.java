/*
 * Runs the drill-down example through StockDetailRptHost with changed filters, added documents or
 * t_cal_dbparam rows. It checks where the opening balance comes from, periods without movement,
 * empty ranges, only-sum rows, price derivation and the year total.
 */
package kd.fi.cal.report.newreport.stockdetailrpt;

import static kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptHost.run;
import static kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptHost.table;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

/**
 * The report's rules on the drill-down example: where the opening balance comes from, a period
 * without movement, only-sum rows, prices from amount / quantity.
 */
public class StockDetailRptRulesTest {

    /**
     * These columns are enough to check each row's balance: period, row kind, end quantity and end
     * amount.
     */
    private static final String[] END = {"period", "bizentityobject", "periodendqty", "periodendamount"};

    @Test
    public void beginBalanceFromOldOrNewModel() throws Exception {
        // Old model: cal_balance rows whose period < N <= endperiod; the W2 row fails the drill-down condition.
        assertEquals(Arrays.asList("1/period/10/100", "2/period/11/122"),
                table(run(null, null, null), END).stream().filter(r -> r.contains("/period/")).collect(java.util.stream.Collectors.toList()));
        // New model (cal_new_balance = 1): cal_bal rows, cal_balance is left out.
        String out = run(null, JSON.parseObject("{\"cal_bal\":["
                + "{\"id\":901,\"calorg\":{\"id\":100},\"costaccount\":{\"id\":200},\"material\":{\"id\":1001},"
                + "\"warehouse\":{\"id\":301,\"number\":\"W1\"},\"ownertype\":\"bos_org\",\"accounttype\":\"A\",\"period\":202312,\"endperiod\":999912,"
                + "\"baseqty\":8,\"actualcost\":96}]}"),
                JSON.parseObject("{\"t_cal_dbparam\":[{\"fkey\":\"cal_new_balance\",\"fvalue\":\"1\"}]}"));
        // The cal_bal row opens January at 8/96. The bills then give 13/156, 9/112 and 9/118.
        // February opens again from the cal_bal row at 8/96, not from January's 9/118.
        assertEquals(Arrays.asList("1/period/8/96", "1/cal_costrecord_subentity/13/156", "1/cal_costrecord_subentity/9/112",
                "1/cal_costadjust_subentity/9/118", "1/period_all/9/118", "1/total/9/118",
                "2/period/8/96", "2/period_all/8/96", "2/total/8/96"), table(out, END));
    }

    @Test
    public void periodWithoutMovementKeepsItsOpeningBalance() throws Exception {
        // Nothing moves in March: its opening is the balance row of January's end (period 202401 <
        // 202403 <= endperiod), and it closes with the same.
        String out = run(JSON.parseObject("{\"endperiod\":{\"id\":2403}}"), null, null);
        // January and February take the first nine rows (six and three), so rows 9 to 11 are
        // March's opening, period_all and total.
        assertEquals(Arrays.asList("3/period/11/122", "3/period_all/11/122", "3/total/11/122"),
                table(out, END).subList(9, 12));
    }

    @Test
    public void materialRangeThatNoMaterialFallsIntoGivesNoRows() throws Exception {
        String out = run(JSON.parseObject("{\"mulmaterial\":[{\"id\":1999,\"number\":\"ZZ1\"}],\"materialto\":{\"id\":1998,\"number\":\"ZZ9\"}}"), null, null);
        // No row matches, so table finds "(0 rows)" right after the header and returns an empty
        // list.
        assertEquals(Arrays.asList(), table(out, END));
    }

    @Test
    public void onlySumRows() throws Exception {
        String out = run(JSON.parseObject("{\"onlyshowsumrow\":true}"), null, null);
        // Bill rows are dropped, but period_all and total still carry the period's end, 11/122.
        assertEquals(Arrays.asList("1/period/10/100", "1/period_all/11/122", "1/total/11/122",
                "2/period/11/122", "2/period_all/11/122", "2/total/11/122"), table(out, END));
    }

    @Test
    public void priceIsAmountOverQuantityAndZeroWithoutQuantity() throws Exception {
        // February: 11 go out for 120, leaving 0 pieces worth 2; the adjustment row moves an amount without quantity.
        String out = run(null, JSON.parseObject("{\"cal_costrecord\":[{\"id\":13,\"billno\":\"SO-002\",\"bookdate\":\"2024-02-10\","
                + "\"calbilltype\":\"OUT\",\"billstatus\":\"C\",\"issplitcreate\":false,\"isinitbill\":false,\"costaccount\":{\"id\":200},"
                + "\"calorg\":{\"id\":100},\"period\":202402,\"entry\":[{\"id\":131,"
                + "\"material\":{\"id\":1001},\"warehouse\":{\"id\":301,\"number\":\"W1\"},\"ownertype\":\"bos_org\",\"accounttype\":\"A\",\"baseqty\":11,\"actualcost\":120}]}]}"),
                null);
        // SO-002 issues 11 for 120 from February's 11/122, leaving 0/2 with an end price of 0. Its
        // out price is 120 / 11 = 10.9090909091. CA-001 has no out quantity, so its out price is
        // 0, and its end price is 122 / 11.
        assertEquals(Arrays.asList("CA-001/0/0/0/6/11/11.0909090909/122", "SO-002/11/10.9090909091/120/0/0/0/2"),
                table(out, "billno", "periodoutqty", "periodoutprice", "periodoutamount", "periodinamount", "periodendqty",
                        "periodendprice", "periodendamount").stream().filter(r -> r.startsWith("CA-") || r.startsWith("SO-002"))
                        .collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void initialBillOfThePeriodsYearCountsInTheYearTotal() throws Exception {
        // The initial bill's period is a bd_period reference (id 2401, not yyyymm): its year-to-date in 50 / 600 joins the year total.
        String out = run(JSON.parseObject("{\"showyeartotal\":true}"), JSON.parseObject("{\"cal_initbill\":[{\"id\":81,\"billno\":\"IB-1\","
                + "\"billstatus\":\"C\",\"costaccount\":{\"id\":200},\"calorg\":{\"id\":100},\"currency\":{\"id\":1},\"period\":{\"id\":2401,"
                + "\"periodyear\":2024,\"periodnumber\":1},\"entryentity\":[{\"id\":811,\"material\":{\"id\":1001},\"warehouse\":{\"id\":301,"
                + "\"number\":\"W1\"},\"ownertype\":\"bos_org\",\"accounttype\":\"A\",\"yearinqty\":50,\"yearinactualcost\":600}]}]}"), null);
        // The year total through February is January's in 5/66 plus the initial bill's 50/600,
        // which gives 55/666.
        assertEquals(Arrays.asList("2/year_total/55/666"), table(out, "period", "bizentityobject", "periodinqty", "periodinamount").stream()
                .filter(r -> r.contains("year_total")).collect(java.util.stream.Collectors.toList()));
    }
}
