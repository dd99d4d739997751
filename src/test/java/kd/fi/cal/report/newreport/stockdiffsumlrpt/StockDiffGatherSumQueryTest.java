/*
 * Runs the stock difference sum report from a classpath input with a single action. Before each
 * run it loads data/stockdiffsum_rpt.json and sets cal_newreport_export_querydata in t_cal_dbparam
 * to the given value. The tests then check the printed table text for query and export.
 */
package kd.fi.cal.report.newreport.stockdiffsumlrpt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.ReportHost;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.MemoryStore;

public class StockDiffGatherSumQueryTest {

    // material | periodinqty | periodindiff | periodoutqty | periodoutdiff | linetype, period 2024-02 only
    private static final String ROWS = "1 | 6 | 3.8 | 3 | 1.2 | 0\n2 | 5 | 1.5 | 8 | -1.2 | 0\nnull | 11 | 5.3 | 11 | 0.0 | 2\n(3 rows)";

    @Test
    public void queryGivesThePeriodDifferencesPerMaterial() throws Exception {
        // The query shows the rows even with the export parameter at "0".
        String out = run(input("query"), "0");
        assertTrue(out, out.contains("shown columns: material, periodinqty, periodindiff, periodoutqty, periodoutdiff\n"
                + "material | periodinqty | periodindiff | periodoutqty | periodoutdiff | linetype\n" + ROWS));
    }

    @Test
    public void exportFollowsTheExportParameter() throws Exception {
        // Export prints the rows with the parameter at "1", and prints "(no data set)" instead
        // with "0".
        String out = run(input("export"), "1");
        assertTrue(out, out.contains("== export cal_stockdiff_sum_rpt") && out.contains(ROWS));
        out = run(input("export"), "0");
        assertTrue(out, out.contains("(no data set)"));
        assertFalse(out, out.contains(ROWS));
    }

    private static JSONObject input(String action) {
        JSONObject input = JSON.parseObject(resource("stockdiffsumlrpt/input.json"));
        // The input's actions are replaced by the single given action.
        input.put("actions", JSON.parseArray("[{\"do\": \"" + action + "\"}]"));
        return input;
    }

    private static String run(JSONObject input, String exportQueryData) throws Exception {
        MemoryStore.clear();
        MemoryStore.load(JSON.parseObject(resource("data/stockdiffsum_rpt.json")));
        // The delete comes before the insert, so the table holds exactly one row for the export
        // parameter.
        DB.execute(DBRoute.of("cal"), "delete from t_cal_dbparam");
        DB.execute(DBRoute.of("cal"), "insert into t_cal_dbparam (fkey, fvalue) values (?, ?)",
                new Object[] {"cal_newreport_export_querydata", exportQueryData});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ReportHost(input, new PrintStream(out, true, "UTF-8")).run();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String resource(String name) {
        InputStream in = StockDiffGatherSumQueryTest.class.getClassLoader().getResourceAsStream(name);
        try (Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }
}
