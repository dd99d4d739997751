/*
 * Runs the stock detail daily report through ReportHost and checks its printed rows. Every run
 * first clears MemoryStore, loads three settings resources and empties t_cal_dbparam. It then runs
 * the host on a JSON input and captures what it prints. run(String) sets beginDate in the
 * example's parameter and delegates to run(JSONObject), and lines() condenses one material's
 * printed rows to "material|bill|in qty|in amount|out qty|out amount|end qty|end amount". The
 * drill-down tests run the cost gather report first and parse the showForm action its hyperlink
 * prints. They then open the daily report with that action's formId and customParams over the same
 * documents.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.ReportHost;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.MemoryStore;

/**
 * The stock detail daily report opened by the host with its parameter JSON (no form plugin), on the
 * example input: balance before March 2024, receipts, issues, a cost adjustment and a standard cost difference in March.
 */
public class StockDetailDailyRptTest {

    /**
     * From 2024-03-10, material 1 opens at 120/1200. CR-002 issues 30/300, leaving 90/900. CR-003
     * receives 50/550, giving 140/1450. ADJ-001 adds 60 to the amount only, giving 140/1510. The
     * subtotal's in amount is 550 + 60 = 610.
     */
    @Test
    public void queryGivesOpeningEachRecordRunningBalanceAndSubtotal() throws Exception {
        String out = run("2024-03-10");
        // 11 rows are five for material 1, four for material 2 and two for material 3.
        assertTrue(out, out.contains("shown columns: calorg, costaccount, material,") && out.contains("(11 rows)"));
        // material | line | in qty | in amount | out qty | out amount | end qty | end amount
        assertEquals(Arrays.asList(
                "1|期初余额|0|0|null|null|120|1200",
                "1|CR-002|0|0|30|300|90|900",
                "1|CR-003|50|550|0|0|140|1450",
                "1|ADJ-001|0|60|0|0|140|1510",
                "1|小计|50|610|30|300|140|1510"), lines(out, "1"));
        // STD-001, the standard cost difference, changes only the amount: 600 + 15 = 615 at an
        // unchanged 30 pieces. The opening row prints null, not 0, in its out columns.
        assertEquals(Arrays.asList(
                "2|期初余额|0|0|null|null|40|800",
                "2|CR-004|0|0|10|200|30|600",
                "2|STD-001|0|15|0|0|30|615",
                "2|小计|0|15|10|200|30|615"), lines(out, "2"));
    }

    @Test
    public void opensOnTheParameterTheCostGatherDrillDownPrints() throws Exception {
        JSONObject gather = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/cal_stock_costgather_rpt.json")), StandardCharsets.UTF_8));
        // The gather report is set to start on 2024-01-10, queried, and then its material
        // hyperlink is clicked on row 0.
        gather.put("actions", JSON.parseArray("[{\"do\": \"set\", \"field\": \"startdate\", \"value\": \"2024-01-10\"},"
                + " {\"do\": \"query\"}, {\"do\": \"hyperlink\", \"field\": \"material\", \"row\": 0}]"));
        String out = run(gather);
        // the gather's row of material 1: begin 110 / 1110, in 20 / 252, out 30 / 330, end 100 / 1032
        assertTrue(out, out.contains("200 | 100 | 1 | 9 | 1 | M001 | 2mm | 2 | 110 | 1110 | 20 | 252 | 30 | 330 |"));
        // The printed hyperlink action is the JSON object from the first '{' after the marker to
        // the end of that line.
        String line = out.substring(out.indexOf("[hyperlink material]"));
        JSONObject shown = JSON.parseObject(line.substring(line.indexOf('{'), line.indexOf('\n')));
        // The daily input reuses the gather's documents and opens on the form and custom
        // parameters the hyperlink printed, then queries.
        JSONObject daily = new JSONObject();
        daily.put("data", gather.getJSONObject("data"));
        daily.put("form", shown.getString("formId"));
        daily.put("open", shown.getJSONObject("customParams"));
        daily.put("actions", JSON.parseArray("[{\"do\": \"query\"}]"));
        // Material 1 opens at 110/1110. CR-002 receives 20/240, giving 130/1350. CR-004 issues
        // 30/330, giving 100/1020. ADJ-001 adds 12, giving 100/1032. The subtotal matches the
        // gather row's in 20/252 and out 30/330.
        assertEquals(Arrays.asList(
                "1|期初余额|0|0|null|null|110|1110",
                "1|CR-002|20|240|0|0|130|1350",
                "1|CR-004|0|0|30|330|100|1020",
                "1|ADJ-001|0|12|0|0|100|1032",
                "1|小计|20|252|30|330|100|1032"), lines(run(daily), "1"));
    }

