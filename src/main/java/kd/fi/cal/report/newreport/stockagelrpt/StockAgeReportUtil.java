/*
 * Builds the query conditions, grouping and join column lists, and temporary data sets that the
 * stock age report reads from balance, cost record and cost adjustment data. The filter builders
 * turn report parameters into QFilter conditions, putting each field under the head, "entry." or
 * "entryentity." path that fits the entity number they are given. getCommonGroupBy,
 * getTargetJoinDataSet and getFilterfields expand the shown key columns so that a location
 * dimension brings in the coarser ones above it. getCommonGroupBy and getFilterfields add names to
 * the caller's showKeyCols set, so later calls that receive the same set see those names.
 * transBillFilter removes transfer records whose two ends fall in the same group. The remaining
 * helpers split date ranges into batches, prefix entry fields from metadata, and reset the fields
 * listed under "setnull" to type defaults.
 */
package kd.fi.cal.report.newreport.stockagelrpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.fi.cal.common.helper.profitcenter.ProfitCenterCommomHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.report.newreport.stockagelrpt.function.DealTranBillSrcTgtDataSetxReduceFunc;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 库龄分析报表工具类
 */
public class StockAgeReportUtil {

	/**
	 * Entity numbers that the filter builders compare against to choose a field path; an entity
	 * number matching none of them gets only the conditions that carry no path choice.
	 */
	private static final String COSTADJUST = "costadjust";// 成本调整单
	private static final String COSTRECORD = "costrecord";// 成本记录
	private static final String BALANCE = "balance";// 余额表
	/**
	 * Business entity numbers matched against bizentityobject in transBillFilter, which keeps only
	 * cost records produced by these transfer documents.
	 */
	private static final String[] TRANS_ENTITIE = { "im_transdirbill", "im_transoutbill", "im_transinbill" };// 移动业务处理单据实体

	/**
	 * 判断分组字段集合里是否包含指定字段
	 * 
	 * @param showKeyCols
	 *            分组字段集合
	 * @param keyName
	 *            分组指定字段
	 * @return boolean
	 */
	public static boolean hasGroupByName(Set<String> showKeyCols, String keyName) {
		// Returns false for a null or empty set and for a blank key, so callers can pass an unset
		// showKeyCols without checking it first.
		boolean hasGroupName = false;
		if (showKeyCols != null && showKeyCols.size() > 0) {
			if (!StringUtils.isBlank(keyName)) {
				if (showKeyCols.contains(keyName)) {
					hasGroupName = true;
				}
			}
		}
		return hasGroupName;
	}

	/**
	 * Returns a comma-separated group-by list in which each location dimension also pulls in every
	 * coarser one: location adds warehouse, group and storageorg. For example, {material,
	 * warehouse} with isHashStor false gives storageorg, group, warehouse and material, in HashSet
	 * order. If the set ends up empty, substring(0, -1) throws, so at least one column must
	 * result.
	 */
	public static String getCommonGroupBy(boolean isHashStor, Set<String> showKeyCols) {
		StringBuilder select = new StringBuilder();
		// A set, so a dimension added by more than one branch appears only once; column order in
		// the result is not defined.
		Set<String> groupStr = new HashSet<>(16);
		if (hasGroupByName(showKeyCols, "owner")) {
			groupStr.add("owner");
			groupStr.add("ownertype");
			// ownertype is also written into the caller's set, so later grouping or joins that
			// receive the same set include it.
			showKeyCols.add("ownertype");
		}
		// isHashStor forces storageorg into the grouping even when it is not shown.
		if (hasGroupByName(showKeyCols, "storageorg") || isHashStor) {
			groupStr.add("storageorg");
		}
		if (hasGroupByName(showKeyCols, "group")) {
			// These guards only skip adds the set would ignore anyway; they keep each coarser
			// parent of group, warehouse and location in the list.
			if (!hasGroupByName(showKeyCols, "storageorg") && !isHashStor) {
				groupStr.add("storageorg");
			}
			groupStr.add("group");
		}
		if (hasGroupByName(showKeyCols, "warehouse")) {
			if (!hasGroupByName(showKeyCols, "storageorg") && !hasGroupByName(showKeyCols, "group") && !isHashStor) {
				groupStr.add("storageorg");
			}
			if (!hasGroupByName(showKeyCols, "group")) {
				groupStr.add("group");
			}
			groupStr.add("warehouse");
		}
		if (hasGroupByName(showKeyCols, "location")) {
			if (!hasGroupByName(showKeyCols, "storageorg") && !hasGroupByName(showKeyCols, "group")
					&& !hasGroupByName(showKeyCols, "warehouse") && !isHashStor) {
				groupStr.add("storageorg");
			}
			if (!hasGroupByName(showKeyCols, "group") && !hasGroupByName(showKeyCols, "warehouse")) {
				groupStr.add("group");
			}
			if (!hasGroupByName(showKeyCols, "warehouse")) {
				groupStr.add("warehouse");
			}
			groupStr.add("location");
		}
		// Adds every shown column as well, so dimensions such as material or lot that have no
		// parent rule still reach the list.
		groupStr.addAll(showKeyCols);
		for (String group : groupStr) {
			select.append(group);
			select.append(",");
		}
		// Drops the trailing comma that the loop leaves after the last column.
		return select.substring(0, select.length() - 1);
	}

	/**
	 * 生成临时表
	 *
	 * @param ctx
	 * @param srcData
	 * @return
	 */
	public static DataSet createDataSet(ReportDataCtx ctx, DataSetX srcData) {
		// Writes the distributed data set to an output bound to its row meta and keeps the output
		// id. It commits the current job with a 60-minute limit and only then reads the result
		// back by that id, so the read comes after the job has run.
		DataSetOutput resultSet = new DataSetOutput(srcData.getRowMeta());
		srcData.output(resultSet);
		String resultId = resultSet.getId();
		ctx.getCurrentJob().commit(60, TimeUnit.MINUTES);
		return ctx.getCurrentJob().readDataSet(resultId);
	}

	/**
	 * 生成临时表
	 *
	 * @param session
	 * @param srcData
	 * @return
	 */
	public static DataSet createDataSet(JobSession session, DataSetX srcData) {
		// Same as the ReportDataCtx overload, but it commits and reads through the session passed
		// in.
		DataSetOutput resultSet = new DataSetOutput(srcData.getRowMeta());
		srcData.output(resultSet);
		String resultId = resultSet.getId();
		session.commit(60, TimeUnit.MINUTES);
		return session.readDataSet(resultId);
	}

