/*
 * Loads every data file listed in data/index.txt into a cleared store. It writes the default stock
 * age parameters, merges any extra parameter rows from the input's "sql" section, and runs the
 * host on the example input. example() reads the example from the working directory, so tests must
 * run from the project root. docs() returns the example's own document arrays, so a test edits the
 * input by changing them before it calls run().
 */
package kd.fi.cal.report.newreport.stockagelrpt;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.ReportHost;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.MemoryStore;

/**
 * Runs the README's stock age example (examples/cal_stock_age_rpt.json: one material, receipts on
 * 2024-01-10, 02-10, a return on 02-20 and 03-20, issues on 01-20 and 03-05, balance 36 / 409 at
 * the end of February, age groups 31, 30 and the rest up to 2024-03-31) through the host with
 * other actions or data.
 */
class StockAgeHost {

    static JSONObject example() throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/cal_stock_age_rpt.json")), StandardCharsets.UTF_8));
    }

    /** The example with these actions in place of its own. */
    static JSONObject example(String... actions) throws Exception {
        // Each call parses the file again, so changes made to one copy never reach another.
        JSONObject input = example();
        JSONArray acts = new JSONArray();
        for (String action : actions) {
            acts.add(JSON.parseObject(action));
        }
        input.put("actions", acts);
        return input;
    }

    /** The example's documents of one entity. */
    static JSONArray docs(JSONObject input, String entity) {
        // This returns the array held inside the input, not a copy. Adding to it or changing it
        // changes what run() loads.
        return input.getJSONObject("data").getJSONArray(entity);
    }

    static String run(JSONObject input) throws Exception {
        MemoryStore.clear();
        // The index lists resource names separated by whitespace. Leading whitespace produces an
        // empty first token, which is skipped.
        for (String shipped : read("data/index.txt").split("\\s+")) {
            if (!shipped.isEmpty()) {
                MemoryStore.load(JSON.parseObject(read(shipped)));
            }
        }
        // The defaults set stock_agequery_large_flag to 0, the cache timeout to 600 and
        // cal_new_balance to 0.
        JSONArray params = JSON.parseArray("[{\"fkey\":\"stock_agequery_large_flag\",\"fvalue\":\"0\"},"
                + "{\"fkey\":\"cal_account4frm_cache_timeout\",\"fvalue\":\"600\"},{\"fkey\":\"cal_new_balance\",\"fvalue\":\"0\"}]");
        JSONObject sql = input.getJSONObject("sql");
        if (sql != null) {
            params.addAll(sql.getJSONArray("t_cal_dbparam"));
            // The "sql" section is removed so the host never sees it. Because this changes the
            // input, a second run of the same object gets only the defaults.
            input.remove("sql");
        }
        for (int i = 0; i < params.size(); i++) {
            // Each key is deleted before loading. This replaces values left by earlier runs and
            // avoids duplicate rows for the same key.
            DB.execute(DBRoute.of("cal"), "delete from t_cal_dbparam where fkey = ?", new Object[]{params.getJSONObject(i).getString("fkey")});
        }
        DB.loadRows("t_cal_dbparam", params);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        new ReportHost(input, new PrintStream(buf, true, "UTF-8")).run();
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String read(String resource) throws Exception {
        // The resource is read through its URI with Paths.get, which works while the resources sit
        // in a directory on disk.
        return new String(Files.readAllBytes(Paths.get(StockAgeHost.class.getClassLoader().getResource(resource).toURI())), StandardCharsets.UTF_8);
    }
}
