package kd.fi.cal.report.newreport.stockagelrpt;

import static kd.fi.cal.report.newreport.stockagedetaillrpt.StockAgeDetailHost.column;
import static kd.fi.cal.report.newreport.stockagedetaillrpt.StockAgeDetailHost.rows;
import static kd.fi.cal.report.newreport.stockagelrpt.StockAgeHost.docs;
import static kd.fi.cal.report.newreport.stockagelrpt.StockAgeHost.example;
import static kd.fi.cal.report.newreport.stockagelrpt.StockAgeHost.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * The rules of the stock age: the balance at the end date is spread first in, first out over the
 * receipts of the age groups (newest group first), the oldest group takes the rest; amounts follow
 * the balance's unit price.
 */
public class StockAgeRulesTest {

    /**
     * The query sets the end date, adds a third group of 30 days on row 1, and queries. This gives
     * groups of 0–30 days, 31–60 days, and older.
     */
    private static final String[] QUERY = {"{\"do\":\"set\",\"field\":\"enddate\",\"value\":\"2024-03-31\"}",
        "{\"do\":\"set\",\"field\":\"intervaldays\",\"value\":30,\"row\":1}", "{\"do\":\"query\"}"};

    /**
     * The first row is the material row. The total row follows it.
     */
    private static Map<String, String> firstRow(JSONObject input) throws Exception {
        return rows(run(input)).get(0);
    }

    /**
     * Joins the three groups' values for one suffix ("qty" or "amount") with spaces.
     */
    private static String ranges(Map<String, String> row, String suffix) {
        return row.get("range0" + suffix) + " " + row.get("range1" + suffix) + " " + row.get("range2" + suffix);
    }

    @Test
    public void aReceiptOnlyPartlyInStockFillsItsGroupWithTheRest() throws Exception {
        // One more issue of 5 on 03-25: the balance of 25 keeps the 10 of 03-20 and 15 of the 18
        // received in the second group; nothing is older.
        JSONObject input = example(QUERY);
        // The issue at index 4 is copied through a JSON round trip, so editing the copy leaves the
        // original issue unchanged.
        JSONObject issue = JSON.parseObject(docs(input, "cal_costrecord_subentity").getJSONObject(4).toJSONString());
        // The copy gets a new id so it is stored as a separate record.
        issue.put("id", 17);
        issue.put("bookdate", "2024-03-25");
        issue.getJSONArray("entry").getJSONObject(0).put("baseqty", 5);
        issue.getJSONArray("entry").getJSONObject(0).put("actualcost", 60);
        docs(input, "cal_costrecord_subentity").add(issue);
        Map<String, String> row = firstRow(input);
        // The balance becomes 30 - 5 = 25, with an amount of 357.22 - 60 = 297.22.
        assertEquals("25", row.get("baseqty"));
        assertEquals("297.22", row.get("amount"));
        // Group 0 keeps its 10. Group 1 needs only 25 - 10 = 15 of its 18, so nothing is left for
        // group 2.
        assertEquals("10 15 0", ranges(row, "qty"));
        // 297.22 / 25 = 11.8888 a unit
        assertEquals("118.8880000000 178.3320000000 0E-10", ranges(row, "amount"));
    }

    @Test
    public void aReturnIsAReceiptOnItsDate() throws Exception {
        // The return of 3 (an out bill of -3) moved to 03-10 counts in the newest group.
        JSONObject input = example(QUERY);
        // Index 3 is the return.
        docs(input, "cal_costrecord_subentity").getJSONObject(3).put("bookdate", "2024-03-10");
        // The return now falls in March, so the February balance no longer includes it. 33 + 10 -
        // 16 + 3 still gives 30 at 03-31.
        docs(input, "cal_balance").getJSONObject(0).put("periodendqty", 33);
        docs(input, "cal_balance").getJSONObject(0).put("periodendactualcost", 376);
        Map<String, String> row = firstRow(input);
        assertEquals("30 357.22", row.get("baseqty") + " " + row.get("amount"));
        // Group 0 now holds 10 + 3 = 13. Group 1 keeps 15, and 2 are older.
        assertEquals("13 15 2", ranges(row, "qty"));
    }

    @Test
    public void anInitialBillInTheGroupsIsAReceipt() throws Exception {
        // The initial bill of 10 dated 02-05 joins the 18 received in the second group, which then
        // holds all the 20 not received in March.
        JSONObject input = example(QUERY);
        docs(input, "cal_initbill").getJSONObject(0).put("bookdate", "2024-02-05");
        // Group 1 now has 15 + 3 + 10 = 28 received, more than the 20 needed, so group 1 takes all
        // 20 and group 2 gets nothing.
        assertEquals("10 20 0", ranges(firstRow(input), "qty"));
    }

