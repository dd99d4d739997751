// Stand-in for the platform's ReportList: the result grid of a report form (stubs/, not the real platform).
package kd.bos.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportListModel;

public class ReportList extends Control {

    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final ReportListModel reportModel = new ReportListModel();

    public ReportList(String key) {
        super(key);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public AbstractReportModel getReportModel() {
        return reportModel;
    }

    // Queries run synchronously here.
    public void setAsynQuery(boolean asynQuery) {
    }

    // The query itself is the host's part; the submission is recorded.
    public void submitTask(ReportQueryParam queryParam, Object param) {
        reportModel.setReportQueryParam(queryParam);
        if (getView() instanceof FormView) {
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("param", param);
            ((FormView) getView()).record("submitTask", getKey(), values);
        }
    }

    // stub-internal: a click on a link cell
    public void fireHyperLinkClick(HyperLinkClickEvent evt) {
        for (HyperLinkClickListener listener : hyperLinkListeners) {
            listener.hyperLinkClick(evt);
        }
    }
}
