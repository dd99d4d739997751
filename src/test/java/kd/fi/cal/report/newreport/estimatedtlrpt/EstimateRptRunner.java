/*
 * Shared by the estimate detail and summary tests, which call example to read an input and run to
 * execute it and capture the printed report as one string.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.ReportHost;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.MemoryStore;

/** Runs an estimate report example through the host from a clean store with the shipped settings. */
public final class EstimateRptRunner {

    private EstimateRptRunner() {
    }

    /**
     * The path is relative to the working directory, so the tests must run from the project root.
     */
    public static JSONObject example(String name) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples", name)), StandardCharsets.UTF_8));
    }

    /** exportQueryData: the cal_newreport_export_querydata switch. */
    public static String run(JSONObject input, boolean exportQueryData) throws Exception {
        // The store and the parameter table are rebuilt on every run, so data from one run never
        // reaches the next.
        MemoryStore.clear();
        for (String resource : new String[]{"data/estimatedtl_rpt.json", "data/estimatesum_rpt.json", "data/cal_commonsetting.json"}) {
            MemoryStore.load(JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/main/resources", resource)),
                    StandardCharsets.UTF_8)));
        }
        // After this only the export switch row is left in the table.
        DB.execute(DBRoute.of("cal"), "delete from t_cal_dbparam");
        DB.execute(DBRoute.of("cal"), "insert into t_cal_dbparam (fkey, fvalue) values (?, ?)",
                new Object[]{"cal_newreport_export_querydata", exportQueryData ? "1" : "0"});
        // Removes the sql entry from the caller's own object, so the input passed in is changed by
        // this call.
        input.remove("sql");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ReportHost(input, new PrintStream(out, true, "UTF-8")).run();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
