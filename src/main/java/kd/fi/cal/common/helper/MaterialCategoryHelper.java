/*
 * Resolves material categories for the calculation organisations of the chosen cost accounts and,
 * optionally, for the chosen owners. The constructor turns the three selections into id sets once,
 * and query builds a bd_materialcalinfo filter from them. getMaterialIds reads and closes its own
 * DataSet. getMaterialCategoryDataSet keeps the last result in a field and hands out a copy, so
 * close must be called when the caller is done.
 */
package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料分类（存货类别）：按核算组织（及货主）取物料核算信息上的分类
 */
public class MaterialCategoryHelper {

    private static final String CALINFO_ENTITY = "bd_materialcalinfo";

    /**
     * Id sets are filled once in the constructor and reused by every query; they are never
     * refreshed.
     */
    private Set<Long> calOrgIds = new HashSet<>(16);
    private Set<Long> ownerIds = new HashSet<>(16);
    private Set<Long> categoryIds = new HashSet<>(16);
    /**
     * Result of the last getMaterialCategoryDataSet call, held until it is replaced or close is
     * called.
     */
    private DataSet categoryDataSet;

    /**
     * 三个集合可以是多选基础资料行（fbasedataid）或基础资料本身；owners 为空时只按核算组织取
     */
    public MaterialCategoryHelper(DynamicObjectCollection costaccounts, DynamicObjectCollection owners,
        DynamicObjectCollection categorys) {
        Set<Object> costAccountIds = getIds(costaccounts);
        // Without cost accounts no calculation organisations are looked up.
        if (!costAccountIds.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "calorg",
                new QFilter[] {new QFilter("id", "in", costAccountIds)})) {
                calOrgIds.add(row.getLong("calorg"));
            }
        }
        for (Object id : getIds(owners)) {
            // Primary keys are parsed through their string form into Long.
            ownerIds.add(Long.valueOf(id.toString()));
        }
        for (Object id : getIds(categorys)) {
            categoryIds.add(Long.valueOf(id.toString()));
        }
    }

    /**
     * 所选分类下的物料
     */
    public Set<Long> getMaterialIds() {
        Set<Long> materialIds = new HashSet<>(16);
        // try-with-resources closes this DataSet, so the held categoryDataSet is left untouched.
        try (DataSet ds = query(false)) {
            for (Row row : ds) {
                materialIds.add(row.getLong("material"));
            }
        }
        return materialIds;
    }

    /**
     * 组织、物料、分类（org, material, materialcategory）；onlyCalorg 时不含货主的物料核算信息
     */
    public DataSet getMaterialCategoryDataSet(boolean onlyCalorg) {
        // Closing the previous result first means at most one DataSet is held per helper.
        closeDataSet();
        categoryDataSet = query(onlyCalorg);
        // The caller gets a copy; the original stays held until close or the next call.
        return categoryDataSet.copy();
    }

    public void close() {
        closeDataSet();
    }

    private DataSet query(boolean onlyCalorg) {
        Set<Long> orgIds = new HashSet<>(calOrgIds);
        // With onlyCalorg false, owner organisations are added to the organisation ids, so
        // calculation info created by an owner is included.
        if (!onlyCalorg) {
            orgIds.addAll(ownerIds);
        }
        QFilter filter = new QFilter("createorg", "in", orgIds);
        // With no category chosen, every category of those organisations is returned.
        if (!categoryIds.isEmpty()) {
            filter.and("stocktype", "in", categoryIds);
        }
        return QueryServiceHelper.queryDataSet(getClass().getName(), CALINFO_ENTITY,
            "createorg as org,material,stocktype as materialcategory", new QFilter[] {filter}, null);
    }

    private void closeDataSet() {
        if (categoryDataSet != null) {
            categoryDataSet.close();
            categoryDataSet = null;
        }
    }

    private static Set<Object> getIds(DynamicObjectCollection rows) {
        Set<Object> ids = new HashSet<>(16);
        if (rows == null) {
            return ids;
        }
        for (DynamicObject row : rows) {
            // Multi-select rows hold the base data under fbasedataid, and plain base-data rows are
            // used as they are; rows with null data or a null key are skipped.
            DynamicObject info = row.containsProperty("fbasedataid") ? row.getDynamicObject("fbasedataid") : row;
            if (info != null && info.getPkValue() != null) {
                ids.add(info.getPkValue());
            }
        }
        return ids;
    }
}
