/*
 * Test host for the stock cost gather report. It loads the example input and lets a test replace
 * the form values, add documents and set the action list. Before each run it resets the in-memory
 * store and three database parameters, then returns everything the report host printed, decoded as
 * UTF-8.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt;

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
 * Runs the example input of the stock cost gather report through the host, with other form values,
 * data and actions, and returns what it prints.
 */
class StockCostGatherHost {

    static JSONObject example() throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/cal_stock_costgather_rpt.json")), StandardCharsets.UTF_8));
    }

    /** The example with its values replaced by values (null: kept), more documents and the actions given. */
    static String run(JSONObject values, JSONObject data, String... actions) throws Exception {
        // The example is read from disk on every call, so each caller gets its own copy to change.
        JSONObject input = example();
        if (values != null) {
            // values replaces the whole values object and is not merged; the rules test merges its
            // overrides into the example first.
            input.put("values", values);
        }
        if (data != null) {
            // putAll replaces a document list stored under the same key rather than appending to
            // it, so callers that add a document merge the example's list themselves.
            input.getJSONObject("data").putAll(data);
        }
        JSONArray acts = new JSONArray();
        for (String action : actions) {
            acts.add(JSON.parseObject(action));
        }
        // The action list is always replaced, so a call with no actions drops the example's own
        // actions and runs an empty list.
        input.put("actions", acts);
        return run(input);
    }

    static String run(JSONObject input) throws Exception {
        // Clearing before loading the two settings files leaves nothing from an earlier run in the
        // store.
        MemoryStore.clear();
        for (String settings : new String[] {"data/stockcostgather_rpt.json", "data/cal_appparam.json"}) {
            MemoryStore.load(JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/main/resources", settings)), StandardCharsets.UTF_8)));
        }
        // These three parameter keys are deleted before every run, so a value stored under them by
        // an earlier run does not reach the next one.
        DB.execute(DBRoute.of("cal"), "delete from t_cal_dbparam where fkey in (?, ?, ?)",
                new Object[] {"fi_cal_stock_costgather_wbs", "fi_cal_stock_cost_profitcenter", "cal_new_balance"});
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush and UTF-8 encoding let the Chinese messages come back intact when the buffer
        // is decoded below.
        new ReportHost(input, new PrintStream(buf, true, "UTF-8")).run();
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
