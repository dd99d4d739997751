/*
 * Changes one option or record of the summary examples and checks the rows affected: grouping by
 * period, hiding rows whose end quantity is zero, and which sales business objects count as
 * issues.
 */
package kd.fi.cal.report.newreport.estimatesumrpt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateRptRunner;

public class EstimateSumRptRulesTest {

    @Test
    public void groupedByPeriodOneRowPerMaterialFromFirstOpeningToLastEnd() throws Exception {
        JSONObject input = EstimateSumRptJobsTest.query("cal_stockestimate_sum_rpt.json", "query");
        // With grouping on, each material gets one row across 202401-202402, printed under
        // periodnumber instead of period.
        input.getJSONObject("param").put("groupbyperiod", true);
        // the row keeps the currency of the highest amount precision
        for (Object doc : input.getJSONObject("data").getJSONArray("cal_costrecord_subentity")) {
            ((JSONObject) doc).getJSONObject("currency").put("amtprecision", 2);
        }
        String out = EstimateRptRunner.run(input, false);
        assertTrue(out, out.contains("shown columns: costaccount, calorg, material, materialnum, periodnumber,"));
        // M1 opens with January's 0, takes in 5 + 18 = 23, has 13 written off, and ends at 10. The
        // period column keeps the last period, 202402, and the precision column reads 2 from the
        // currencies changed above.
        assertTrue(out, out.contains("9 | 202402 | 1 | M1 | 7 | 2 | 0 | 1 | 1 | 100 | 0 | 0 | 23 | 230 | 13 | 130 | 10 | 100 | 0 | 0 | 0 | 0 | 202401-202402 |"));
        assertTrue(out, out.contains("9 | 202402 | 2 | M2 | 7 | 2 | 0 | 1 | 1 | 100 | 4 | 40 | 2 | 20 | 0 | 0 | 6 | 60 | 0 | 0 | 0 | 0 | 202401-202402 |"));
        assertTrue(out, out.contains("| 4 | 40 | 25 | 250 | 13 | 130 | 16 | 160 | 0 | 0 | 1 | 1 | 202401-202402 |"));
        assertTrue(out, out.contains("(4 rows)"));
    }

    @Test
    public void endZeroRowsAreHiddenWhenAsked() throws Exception {
        JSONObject input = EstimateSumRptJobsTest.query("cal_stockestimate_sum_rpt.json", "query");
        input.getJSONObject("param").put("endqtyzeronoshow", true);
        // M2: no initial estimate, PI-3 written off in February, so it ends both periods at 0
        JSONObject pi3 = null;
        for (Object doc : input.getJSONObject("data").getJSONArray("cal_costrecord_subentity").toArray()) {
            JSONObject record = (JSONObject) doc;
            if ("PI-3".equals(record.getString("billno"))) {
                pi3 = record;
            }
        }
        // Dropping the record with billno INIT-1 is what leaves M2 without an opening.
        input.getJSONObject("data").getJSONArray("cal_costrecord_subentity").removeIf(d -> "INIT-1".equals(((JSONObject) d).getString("billno")));
        pi3.fluentPut("writeoffstatus", "A").fluentPut("writeoffendperiod", 202402).put("writeoffperiod",
                JSONObject.parseObject("{\"id\": 202402, \"periodyear\": 2024, \"periodnumber\": 2}"));
        String out = EstimateRptRunner.run(input, false);
        // M2 disappears entirely, while M1, whose end is 10, keeps its February row unchanged.
        assertFalse(out, out.contains("| M2 |"));
        assertTrue(out, out.contains("9 | 202402 | 1 | M1 | 7 | 0 | 0 | 1 | 1 | 100 | 5 | 50 | 18 | 180 | 13 | 130 | 10 | 100 |"));
    }

    @Test
    public void salesOutboundKeepsOnlyTheBusinessObjectsOfTheCommonSetting() throws Exception {
        JSONObject input = EstimateSumRptJobsTest.query("cal_saleestimate_sum_rpt.json", "query");
        String out = EstimateRptRunner.run(input, false);
        assertTrue(out, out.contains("9 | 202402 | 1 | M1 | 7 | 0 | 0 | 1 | 1 | 100 | 3 | 30 | 4 | 40 | 3 | 30 | 4 | 40 |"));
        // OO-1 (7 issued in February) counts once its business object is the sales outbound one
        input.getJSONObject("data").getJSONArray("cal_costrecord_subentity").getJSONObject(5).put("bizentityobject", "im_saloutbill");
        // With record 5 switched to im_saloutbill, it now passes the common setting loaded by the
        // runner.
        out = EstimateRptRunner.run(input, false);
        // M1's February in and end both rise by OO-1's 7, from 4 to 11.
        assertTrue(out, out.contains("9 | 202402 | 1 | M1 | 7 | 0 | 0 | 1 | 1 | 100 | 3 | 30 | 11 | 110 | 3 | 30 | 11 | 110 |"));
    }
}
