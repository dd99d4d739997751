/*
 * Runs the stock gather report's form through ReportHost. It loads every data file listed in
 * target/classes/data/index.txt, then the test-only extra.json, then the example input with the
 * given keys overridden and the given actions. rows then reads chosen columns from the n-th
 * printed result table. Because the files are read from target/classes, the resources must have
 * been built first.
 */
package kd.fi.cal.report.newreport.stocksumlrpt;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.ReportHost;
import kd.bos.orm.impl.MemoryStore;

/**
 * Runs the gather report's form through the host on the example's documents plus the test ones
 * (a book of another period type, a new-model balance, a transfer out and in of M1 in January).
 */
class StockGatherHost {

    static final String QUERY = "{\"do\":\"query\"}";
    /**
     * The value 2401 is the January period's id as the form's startperiod field takes it.
     */
    static final String FROM_JANUARY = "{\"do\":\"set\",\"field\":\"startperiod\",\"value\":2401}";

    /** Input keys (values, headFilters, condition, sql, …; data by entity) replace the example's; then the actions. */
    static String run(String inputKeys, String... actions) throws Exception {
        MemoryStore.clear();
        // Each index line names a file under target/classes. trim() drops stray spaces or a
        // carriage return.
        for (String shipped : read("target/classes/data/index.txt").split("\n")) {
            MemoryStore.load(JSON.parseObject(read("target/classes/" + shipped.trim())));
        }
        MemoryStore.load(JSON.parseObject(read("src/test/resources/kd/fi/cal/report/newreport/stocksumlrpt/extra.json")));
        JSONObject input = JSON.parseObject(read("examples/cal_stock_gather_rpt.json"));
        JSONObject keys = inputKeys == null ? new JSONObject() : JSON.parseObject(inputKeys);
        // Under "data", each given entity replaces that entity's whole list in the example and
        // leaves the others as they are. For example, an empty bos_printtemplate list removes all
        // print templates.
        if (keys.containsKey("data")) {
            input.getJSONObject("data").putAll((JSONObject) keys.remove("data"));
        }
        // Every other given key replaces the example's value for that key.
        input.putAll(keys);
        JSONArray acts = new JSONArray();
        for (String action : actions) {
            acts.add(JSON.parseObject(action));
        }
        // Actions are always replaced, so with none given, only what the host prints on opening
        // appears.
        input.put("actions", acts);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        new ReportHost(input, new PrintStream(buf, true, "UTF-8")).run();
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String read(String path) throws java.io.IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /** The rows of the n-th result table as "name=value" lists of the given columns, joined by ", ". */
    static List<String> rows(String out, int table, String... cols) {
        String[] lines = out.split("\n");
        List<String> rows = new ArrayList<>();
        int start = -1;
        for (int i = 0, seen = 0; i < lines.length && start < 0; i++) {
            // The post-increment compares the count before raising it, so table 0 is the first
            // "shown columns: " line. The header follows on the next line. If there are fewer
            // tables, start stays -1 and the header lookup throws.
            if (lines[i].startsWith("shown columns: ") && seen++ == table) {
                start = i + 1;
            }
        }
        List<String> names = java.util.Arrays.asList(lines[start].split(" \\| ", -1));
        // Rows end at the "(n rows)" line.
        for (int r = start + 1; !lines[r].startsWith("("); r++) {
            String[] values = lines[r].split(" \\| ", -1);
            StringBuilder row = new StringBuilder();
            for (String col : cols) {
                row.append(row.length() == 0 ? "" : ", ").append(col).append('=').append(values[names.indexOf(col)]);
            }
            rows.add(row.toString());
        }
        return rows;
    }
}
