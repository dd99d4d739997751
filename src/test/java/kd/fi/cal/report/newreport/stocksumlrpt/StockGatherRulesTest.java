package kd.fi.cal.report.newreport.stocksumlrpt;

import static kd.fi.cal.report.newreport.stocksumlrpt.StockGatherHost.FROM_JANUARY;
import static kd.fi.cal.report.newreport.stocksumlrpt.StockGatherHost.QUERY;
import static kd.fi.cal.report.newreport.stocksumlrpt.StockGatherHost.rows;
import static kd.fi.cal.report.newreport.stocksumlrpt.StockGatherHost.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.cal.report.newreport.stocksumlrpt.function.ChangeCostelementGroupReduceFunction;

/**
 * The branches the gather report rests on: balance model, period grouping, sum rows, quantity
 * and amount filters, excluded transfers and the query refusals.
 */
public class StockGatherRulesTest {

    private static final String[] QTY = {"material", "periodnumber", "periodbeginqty", "periodinqty", "periodoutqty", "periodendqty"};

    private static String values(String values) {
        return "{\"values\":" + values + "}";
    }

    @Test
    public void newBalanceModelReadsCalBal() throws Exception {
        String out;
        try {
            out = run("{\"sql\":{\"t_cal_dbparam\":[{\"fkey\":\"cal_new_balance\",\"fvalue\":\"1\"}]}}", FROM_JANUARY, QUERY);
        } finally {
            DB.execute(DBRoute.of("cal"), "delete from t_cal_dbparam where fkey = ?", new Object[]{"cal_new_balance"});
        }
        // the one cal_bal row of M1 (January, open-ended) is carried into February
        assertEquals(Arrays.asList("material=1001, periodnumber=202401, periodbeginqty=7, periodinqty=1, periodoutqty=2, periodendqty=6",
                "material=1001, periodnumber=202402, periodbeginqty=6, periodinqty=0, periodoutqty=0, periodendqty=6"), rows(out, 0, QTY));
        // the prices the balance block's grouping leaves out come back after the union: 60 / 6
        assertEquals("periodendprice=10.00000000000000000000", rows(out, 0, "periodendprice").get(1));
    }

    @Test
    public void groupByPeriodJoinsThePeriods() throws Exception {
        String out = run(values("{\"groupbyperiod\":true,\"calshowtotal\":true}"), FROM_JANUARY, QUERY);
        // begin of January, receipts and issues of both months, end of February; the totals sum
        // the materials (6 all periods, 7 grand total)
        assertEquals(Arrays.asList("material=1001, periodnumber=202401-202402, periodbeginqty=10, periodinqty=9, periodoutqty=9, periodendqty=10, linetype=0",
                "material=1001, periodnumber=202401-202402, periodbeginqty=10, periodinqty=9, periodoutqty=9, periodendqty=10, linetype=3",
                "material=1002, periodnumber=202401-202402, periodbeginqty=20, periodinqty=0, periodoutqty=8, periodendqty=12, linetype=0",
                "material=1002, periodnumber=202401-202402, periodbeginqty=20, periodinqty=0, periodoutqty=8, periodendqty=12, linetype=3",
                "material=0, periodnumber=null, periodbeginqty=30, periodinqty=9, periodoutqty=17, periodendqty=22, linetype=6",
                "material=0, periodnumber=null, periodbeginqty=30, periodinqty=9, periodoutqty=17, periodendqty=22, linetype=7"),
                rows(out, 0, "material", "periodnumber", "periodbeginqty", "periodinqty", "periodoutqty", "periodendqty", "linetype"));
    }

