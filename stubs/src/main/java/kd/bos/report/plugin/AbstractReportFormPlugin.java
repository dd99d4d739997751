// Stand-in for the platform's AbstractReportFormPlugin: the base of report form plugins, every event a no-op (stubs/, not the real platform).
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.events.SortAndFilterEvent;

public class AbstractReportFormPlugin extends AbstractFormPlugin {

    @Override
    public IReportView getView() {
        return (IReportView) super.getView();
    }

    public ReportQueryParam getQueryParam() {
        return getView().getQueryParam();
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterSetModelValue(DynamicObject scheme) {
    }

    public void loadOtherEntryFilter(DynamicObject scheme) {
    }

    public void setOtherEntryFilter(FilterInfo filterInfo) {
    }

    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
    }
}