    @Test
    public void theLastGroupTakesTheRestOfTheBalance() throws Exception {
        // With the receipt of 02-10 and the return of 02-20 moved to January, the second group has
        // no receipt and all but the 10 of 03-20 is older.
        JSONObject input = example(QUERY);
        // Index 2 is the receipt of 02-10 and index 3 is the return.
        docs(input, "cal_costrecord_subentity").getJSONObject(2).put("bookdate", "2024-01-15");
        docs(input, "cal_costrecord_subentity").getJSONObject(3).put("bookdate", "2024-01-16");
        Map<String, String> row = firstRow(input);
        assertEquals("10 0 20", ranges(row, "qty"));
        // Group 2 takes 357.22 - 119.0733333330 = 238.1466666670.
        assertEquals("119.0733333330 0 238.1466666670", ranges(row, "amount"));
    }

    @Test
    public void standardCostOrgsValueTheBalanceAtTheStandardPrice() throws Exception {
        // Books of account type D in an org whose balance holds no differences: the balance is
        // priced at the material's standard cost for its warehouse dimension (7 + 5), not the
        // material-level 9 nor the booked 409 / 36.
        JSONObject input = example(QUERY);
        for (int i = 0; i < docs(input, "cal_costrecord_subentity").size(); i++) {
            // Every record entry and the balance are switched to account type D.
            docs(input, "cal_costrecord_subentity").getJSONObject(i).getJSONArray("entry").getJSONObject(0).put("accounttype", "D");
        }
        docs(input, "cal_balance").getJSONObject(0).put("accounttype", "D");
        // This record links book 200 and organisation 100 to cost type 700.
        input.getJSONObject("data").put("cal_bd_costtypeorg", JSON.parseArray("[{\"id\":1,\"costaccount\":{\"id\":200},\"calorg\":{\"id\":100},"
                + "\"storageorgunit\":{\"id\":100},\"costtype\":{\"id\":700},\"bizstatus\":\"1\",\"effectdate\":\"2020-01-01\",\"invaliddate\":\"2099-12-31\"}]"));
        String info = "{\"costtype\":{\"id\":700},\"material\":{\"id\":1001},\"effectdate\":\"2024-01-01\",\"expdate\":\"2099-12-31\",\"enable\":\"1\",\"status\":\"C\",";
        // The first cost record is keyed to warehouse 301 and has elements of 7 and 5. The second
        // is a material-level record with a single element of 9.
        input.getJSONObject("data").put("cad_matcostinfo", JSON.parseArray("[" + info + "\"id\":1,\"keycol\":\"warehouse:301\",\"entryentity\":"
                + "[{\"standardcost\":7,\"element\":{\"id\":1}},{\"standardcost\":5,\"element\":{\"id\":2}}]}," + info
                + "\"id\":2,\"keycol\":\"1\",\"entryentity\":[{\"standardcost\":9,\"element\":{\"id\":1}}]}]"));
        Map<String, String> row = firstRow(input);
        // The price is 7 + 5 = 12, so 30 × 12 = 360.00 and the groups are 10, 18 and 2 × 12.
        assertEquals("30 360.00", row.get("baseqty") + " " + row.get("amount"));
        assertEquals("120.0000000000 216.0000000000 24.0000000000", ranges(row, "amount"));
    }

    @Test
    public void costAdjustmentsAndDifferencesOfThePeriodChangeTheAmount() throws Exception {
        // An adjustment of 12 on 03-15 counts, one of 100 on 02-15 is in the February balance; the
        // standard cost difference of 6 counts only where the org's balance holds differences.
        JSONObject input = example(QUERY);
        // The bill text stops inside the entry. Each use closes it with its own adjustamt, id and
        // bookdate.
        String bill = "{\"billstatus\":\"C\",\"isupdatecost\":\"1\",\"difftype\":\"B\",\"costaccount\":{\"id\":200},\"calorg\":{\"id\":100},"
                + "\"storageorgunit\":{\"id\":100},\"localcurrency\":{\"id\":1},\"entryentity\":[{\"material\":{\"id\":1001,\"number\":\"M1\",\"modelnum\":\"10x10\"},"
                + "\"warehouse\":{\"id\":301},\"baseunit\":{\"id\":401},\"accounttype\":\"A\",\"invtype\":{\"id\":91,\"isforwardamount\":true},\"ownertype\":\"bos_org\",\"owner\":{\"id\":100},";
        input.getJSONObject("data").put("cal_costadjustbill", JSON.parseArray("[" + bill + "\"adjustamt\":12}],\"id\":31,\"bookdate\":\"2024-03-15\"},"
                + bill + "\"adjustamt\":100}],\"id\":32,\"bookdate\":\"2024-02-15\"}]"));
        input.getJSONObject("data").put("cal_stdcostdiffbill", JSON.parseArray("[" + bill + "\"adjustamt\":6}],\"id\":41,\"bookdate\":\"2024-03-16\"}]"));
        Map<String, String> row = firstRow(input);
        // Only the March adjustment counts: 357.22 + 12 = 369.22. Group 0 is 10 × 12.3073333333 =
        // 123.0733333330, group 1 is 18 × that = 221.5319999994, and group 2 takes the remaining
        // 24.6146666676.
        assertEquals("30 369.22", row.get("baseqty") + " " + row.get("amount"));
        assertEquals("123.0733333330 221.5319999994 24.6146666676", ranges(row, "amount"));

        // With iscontaindiffer set for organisation 100, the difference of 6 also counts: 369.22 +
        // 6 = 375.22.
        input.getJSONObject("data").put("cal_appparam", JSON.parseArray("[{\"id\":2,\"org\":{\"id\":100},\"iscontaindiffer\":true}]"));
        assertEquals("375.22", firstRow(input).get("amount"));
    }