    @Test
    public void drillDownOnAWarehouseRowKeepsToThatWarehouse() throws Exception {
        JSONObject gather = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/cal_stock_costgather_rpt.json")), StandardCharsets.UTF_8));
        // The first entry of the fourth cost record is moved to warehouse 31, and a bd_warehouse
        // document with that id is added.
        gather.getJSONObject("data").getJSONArray("cal_costrecord").getJSONObject(3).getJSONArray("entry").getJSONObject(0).put("warehouse", JSON.parseObject("{\"id\": 31}"));
        gather.getJSONObject("data").put("bd_warehouse", JSON.parseArray("[{\"id\": 31, \"number\": \"W31\"}]"));
        // With warehouse among the shown key columns, the gather splits material 1 by warehouse,
        // so row 2 is its warehouse 31 row.
        gather.getJSONObject("values").put("showkeycols", "calorg,costaccount,material,warehouse");
        gather.put("actions", JSON.parseArray("[{\"do\": \"set\", \"field\": \"startdate\", \"value\": \"2024-01-10\"},"
                + " {\"do\": \"query\"}, {\"do\": \"hyperlink\", \"field\": \"material\", \"row\": 2}]"));
        String out = run(gather);
        // the gather's row of material 1 in warehouse 31: only CR-004's issue, end -30 / -330
        assertTrue(out, out.contains("200 | 100 | 1 | 100 | 31 | 9 | 1 | M001 | 2mm | 2 | 0 | 0 | 0 | 0 | 30 | 330 |"));
        String line = out.substring(out.indexOf("[hyperlink material]"));
        JSONObject shown = JSON.parseObject(line.substring(line.indexOf('{'), line.indexOf('\n')));
        JSONObject daily = new JSONObject();
        daily.put("data", gather.getJSONObject("data"));
        daily.put("form", shown.getString("formId"));
        daily.put("open", shown.getJSONObject("customParams"));
        daily.put("actions", JSON.parseArray("[{\"do\": \"query\"}]"));
        // The drill-down keeps only warehouse 31. Material 1 therefore opens at 0/0, and the
        // single issue drives it to -30/-330.
        assertEquals(Arrays.asList(
                "1|期初余额|0|0|null|null|0|0",
                "1|CR-004|0|0|30|330|-30|-330",
                "1|小计|0|0|30|330|-30|-330"), lines(run(daily), "1"));
    }

    @Test
    public void materialRangeThatNoMaterialFallsIntoGivesNoRows() throws Exception {
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/cal_stock_detail_daily_rpt.json")), StandardCharsets.UTF_8));
        // The report parameter sits in "open" under the parameter class's fully qualified name.
        JSONObject param = input.getJSONObject("open").getJSONObject(StockDetailDailyRptParam.class.getName());
        // This gives a material range whose bounds no material of the example falls between.
        param.put("materialFrom", JSON.parseArray("[{\"id\": 1999, \"number\": \"ZZ1\"}]"));
        param.put("materialTo", JSON.parseObject("{\"id\": 1998, \"number\": \"ZZ9\"}"));
        String out = run(input);
        assertTrue(out, out.contains("(0 rows)"));
    }

    @Test
    public void materialWithoutMovementKeepsItsBalance() throws Exception {
        // A material without records still prints its opening row and a subtotal, with 0 rather
        // than null in the out columns.
        assertEquals(Arrays.asList("3|期初余额|0|0|null|null|5|50", "3|小计|0|0|0|0|5|50"), lines(run("2024-03-10"), "3"));
    }

