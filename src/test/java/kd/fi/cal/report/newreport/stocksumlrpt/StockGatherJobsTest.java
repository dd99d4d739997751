/*
 * Drives the stock gather filter form and report through StockGatherHost. It covers opening
 * defaults, reactions to field changes, F7 list limits, period rows, the material drill-down,
 * print view, and the funnel reset with auxiliary property rows. Each test matches the printed
 * actions or reads result tables by index.
 */
package kd.fi.cal.report.newreport.stocksumlrpt;

import static kd.fi.cal.report.newreport.stocksumlrpt.StockGatherHost.FROM_JANUARY;
import static kd.fi.cal.report.newreport.stocksumlrpt.StockGatherHost.QUERY;
import static kd.fi.cal.report.newreport.stocksumlrpt.StockGatherHost.rows;
import static kd.fi.cal.report.newreport.stocksumlrpt.StockGatherHost.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The gather report's jobs through the host: open the filter form, field reactions, F7 limits,
 * query, material drill-down, print view, reset funnel and auxiliary property rows.
 */
public class StockGatherJobsTest {

    /**
     * On opening, the form fills organisation 100, book 200, period 2402 and currency 1, and the
     * summary key list offers only material.
     */
    @Test
    public void opensWithTheLoginOrganisationsBookAndPeriods() throws Exception {
        String out = run(null);
        assertTrue(out, out.contains("[open cal_stock_gather_newrpt] values {\"mulcalorg\":[100],\"mulcostaccount\":[200],"
                + "\"startperiod\":2402,\"endperiod\":2402,\"localcurrency\":1,"));
        assertTrue(out, out.contains("{\"action\":\"setComboItems\",\"key\":\"sumkeycols\",\"items\":[{\"caption\":{},\"value\":\"material\"}]}"));
    }

    @Test
    public void fieldReactions() throws Exception {
        String out = run(null, "{\"do\":\"set\",\"field\":\"mulcalorg\",\"value\":[101]}",
                "{\"do\":\"set\",\"field\":\"mulcostaccount\",\"value\":[]}",
                "{\"do\":\"set\",\"field\":\"ownertypehead\",\"value\":\"bd_supplier\"}");
        // Changing the organisation to 101 selects its book 201 and that book's period 2401.
        assertTrue(out, out.contains("[set mulcalorg] values {\"mulcalorg\":[101],\"mulcostaccount\":[201],\"startperiod\":2401,\"endperiod\":2401}"));
        // Clearing the book clears the periods and the currency with it.
        assertTrue(out, out.contains("[set mulcostaccount] values {\"mulcostaccount\":[],\"startperiod\":null,\"endperiod\":null,\"localcurrency\":null}"));
        // Choosing the supplier owner type shows the supplier owner field.
        assertTrue(out, out.contains("[set ownertypehead] {\"action\":\"setVisible\",\"keys\":[\"mulsupplierownerfrom\"],\"value\":true}"));
    }

    @Test
    public void f7ListsAreLimited() throws Exception {
        String out = run(null, "{\"do\":\"f7\",\"field\":\"mulcostaccount\"}", "{\"do\":\"f7\",\"field\":\"mulmaterial\"}",
                "{\"do\":\"f7\",\"field\":\"mulmaterialgroup\"}", "{\"do\":\"f7\",\"field\":\"mulwarehouse\"}");
        // Each F7 is narrowed in its own way. The book list is narrowed to organisation 100, the
        // material list through useOrgs, the material group list to status C and id 501, and the
        // warehouse list to ids 301 and 302.
        assertTrue(out, out.contains("\"billFormId\":\"cal_bd_costaccount\",\"filter\":{\"property\":\"calorg\",\"cp\":\"in\",\"value\":[100]"));
        assertTrue(out, out.contains("\"billFormId\":\"bd_material\",\"qFilters\":[],\"customParams\":{\"useOrgs\":[100]}"));
        assertTrue(out, out.contains("\"billFormId\":\"bd_materialgroup\",\"qFilters\":[{\"property\":\"status\",\"cp\":\"=\",\"value\":\"C\","
                + "\"nests\":[{\"op\":\"AND\",\"filter\":{\"property\":\"id\",\"cp\":\"in\",\"value\":[501]"));
        assertTrue(out, out.contains("\"billFormId\":\"bd_warehouse\",\"filter\":{\"property\":\"id\",\"cp\":\"in\",\"value\":[301,302]"));
    }

