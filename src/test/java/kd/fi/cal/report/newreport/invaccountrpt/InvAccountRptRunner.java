/*
 * Resets the in-memory store to the shipped inventory account data and rewrites the cal route's
 * t_cal_dbparam table from the caller's key/value pairs. It then runs the host on the given input
 * and returns everything the host printed. Input and data both come from classpath resources read
 * whole as UTF-8.
 */
package kd.fi.cal.report.newreport.invaccountrpt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.ReportHost;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.MemoryStore;

/** Runs the inventory account report through the host on the test input, from a clean store. */
final class InvAccountRptRunner {

    private InvAccountRptRunner() {
    }

    static JSONObject input() {
        return JSON.parseObject(resource("invaccountrpt/input.json"));
    }

    /** dbParams: fkey, fvalue pairs of t_cal_dbparam. */
    static String run(JSONObject input, String... dbParams) throws Exception {
        // The store is cleared before loading so that documents from an earlier run cannot show up
        // in this one.
        MemoryStore.clear();
        MemoryStore.load(JSON.parseObject(resource("data/invaccount_rpt.json")));
        // Every parameter row is deleted, so a flag set by an earlier run (such as the export one)
        // does not carry over into a run that passes none.
        DB.execute(DBRoute.of("cal"), "delete from t_cal_dbparam");
        // Arguments are read two at a time. An odd count throws ArrayIndexOutOfBoundsException
        // when dbParams[i + 1] is read.
        for (int i = 0; i < dbParams.length; i += 2) {
            DB.execute(DBRoute.of("cal"), "insert into t_cal_dbparam (fkey, fvalue) values (?, ?)",
                    new Object[] {dbParams[i], dbParams[i + 1]});
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The PrintStream flushes automatically, so the buffer holds all the printed output once
        // run() returns.
        new ReportHost(input, new PrintStream(out, true, "UTF-8")).run();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String resource(String name) {
        InputStream in = InvAccountRptRunner.class.getClassLoader().getResourceAsStream(name);
        try (Scanner s = new Scanner(in, "UTF-8")) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // stream as one token. An empty resource throws NoSuchElementException.
            return s.useDelimiter("\\A").next();
        }
    }
}
