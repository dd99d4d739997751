// Stand-in for the platform's report form view: a form view with a query parameter, the result list, the common filter grid and the toolbar (stubs/, not the real platform).
package kd.bos.mvc.report;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView implements IReportView {

    private ReportQueryParam queryParam;

    public ReportView(FormShowParameter formShowParameter) {
        super(formShowParameter);
        if (formShowParameter instanceof ReportShowParameter) {
            queryParam = ((ReportShowParameter) formShowParameter).getQueryParam();
        }
        if (queryParam == null) {
            queryParam = new ReportQueryParam();
        }
        addControl(new ReportList("reportlistap")).getReportModel().setPageId(getPageId());
        addControl(new FilterGrid("commonfs"));
        addControl(new Toolbar("toolbarap"));
    }

    @Override
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    // stub-internal
    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    @Override
    public ReportList getReportList() {
        return getControl("reportlistap");
    }

    // ---- events the host fires (stub-internal) ----

    // verifyQuery of every report plugin on the view's query parameter; false if one refuses.
    public boolean fireVerifyQuery() {
        boolean ok = true;
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ok &= ((AbstractReportFormPlugin) plugin).verifyQuery(queryParam);
            }
        }
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("result", ok);
        record("verifyQuery", null, values);
        return ok;
    }

    public void fireBeforeQuery() {
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).beforeQuery(queryParam);
            }
        }
        getReportList().getReportModel().setReportQueryParam(queryParam);
    }

    // A click on a link cell of a result row (the row as the list model holds it).
    public void clickHyperLink(String fieldName, int rowIndex) {
        DynamicObject row = getReportList().getReportModel().getRowData(rowIndex, 1).get(0);
        clickHyperLink(fieldName, rowIndex, row);
    }

    public void clickHyperLink(String fieldName, int rowIndex, DynamicObject row) {
        ReportList list = getReportList();
        list.fireHyperLinkClick(new HyperLinkClickEvent(list, fieldName, rowIndex, row));
    }
}
