package kd.fi.cal.report.newreport.stockdetaildailyrpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.ReportHost;
import kd.bos.orm.impl.MemoryStore;

/**
 * The stock detail daily report opened by the host with its parameter JSON (no form plugin), on the
 * test input: balance before March 2024, receipts, issues, a cost adjustment and a standard cost difference in March.
 */
public class StockDetailDailyRptTest {

    @Test
    public void queryGivesOpeningEachRecordRunningBalanceAndSubtotal() throws Exception {
        String out = run("2024-03-10");
        assertTrue(out, out.contains("shown columns: calorg, costaccount, material,") && out.contains("(11 rows)"));
        // material | line | in qty | in amount | out qty | out amount | end qty | end amount
        assertEquals(Arrays.asList(
                "1|期初余额|0|0|null|null|120|1200",
                "1|CR-002|0|0|30|300|90|900",
                "1|CR-003|50|550|0|0|140|1450",
                "1|ADJ-001|0|60|0|0|140|1510",
                "1|小计|50|610|30|300|140|1510"), lines(out, "1"));
        assertEquals(Arrays.asList(
                "2|期初余额|0|0|null|null|40|800",
                "2|CR-004|0|0|10|200|30|600",
                "2|STD-001|0|15|0|0|30|615",
                "2|小计|0|15|10|200|30|615"), lines(out, "2"));
    }

    @Test
    public void materialWithoutMovementKeepsItsBalance() throws Exception {
        assertEquals(Arrays.asList("3|期初余额|0|0|null|null|5|50", "3|小计|0|0|0|0|5|50"), lines(run("2024-03-10"), "3"));
    }

    @Test
    public void beginBalanceIsTheBalanceCarriedFromThePeriodBefore() throws Exception {
        // the cal_balance row of 202402..999912 (100), not the one that ended in 202402 (70)
        List<String> m1 = lines(run("2024-03-01"), "1");
        assertEquals("1|期初余额|0|0|null|null|100|1000", m1.get(0));
        assertEquals("1|CR-001|20|200|0|0|120|1200", m1.get(1));
        assertEquals("1|小计|70|810|30|300|140|1510", m1.get(m1.size() - 1));
    }

    @Test
    public void rangeStartingMidPeriodFoldsEarlierRecordsIntoTheOpening() throws Exception {
        List<String> m1 = lines(run("2024-03-13"), "1");
        assertEquals(Arrays.asList(
                "1|期初余额|0|0|null|null|90|900",
                "1|CR-003|50|550|0|0|140|1450",
                "1|ADJ-001|0|60|0|0|140|1510",
                "1|小计|50|610|0|0|140|1510"), m1);
    }

    private static String run(String beginDate) throws Exception {
        MemoryStore.clear();
        MemoryStore.load(JSON.parseObject(read("data/stockdetaildaily_rpt.json")));
        JSONObject input = JSON.parseObject(read("stockdetaildailyrpt/input.json"));
        input.getJSONObject("open").getJSONObject(StockDetailDailyRptParam.class.getName()).put("beginDate", beginDate);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ReportHost(input, new PrintStream(out, true, "UTF-8")).run();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The printed rows of one material: material, bill number (or row name), in, out and end figures. */
    private static List<String> lines(String out, String material) {
        String[] lines = out.split("\n");
        List<String> header = null;
        List<String> result = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith("calorg | ")) {
                header = Arrays.asList(line.split(" \\| "));
            } else if (header != null && line.contains(" | ")) {
                List<String> v = Arrays.asList(line.split(" \\| ", -1));
                if (!material.equals(v.get(header.indexOf("material")))) {
                    continue;
                }
                String name = v.get(header.indexOf("billno"));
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
            return s.useDelimiter("\\A").next();
        }
    }
}
