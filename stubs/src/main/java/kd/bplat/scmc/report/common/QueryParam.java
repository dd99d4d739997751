// Stand-in for the report framework's query parameter: configuration, column choices and custom parameters of one query (stubs/, not the real platform).
package kd.bplat.scmc.report.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * The configuration is conf, or else the scmc_report_conf document whose number is the custom
 * parameter "report". A null showQtyCols means every big-table column of calc type B.
 */
public class QueryParam {

    private DynamicObject conf;
    private Set<String> showKeyCols = new HashSet<>();
    private Set<String> showQtyCols;
    private Set<String> sumKeyCols = new HashSet<>();
    private boolean showTotalQty;
    private QFilter commonFs;
    private Map<String, Object> customParam = new HashMap<>();

    public DynamicObject getConf() {
        return conf;
    }

    public void setConf(DynamicObject conf) {
        this.conf = conf;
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

    public boolean isShowTotalQty() {
        return showTotalQty;
    }

    public void setShowTotalQty(boolean showTotalQty) {
        this.showTotalQty = showTotalQty;
    }

    public QFilter getCommonFs() {
        return commonFs;
    }

    public void setCommonFs(QFilter commonFs) {
        this.commonFs = commonFs;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }
}