    @Test
    public void queryGivesEachMaterialsPeriods() throws Exception {
        // M1: January 10 + 5 - 3 = 12, February 12 + 4 - 6 = 10; M2 received 20 in December and
        // issues 8 in February, so January carries 20 forward.
        String out = run(null, FROM_JANUARY, QUERY);
        // End amounts put M1 at 10 per piece (12 → 120, 10 → 100) and M2 at 20 (20 → 400, 12 →
        // 240). Rows come period by period, each period's materials in order.
        assertEquals(Arrays.asList(
                "material=1001, periodnumber=202401, periodbeginqty=10, periodinqty=5, periodoutqty=3, periodendqty=12, periodendamount=120",
                "material=1002, periodnumber=202401, periodbeginqty=20, periodinqty=0, periodoutqty=0, periodendqty=20, periodendamount=400",
                "material=1001, periodnumber=202402, periodbeginqty=12, periodinqty=4, periodoutqty=6, periodendqty=10, periodendamount=100",
                "material=1002, periodnumber=202402, periodbeginqty=20, periodinqty=0, periodoutqty=8, periodendqty=12, periodendamount=240"),
                rows(out, 0, "material", "periodnumber", "periodbeginqty", "periodinqty", "periodoutqty", "periodendqty", "periodendamount"));
    }

    @Test
    public void materialDrillDownOpensTheStockDetail() throws Exception {
        String out = run("{\"condition\":{\"filterRow\":[{\"fieldName\":\"material.number\",\"compareType\":\"EQUAL\",\"value\":[{\"value\":\"M2\"}]}]}}",
                FROM_JANUARY, QUERY, "{\"do\":\"hyperlink\",\"field\":\"material\",\"row\":1}");
        // The condition keeps only M2, so row 1 is its February row.
        assertEquals(Arrays.asList("material=1002, periodnumber=202401", "material=1002, periodnumber=202402"),
                rows(out, 0, "material", "periodnumber"));
        assertTrue(out, out.contains("[hyperlink material] {\"action\":\"showForm\",\"formId\":\"cal_stockdetailrpt_newrpt\""));
        // The detail parameter travels as a JSON string under its class name. It carries the
        // condition, with logic "0" added, and empty auxiliary and other dimension lists.
        assertTrue(out, out.contains("\"customParams\":{\"kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam\":"
                + "\"{\\\"auxptyInfos\\\":[],\\\"condition\\\":{\\\"filterRow\\\":[{\\\"compareType\\\":\\\"EQUAL\\\",\\\"fieldName\\\":"
                + "\\\"material.number\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"value\\\":\\\"M2\\\"}]}]},"
                + "\\\"dataTotalCount\\\":0,\\\"otherBalDims\\\":[]}\"}"));
        // the clicked row's material and period go into the detail report's filter
        assertTrue(out, out.contains("\"propName\":\"mulmaterial\",\"string\":\"[{id=1002}]\""));
        // The clicked row's period 202402 becomes the detail report's start period.
        assertTrue(out, out.contains("\"propName\":\"startperiod\",\"string\":\"{number=202402,"));
    }

    @Test
    public void printViewOpensTheDownload() throws Exception {
        String printview = "{\"do\":\"click\",\"item\":\"printview\"}";
        String out = run(null, printview, QUERY, printview);
        // Before any query, print view only tips that there is nothing to print. After the query
        // it opens a download URL.
        assertTrue(out, out.contains("[click] {\"action\":\"tip\",\"message\":\"没有需要打印的数据。\"}"));
        assertTrue(out, out.contains("[click] {\"action\":\"openUrl\",\"url\":\"http://localhost:8080/ierp/api/print/download.do?taskId="));
        out = run("{\"data\":{\"bos_printtemplate\":[]}}", QUERY, printview);
        // With no print template documents, print view asks for a default template to be set.
        assertTrue(out, out.contains("[click] {\"action\":\"tip\",\"message\":\"请设置打印默认模板。\"}"));
    }

    @Test
    public void resetFunnelAndAuxiliaryPropertyRows() throws Exception {
        String out = run("{\"headFilters\":[{\"property\":\"material_ref_number\",\"cp\":\"=\",\"value\":\"M1\"}]}", QUERY,
                "{\"do\":\"set\",\"field\":\"sumkeycols\",\"value\":\"material\"}", "{\"do\":\"click\",\"control\":\"resetfunnel\"}",
                QUERY, "{\"do\":\"addrow\",\"entry\":\"auxentry\"}");
        // The head filter on M1 limits the first query's table to material 1001.
        assertEquals(Arrays.asList("material=1001"), rows(out, 0, "material"));
        // Changing the summary keys while the funnel filter is active only tips to reset the
        // funnel first.
        assertTrue(out, out.contains("[set sumkeycols] {\"action\":\"tip\",\"message\":\"请先重置漏斗过滤条件。\"}"));
        // After the funnel reset, the second query's table again shows both materials.
        assertEquals(Arrays.asList("material=1001", "material=1002"), rows(out, 1, "material"));
        // A new auxiliary row gets its detail field disabled on row 0.
        assertTrue(out, out.contains("[addrow] {\"action\":\"setEnable\",\"keys\":[\"auxdetailbd\"],\"value\":false,\"row\":0}"));
        assertFalse(out, out.contains("Exception"));
    }
}
