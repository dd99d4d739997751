/*
 * Drives the helper's two report services through the stock-age host by sending a "service"
 * request, then reads the printed output. The returned value must be a quoted 36-character id, and
 * the printed rows must hold the expected columns and figures. Each call builds a fresh request
 * from the example, so the tests share no state.
 */
package kd.fi.cal.report.newreport.stockagelrpt;

import static kd.fi.cal.report.newreport.stockagelrpt.StockAgeHost.example;
import static kd.fi.cal.report.newreport.stockagelrpt.StockAgeHost.run;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

/**
 * The two service calls of CalNewReportQueryHelper: the parameter is checked first, then the
 * report runs and the cache id of its rows comes back.
 */
public class StockAgeServiceTest {

    /**
     * Fully qualified name that every service request carries as its class, so moving or renaming
     * the helper breaks every test here.
     */
    private static final String HELPER = "kd.fi.cal.report.newreport.base.CalNewReportQueryHelper";

    /**
     * param is pasted unchanged as the only element of args, so it must be JSON text; passing
     * "null" yields args [null], which the last test uses for an absent parameter.
     */
    private static String call(String method, String param) throws Exception {
        return run(example("{\"do\":\"service\",\"class\":\"" + HELPER + "\",\"method\":\"" + method + "\",\"args\":[" + param + "]}"));
    }

    @Test
    public void queryStockAgeReportReturnsTheCacheIdOfTheRows() throws Exception {
        String out = call("queryStockAgeReport",
                "{\"calorgId\":100,\"costaccountId\":200,\"endDate\":\"2024-03-31\",\"intervalDays\":[\"31\",\"30\",\"0\"],\"showAgeGroup\":true}");
        // (?s) lets the dots cross lines, so any text may surround a quoted string of 36 hex
        // digits and hyphens, the length of a UUID.
        assertTrue(out, out.matches("(?s).*returned: \"[0-9a-f-]{36}\".*"));
        // Interval days 31, 30 and 0 give three ranges: base qty 30 splits into 10 + 18 + 2, and
        // the range amounts 119.0733333330 + 214.3319999994 + 23.8146666676 add back to 357.22.
        assertTrue(out, out.contains("costaccount | material | materialmodel | baseunit | amtprecision | currency | calorg | materialnumber"
                + " | baseqty | range0qty | range1qty | range2qty | amount | range0amount | range1amount | range2amount\n"
                + "200 | 1001 | 10x10 | 401 | 2 | 1 | 100 | M1 | 30 | 10 | 18 | 2 | 357.22 | 119.0733333330 | 214.3319999994 | 23.8146666676\n"));
    }

    @Test
    public void withoutAgeGroupsNoIntervalDaysAreNeeded() throws Exception {
        // one row per age in days, looking back retrospectDays + 1 days
        String out = call("queryStockAgeReport",
                "{\"calorgId\":100,\"costaccountId\":200,\"endDate\":\"2024-03-31\",\"showAgeGroup\":false,\"retrospectDays\":365}");
        // The 10 units and 119.0733333330 on this row are the same figures that fill range0 in the
        // grouped query above.
        assertTrue(out, out.contains("200 | 11 | 1001 | 10x10 | 401 | 2 | 1 | 100 | M1 | 10 | 119.0733333330 | 11天\n"));
    }

    @Test
    public void queryStockGatherReportReturnsTheCacheIdOfThePeriodsRows() throws Exception {
        String out = call("queryStockGatherReport", "{\"calorgId\":100,\"costaccountId\":200,\"periodId\":202403}");
        assertTrue(out, out.matches("(?s).*returned: \"[0-9a-f-]{36}\".*"));
        // Begin, receipt, issue and end figures on one row: 36 at 409, plus 10 at 130, less 16 at
        // 181.78, gives 30 at 357.22, and 357.22 / 30 = 11.9073333...
        assertTrue(out, out.contains("200 | 100 | 1001 | 401 | 1 | null | 2024 | 3 | 202403 | 36 | 11.36111111111111111111 | 409 | 10 | "
                + "13.00000000000000000000 | 130 | 16 | 11.36125000000000000000 | 181.78 | 30 | 11.90733333333333333333 | 357.22 | 501\n(1 rows)"));
    }

    @Test
    public void bothCallsRefuseAParameterWithoutItsKeys() throws Exception {
        String age = "{\"calorgId\":100,\"costaccountId\":200,\"endDate\":\"2024-03-31\",\"intervalDays\":[\"31\",\"0\"],\"showAgeGroup\":true}";
        // Each key is removed from a fresh parse of the full parameter, so exactly one key is
        // missing per call.
        for (String key : new String[] {"calorgId", "costaccountId", "endDate"}) {
            JSONObject param = JSONObject.parseObject(age);
            param.remove(key);
            String out = call("queryStockAgeReport", param.toJSONString());
            assertTrue(out, out.contains("threw KDBizException: 输入的“" + key + "”参数不能为空。"));
        }
        // 2023-11-30 is one day before the 2023-12-01 the message names, so the date check fails
        // while every key is present.
        String out = call("queryStockAgeReport", age.replace("\"2024-03-31\"", "\"2023-11-30\""));
        assertTrue(out, out.contains("threw KDBizException: “截止日期”需要大于等于成本账簿启用期间的开始日期2023-12-01。"));

        String gather = "{\"calorgId\":100,\"costaccountId\":200,\"periodId\":202403}";
        for (String key : new String[] {"calorgId", "costaccountId", "periodId"}) {
            JSONObject param = JSONObject.parseObject(gather);
            param.remove(key);
            out = call("queryStockGatherReport", param.toJSONString());
            assertTrue(out, out.contains("threw KDBizException: 输入的“" + key + "”参数不能为空。"));
        }
        // A null parameter is refused with a message that names no key.
        out = call("queryStockGatherReport", "null");
        assertTrue(out, out.contains("threw KDBizException: 输入的参数不能为空。"));
    }
}