    @Test
    public void aFilterGridConditionKeepsTheRowsItMatches() throws Exception {
        // Lot L1 on every record: lot = L1 shows the whole balance, lot = L2 nothing.
        JSONObject input = example(QUERY);
        for (int i = 0; i < docs(input, "cal_costrecord_subentity").size(); i++) {
            docs(input, "cal_costrecord_subentity").getJSONObject(i).getJSONArray("entry").getJSONObject(0).put("lot", "L1");
        }
        for (int i = 0; i < docs(input, "cal_balance").size(); i++) {
            docs(input, "cal_balance").getJSONObject(i).put("lot", "L1");
        }
        // %s is replaced with the lot to match.
        String condition = "{\"filterRow\":[{\"fieldName\":\"lot\",\"compareType\":\"EQUAL\",\"value\":[{\"value\":\"%s\"}],\"logic\":\"0\"}]}";
        input.put("condition", JSON.parseObject(String.format(condition, "L1")));
        // The first run gets a round-trip copy, so nothing it changes in the object reaches the
        // input used for the L2 run.
        Map<String, String> row = firstRow(JSON.parseObject(input.toJSONString()));
        assertEquals("30 357.22 10 18 2", row.get("baseqty") + " " + row.get("amount") + " " + ranges(row, "qty"));
        input.put("condition", JSON.parseObject(String.format(condition, "L2")));
        // No record has lot L2, so no rows are printed at all.
        assertTrue(rows(run(input)).isEmpty());
    }

    @Test
    public void showsAgeDaysWithinTheRetrospectRange() throws Exception {
        JSONObject input = example("{\"do\":\"set\",\"field\":\"enddate\",\"value\":\"2024-03-31\"}",
                "{\"do\":\"set\",\"field\":\"showagetype\",\"value\":\"showagedays\"}",
                "{\"do\":\"set\",\"field\":\"retrospectdays\",\"value\":60}", "{\"do\":\"query\"}");
        String out = run(input);
        // Age days are counted to 03-31: 11 for 03-20, 40 for the return of 02-20, and 50 for
        // 02-10. The 2 from 01-10 are beyond 60 days and fall into the open "60天及以上" row.
        assertEquals(Arrays.asList("11天", "40天", "50天", "60天及以上", "null"), column(rows(out), "interrangestr"));
        assertEquals(Arrays.asList("10", "3", "15", "2", "30"), column(rows(out), "interrangeqty"));
    }

    @Test
    public void verifyQueryRefusesBooksItCannotQueryTogether() throws Exception {
        JSONObject input = example(QUERY);
        // With no period control documents, the book has no enabled accounting period, and
        // verifyQuery refuses the query.
        input.getJSONObject("data").put("cal_sysctrlentity", JSON.parseArray("[]"));
        String out = run(input);
        assertTrue(out, out.contains("{\"action\":\"tip\",\"message\":\"该成本账簿未启用核算期间。\"}"));
        assertTrue(out, out.contains("== query refused by verifyQuery"));

        input = example("{\"do\":\"set\",\"field\":\"mulcostaccount\",\"value\":[200,201]}", "{\"do\":\"query\"}");
        // The copy of book 200 becomes book 201 with a different policy, period type 6.
        JSONObject other = JSON.parseObject(docs(input, "cal_bd_costaccount").getJSONObject(0).toJSONString());
        other.put("id", 201);
        other.put("calpolicy", JSON.parseObject("{\"id\":301,\"currency\":{\"id\":1},\"periodtype\":{\"id\":6}}"));
        docs(input, "cal_bd_costaccount").add(other);
        out = run(input);
        // Books with different period types cannot be queried together.
        assertTrue(out, out.contains("{\"action\":\"tip\",\"message\":\"所选的期间类型不一致，不能同时选择。\"}"));
    }
}
