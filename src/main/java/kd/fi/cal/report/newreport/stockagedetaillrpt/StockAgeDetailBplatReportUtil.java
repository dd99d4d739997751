/*
 * Builds one QFilter from a StockAgeDetailReportBplatParam, for querying either cost records or an
 * entity whose rows sit under entryentity. The cost account and cal org conditions are always
 * added. Every other condition is added only when its parameter is set, and all of them are joined
 * with and. The entity name picks the field path: "costrecord" gets entry-prefixed paths, and any
 * other name gets entryentity-prefixed ones.
 */
package kd.fi.cal.report.newreport.stockagedetaillrpt;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * @Description 根据参数，构建公共过滤条件
 */
public class StockAgeDetailBplatReportUtil {

    /**
     * Compared with equals against the caller's entity, so a null entity or any other name falls
     * to the entryentity branch.
     */
    private final static String COSTRECORD = "costrecord";


    public static QFilter buildCommonFilter(String entity, StockAgeDetailReportBplatParam reportParam) {

        // The cost account and cal org sets are applied with no null or empty check, so callers
        // are expected to fill both before calling.
        QFilter q = new QFilter("costaccount", "in", reportParam.getCostaccountIdSet());

        q.and(new QFilter("calorg", "in", reportParam.getCalOrgIdSet()));
        // A null material id adds no material condition; a set id matches one material by
        // equality.
        if(reportParam.getMaterialId() != null) {
        	if (COSTRECORD.equals(entity)) {
                q.and(new QFilter("entry.material", "=", reportParam.getMaterialId()));
            }else {
                q.and(new QFilter("entryentity.material", "=", reportParam.getMaterialId()));
            }
        }

        String filter_ownertype = reportParam.getOwnertype();
        // isNotEmpty skips both null and an empty string, so an empty owner type adds no
        // condition.
        if (StringUtils.isNotEmpty(filter_ownertype)) {
            if (COSTRECORD.equals(entity)) {
                q.and(new QFilter("entry.ownertype", "=", filter_ownertype));
            }
            else {
                q.and(new QFilter("entryentity.ownertype", "=", filter_ownertype));
            }

        }

        DynamicObjectCollection filter_owner=reportParam.getOwner();
        // Each owner row holds a reference under fbasedataid, and its primary key is collected.
        // The HashSet drops repeats, so two rows naming the same owner give a one-element in set.
        if (filter_owner != null && filter_owner.size() > 0) {
        	Set<Object> set = new HashSet<Object>();
        	for(DynamicObject info : filter_owner){
        		set.add(info.getDynamicObject("fbasedataid").getPkValue());
        	}
        	if(COSTRECORD.equals(entity)){
                q.and(new QFilter("entry.owner", "in", set));
            }else{
                q.and(new QFilter("entryentity.owner", "in", set));
            }
        }

		DynamicObjectCollection filter_storageOrg = reportParam.getStorageOrg();
        if (filter_storageOrg != null && filter_storageOrg.size() > 0) {
        	Set<Object> set = new HashSet<Object>();
        	for(DynamicObject info : filter_storageOrg){
        		set.add(info.getDynamicObject("fbasedataid").getPkValue());
        	}
            if(COSTRECORD.equals(entity)){
                // Storage org is the only condition that reads a header field for cost records
                // (storageorgunit, with no entry prefix), while other entities still read it from
                // entryentity.
                q.and(new QFilter("storageorgunit", "in", set));
            }else{
                q.and(new QFilter("entryentity.storageorgunit", "in", set));
            }
        }

        DynamicObjectCollection filter_warehouse = reportParam.getWarehouse();

        if (filter_warehouse != null && filter_warehouse.size() > 0) {
            Set<Object> set = new HashSet<Object>();
            for (DynamicObject info : filter_warehouse) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            if (COSTRECORD.equals(entity)) {
                q.and(new QFilter("entry.warehouse", "in", set));
            }
            else {
                q.and(new QFilter("entryentity.warehouse", "in", set));
            }
        }

        DynamicObjectCollection filter_location = reportParam.getLocation();

        if (filter_location != null && filter_location.size() > 0) {
            Set<Object> set = new HashSet<Object>();
            for (DynamicObject info : filter_location) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            if (COSTRECORD.equals(entity)) {
                q.and(new QFilter("entry.location", "in", set));
            }
            else {
                q.and(new QFilter("entryentity.location", "in", set));
            }
        }

        DynamicObjectCollection filter_tracknumber = reportParam.getMultracknumber();
        // Track numbers follow the same fbasedataid pattern as owner, storage org, warehouse and
        // location.
        if (filter_tracknumber != null && filter_tracknumber.size() > 0) {
        	Set<Object> set = new HashSet<Object>();
        	for(DynamicObject info : filter_tracknumber){
        		set.add(info.getDynamicObject("fbasedataid").getPkValue());
        	}
        	if(COSTRECORD.equals(entity)){
                q.and(new QFilter("entry.tracknumber", "in", set));
            }else{
                q.and(new QFilter("entryentity.tracknumber", "in", set));
            }
        }
        // Material categories differ from the collections above: each row's own id is read with
        // getLong instead of a nested fbasedataid key. The ids are matched against the stocktype
        // field.
        if(reportParam.getMatcategory() != null && reportParam.getMatcategory().size() > 0) {
        	//参数中选取的物料分类
        	Set<Long> set = new HashSet<>(16);
        	for(DynamicObject info : reportParam.getMatcategory()) {
        		set.add(info.getLong("id"));
        	}
        	if(COSTRECORD.equals(entity)) {
        		q.and(new QFilter("entry.stocktype", "in", set));
        	}else {
        		q.and(new QFilter("entryentity.stocktype", "in", set));
        	}
        }
        // q is the first filter built, with every later condition joined to it through and; the
        // return value of each and call is ignored, so each call is expected to extend q itself.
        return q;
    }
}
