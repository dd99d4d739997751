// Stand-in for the report framework's query context: configuration, parameters, column sets, filters and the job of one query (stubs/, not the real platform).
package kd.bplat.scmc.report.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algox.JobSession;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;

/**
 * fixedFs, commonFs and each block's userFs are in report-column terms (e.g. material.number);
 * ReportQuery maps them to each block's source columns. sumKeyCols/sumQtyCols4Count give the
 * keys and summed columns of the sum rows; sumKeyCols4Count travels with the sum keys.
 */
public class ReportDataCtx {

    private final ReportConf reportConf;
    private final IReportDataHandle handle;
    private final JobSession currentJob;
    private final Map<String, Object> params = new HashMap<>();
    private Set<String> showKeyCols = new HashSet<>();
    private Set<String> showQtyCols = new HashSet<>();
    private Set<String> sumKeyCols = new HashSet<>();
    private Set<String> sumKeyCols4Count = new HashSet<>();
    private Set<String> sumQtyCols4Count = new HashSet<>();
    private List<GroupPlan> groupPlans;
    private List<QFilter> fixedFs = new ArrayList<>();
    private QFilter commonFs;
    private boolean showBlockEntity;
    private boolean showTotalQty;

    public ReportDataCtx(ReportConf reportConf, IReportDataHandle handle) {
        this.reportConf = reportConf;
        this.handle = handle;
        this.currentJob = new JobSession(String.valueOf(reportConf.getNumber()));
    }

    public ReportConf getReportConf() {
        return reportConf;
    }

    /** The configuration's data handle, or null for a report without one. */
    public IReportDataHandle getHandle() {
        return handle;
    }

    public JobSession getCurrentJob() {
        return currentJob;
    }

    @SuppressWarnings("unchecked")
    public <T> T getParam(String key) {
        return (T) params.get(key);
    }

    public void setParam(String key, Object value) {
        params.put(key, value);
    }

    public Set<String> getShowKeyCols() {
        return showKeyCols;
    }

    public void setShowKeyCols(Set<String> showKeyCols) {
        this.showKeyCols = showKeyCols;
    }

    public Set<String> getShowQtyCols() {
        return showQtyCols;
    }

    public void setShowQtyCols(Set<String> showQtyCols) {
        this.showQtyCols = showQtyCols;
    }

    public Set<String> getSumKeyCols() {
        return sumKeyCols;
    }

    public void setSumKeyCols(Set<String> sumKeyCols) {
        this.sumKeyCols = sumKeyCols;
    }

    public Set<String> getSumKeyCols4Count() {
        return sumKeyCols4Count;
    }

    public void setSumKeyCols4Count(Set<String> sumKeyCols4Count) {
        this.sumKeyCols4Count = sumKeyCols4Count;
    }

    public Set<String> getSumQtyCols4Count() {
        return sumQtyCols4Count;
    }

    public void setSumQtyCols4Count(Set<String> sumQtyCols4Count) {
        this.sumQtyCols4Count = sumQtyCols4Count;
    }

    /** null until a handle sets them: ReportQuery then groups by the show keys and show quantity columns. */
    public List<GroupPlan> getGroupPlans() {
        return groupPlans;
    }

    /** null (or nothing) means no grouping. */
    public void setGroupPlans(GroupPlan... groupPlans) {
        this.groupPlans = groupPlans == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(groupPlans));
    }

    public List<QFilter> getFixedFs() {
        return fixedFs;
    }

    public void setFixedFs(List<QFilter> fixedFs) {
        this.fixedFs = fixedFs;
    }

    public QFilter getCommonFs() {
        return commonFs;
    }

    public void setCommonFs(QFilter commonFs) {
        this.commonFs = commonFs;
    }

    public void setShowBlockEntity(boolean showBlockEntity) {
        this.showBlockEntity = showBlockEntity;
    }

    public boolean isShowTotalQty() {
        return showTotalQty;
    }

    public void setShowTotalQty(boolean showTotalQty) {
        this.showTotalQty = showTotalQty;
    }
}
