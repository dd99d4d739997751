/*
 * Changes one input of the stock or sales estimate detail example at a time and checks the rows
 * that change in response. The cases cover hiding fully written-off bills and starting a period
 * earlier so that January carries into February. They also cover a hidden split write-off that
 * lowers the next opening, and a sales issue invoiced before the report period. Each case builds
 * on EstimateDtlRptJobsTest.query and runs with the export switch off.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

public class EstimateDtlRptRulesTest {

    @Test
    public void fullyWrittenOffLinesAreLeftOutWhenAsked() throws Exception {
        JSONObject input = EstimateDtlRptJobsTest.query("cal_stockestimate_dtl_rpt.json", "query");
        // PI-1 had 10 in and 10 written off, so it is the line dropped, and the subtotal's
        // movements shrink to those of PI-2 alone.
        input.getJSONObject("param").put("writeoffqtyzeronoshow", true);
        String out = EstimateRptRunner.run(input, false);
        assertFalse(out, out.contains("PI-1"));
        assertTrue(out, out.contains("9 | 100 | 1 | 7 | 1 | 202402 | PI-2 | 2024-02-10 | 7031 | 8 | 80 | 3 | 30 | 5 | 50 |"));
        // opening 5 + in 8 - written off 3
        assertTrue(out, out.contains("9 | 100 | 1 | null | null | 202402 | null | null | null | 8 | 80 | 3 | 30 | 5 | 50 | null | 0 | 5 | 50 | 10 | 100 |"));
    }

    @Test
    public void earlierEstimateCarriesIntoTheNextPeriodAndTheSumRow() throws Exception {
        JSONObject input = EstimateDtlRptJobsTest.query("cal_stockestimate_dtl_rpt.json", "query");
        JSONObject param = input.getJSONObject("param");
        // Period id, period number and start date are all moved back to January together.
        param.put("startPeriodId", 202401);
        param.put("startPeriodNumber", 202401);
        param.put("startDate", "2024-01-01");
        String out = EstimateRptRunner.run(input, false);
        // January: PI-0 comes in and stays open; February opens with January's end
        assertTrue(out, out.contains("9 | 100 | 1 | 7 | 1 | 202401 | PI-0 | 2024-01-15 | 7011 | 5 | 50 | 0 | 0 | 5 | 50 |"));
        assertTrue(out, out.contains("9 | 100 | 1 | null | null | 202401 | null | null | null | 5 | 50 | 0 | 0 | 5 | 50 | null | 0 | 0 | 0 | 5 | 50 |"));
        // February's opening row repeats January's end of 5 and 50. The sum row below then adds in
        // 5 + 18 = 23, written off 13, and not written off 5 + 5 = 10.
        assertTrue(out, out.contains("9 | 100 | 1 | 7 | 1 | 202402 | null | null | null | 0 | 0 | 0 | 0 | 0 | 0 | null | 1 | 5 | 50 | 5 | 50 |"));
        // sum row: first opening, movements of both periods, last end
        assertTrue(out, out.contains("9 | 100 | 1 | null | null | null | null | null | null | 23 | 230 | 13 | 130 | 10 | 100 | null | 0 | 0 | 0 | 10 | 100 |"));
    }

    @Test
    public void hiddenWriteOffsOfTheSecondPeriodComeOffItsOpening() throws Exception {
        JSONObject input = EstimateDtlRptJobsTest.query("cal_stockestimate_dtl_rpt.json", "query");
        input.getJSONObject("param").fluentPut("startPeriodId", 202401).fluentPut("startPeriodNumber", 202401)
                .fluentPut("startDate", "2024-01-01").fluentPut("writeoffqtyzeronoshow", true);
        // A copy of the first source record, reshaped into a split-created part with id 707 that
        // is already written off in February for 2 units worth 20.
        JSONObject part = JSONObject.parseObject(input.getJSONObject("data").getJSONArray("cal_costrecord_subentity")
                .getJSONObject(0).toJSONString());
        part.fluentPut("id", 707).fluentPut("issplitcreate", true).fluentPut("writeoffstatus", "A").put("writeoffperiod",
                JSONObject.parseObject("{\"id\": 202402, \"periodyear\": 2024, \"periodnumber\": 2}"));
        part.getJSONArray("entry").getJSONObject(0).fluentPut("id", 7071).fluentPut("baseqty", 2).put("actualcost", 20);
        input.getJSONObject("data").getJSONArray("cal_costrecord_subentity").add(part);
        String out = EstimateRptRunner.run(input, false);
        // PI-0 (5 in January) has 2 written off in February on a hidden row: February opens 5 - 2, ends 3 + 8 - 3
        assertTrue(out, out.contains("9 | 100 | 1 | 7 | 1 | 202402 | null | null | null | 0 | 0 | 0 | 0 | 0 | 0 | null | 1 | 3 | 30 | 3 | 30 |"));
        // The sum row's movements count only the shown bills (in 5 + 8, written off 3), while its
        // end of 8 is February's end. It is not opening 0 + 13 - 3 = 10, because the hidden 2
        // never appear among the movements.
        assertTrue(out, out.contains("9 | 100 | 1 | null | null | null | null | null | null | 13 | 130 | 3 | 30 | 8 | 80 | null | 0 | 0 | 0 | 8 | 80 |"));
    }

    @Test
    public void saleIssuesInvoicedBeforeThePeriodAreNoOpening() throws Exception {
        JSONObject input = EstimateDtlRptJobsTest.query("cal_saleestimate_dtl_rpt.json", "query");
        // A copy of the first sales record, renamed SO-B, with both its write-off period and its
        // end period set to January, before the February report period.
        JSONObject early = JSONObject.parseObject(input.getJSONObject("data").getJSONArray("cal_costrecord_subentity")
                .getJSONObject(0).toJSONString());
        early.put("id", 799);
        early.put("billno", "SO-B");
        early.put("writeoffperiod", JSONObject.parseObject("{\"id\": 202401, \"periodyear\": 2024, \"periodnumber\": 1}"));
        early.put("writeoffendperiod", 202401);
        early.getJSONArray("entry").getJSONObject(0).fluentPut("id", 7991).fluentPut("subentryid", 7991);
        input.getJSONObject("data").getJSONArray("cal_costrecord_subentity").add(early);
        String out = EstimateRptRunner.run(input, false);
        assertFalse(out, out.contains("SO-B"));
        // The unchanged expected rows prove that SO-B adds neither a bill row nor anything to the
        // February opening.
        assertTrue(out, out.contains(EstimateDtlRptJobsTest.SALE_ROWS));
    }
}
