/*
 * Appends one field, "wbs" or "profitcenter", to the column mappings of preset report schemes,
 * once per scheme and field. upgradeColMapConf looks up the scheme's code and checks a flag row in
 * t_cal_dbparam keyed by code and field. It then takes a distributed lock and checks the flag
 * again before doUpgrade changes anything. doUpgrade loads the scheme's column maps and has
 * handleNormalBill append the field to each preset map. It saves the maps in a new transaction and
 * then sets the flag to '1'.
 */
package kd.fi.cal.report.newreport.base;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 部分报表方案基础资料字段映射的升级逻辑
 */
public class RptColMapConfUpgradeUtil {

	private static final Log logger = LogFactory.getLog(RptColMapConfUpgradeUtil.class);

	/**
	 * Maps a report scheme id to a code; the code plus "_" plus the field name forms the flag key.
	 * The two maps do not hold the same ids, so a scheme can be upgraded for one field and skipped
	 * for the other.
	 */
	private static Map<Long, String> presetWbsConfPkNumMap = new HashMap<>(8);
	private static Map<Long, String> presetProfitcenterConfPkNumMap = new HashMap<>(8);
	static {
		// 对应：报表方案id->升级标识编码
		presetWbsConfPkNumMap.put(1396390510918265856L, "fi_cal_stock_gather");
		presetProfitcenterConfPkNumMap.put(1396390510918265856L, "fi_cal_stock_gath");
		presetWbsConfPkNumMap.put(1397113449099798528L, "fi_cal_stock_age");
		presetProfitcenterConfPkNumMap.put(1397113449099798528L, "fi_cal_stock_age");
		presetWbsConfPkNumMap.put(1620439604555892736L, "fi_cal_stockdiff_sum_gathe");
		presetProfitcenterConfPkNumMap.put(1620439604555892736L, "fi_cal_stocgkdiff");
		presetWbsConfPkNumMap.put(1636157502632988672L, "fi_cal_stockdiff_detail");
		presetProfitcenterConfPkNumMap.put(1636157502632988672L, "fi_cal_stockdiff");
		presetWbsConfPkNumMap.put(1393344142095959040L, "fi_cal_stock_detail");
		presetProfitcenterConfPkNumMap.put(1393344142095959040L, "fi_cal_stock_deta");
		presetWbsConfPkNumMap.put(1402177070024419328L, "fi_cal_stock_costgather");
		presetProfitcenterConfPkNumMap.put(1402177070024419328L, "fi_cal_stock_cost");
		presetWbsConfPkNumMap.put(1640475647384117248L, "fi_cal_stock_detail_daily");
		presetProfitcenterConfPkNumMap.put(1640475647384117248L, "fi_cal_stock_dail");
		presetWbsConfPkNumMap.put(1482700208096673792L, "cal_stockestimate_source");
		presetWbsConfPkNumMap.put(1641197524859498496L, "cal_estimate_source");
		presetWbsConfPkNumMap.put(1645658711592545280L, "cal_estimate_dtl_source");
		presetWbsConfPkNumMap.put(1494056449905525760L, "cal_stockestimate_d_source");
		presetProfitcenterConfPkNumMap.put(1753646164252808192L, "fi_cal_stock_turn");
	}

	public static void upgradeColMapConf(Long rpfSrcConfPk, String fieldName) {
		// 根据字段取对应的升级标识编码
		String number = null;
		if ("wbs".equals(fieldName)) {
			// A scheme that is absent from the field's map returns at once with nothing changed.
			if (!presetWbsConfPkNumMap.containsKey(rpfSrcConfPk)) {
				return;
			}
			number = presetWbsConfPkNumMap.get(rpfSrcConfPk);
		} else if ("profitcenter".equals(fieldName)) {
			if (!presetProfitcenterConfPkNumMap.containsKey(rpfSrcConfPk)) {
				return;
			}
			number = presetProfitcenterConfPkNumMap.get(rpfSrcConfPk);
		}
		// 1、先判断是否升级过了
		String accountId = RequestContext.getOrCreate().getAccountId();
		// This key names the distributed lock and includes the account id. The flag key in
		// t_cal_dbparam holds only the code and the field.
		String cacheKey = accountId + "_" + number + "_" + fieldName;
		if (checkUpgrade(cacheKey, number, fieldName)) {
			return;
		}

		// 2、加锁
		DynamicObject rptConf = BusinessDataServiceHelper.loadSingle(rpfSrcConfPk, "scmc_report_conf", "srcentry.colmap");
		try (DLock lock = DLock.create(cacheKey)) {
			lock.lock();
			// 3、双重判断：再执行一次判断
			if (checkUpgrade(cacheKey, number, fieldName)) {
				return;
			}

			// 4、升级处理逻辑
			doUpgrade(rptConf, cacheKey, number, fieldName);
		}

	}

