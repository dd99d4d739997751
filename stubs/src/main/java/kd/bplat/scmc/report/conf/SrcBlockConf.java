// Stand-in for the report framework's source block: one source entity queried into the report columns (stubs/, not the real platform).
package kd.bplat.scmc.report.conf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * repoColSrcColMap and repoColFullSrcColMap map a report column to its source column; the full
 * one is the property path (or an expression such as a quoted literal) that the query reads.
 * dataFs is in source-entity terms; userFs, like the context's fixed and common filters, is in
 * report-column terms. allowNotMatch lets the block run when a report-column filter names a
 * column the block does not map (the condition is then dropped); otherwise such a block is left
 * out of the query.
 */
public class SrcBlockConf {

    private String srcEntity;
    private String type;
    private boolean enable = true;
    private QFilter dataFs;
    private QFilter userFs;
    private Map<String, Object> defVals = new HashMap<>();
    private Map<String, String> repoColSrcColMap = new HashMap<>();
    private Map<String, String> repoColFullSrcColMap = new HashMap<>();
    private List<IDataXTransform> dataTransform = new ArrayList<>();
    private boolean allowNotMatch;

    public String getSrcEntity() {
        return srcEntity;
    }

    public void setSrcEntity(String srcEntity) {
        this.srcEntity = srcEntity;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnbale(boolean enable) {
        this.enable = enable;
    }

    public QFilter getDataFs() {
        return dataFs;
    }

    public void setDataFs(QFilter dataFs) {
        this.dataFs = dataFs;
    }

    public QFilter getUserFs() {
        return userFs;
    }

    public void setUserFs(QFilter userFs) {
        this.userFs = userFs;
    }

    public Map<String, Object> getDefVals() {
        return defVals;
    }

    public void setDefVals(Map<String, Object> defVals) {
        this.defVals = defVals == null ? new HashMap<>() : defVals;
    }

    public Map<String, String> getRepoColSrcColMap() {
        return repoColSrcColMap;
    }

    public void setRepoColSrcColMap(Map<String, String> repoColSrcColMap) {
        this.repoColSrcColMap = repoColSrcColMap == null ? new HashMap<>() : repoColSrcColMap;
    }

    public Map<String, String> getRepoColFullSrcColMap() {
        return repoColFullSrcColMap;
    }

    public void setRepoColFullSrcColMap(Map<String, String> repoColFullSrcColMap) {
        this.repoColFullSrcColMap = repoColFullSrcColMap == null ? new HashMap<>() : repoColFullSrcColMap;
    }

    public List<IDataXTransform> getDataTransform() {
        return dataTransform;
    }

    public boolean isAllowNotMatch() {
        return allowNotMatch;
    }

    public void setAllowNotMatch(boolean allowNotMatch) {
        this.allowNotMatch = allowNotMatch;
    }
}