    @Test
    public void materialGroupRowsAndTotals() throws Exception {
        String out = run(values("{\"showkeycols\":\"calorg,costaccount,material,group\",\"materialgroupstandard\":730148448254487552}"),
                QUERY);
        // February: both materials in group G1 (501), its subtotal (3) and the period total (4)
        assertEquals(Arrays.asList("material=1002, mgid1=501, periodendqty=12, linetype=0", "material=1001, mgid1=501, periodendqty=10, linetype=0",
                "material=0, mgid1=501, periodendqty=22, linetype=3", "material=0, mgid1=0, periodendqty=22, linetype=4",
                "material=0, mgid1=0, periodendqty=0, linetype=5", "material=0, mgid1=0, periodendqty=22, linetype=6"),
                rows(out, 0, "material", "mgid1", "periodendqty", "linetype"));
    }

    @Test
    public void materialWithoutGroupAndSubgroupSubtotals() throws Exception {
        // M1 is in G11, a subgroup of G1; M2 has no group: it keeps its row (group ids 0) and counts in
        // the period total, and each subtotal follows the rows of its subgroups.
        String std = "\"standard\":{\"id\":730148448254487552}";
        String data = "{\"bd_materialgroup\":[{\"id\":501,\"number\":\"G1\",\"longnumber\":\"G1\"," + std + "},"
                + "{\"id\":511,\"number\":\"G11\",\"longnumber\":\"G1!G11\"," + std + "}],\"bd_materialgroupdetail\":[{\"id\":601," + std
                + ",\"group\":{\"id\":511,\"number\":\"G11\",\"longnumber\":\"G1!G11\"},\"material\":{\"id\":1001}}]}";
        String out = run("{\"data\":" + data + ",\"values\":{\"showkeycols\":\"calorg,costaccount,material,group\","
                + "\"materialgroupstandard\":730148448254487552,\"level\":2}}", QUERY);
        assertEquals(Arrays.asList("material=1002, mgid1=0, mgid2=0, periodendqty=12, linetype=0",
                "material=1001, mgid1=501, mgid2=511, periodendqty=10, linetype=0", "material=0, mgid1=501, mgid2=511, periodendqty=10, linetype=3",
                "material=0, mgid1=501, mgid2=0, periodendqty=10, linetype=3", "material=0, mgid1=0, mgid2=0, periodendqty=22, linetype=4"),
                rows(out, 0, "material", "mgid1", "mgid2", "periodendqty", "linetype").subList(0, 5));
    }

