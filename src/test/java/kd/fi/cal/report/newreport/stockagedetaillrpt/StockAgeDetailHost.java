/*
 * Builds the host input for the stock age detail form from a shipped JSON configuration, and can
 * add a drill-down parameter, override form values and append actions. run() resets the store to
 * the shipped bills plus any extra documents, runs the host and returns its printed text. The
 * parsing helpers turn that text back into data: shownColumns and rows read only the first table,
 * and column picks one field from the parsed rows. The tests depend on the table layout: a "shown
 * columns: " line, a " | " header line, value lines, then a line starting with "(".
 */
package kd.fi.cal.report.newreport.stockagedetaillrpt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.ReportHost;
import kd.bos.orm.impl.MemoryStore;

/**
 * Runs the stock age detail report's form through the host on the test bills (with the shipped
 * report configuration) and reads back what it prints.
 */
public class StockAgeDetailHost {

    static final String FORM = "cal_stockagedetail_rpt";

    /** A drill-down parameter as the stock age report opens the detail with. */
    static JSONObject drillDown(String start, String end, int totalqty, int totalAmount, String price) {
        JSONObject param = new JSONObject();
        param.put("materialId", 1001L);
        param.put("mulstartdate", start);
        param.put("mulenddate", end);
        param.put("totalqty", totalqty);
        param.put("totalAmount", totalAmount);
        param.put("rangeAmountPrice", price);
        param.put("agegroup", "0-90天");
        param.put("agedays", "45天");
        param.put("noStatisticalFilter", "1=1");
        param.put("showKeyColsSet", JSON.parseArray("[\"material\"]"));
        // The time 23:59:59 is appended so that bills booked at any time on the end day still fall
        // within the range.
        param.put("transEndDate", end + " 23:59:59");
        param.put("transIntervalStartDate", "2023-12-01");
        return param;
    }

    /** Runs the form with the drill-down parameter (null: opened directly), extra form values and actions. */
    static String run(JSONObject drillDown, JSONObject values, JSONObject extraData, String... actions) throws Exception {
        MemoryStore.clear();
        MemoryStore.load(JSON.parseObject(read("data/stockagedetail_rpt.json")));
        JSONObject input = JSON.parseObject(read("kd/fi/cal/report/newreport/stockagedetaillrpt/stockagedetail.json"));
        if (extraData != null) {
            // The extra documents are loaded after the clear and the shipped bills, so they apply
            // to this run only.
            MemoryStore.load(extraData);
        }
        input.put("form", FORM);
        if (drillDown != null) {
            JSONObject open = new JSONObject();
            // The parameter is keyed by the full name of StockAgeDetailReportBplatParam. This is
            // the same key the stock age report puts in customParams when it drills down.
            open.put(StockAgeDetailReportBplatParam.class.getName(), drillDown);
            input.put("open", open);
        }
        // The defaults give cost organisation 100, book 200 and end date 2024-03-31. Any key in
        // values replaces the default of the same name.
        JSONObject formValues = JSON.parseObject("{\"mulcalorg\":[100],\"mulcostaccount\":[200],\"enddate\":\"2024-03-31\"}");
        if (values != null) {
            formValues.putAll(values);
        }
        input.put("values", formValues);
        JSONArray acts = new JSONArray();
        for (String action : actions) {
            acts.add(JSON.parseObject(action));
        }
        input.put("actions", acts);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        new ReportHost(input, new PrintStream(buf, true, "UTF-8")).run();
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The shown columns of the first result table. */
    public static List<String> shownColumns(String out) {
        for (String line : out.split("\n")) {
            if (line.startsWith("shown columns: ")) {
                // The text after the prefix is split on ", ". When no table was printed, as after
                // an export with no data, the method returns null.
                return Arrays.asList(line.substring("shown columns: ".length()).split(", "));
            }
        }
        return null;
    }

    /** The rows of the first result table, each column name to its printed value. */
    public static List<Map<String, String>> rows(String out) {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] lines = out.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].startsWith("shown columns: ")) {
                continue;
            }
            // The limit -1 keeps trailing empty cells, so each value still lines up with its
            // column name.
            String[] names = lines[i + 1].split(" \\| ", -1);
            // Value lines are read until the first line starting with "(", such as "(2 rows)". If
            // a table has no such closing line, the loop runs past the end of the array and
            // throws.
            for (int r = i + 2; !lines[r].startsWith("("); r++) {
                String[] values = lines[r].split(" \\| ", -1);
                Map<String, String> row = new LinkedHashMap<>();
                // Cells are paired with names by position. A line with fewer cells than names
                // throws.
                for (int c = 0; c < names.length; c++) {
                    row.put(names[c], values[c]);
                }
                rows.add(row);
            }
            // Only the first table is parsed. Tests that need a later table cut the output before
            // calling this.
            break;
        }
        return rows;
    }

    /** The values of one column, row by row. */
    public static List<String> column(List<Map<String, String>> rows, String name) {
        List<String> values = new ArrayList<>();
        for (Map<String, String> row : rows) {
            // A name absent from a row gives null in that position, so the list always has one
            // entry per row.
            values.add(row.get(name));
        }
        return values;
    }

    private static String read(String resource) {
        InputStream in = StockAgeDetailHost.class.getClassLoader().getResourceAsStream(resource);
        try (Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }
}