	/**
	 * 根据参数生成过滤条件
	 * 
	 * @param entityNumber
	 *            表单类型
	 * @param reportParam
	 *            参数
	 * @return QFilter 构造过滤条件
	 */
	public static QFilter buildCommonFilter(String entityNumber, StockAgeReportBplatParam reportParam) {
		// 成本账簿
		QFilter q = new QFilter("costaccount", "in", reportParam.getCostaccountIdSet());

		// 物料--通用条件过滤
		if (reportParam.getMaterialFrom() != null && reportParam.getMaterialFrom().size() > 0) {
			// 多选
			if (reportParam.getMaterialFrom().size() > 1) {
				// With several starting materials the condition is an id list; with exactly one it
				// becomes a ">=" lower bound on the number. The "<=" upper bound from
				// getMaterialTo applies in both cases. For example, from "M100" to "M200" keeps
				// numbers M100 through M200 inclusive.
				Set<Long> materialSet = new HashSet<>();
				for (DynamicObject materialFrom : reportParam.getMaterialFrom()) {
					materialSet.add(materialFrom.getDynamicObject("fbasedataid").getLong("id"));
				}
				// Balance keeps material on the head, cost record under "entry." and cost
				// adjustment under "entryentity."; any other entity number gets no material
				// condition.
				if (BALANCE.equals(entityNumber)) {
					q.and("material.id", "in", materialSet);
				} else if (COSTRECORD.equals(entityNumber)) {
					q.and("entry.material.id", "in", materialSet);
				} else if (COSTADJUST.equals(entityNumber)) {
					q.and("entryentity.material.id", "in", materialSet);
				}
			} else if (reportParam.getMaterialFrom().size() == 1) {
				if (BALANCE.equals(entityNumber)) {
					q.and("material.number", ">=",
							reportParam.getMaterialFrom().get(0).getDynamicObject("fbasedataid").getString("number"));
				} else if (COSTRECORD.equals(entityNumber)) {
					q.and("entry.material.number", ">=",
							reportParam.getMaterialFrom().get(0).getDynamicObject("fbasedataid").getString("number"));
				} else if (COSTADJUST.equals(entityNumber)) {
					q.and("entryentity.material.number", ">=",
							reportParam.getMaterialFrom().get(0).getDynamicObject("fbasedataid").getString("number"));
				}
			}
		}
		if (reportParam.getMaterialTo() != null) {
			if (BALANCE.equals(entityNumber)) {
				q.and("material.number", "<=", reportParam.getMaterialTo().getString("number"));
			} else if (COSTRECORD.equals(entityNumber)) {
				q.and("entry.material.number", "<=", reportParam.getMaterialTo().getString("number"));
			} else if (COSTADJUST.equals(entityNumber)) {
				q.and("entryentity.material.number", "<=", reportParam.getMaterialTo().getString("number"));
			}
		}
		// 货主类型
		if (StringUtils.isNotEmpty(reportParam.getOwnertype())) {
			// Balance uses no prefix, so its owner fields are read from the head.
			String entry = "";
			if (COSTRECORD.equals(entityNumber)) {
				entry = "entry.";
			} else if (COSTADJUST.equals(entityNumber)) {
				entry = "entryentity.";
			}
			q.and(entry + "ownertype", "=", reportParam.getOwnertype());
			// 货主
			if (reportParam.getOwner() != null && reportParam.getOwner().size() > 0) {
				// The owner list is only applied inside the owner-type branch, so owners selected
				// without an owner type add no condition here.
				Set<Object> set = new HashSet<>();
				for (DynamicObject info : reportParam.getOwner()) {
					set.add(info.getDynamicObject("fbasedataid").getPkValue());
				}
				q.and(entry + "owner", "in", set);
			}
		}

		// 库存组织
		if (reportParam.getStorageOrg() != null && reportParam.getStorageOrg().size() > 0) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : reportParam.getStorageOrg()) {
				set.add(info.getDynamicObject("fbasedataid").getPkValue());
			}
			// Only cost adjustment reads storage org from its entry; balance, cost record and any
			// other entity number use the head field storageorgunit.
			if (COSTADJUST.equals(entityNumber)) {
				q.and("entryentity.storageorgunit", "in", set);
			} else {
				q.and("storageorgunit", "in", set);
			}

		}
		// 仓库组
		if (!reportParam.getWarehsGroupSet().isEmpty()) {
			// getWarehsGroupSet is used without a null check, so the parameter object must return
			// a set, possibly empty.
			if (BALANCE.equals(entityNumber)) {
				q.and("warehouse.group", "in", reportParam.getWarehsGroupSet());
			} else if (COSTRECORD.equals(entityNumber)) {
				q.and("entry.warehouse.group", "in", reportParam.getWarehsGroupSet());
			} else if (COSTADJUST.equals(entityNumber)) {
				q.and("entryentity.warehouse.group", "in", reportParam.getWarehsGroupSet());
			}
		}

		// 仓库
		if (reportParam.getWarehouse() != null && reportParam.getWarehouse().size() > 0) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : reportParam.getWarehouse()) {
				set.add(info.getDynamicObject("fbasedataid").getPkValue());
			}
			if (BALANCE.equals(entityNumber)) {
				q.and("warehouse", "in", set);
			} else if (COSTRECORD.equals(entityNumber)) {
				q.and("entry.warehouse", "in", set);
			} else if (COSTADJUST.equals(entityNumber)) {
				q.and("entryentity.warehouse", "in", set);
			}

		}
		// 库位
		if (reportParam.getLocation() != null && reportParam.getLocation().size() > 0) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : reportParam.getLocation()) {
				set.add(info.getDynamicObject("fbasedataid").getPkValue());
			}
			if (BALANCE.equals(entityNumber)) {
				q.and("location", "in", set);
			} else if (COSTRECORD.equals(entityNumber)) {
				q.and("entry.location", "in", set);
			} else if (COSTADJUST.equals(entityNumber)) {
				q.and("entryentity.location", "in", set);
			}
		}

		// 跟踪号
		DynamicObjectCollection filter_tracknumber = reportParam.getMultracknumber();
		// Track numbers follow the same per-entity paths as warehouse and location; a null or
		// empty collection adds nothing.
		if (filter_tracknumber != null && filter_tracknumber.size() > 0) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : filter_tracknumber) {
				set.add(info.getDynamicObject("fbasedataid").getPkValue());
			}
			if (BALANCE.equals(entityNumber)) {
				q.and("tracknumber", "in", set);
			} else if (COSTRECORD.equals(entityNumber)) {
				q.and("entry.tracknumber", "in", set);
			} else if (COSTADJUST.equals(entityNumber)) {
				q.and("entryentity.tracknumber", "in", set);
			}
		}

		//利润中心
		DynamicObjectCollection filter_profitcenter = reportParam.getProfitcenter();
		// Profit centers picked directly take precedence; only when none are picked are ids
		// expanded from the selected profit center groups. If both are empty, no profit center
		// condition is added.
		Set<Object> profitCenterIdSet = new HashSet<>(16);
		if (filter_profitcenter != null && filter_profitcenter.size() > 0) {
			for (DynamicObject info : filter_profitcenter) {
				profitCenterIdSet.add(info.getDynamicObject("fbasedataid").getPkValue());
			}
		} else {
			DynamicObjectCollection mulprofitcentergroup = reportParam.getMulprofitcentergroup();
			Set<Long> profitCenterIds = ProfitCenterCommomHelper.getProfitcenterByProfitcenterGroup(mulprofitcentergroup, true);
			if (profitCenterIds != null && !profitCenterIds.isEmpty()) {
				profitCenterIdSet.addAll(profitCenterIds);
			}
		}
		if (!profitCenterIdSet.isEmpty()) {
			if (BALANCE.equals(entityNumber)) {
				q.and("profitcenter", "in", profitCenterIdSet);
			} else if (COSTRECORD.equals(entityNumber)) {
				q.and("entry.profitcenter", "in", profitCenterIdSet);
			} else if (COSTADJUST.equals(entityNumber)) {
				q.and("entryentity.profitcenter", "in", profitCenterIdSet);
			}
		}

		// Every condition is joined to the cost account condition with AND, so the cost account id
		// set always restricts the result.
		return q;
	}

	// 生成成本调整单过滤条件
	public static QFilter getCostAdjustFilter(StockAgeReportBplatParam reportParam) {
		// 公共条件过滤
		QFilter q = buildCommonFilter(COSTADJUST, reportParam);
		// 核算组织
		q.and("calorg", "in", reportParam.getCalOrgIdSet());
		// 已审核
		q.and("billstatus", "=", BillStatus.C);
		// 库存类型结转金额
		q.and("entryentity.invtype.isforwardamount", "=", Boolean.TRUE);
		// Adds calculation org, audited status C and stock types that carry amount forward to the
		// common conditions; the entry-level condition uses the cost adjustment "entryentity."
		// path.
		return q;

	}

	// 只含物料和货主类型的过滤条件
	@SdkDeprecated
	public static QFilter buildFilterOnlyMaterial(String entityNumber, StockAgeReportBplatParam reportParam) {
		// 成本账簿
		QFilter q = new QFilter("costaccount", "in", reportParam.getCostaccountIdSet());
		// 核算组织
		q.and("calorg", "in", reportParam.getCalOrgIdSet());

		// 物料
		DynamicObjectCollection filter_materialFrom = reportParam.getMaterialFrom();
		// Unlike buildCommonFilter, this includes calculation org, but only the material range and
		// owner type are filtered. Owners, organizations, warehouses and profit centers are left
		// open.
		if (filter_materialFrom != null && filter_materialFrom.size() > 0) {
			// 多选
			if (filter_materialFrom.size() > 1) {
				Set<Long> materialSet = new HashSet<>();
				for (DynamicObject materialFrom : filter_materialFrom) {
					materialSet.add(materialFrom.getDynamicObject("fbasedataid").getLong("id"));
				}
				if (BALANCE.equals(entityNumber)) {
					q.and("material.id", "in", materialSet);
				} else if (COSTRECORD.equals(entityNumber)) {
					q.and("entry.material.id", "in", materialSet);
				} else if (COSTADJUST.equals(entityNumber)) {
					q.and("entryentity.material.id", "in", materialSet);
				}
			} else if (filter_materialFrom.size() == 1) {
				if (BALANCE.equals(entityNumber)) {
					q.and("material.number", ">=",
							filter_materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
				} else if (COSTRECORD.equals(entityNumber)) {
					q.and("entry.material.number", ">=",
							filter_materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
				} else if (COSTADJUST.equals(entityNumber)) {
					q.and("entryentity.material.number", ">=",
							filter_materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
				}
			}
		}
		// A missing upper bound leaves the range open above the starting material, or above
		// nothing when no starting material was given.
		DynamicObject filter_materialTo = reportParam.getMaterialTo();
		if (filter_materialTo != null) {
			if (BALANCE.equals(entityNumber)) {
				q.and("material.number", "<=", filter_materialTo.getString("number"));
			} else if (COSTRECORD.equals(entityNumber)) {
				q.and("entry.material.number", "<=", filter_materialTo.getString("number"));
			} else if (COSTADJUST.equals(entityNumber)) {
				q.and("entryentity.material.number", "<=", filter_materialTo.getString("number"));
			}
		}
		// 货主类型
		String filter_ownertype = reportParam.getOwnertype();
		if (StringUtils.isNotEmpty(filter_ownertype)) {
			// Balance, and any entity number other than cost record and cost adjustment, compares
			// owner type on the head.
			String entry = "";
			if (COSTRECORD.equals(entityNumber)) {
				entry = "entry.";
			} else if (COSTADJUST.equals(entityNumber)) {
				entry = "entryentity.";
			}
			q.and(entry + "ownertype", "=", filter_ownertype);
		}
		// The filter always holds the cost account and calculation org conditions, even when no
		// other parameter is set.
		return q;
	}

	// 余额表、成本记录的展示数据过滤条件
	@SdkDeprecated
	public static QFilter buildShowDataFilter(String entityNumber, StockAgeReportBplatParam reportParam) {
		// 成本账簿
		QFilter q = new QFilter("costaccount", "in", reportParam.getCostaccountIdSet());
		// 核算组织
		q.and("calorg", "in", reportParam.getCalOrgIdSet());

		// 物料
		DynamicObjectCollection filter_materialFrom = reportParam.getMaterialFrom();
		// Only balance and cost record are handled here; for any other entity number only cost
		// account, calculation org and a head-level owner type condition are produced.
		if (filter_materialFrom != null && filter_materialFrom.size() > 0) {
			// 多选
			if (filter_materialFrom.size() > 1) {
				Set<Long> materialSet = new HashSet<>();
				for (DynamicObject materialFrom : filter_materialFrom) {
					materialSet.add(materialFrom.getDynamicObject("fbasedataid").getLong("id"));
				}
				if (BALANCE.equals(entityNumber)) {
					q.and("material.id", "in", materialSet);
				} else if (COSTRECORD.equals(entityNumber)) {
					q.and("entry.material.id", "in", materialSet);
				}
			} else if (filter_materialFrom.size() == 1) {
				if (BALANCE.equals(entityNumber)) {
					q.and("material.number", ">=",
							filter_materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
				} else if (COSTRECORD.equals(entityNumber)) {
					q.and("entry.material.number", ">=",
							filter_materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
				}
			}
		}
		DynamicObject filter_materialTo = reportParam.getMaterialTo();
		if (filter_materialTo != null) {
			if (BALANCE.equals(entityNumber)) {
				q.and("material.number", "<=", filter_materialTo.getString("number"));
			} else if (COSTRECORD.equals(entityNumber)) {
				q.and("entry.material.number", "<=", filter_materialTo.getString("number"));
			}
		}
		// 货主类型
		String filter_ownertype = reportParam.getOwnertype();
		if (StringUtils.isNotEmpty(filter_ownertype)) {
			String entry = "";
			if (COSTRECORD.equals(entityNumber)) {
				entry = "entry.";
			}
			// For any entity number other than cost record, owner type is compared on the head.
			q.and(entry + "ownertype", "=", filter_ownertype);
		}
		// 货主
		DynamicObjectCollection filter_owner = reportParam.getOwner();
		// Here the owner list applies whether or not an owner type was given, unlike
		// buildCommonFilter.
		if (filter_owner != null && filter_owner.size() > 0) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : filter_owner) {
				set.add(info.getDynamicObject("fbasedataid").getPkValue());
			}
			if (BALANCE.equals(entityNumber)) {
				q.and("owner", "in", set);
			} else if (COSTRECORD.equals(entityNumber)) {
				q.and("entry.owner", "in", set);
			}
		}
		// 库存组织
		DynamicObjectCollection filter_storageOrg = reportParam.getStorageOrg();
		if (filter_storageOrg != null && filter_storageOrg.size() > 0) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : filter_storageOrg) {
				set.add(info.getDynamicObject("fbasedataid").getPkValue());
			}
			// Both branches use the head field storageorgunit, so cost record filters storage org
			// on its head as well.
			if (BALANCE.equals(entityNumber)) {
				q.and("storageorgunit", "in", set);
			} else if (COSTRECORD.equals(entityNumber)) {
				q.and("storageorgunit", "in", set);
			}
		}

		// 仓库组
		Set<Long> warehsGroupSet = reportParam.getWarehsGroupSet();
		if (!warehsGroupSet.isEmpty()) {
			if (BALANCE.equals(entityNumber)) {
				q.and("warehouse.group", "in", warehsGroupSet);
			} else if (COSTRECORD.equals(entityNumber)) {
				q.and("entry.warehouse.group", "in", warehsGroupSet);
			}
		}

		// 仓库
		DynamicObjectCollection filter_warehouse = reportParam.getWarehouse();
		if (filter_warehouse != null && filter_warehouse.size() > 0) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : filter_warehouse) {
				set.add(info.getDynamicObject("fbasedataid").getPkValue());
			}
			if (BALANCE.equals(entityNumber)) {
				q.and("warehouse", "in", set);
			} else if (COSTRECORD.equals(entityNumber)) {
				q.and("entry.warehouse", "in", set);
			}

		}
		// 库位
		DynamicObjectCollection filter_location = reportParam.getLocation();
		if (filter_location != null && filter_location.size() > 0) {
			Set<Object> set = new HashSet<>();
			for (DynamicObject info : filter_location) {
				set.add(info.getDynamicObject("fbasedataid").getPkValue());
			}
			if (BALANCE.equals(entityNumber)) {
				q.and("location", "in", set);
			} else if (COSTRECORD.equals(entityNumber)) {
				q.and("entry.location", "in", set);
			}
		}
		//利润中心
		DynamicObjectCollection filter_profitcenter = reportParam.getProfitcenter();
		// Same precedence as in buildCommonFilter: explicit profit centers first, otherwise ids
		// expanded from profit center groups, and no condition when both are empty.
		Set<Object> profitcenterIdSet = new HashSet<>(16);
		if (filter_profitcenter != null && filter_profitcenter.size() > 0) {
			for (DynamicObject info : filter_profitcenter) {
				profitcenterIdSet.add(info.getDynamicObject("fbasedataid").getPkValue());
			}
		} else {
			DynamicObjectCollection mulprofitcentergroup = reportParam.getMulprofitcentergroup();
			Set<Long> profitCenterIds = ProfitCenterCommomHelper.getProfitcenterByProfitcenterGroup(mulprofitcentergroup, true);
			if (profitCenterIds != null && !profitCenterIds.isEmpty()) {
				profitcenterIdSet.addAll(profitCenterIds);
			}
		}
		if (!profitcenterIdSet.isEmpty()) {
			if (BALANCE.equals(entityNumber)) {
				q.and("profitcenter", "in", profitcenterIdSet);
			} else if (COSTRECORD.equals(entityNumber)) {
				q.and("entry.profitcenter", "in", profitcenterIdSet);
			}
		}

		return q;
	}

	/**
	 * 根据分组集合对源数据JoinDataSetX作关联
	 *
	 * @param joinDataSet
	 * @param showKeyCols
	 * @param reportParam
	 * @param isNeedFilterFields
	 * @return
	 */
	public static JoinDataSetX getTargetJoinDataSet(JoinDataSetX joinDataSet, Set<String> showKeyCols, StockAgeReportBplatParam reportParam, boolean isNeedFilterFields) {
		// Join keys follow the same parent-dimension rules as getCommonGroupBy, but without
		// isHashStor, and ownertype goes only into the local set, not the caller's.
		Set<String> JoinDataSetOnFields = new HashSet<>(16);
		if (hasGroupByName(showKeyCols, "owner")) {
			JoinDataSetOnFields.add("owner");
			JoinDataSetOnFields.add("ownertype");
		}
		if (hasGroupByName(showKeyCols, "storageorg")) {
			JoinDataSetOnFields.add("storageorg");
		}
		if (hasGroupByName(showKeyCols, "group")) {
			if (!hasGroupByName(showKeyCols, "storageorg")) {
				JoinDataSetOnFields.add("storageorg");
			}
			JoinDataSetOnFields.add("group");
		}
		if (hasGroupByName(showKeyCols, "warehouse")) {
			if (!hasGroupByName(showKeyCols, "storageorg") && !hasGroupByName(showKeyCols, "group")) {
				JoinDataSetOnFields.add("storageorg");
			}
			if (!hasGroupByName(showKeyCols, "group")) {
				JoinDataSetOnFields.add("group");
			}
			JoinDataSetOnFields.add("warehouse");
		}
		if (hasGroupByName(showKeyCols, "location")) {
			if (!hasGroupByName(showKeyCols, "storageorg") && !hasGroupByName(showKeyCols, "group")
					&& !hasGroupByName(showKeyCols, "warehouse")) {
				JoinDataSetOnFields.add("storageorg");
			}
			if (!hasGroupByName(showKeyCols, "group") && !hasGroupByName(showKeyCols, "warehouse")) {
				JoinDataSetOnFields.add("group");
			}
			if (!hasGroupByName(showKeyCols, "warehouse")) {
				JoinDataSetOnFields.add("warehouse");
			}
			JoinDataSetOnFields.add("location");
		}
		// lot, assist, tracknumber and project are listed explicitly, and addAll below would add
		// them too; the set keeps each key once.
		if (hasGroupByName(showKeyCols, "lot")) {
			JoinDataSetOnFields.add("lot");
		}
		if (hasGroupByName(showKeyCols, "assist")) {
			JoinDataSetOnFields.add("assist");
		}
		if (hasGroupByName(showKeyCols, "tracknumber")) {
			JoinDataSetOnFields.add("tracknumber");
		}
		if (hasGroupByName(showKeyCols, "project")) {
			JoinDataSetOnFields.add("project");
		}
		// 添加全部分组字段
		JoinDataSetOnFields.addAll(showKeyCols);
		// Each non-empty name becomes an equality key on the same column of both sides. on()
		// returns the updated join, so the result is reassigned.
		for (String name : JoinDataSetOnFields) {
			if (!StringUtils.isEmpty(name)) {
				joinDataSet = joinDataSet.on(name, name);
			}

		}
		// Filter fields are appended as extra join keys only on request. They are split on commas
		// with no blank check, so the string must not contain empty segments.
		if (isNeedFilterFields && !StringUtils.isEmpty(reportParam.getFilterFields())) {
			for (String name : reportParam.getFilterFields().split(",")) {
				joinDataSet = joinDataSet.on(name, name);
			}
		}
		return joinDataSet;
	}

	/**
	 * 余额表/成本记录 通用后续过滤字段
	 * 
	 * @param showKeyCols
	 * @param stockAgeReportBplatParam
	 * @return
	 */
	public static String getFilterfields(Set<String> showKeyCols, StockAgeReportBplatParam stockAgeReportBplatParam) {
		// Collects dimensions that are filtered but not shown and adds each to showKeyCols, so
		// later grouping keeps the column the filter needs. A dimension is skipped when a finer
		// one that implies it is already shown. For example, a storage org filter with {material,
		// warehouse} shown adds nothing, while with only {material} shown it adds storageorg.
		StringBuilder fields = new StringBuilder();
		// 货主
		DynamicObjectCollection filter_owner = stockAgeReportBplatParam.getOwner();
		// A null showKeyCols produces no fields and so returns null.
		if (showKeyCols != null) {
			if (filter_owner != null && filter_owner.size() > 0) {
				if (!hasGroupByName(showKeyCols, "owner")) {
					fields.append("owner");
					fields.append(',');
					showKeyCols.add("owner");
				}
			}
			// 库存组织
			DynamicObjectCollection filter_storageOrg = stockAgeReportBplatParam.getStorageOrg();
			if (filter_storageOrg != null && filter_storageOrg.size() > 0) {
				if (!hasGroupByName(showKeyCols, "storageorg") && !hasGroupByName(showKeyCols, "group")
						&& !hasGroupByName(showKeyCols, "warehouse") && !hasGroupByName(showKeyCols, "location")) {
					fields.append("storageorg");
					fields.append(',');
					showKeyCols.add("storageorg");
				}
			}
			// 仓库组
			Set<Long> warehsGroupSet = stockAgeReportBplatParam.getWarehsGroupSet();
			// Checks see columns added earlier in this call but not later ones. So with storage
			// org and location both filtered and neither shown, storageorg is added first, then
			// location.
			if (!warehsGroupSet.isEmpty()) {
				if (!hasGroupByName(showKeyCols, "group") && !hasGroupByName(showKeyCols, "warehouse")
						&& !hasGroupByName(showKeyCols, "location")) {
					fields.append("group");
					fields.append(',');
					showKeyCols.add("group");
				}
			}
			// 仓库
			DynamicObjectCollection filter_warehouse = stockAgeReportBplatParam.getWarehouse();
			if (filter_warehouse != null && filter_warehouse.size() > 0) {
				if (!hasGroupByName(showKeyCols, "warehouse") && !hasGroupByName(showKeyCols, "location")) {
					fields.append("warehouse");
					fields.append(',');
					showKeyCols.add("warehouse");
				}
			}
			// 库位
			DynamicObjectCollection filter_location = stockAgeReportBplatParam.getLocation();
			if (filter_location != null && filter_location.size() > 0) {
				if (!hasGroupByName(showKeyCols, "location")) {
					fields.append("location");
					fields.append(',');
					showKeyCols.add("location");
				}
			}
			// 利润中心
			DynamicObjectCollection filter_profitcenter = stockAgeReportBplatParam.getProfitcenter();
			if (filter_profitcenter != null && filter_profitcenter.size() > 0) {
				if (!hasGroupByName(showKeyCols, "profitcenter")) {
					fields.append("profitcenter");
					fields.append(',');
					showKeyCols.add("profitcenter");
				}
			}
		}
		// Returns null rather than an empty string when no extra field was needed.
		if (fields.length() > 0) {
			return CommonUtils.trimComma(fields.toString());
		} else {
			return null;
		}
	}

	/**
	 * 获得不统计的单据类型+业务类型+库存事务的过滤条件
	 * 
	 * @param nostatistical
	 * @return
	 */
	@SdkDeprecated
	public static String getNoStatisticalFilterStr(String nostatistical) {
		// Input is a comma list of "billtype:biztype:invscheme" entries, each with one to three
		// parts. Each entry adds an AND clause that excludes a row only when it matches every part
		// given. For example, "100:200" yields "1=1 and ( billtype <> 100 or biztype <> 200)".
		StringBuilder filterStr = new StringBuilder();

		// The "1=1" seed lets every entry's clause start with " and", and is the whole result for
		// null or empty input.
		filterStr.append("1=1");
		if (nostatistical != null && !nostatistical.isEmpty()) {
			String[] nostatisticalArray = nostatistical.split(",");
			for (int i = 0; i < nostatisticalArray.length; i++) {
				String tmp = nostatisticalArray[i];
				String[] tmps = tmp.split(":");
				if (tmps.length > 0) {
					String billTypeId = tmps[0];// 单据类型

					filterStr.append(" and ( billtype <> ").append(billTypeId);
					if (tmps.length > 1) {
						// biztype and invscheme go through Long.parseLong and throw
						// NumberFormatException when not numeric; the bill type part is copied
						// into the string as given.
						long biztypeId = Long.parseLong(tmps[1]);// 业务类型
						filterStr.append(" or biztype <> ").append(biztypeId);
						if (tmps.length > 2) {
							long invschemeId = Long.parseLong(tmps[2]);// 库存事务
							filterStr.append(" or invscheme <> ").append(invschemeId);
						}
					}
					filterStr.append(')');
				}
			}
		}
		return filterStr.toString();
	}

	/**
	 * 将字段名转换成带显示属性的字段
	 * 
	 * @param headFilters
	 * @return
	 */
	public static List<QFilter> getBalanceHeadFilters(List<QFilter> headFilters) {
		// Property names are looked up on the cal_stock_age_col_repo entity, and filters whose
		// property is not found are dropped. A base data property gets its display property
		// appended, so "warehouse" with display property X becomes "warehouse.X".
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_stock_age_col_repo");

		List<QFilter> newHeadFilters = new ArrayList<>(16);
		if (headFilters != null) {
			for (QFilter q : headFilters) {
				String property = q.getProperty();
				IDataEntityProperty p = entityType.findProperty(property);
				if (null == p) {
					continue;
				}

				if (p instanceof BasedataProp) {
					String field = ((BasedataProp) p).getDisplayProp();
					property = property + "." + field;
				}
				// The incoming QFilter objects are changed in place and the same objects are
				// returned in the new list.
				q.__setProperty(property);

				// Nested filters go through rebuildBalanceHeadFilter, which also maps
				// materialnumber and materialmodel to material fields; the top-level filter gets
				// only the base data rule.
				List<QFilter.QFilterNest> nests = q.getNests(true);
				for (QFilter.QFilterNest net : nests) {
					QFilter netFilter = net.getFilter();
					rebuildBalanceHeadFilter(netFilter, entityType);
				}
				newHeadFilters.add(q);

			}
		}

		return newHeadFilters;
	}

	/**
	 * A nested filter whose property is unknown is left as it is rather than removed.
	 */
	private static void rebuildBalanceHeadFilter(QFilter filter, MainEntityType entityType) {
		String property = filter.getProperty();
		IDataEntityProperty p = entityType.findProperty(property);
		if (null == p) {
			return;
		}
		if ("materialnumber".equals(property)) {
			property = "material.number";
		} else if ("materialmodel".equals(property)) {
			property = "material.modelnum";
		} else {
			if (p instanceof BasedataProp) {
				String field = ((BasedataProp) p).getDisplayProp();
				property = property + "." + field;
			}
		}
		filter.__setProperty(property);

	}

	/**
	 * Returns true when the set of calculation orgs is null or empty, and false as soon as it
	 * holds any id.
	 */
	@SdkDeprecated
	public static boolean isAllContainDifferFalseCalOrg(StockAgeReportBplatParam reportParam) {
		// 集合非空时返回false
		Set<Long> differFalseCalOrgIdSet = reportParam.getContainDifferFalseCalOrgIdSet();
		if (null != differFalseCalOrgIdSet && !differFalseCalOrgIdSet.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * 根据一个日期减少n天，返回减少后的日期
	 * @param endDate				日期
	 * @param sumIntervalDay
	 * @return
	 */
    public static Date getTargetDateBySubDay(Date endDate, int sumIntervalDay) {
        // Subtracts whole 24-hour spans in milliseconds rather than calendar days; for example, 30
        // days subtracts 2,592,000,000 ms. The long constant keeps the product from overflowing
        // int, and a negative count moves the date forward.
        long endDateTime = endDate.getTime();
		long endPeriodDateTime = endDateTime - 86400000L * sumIntervalDay;
		return new Date(endPeriodDateTime);
    }

    /**
     * The value read from the row is replaced according to the column type: zero for decimals,
     * long and int, a single space for strings, and false for booleans. For any other type, such
     * as dates, the current value is returned unchanged, so those fields are not reset.
     */
    private static Object getDefaultVal(RowX row, String fieldAlias, RowMeta rowMeta) {
		int index = rowMeta.getFieldIndex(fieldAlias);
		Object value = row.get(index);
		if (rowMeta.getDataType(index).equals(DataType.BigDecimalType)) {
			value = BigDecimal.ZERO;
		}
		if (rowMeta.getDataType(index).equals(DataType.StringType)) {
			value = " ";
		}
		if (rowMeta.getDataType(index).equals(DataType.LongType)) {
			value = 0L;
		}
		if (rowMeta.getDataType(index).equals(DataType.IntegerType)) {
			value = 0;
		}
		if (rowMeta.getDataType(index).equals(DataType.BooleanType)) {
			value = Boolean.FALSE;
		}
		return value;
	}

	/**
	 * 根据noUpdateCalFields的json串，把setnull中的字段置为默认值
	 * 
	 * @param rowX
	 * @param rowMeta
	 */
	@SdkDeprecated
    public static void setNoUpdateCalFields(RowMeta rowMeta, RowX rowX) {
        // The column holds JSON such as {"setnull":["price","amount"]}; each listed field present
        // in the row meta is set to its type default. Names absent from the meta fail the index
        // check and are skipped, and the row is changed in place.
        String noUpdateCalFields = rowX.getString(rowMeta.getFieldIndex("noupdatecalfields"));
        if (StringUtils.isNotEmpty(noUpdateCalFields)) {
			JSONObject jsonObject = JSON.parseObject(noUpdateCalFields);
			if (jsonObject != null) {
				JSONArray noupdateFields = jsonObject.getJSONArray("setnull");
				for (Object noupdateField : noupdateFields) {
					if (noupdateField == null) {
						continue;
					}
					String field = noupdateField.toString();
					if (rowMeta.getFieldIndex(field, Boolean.FALSE) >= 0) {
						rowX.set(rowMeta.getFieldIndex(field), getDefaultVal(rowX, field, rowMeta));
					}
				}
			}
		}
	}

	/**
	 * 拼接字段名 用户页面展示字段名
	 *
	 * @param sbInvageGroup
	 * @return
	 */
	public static Map<String, String> getFieldKey(StringBuffer sbInvageGroup, String setFieldKeyPrefix, String stuffFeild) {
		// Keys are the prefix plus the caption's position plus the optional suffix. For example,
		// "0-30,31-60" with prefix "age" and suffix "qty" gives age0qty → 0-30 and age1qty →
		// 31-60.
		if (sbInvageGroup == null) {
			return null;
		}
		String[] captions = sbInvageGroup.toString().split(",");
		// An empty buffer splits into one empty caption, so this returns null only for input made
		// of commas alone.
		if (captions.length == 0) {
			return null;
		}
		int length = captions.length;
		// TreeMap orders keys as strings, so with ten or more captions "age10" sorts before
		// "age2".
		Map<String, String> fieldKeyAndNameMap = new TreeMap<>();
		for (int i = 0; i < length; i++) {
			if (StringUtils.isEmpty(stuffFeild)) {
				fieldKeyAndNameMap.put(setFieldKeyPrefix + i, captions[i]);
			} else {
				fieldKeyAndNameMap.put(setFieldKeyPrefix + i + stuffFeild, captions[i]);
			}
		}

		return fieldKeyAndNameMap;
	}

    /**
	 * 移动业务单据过滤：关联调出、调入两端的单据信息，按分组维度去掉两端相同的单据
	 *
	 * @param mulCategoryIdSet
	 * @param groupUnionStrSet
	 * @param rangeCostRecordSetT
	 * @param commonFilter
	 * @param notUpdBalBizType
	 * @param filterStr
	 * @return
	 */
	public static DataSetX transBillFilter(Set<Long> mulCategoryIdSet, Set<String> groupUnionStrSet, DataSetX rangeCostRecordSetT, QFilter commonFilter,
			Set<Long> notUpdBalBizType, String filterStr, ReportDataCtx ctx, Date endDate, Date intervalStartDate, Set<Long> materialIds) {
		// 添加过滤

		commonFilter.and("issplitcreate", "=", Boolean.FALSE);
		// With the split-create condition above, these conditions are added to the caller's
		// commonFilter object itself, so the caller's filter keeps them after this returns.
		commonFilter.and("isinitbill", "=", Boolean.FALSE);
		commonFilter.and("biztype", "not in", notUpdBalBizType);
		commonFilter.and("entry.invtype.isforwardamount", "=", Boolean.TRUE);
		commonFilter.and("billstatus", "=", "C");

		// Booking dates are inclusive at both ends: intervalStartDate through endDate.
		QFilter unUnionQfilter = new QFilter("bookdate", "<=", endDate);
		unUnionQfilter.and("bookdate", ">=", intervalStartDate);
		if (materialIds != null && materialIds.size() > 0) {
			unUnionQfilter.and("entry.material", "in", materialIds);
		}
		unUnionQfilter.and(commonFilter);
		if (mulCategoryIdSet != null && !mulCategoryIdSet.isEmpty()) {
			unUnionQfilter.and("entry.stocktype", "in", mulCategoryIdSet);
		}
		// Only cost records created by the three transfer entities are read.
		unUnionQfilter.and("bizentityobject", "in", StockAgeReportUtil.TRANS_ENTITIE);

		// srcbizbillentryid gives both ends of a move one key: direct transfers and transfer-out
		// use their own entry id, and transfer-in uses its source entry id. Every other record
		// gets 0.
		String costRecordSelects = "transtype,entry.bizbillentryid as bizbillentryid,entry.material as material,entry.warehouse.group as warehousegroup,"
				+ "entry.warehouse as warehouse,entry.location as location,entry.owner as owner,costaccount,entry.calrange as calrange,"
				+ "bizentityobject,calbilltype,billtype,biztype,invscheme,"
				+ "case when bizentityobject='im_transdirbill' then entry.bizbillentryid when bizentityobject='im_transinbill' then entry.srcbillentryid "
				+ "when bizentityobject='im_transoutbill' then entry.bizbillentryid else 0L end as srcbizbillentryid";
		RowMeta rowMeta = ORM.create().createRowMeta("cal_costrecord", costRecordSelects);
		// The case expression's type is set explicitly so the key is read and grouped as a long.
		rowMeta.getField("srcbizbillentryid").setDataType(DataType.LongType);// 指定为长整型
		OrmInput rangeCostRecordSetbillIO = new OrmInput(StockAgeReportUtil.class.getName(), "cal_costrecord", costRecordSelects, new QFilter[] { unUnionQfilter }, rowMeta);

		DataSetX calrangeDataSetTran = ctx.getCurrentJob().fromInput(rangeCostRecordSetbillIO);
		DataSetX transBillSet = calrangeDataSetTran.filter(filterStr);
		// Records are grouped by the shared key and each group is reduced by
		// DealTranBillSrcTgtDataSetxReduceFunc. Its output must include bizbillentryid, material,
		// calbilltype and every column in transdirFields, because the join below uses them.
		transBillSet = transBillSet.groupBy(new String[] { "srcbizbillentryid" })
				.reduceGroup(new DealTranBillSrcTgtDataSetxReduceFunc(transBillSet.getRowMeta()));

		String transdirFields = "transtype,ingroup,outgroup,inwarehouse,outwarehouse,inlocation,outlocation,inowner,outowner,outcostaccount,outcalrange";
		String[] rangeFields = rangeCostRecordSetT.getRowMeta().getFieldNames();
		// The left join keeps every range record; records with no matching transfer get nulls in
		// the in/out columns.
		rangeCostRecordSetT = rangeCostRecordSetT.leftJoin(transBillSet).on("bizbillentryid", "bizbillentryid").on("material", "material")
				.on("calbilltype", "calbilltype").select(rangeFields, transdirFields.split(","));

		// 按最细的分组维度，只保留调出、调入两端该维度不同的单据
		String filterString = null;
		// Only the finest shown dimension decides the test. For example, when grouping by
		// warehouse, a move from W1 to W1 is dropped and a move from W1 to W2 is kept. A null on
		// either side keeps the record, which is how range records without a transfer match
		// survive.
		if (hasGroupByName(groupUnionStrSet, "location")) {
			filterString = "(inlocation = null and outlocation <> null) or (inlocation <> null and outlocation = null) "
					+ "or (inlocation = null and outlocation = null and (inwarehouse = null or outwarehouse = null or (inwarehouse <> null and outwarehouse <> null and inwarehouse <> outwarehouse))) "
					+ "or (inlocation <> null and outlocation <> null and inlocation <> outlocation)";
		} else if (hasGroupByName(groupUnionStrSet, "warehouse")) {
			filterString = "inwarehouse = null or outwarehouse = null or (inwarehouse <> null and outwarehouse <> null and inwarehouse <> outwarehouse)";
		} else if (hasGroupByName(groupUnionStrSet, "group")) {
			filterString = "transtype <> 'A' or ingroup = null or outgroup = null or (ingroup <> null and outgroup <> null and ingroup <> outgroup)";
		} else if (hasGroupByName(groupUnionStrSet, "storageorg")) {
			// When storage org is the finest dimension, records with transtype 'A' are dropped.
			filterString = "transtype <> 'A'";
		} else if (hasGroupByName(groupUnionStrSet, "owner")) {
			filterString = "inowner = null or outowner = null or (inowner <> null and outowner <> null and inowner <> outowner)";
		} else if (hasGroupByName(groupUnionStrSet, "material")) {
			// At material level a record is kept only when the cost account is missing on either
			// side or differs between the two ends.
			filterString = "costaccount = null or outcostaccount = null or  (costaccount <> outcostaccount)";
		}
		// With none of these dimensions shown, no same-group filter is applied.
		if (filterString != null) {
			rangeCostRecordSetT = rangeCostRecordSetT.filter(filterString);
		}
		// Records of this one bill type id are removed whenever location is not a grouping column.
		if (!hasGroupByName(groupUnionStrSet, "location")) {
			rangeCostRecordSetT = rangeCostRecordSetT.filter("billtype <> 757727698490869760");
		}
		return rangeCostRecordSetT;
	}

	/**
	 * 根据单据类型获取单据类型的默认业务类型,返回的json格式如下: { "defaultbiztypeid": "xxxx", "biztypeids":["xxxx","xxxx"] }
	 * 
	 * @param billTypeId
	 * @return
	 */
	public static Map<Long, JSONObject> getBizTypeByBillTypeId(Long billTypeId) {
		// The bill type id is a Long, so only digits are appended to the SQL. The map has at most
		// this one key, and when several rows match, the last row processed wins.
		String SQL = "SELECT FDATA FROM T_BAS_BILLTYPEPARAMETER WHERE FBILLTYPEID=";
		StringBuilder sql = new StringBuilder();
		sql.append(SQL);
		sql.append(billTypeId);
		Map<Long, JSONObject> result = new HashMap<>();
		// try-with-resources closes the data set, including on the early return below.
		try (DataSet ds = DB.queryDataSet("getBizTypeByBillTypeparameterId", DBRoute.basedata, sql.toString())) {
			for (Row row : ds) {
				String fdata = row.getString("FDATA");
				if (!StringUtils.isEmpty(fdata)) {
					Map<String, Object> map = JSON.parseObject(fdata, Map.class);
					// A row without entryentity ends the whole query at once with an empty JSON
					// object for the bill type.
					if (map.get("entryentity") == null) {
						result.put(billTypeId, new JSONObject());
						return result;
					}
					JSONArray arrays = JSON.parseArray(map.get("entryentity").toString());
					if (map == null || arrays == null || arrays.size() <= 0) {
						continue;
					}
					JSONObject rs = new JSONObject();

					JSONArray bizTypes = new JSONArray();
					for (Object obj : arrays) {
						JSONObject data = JSONObject.parseObject(obj.toString());
						// The default flag is compared as the string "true", so only that exact
						// text marks the default.
						if ("true".equals(data.getString("isdefault"))) {
							rs.put("defaultbiztypeid", data.getString("biztypenumber_id"));
						}
						// Null and zero ids are skipped, so only real business type ids are
						// checked against bd_biztype.
						if (data.getLong("biztypenumber_id") != null && data.getLong("biztypenumber_id") != 0) {
							bizTypes.add(data.getLong("biztypenumber_id"));
						}
					}
					// 判断业务类型是否有效
					if (bizTypes.size() > 0) {
						Map<Object, DynamicObject> bts = BusinessDataServiceHelper.loadFromCache("bd_biztype",
								new QFilter[] { new QFilter("enable", "=", '1'), new QFilter("id", "in", bizTypes) });
						// If none of the listed types is enabled, the default is removed and no
						// biztypeids key is written.
						if (bts == null || bts.size() <= 0) {
							rs.remove("defaultbiztypeid");
						} else {
							Set<Long> ids = new HashSet<>(bts.size());
							for (Map.Entry<Object, DynamicObject> m : bts.entrySet()) {
								// Keys from the cache are parsed through their string form, so
								// they must be numeric.
								ids.add(Long.parseLong(m.getKey().toString()));
							}
							rs.put("biztypeids", ids);
							// A default that is not among the enabled ids is removed, leaving only
							// biztypeids.
							if (!StringUtils.isEmpty(rs.getString("defaultbiztypeid"))
									&& !ids.contains(Long.parseLong(rs.getString("defaultbiztypeid")))) {
								rs.remove("defaultbiztypeid");
							}
						}
					}
					result.put(billTypeId, rs);
				}
			}
		}
		return result;
	}

	/**
	 * 根据实体标识拼接查询字段，分录字段带上分录前缀
	 * 
	 * @param entityNum
	 * @param fields
	 * @return
	 */
	public static String getSelectFieldByEntity(String entityNum, String[] fields) {
		// Fields in the skip list are omitted, and currency is omitted only for cal_initbill
		// because && binds tighter than ||. Entry fields are written as "<entry>.<field> as
		// <field>", so {"billno","material"} with material on entry "entry" gives
		// "billno,entry.material as material". An unknown field throws KDBizException.
		StringBuilder selectFieldBuilder = new StringBuilder();
		MainEntityType entitytype = EntityMetadataCache.getDataEntityType(entityNum);
		for (String field : fields) {
			if ("storageorg".equals(field) || "materialmodel".equals(field) || "materialcategory".equals(field) || "materialnumber".equals(field)
					|| "group".equals(field) || "amtprecision".equals(field)
					|| "cal_initbill".equals(entityNum) && "currency".equals(field)) {
				continue;
			}
			IDataEntityProperty fieldProperty = entitytype.findProperty(field);
			if (fieldProperty == null) {
				throw new KDBizException(
						ResManager.loadKDString("报表配置出现异常，请到：供应链云>>业务设置>>报表配置菜单下面检查“报表数据源配置”，“报表字段映射配置”是否正确。",
								"StockDetailRptResourceCfg_0", "fi-cal-report"));
			} else {
				if ((fieldProperty.getParent()) instanceof EntryType) {
					selectFieldBuilder.append(fieldProperty.getParent().getName());
					selectFieldBuilder.append('.');
					selectFieldBuilder.append(field);
					selectFieldBuilder.append(" as ");
				}
				selectFieldBuilder.append(field);
				selectFieldBuilder.append(',');
			}
		}
		return trimComma(selectFieldBuilder.toString());
	}

	/**
	 * 去除字段中额外的逗号
	 *
	 * @param dividebasis
	 * @return
	 */
	public static String trimComma(String dividebasis) {
		// Removes at most one leading and one trailing comma, either ASCII "," or full-width "，".
		// For example, ",a,b," gives "a,b", while ",,a" gives ",a". A null argument throws.
		if (dividebasis.startsWith(",")) {
			dividebasis = dividebasis.substring(1, dividebasis.length());
		} else if (dividebasis.startsWith("，")) {
			dividebasis = dividebasis.substring(1, dividebasis.length());
		}
		if (dividebasis.endsWith(",")) {
			dividebasis = dividebasis.substring(0, dividebasis.length() - 1);
		} else if (dividebasis.endsWith("，")) {
			dividebasis = dividebasis.substring(0, dividebasis.length() - 1);
		}
		return dividebasis;
	}

	/**
	 * 获取时间批量过滤条件
	 *
	 * @param startdate
	 * @param enddate
	 * @param containsRight
	 *            是否包含右区间
	 * @param dateSplitBatch
	 *            时间切分批次
	 * @return
	 */
	public static List<QFilter> getDateSplitFilters(Date startdate, Date enddate, String dateField, boolean containsRight,
			int dateSplitBatch) {
		// Returns one filter per date window. Both dates null gives a "1 != 1" filter that matches
		// nothing. Only an end date gives a single "<" or "<=" filter, and only a start date gives
		// a single ">=" filter, ignoring containsRight.
		List<QFilter> filters = new ArrayList<>(16);
		if (startdate == null && enddate == null) {
			filters.add(QFilter.of("1 != 1"));
			return filters;
		} else if (startdate == null && enddate != null) {
			if (containsRight) {
				filters.add(new QFilter(dateField, "<=", enddate));
			} else {
				filters.add(new QFilter(dateField, "<", enddate));
			}
			return filters;
		} else if (startdate != null && enddate == null) {
			filters.add(new QFilter(dateField, ">=", startdate));
			return filters;
		}
		// 批量切分
		int diffDay = DateUtils.getDiffDays(startdate, enddate);
		// Adding one day rounds the window width up so the windows cover the range. If getDiffDays
		// gives 10 and dateSplitBatch is 3, each window is 4 days: [day 0, day 4), [day 4, day 8),
		// then [day 8, end]. dateSplitBatch must be positive, since zero divides by zero.
		int batchDiffDays = diffDay / dateSplitBatch + 1;
		QFilter curFilter;
		Date curEndDate;
		for (int i = 0; i < dateSplitBatch; i++) {
			curFilter = new QFilter(dateField, ">=", startdate);
			filters.add(curFilter);
			// 获取指定日期
			curEndDate = DateUtils.addDateTime(startdate, Calendar.DATE, batchDiffDays);
			// Each window's exclusive upper bound becomes the next lower bound, so windows never
			// overlap. startdate is a local copy, so the caller's Date is unaffected.
			if (i != dateSplitBatch - 1 && curEndDate.compareTo(enddate) < 0) {
				curFilter.and(new QFilter(dateField, "<", curEndDate));
				startdate = curEndDate;
			} else {
				// 等于最后一个批次时，取结束时间
				curEndDate = enddate;
				if (containsRight) {
					curFilter.and(new QFilter(dateField, "<=", curEndDate));
				} else {
					curFilter.and(new QFilter(dateField, "<", curEndDate));
				}
				break;
			}
		}
		return filters;
	}

	/**
	 * Reads the "setnull" list by column name from a Row and writes the defaults into newRow at
	 * the row meta index. newRow must therefore follow the row meta's column order, and the Row
	 * itself is not changed.
	 */
	public static void setDataSetNoUpdateCalFields(RowMeta rowMeta, Row row, Object[] newRow) {
		String noUpdateCalFields = row.getString("noupdatecalfields");
		if (StringUtils.isNotEmpty(noUpdateCalFields)) {
			JSONObject jsonObject = JSON.parseObject(noUpdateCalFields);
			if (jsonObject != null) {
				JSONArray noupdateFields = jsonObject.getJSONArray("setnull");
				for (Object noupdateField : noupdateFields) {
					if (noupdateField == null) {
						continue;
					}
					String field = noupdateField.toString();
					if (rowMeta.getFieldIndex(field, Boolean.FALSE) >= 0) {
						newRow[rowMeta.getFieldIndex(field)] = getDataSetDefaultVal(row, field, rowMeta);
					}
				}
			}
		}
	}

	/**
	 * Uses the same type defaults as getDefaultVal; for column types not listed, the row's current
	 * value is copied unchanged.
	 */
	private static Object getDataSetDefaultVal(Row row, String fieldAlias, RowMeta rowMeta) {
		int index = rowMeta.getFieldIndex(fieldAlias);
		Object value = row.get(index);
		if (rowMeta.getDataType(index).equals(DataType.BigDecimalType)) {
			value = BigDecimal.ZERO;
		}
		if (rowMeta.getDataType(index).equals(DataType.StringType)) {
			value = " ";
		}
		if (rowMeta.getDataType(index).equals(DataType.LongType)) {
			value = 0L;
		}
		if (rowMeta.getDataType(index).equals(DataType.IntegerType)) {
			value = 0;
		}
		if (rowMeta.getDataType(index).equals(DataType.BooleanType)) {
			value = Boolean.FALSE;
		}
		return value;
	}

	// 分组集合中是否含有物料基本信息以外的分组
	@SdkDeprecated
	public static boolean hasMaterialGroupOtherFlag(Set<String> showKeyCols) {
		// Returns true at the first key outside the seven material-level names. For example,
		// {material, warehouse} gives true, and an empty set gives false.
		for (String showKey : showKeyCols) {
			if (!"costaccount".equals(showKey) && !"calorg".equals(showKey) && !"material".equals(showKey) && !"baseunit".equals(showKey)
					&& !"currency".equals(showKey) && !"qtyprecision".equals(showKey) && !"materialgroup".equals(showKey)) {
				return true;
			}
		}
		return false;
	}

}
