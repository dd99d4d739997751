// Stand-in for the report framework's query plugin base: runs the configured report for a ReportQueryParam (stubs/, not the real platform).
package kd.bplat.scmc.report.core.tpl;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.common.QueryParam;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.ReportDataHandle;
import kd.bplat.scmc.report.util.ReportQuery;

/**
 * The report number is the query's custom parameter "report" when set, else the one given to the
 * stub-internal setReportNumber (the host sets it from its form registry). The custom parameters
 * become context parameters by key. From the filter: items "showkeycols", "showqtycols",
 * "sumkeycols" (comma lists; no show quantity columns means all big-table B columns) and
 * "showtotalqty"; the head filters and the filter grid's conditions, and-ed, are the common filter. After a query the stub-internal
 * getShowColumns gives the shown columns.
 */
public abstract class AbstractReportQuery {

    private String reportNumber;
    private List<AbstractReportColumn> showColumns;

    public void setReportNumber(String reportNumber) {
        this.reportNumber = reportNumber;
    }

    public List<AbstractReportColumn> getShowColumns() {
        return showColumns;
    }

    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        Map<String, Object> customParam = queryParam.getCustomParam();
        Object number = customParam.get("report");
        if (number == null) {
            number = reportNumber;
        }
        if (number == null) {
            throw new KDBizException("The report query plugin " + getClass().getName() + " has no report number.");
        }
        QueryParam param = new QueryParam();
        param.setConf(ReportDataHandle.loadConfModel(String.valueOf(number)));
        param.setCustomParam(customParam);
        FilterInfo filter = queryParam.getFilter();
        if (filter != null) {
            param.setShowKeyCols(split(filter.getString("showkeycols")));
            Set<String> qtyCols = split(filter.getString("showqtycols"));
            param.setShowQtyCols(qtyCols.isEmpty() ? null : qtyCols);
            param.setSumKeyCols(split(filter.getString("sumkeycols")));
            param.setShowTotalQty(filter.getBoolean("showtotalqty"));
            QFilter common = null;
            for (QFilter head : filter.getHeadFilters()) {
                common = common == null ? head.copy() : common.and(head.copy());
            }
            for (QFilter grid : filter.getCommonFilters()) {
                common = common == null ? grid.copy() : common.and(grid.copy());
            }
            param.setCommonFs(common);
        }
        ReportDataCtx ctx = ReportQuery.buildReportDataCtx(param);
        DataSet result = ReportQuery.queryData(ctx);
        showColumns = ReportQuery.buildShowColumns(ctx, result.getRowMeta());
        return result;
    }

    public DataSet export(ReportQueryParam queryParam, Object selectedObj) {
        return query(queryParam, selectedObj);
    }

    private static Set<String> split(String cols) {
        Set<String> set = new LinkedHashSet<>();
        if (cols != null) {
            for (String col : cols.split(",")) {
                if (!col.trim().isEmpty()) {
                    set.add(col.trim());
                }
            }
        }
        return set;
    }
}