	private static void doUpgrade(DynamicObject rptConf, String cacheKey, String number, String fieldName) {
		DynamicObjectCollection srcEntries = rptConf.getDynamicObjectCollection("srcentry");
		List<Object> colMapIds = new ArrayList<>(16);
		// Entries without a column map are skipped. If no entry has one, nothing is saved and the
		// flag stays unset.
		for (DynamicObject srcEntry : srcEntries) {
			DynamicObject srcEntryDy = srcEntry.getDynamicObject("colmap");
			if (srcEntryDy == null) {
				continue;
			}
			Object colMapPk = srcEntryDy.getPkValue();
			colMapIds.add(colMapPk);
		}
		if (colMapIds.isEmpty()) {
			return;
		}
		DynamicObject[] colMapDymCollection = BusinessDataServiceHelper.load("scmc_report_colmap",
				"mapinfo_tag,sysdata,srcentity", new QFilter("id", "in", colMapIds).toArray());
		if (colMapDymCollection == null || colMapDymCollection.length == 0) {
			return;
		}
		// 处理映射配置的正常单据
		MainEntityType mainEntityType = null;
		for (DynamicObject colMapDym : colMapDymCollection) {
			boolean sysData = colMapDym.getBoolean("sysdata");
			// Only preset maps receive the new field.
			if (!sysData) {
				// 非预置数据不处理
				continue;
			}
			String mapInfoStr = colMapDym.getString("mapinfo_tag");
			String srcEntity = colMapDym.getDynamicObject("srcentity").getString("id");
			if (StringUtils.isBlank(mapInfoStr) || StringUtils.isBlank(srcEntity)) {
				continue;
			}
			// Resolves the source entity's metadata so that getFullCol can find the field's path.
			mainEntityType = MetadataServiceHelper.getDataEntityType(srcEntity);

			// 处理正常单据
			JSONObject mapInfo = JSONObject.parseObject(mapInfoStr);
			handleNormalBill(mapInfo, mainEntityType, colMapDym, fieldName);
		}
		// 保存映射数据
		try (TXHandle tx = TX.requiresNew()) {
			SaveServiceHelper.save(colMapDymCollection);
		}
		// 记录升级标识
		try (TXHandle tx = TX.requiresNew()) {
			// Writes '1' under the same key that checkUpgrade reads, for example the code plus
			// "_wbs".
			DB.execute(new DBRoute("cal"), "update t_cal_dbparam set fvalue = '1' where fkey = ?", new Object[]{number + "_" + fieldName});
		}
	}

	/**
	 * repocol, srccol, fullsrccol, defval and remark are parallel arrays with one slot per mapped
	 * column, so each gets exactly one item. The items are the field name twice, its full path, an
	 * empty default and an empty remark. Only the JSON in mapinfo_tag is changed here; doUpgrade
	 * does the saving.
	 */
	private static void handleNormalBill(JSONObject mapInfo, MainEntityType mainEntityType, DynamicObject colMapDym,
			String fieldName) {
		// 报表字段
		JSONArray repoCol = mapInfo.getJSONArray("repocol");
		repoCol.add(fieldName);
		// 源单字段
		JSONArray srcCol = mapInfo.getJSONArray("srccol");
		srcCol.add(fieldName);
		// 源单全字段
		JSONArray fullSrcCol = mapInfo.getJSONArray("fullsrccol");
		String fullColStr = getFullCol(mainEntityType, fieldName);
		if (StringUtils.isBlank(fullColStr)) {
			// A field that the source entity lacks stops the whole upgrade before anything is
			// saved.
			throw new KDBizException(ResManager.loadKDString("报表字段映射配置更新异常，请查看后台日志。", "CalReportError_0", "fi-cal-report", new Object[0]));
		}
		fullSrcCol.add(fullColStr);
		// 默认值
		JSONArray defVal = mapInfo.getJSONArray("defval");
		defVal.add("");
		// 批注字段
		JSONArray remark = mapInfo.getJSONArray("remark");
		remark.add("");
		// 更新映射信息
		colMapDym.set("mapinfo_tag", mapInfo.toJSONString());
	}

	/**
	 * 获取字段在源单中的完整路径
	 *
	 * @param srcEntity
	 * @param col
	 * @return
	 */
	private static String getFullCol(MainEntityType srcEntity, String col) {
		// Only the first path segment is looked up, for example "wbs" for "wbs.number".
		String simpleName = col;
		int index = col.indexOf(".");
		if (index > 0) {
			simpleName = col.substring(0, index);
		}
		IDataEntityProperty pro = srcEntity.findProperty(simpleName);
		if (pro == null) {
			logger.info("RptColMapConfUpgradeUtil getFullCol is null simpleName=" + simpleName);
			return "";
		}
		IDataEntityType parent = null;
		int count = 0;
		// Walks up from the property's owner and prefixes each non-main level's name. For example,
		// a field on entry "billentry" under the main entity becomes "billentry.wbs". The loop
		// body runs at most five times before the error below.
		do {
			if (parent == null) {
				parent = pro.getParent();
			} else {
				parent = parent.getParent();
			}

			if (parent instanceof MainEntityType) {
				return col;
			} else {
				col = parent.getName() + "." + col;
				simpleName = parent.getName() + "." + simpleName;
			}
		} while (++count <= 4);

		throw new KDBizException(ResManager.loadKDString("字段“{0}”循环解析超过4层，不能再解析。", "IM-E-150415", "", new Object[]{col}));
	}

	/**
	 * 判断是否已升级
	 */
	private static boolean checkUpgrade(String cacheKey, String number, String fieldName) {
		String switchSql = "select fvalue as value from t_cal_dbparam where fkey = ?";
		boolean flag = false;
		// Any row holding '1' for the key counts as upgraded. No row, or any other value, means
		// not yet upgraded.
		try (DataSet switchSet = DB.queryDataSet(RptColMapConfUpgradeUtil.class.getName(), new DBRoute("cal"), switchSql, new Object[]{number + "_" + fieldName})) {
			for (Row row : switchSet) {
				String value = row.getString("value");
				if ("1".equals(value)) {
					flag = true;
					break;
				}
			}
		}
		return flag;
	}
}