    @Test
    public void beginBalanceIsTheBalanceCarriedFromThePeriodBefore() throws Exception {
        // the cal_balance row of 202402..999912 (100), not the one that ended in 202402 (70)
        List<String> m1 = lines(run("2024-03-01"), "1");
        // The opening is the balance row carried into March, 100/1000. At 2024-03-10 it becomes
        // 120 because CR-001's receipt is folded in.
        assertEquals("1|期初余额|0|0|null|null|100|1000", m1.get(0));
        assertEquals("1|CR-001|20|200|0|0|120|1200", m1.get(1));
        // The subtotal covers CR-001 (20/200), CR-003 (50/550) and ADJ-001 (60): in 70/810.
        assertEquals("1|小计|70|810|30|300|140|1510", m1.get(m1.size() - 1));
    }

    @Test
    public void rangeStartingMidPeriodFoldsEarlierRecordsIntoTheOpening() throws Exception {
        // From the 13th, CR-001 (+20/200) and CR-002 (-30/300) fold into the opening: 100 + 20 -
        // 30 = 90 and 1000 + 200 - 300 = 900. That leaves no out movement in the range.
        List<String> m1 = lines(run("2024-03-13"), "1");
        assertEquals(Arrays.asList(
                "1|期初余额|0|0|null|null|90|900",
                "1|CR-003|50|550|0|0|140|1450",
                "1|ADJ-001|0|60|0|0|140|1510",
                "1|小计|50|610|0|0|140|1510"), m1);
    }

    private static String run(String beginDate) throws Exception {
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/cal_stock_detail_daily_rpt.json")), StandardCharsets.UTF_8));
        // The example parameter object is changed in place before the run.
        input.getJSONObject("open").getJSONObject(StockDetailDailyRptParam.class.getName()).put("beginDate", beginDate);
        return run(input);
    }

    private static String run(JSONObject input) throws Exception {
        // Clearing MemoryStore ensures that each run sees only the three settings resources loaded
        // next and the input's own documents.
        MemoryStore.clear();
        for (String settings : new String[]{"data/stockdetaildaily_rpt.json", "data/stockcostgather_rpt.json", "data/cal_appparam.json"}) {
            MemoryStore.load(JSON.parseObject(read(settings)));
        }
        // t_cal_dbparam is emptied so that no parameter row set elsewhere changes the report's
        // behaviour.
        DB.execute(DBRoute.of("cal"), "delete from t_cal_dbparam");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The host runs the input's actions and prints to the buffer in UTF-8. The buffer is
        // decoded with the same charset.
        new ReportHost(input, new PrintStream(out, true, "UTF-8")).run();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The printed rows of one material: material, bill number (or row name), in, out and end figures. */
    private static List<String> lines(String out, String material) {
        String[] lines = out.split("\n");
        List<String> header = null;
        List<String> result = new ArrayList<>();
        for (String line : lines) {
            // A table header starts with "calorg | ". Each later header replaces the previous one,
            // so columns are looked up in the latest table.
            if (line.startsWith("calorg | ")) {
                header = Arrays.asList(line.split(" \\| "));
            } else if (header != null && line.contains(" | ")) {
                // The -1 limit keeps trailing empty cells, so values stay aligned with the
                // header's columns.
                List<String> v = Arrays.asList(line.split(" \\| ", -1));
                if (!material.equals(v.get(header.indexOf("material")))) {
                    continue;
                }
                String name = v.get(header.indexOf("billno"));
                // Opening and subtotal rows print billno as "null", so their bill type name (期初余额,
                // 小计) names the line instead.
                StringBuilder sb = new StringBuilder(material).append('|').append("null".equals(name) ? v.get(header.indexOf("billtypename")) : name);
                for (String f : new String[]{"periodinqty", "periodinamount", "periodoutqty", "periodoutamount", "periodendqty", "periodendamount"}) {
                    sb.append('|').append(v.get(header.indexOf(f)));
                }
                result.add(sb.toString());
            }
        }
        return result;
    }

    private static String read(String name) {
        InputStream in = StockDetailDailyRptTest.class.getClassLoader().getResourceAsStream(name);
        try (Scanner s = new Scanner(in, "UTF-8")) {
            // The "\A" delimiter matches only at the input's start, so next() returns the whole
            // resource as one token.
            return s.useDelimiter("\\A").next();
        }
    }
}
