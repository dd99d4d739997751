// Stand-in for the report framework's utilities: the big-table column filter (stubs/, not the real platform).
package kd.bplat.scmc.report.util;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;

public class ReportUtil {

    /** Names of the big-table columns that pass the test, in configuration order; a new set each call. */
    public static Set<String> filterBigtableCols(ReportConf reportConf, Predicate<BigTableColConf> test) {
        Set<String> cols = new LinkedHashSet<>();
        for (BigTableColConf col : reportConf.getBigTableColConf()) {
            if (test.test(col)) {
                cols.add(col.getCol());
            }
        }
        return cols;
    }
}