    @Test
    public void yearTotalTakesTheInitialBillOfItsOwnBook() throws Exception {
        // initial bills of 2024: 4 received in book 200, 7 in book 201 of organisation 101
        String bill = "{\"id\":%d,\"costaccount\":{\"id\":%d},\"calorg\":{\"id\":%d},\"period\":{\"id\":2401,\"periodyear\":2024},"
                + "\"entryentity\":[{\"ownertype\":\"bos_org\",\"material\":{\"id\":1001},\"yearinqty\":%d,\"yearincost\":0,\"yearissueqty\":0,\"yearissuecost\":0}]}";
        String bills = "[" + String.format(bill, 71, 200, 100, 4) + "," + String.format(bill, 72, 201, 101, 7) + "]";
        String out = run("{\"data\":{\"cal_initbill\":" + bills + "},\"values\":{\"sumkeycols\":\"material\"}}",
                "{\"do\":\"set\",\"field\":\"mulcalorg\",\"value\":[100,101]}", "{\"do\":\"set\",\"field\":\"mulcostaccount\",\"value\":[200,201]}",
                FROM_JANUARY, QUERY);
        // book 200: the January and February receipts 5 + 4 and its own bill's 4
        assertEquals(Arrays.asList("costaccount=200, periodinqty=13, linetype=5"),
                rows(out, 0, "costaccount", "periodinqty", "linetype").stream().filter(r -> r.endsWith("linetype=5"))
                        .collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void sumRowsAndOnlySumRows() throws Exception {
        String sumRows = "{\"sumkeycols\":\"material\",\"onlyshowsumrow\":true}";
        String out = run(values(sumRows), FROM_JANUARY, QUERY);
        // material subtotals (3), period totals (4), the year total (5) and the all-period total (6)
        assertEquals(Arrays.asList("material=1001, periodnumber=202401, periodendqty=12, linetype=3",
                "material=1002, periodnumber=202401, periodendqty=20, linetype=3", "material=0, periodnumber=202401, periodendqty=32, linetype=4",
                "material=1001, periodnumber=202402, periodendqty=10, linetype=3", "material=1002, periodnumber=202402, periodendqty=12, linetype=3",
                "material=0, periodnumber=202402, periodendqty=22, linetype=4", "material=0, periodnumber=2024, periodendqty=0, linetype=5",
                "material=0, periodnumber=, periodendqty=22, linetype=6"), rows(out, 0, "material", "periodnumber", "periodendqty", "linetype"));
    }

    @Test
    public void quantityAndAmountFilters() throws Exception {
        // no movement in January for M2: hidden when rows without receipts and issues are not shown
        String out = run(values("{\"noshowzeroinout\":true}"), FROM_JANUARY, QUERY);
        assertEquals(Arrays.asList("material=1001, periodnumber=202401", "material=1001, periodnumber=202402",
                "material=1002, periodnumber=202402"), rows(out, 0, "material", "periodnumber"));
        // end amount less than 0 (D) keeps nothing; end quantity not 0 (B) keeps both (A: = 0, C: > 0)
        out = run(values("{\"amountshowcondition\":\"D\"}"), FROM_JANUARY, QUERY);
        assertEquals(Arrays.asList(), rows(out, 0, "material"));
        out = run(values("{\"qtyshowcondition\":\"B\",\"groupbyperiod\":true}"), FROM_JANUARY, QUERY);
        assertEquals(Arrays.asList("material=1001", "material=1002"), rows(out, 0, "material"));
    }

    @Test
    public void excludedTransfersLeaveReceiptsAndIssues() throws Exception {
        // the January transfer of 2 M1 from W1 to W2 is neither a receipt nor an issue of the book
        String out = run(values("{\"mulnojoinsumrange\":\"A\",\"mulbeginconoutnoindata\":true}"), FROM_JANUARY, QUERY);
        assertEquals(Arrays.asList("material=1001, periodnumber=202401, periodbeginqty=10, periodinqty=3, periodoutqty=1, periodendqty=12",
                "material=1002, periodnumber=202401, periodbeginqty=20, periodinqty=0, periodoutqty=0, periodendqty=20",
                "material=1001, periodnumber=202402, periodbeginqty=12, periodinqty=4, periodoutqty=6, periodendqty=10",
                "material=1002, periodnumber=202402, periodbeginqty=20, periodinqty=0, periodoutqty=8, periodendqty=12"), rows(out, 0, QTY));
    }

    @Test
    public void costElementRowsPassUnchangedWithoutQuantityColumns() {
        // only amount columns shown: the detail rows of a balance keep their amounts
        RowMeta meta = new RowMeta(new Field[]{new Field("periodendamount", DataType.BigDecimalType)});
        List<RowX> rows = Arrays.asList(new RowX(new Object[]{new BigDecimal(60)}), new RowX(new Object[]{new BigDecimal(40)}));
        List<RowX> collected = new ArrayList<>();
        new ChangeCostelementGroupReduceFunction(meta, Collections.<String>emptySet()).reduce(rows, collected::add);
        assertEquals(rows, collected);
    }

    @Test
    public void verifyQueryRefusals() throws Exception {
        String out = run(null, "{\"do\":\"set\",\"field\":\"mulcalorg\",\"value\":[]}", QUERY);
        assertTrue(out, out.contains("[query] {\"action\":\"tip\",\"message\":\"请检查必录项。\"}"));
        out = run(null, "{\"do\":\"set\",\"field\":\"mulcostaccount\",\"value\":[200,202]}", QUERY);
        assertTrue(out, out.contains("[query] {\"action\":\"tip\",\"message\":\"所选的期间类型不一致，不能同时选择。\"}"));
        assertTrue(out, out.contains("== query refused by verifyQuery"));
    }
}
