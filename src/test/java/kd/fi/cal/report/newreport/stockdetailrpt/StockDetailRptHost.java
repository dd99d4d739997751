/*
 * Shared by both stock detail test classes. run clears MemoryStore and t_cal_dbparam, then loads
 * the shipped stockdetail_rpt.json. It patches the drill-down example input, runs ReportHost and
 * returns the printed text. table then extracts chosen columns from the first printed result
 * table.
 */
package kd.fi.cal.report.newreport.stockdetailrpt;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.ReportHost;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.MemoryStore;

/**
 * Runs the report's example input (a material drill-down from the stock gather report) through the
 * host with the shipped configuration, with changed filter items, extra documents, raw-SQL rows and
 * actions, and reads back what it prints.
 */
class StockDetailRptHost {

    static String run(JSONObject filter, JSONObject extraData, JSONObject sql, String... actions) throws Exception {
        MemoryStore.clear();
        // t_cal_dbparam is emptied before the run, so parameters such as cal_new_balance come only
        // from the "sql" rows passed in.
        DB.execute(DBRoute.of("cal"), "delete from t_cal_dbparam");
        MemoryStore.load(JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/main/resources/data/stockdetail_rpt.json")),
                StandardCharsets.UTF_8)));
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/cal_stock_detail_rpt.json")),
                StandardCharsets.UTF_8));
        // Filter keys given replace the example's one by one. A null filter leaves the example's
        // filter untouched.
        if (filter != null) {
            input.getJSONObject("filter").putAll(filter);
        }
        if (extraData != null) {
            for (String entity : extraData.keySet()) {
                JSONObject data = input.getJSONObject("data");
                // Extra documents are appended to an entity's existing list, and fluentAddAll
                // changes that array in place. An entity the example lacks gets the given list.
                data.put(entity, data.containsKey(entity) ? data.getJSONArray(entity).fluentAddAll(extraData.getJSONArray(entity))
                        : extraData.getJSONArray(entity));
            }
        }
        // The "sql" key is always set, and it is null when no raw rows are given.
        input.put("sql", sql);
        // With no actions the example's own action list stays, and it already queries.
        if (actions.length > 0) {
            JSONArray acts = new JSONArray();
            for (String action : actions) {
                acts.add(JSON.parseObject(action));
            }
            input.put("actions", acts);
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        new ReportHost(input, new PrintStream(buf, true, "UTF-8")).run();
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The values of the named columns of the result table, one "a/b/c" string per row. */
    static List<String> table(String out, String... names) {
        List<String> lines = Arrays.asList(out.split("\n"));
        // The first line starting with "calorg | " is taken as the header. get() throws if the
        // output has no such line.
        int head = lines.indexOf(lines.stream().filter(l -> l.startsWith("calorg | ")).findFirst().get());
        List<String> header = Arrays.asList(lines.get(head).split(" \\| ", -1));
        List<String> result = new ArrayList<>();
        // Rows are read up to the "(n rows)" line. A "(0 rows)" table gives an empty list.
        for (String line : lines.subList(head + 1, lines.size())) {
            if (line.startsWith("(")) {
                break;
            }
            String[] values = line.split(" \\| ", -1);
            StringBuilder row = new StringBuilder();
            for (String name : names) {
                row.append(row.length() == 0 ? "" : "/").append(values[header.indexOf(name)]);
            }
            result.add(row.toString());
        }
        return result;
    }
}
