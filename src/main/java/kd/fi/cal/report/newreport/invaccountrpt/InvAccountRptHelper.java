/*
 * Builds the query filters and column settings for the inventory reconciliation report from
 * InvAccountRptParam. The filters cover cost records, the balance before the period on both the
 * costing and the inventory side, and inventory bills. An empty or null set of organizations or
 * materials adds no condition, so it means all. Column hiding follows one rule, isHideQtyCol,
 * which is shared by the columns already built and the decimal columns added here.
 */
package kd.fi.cal.report.newreport.invaccountrpt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.util.DateUtils;

/**
 * 存货账存对账表：取数条件与显示列
 */
public class InvAccountRptHelper {

	/**
	 * 成本记录条件：成本账簿、记账日期在期间内、库存组织、物料。
	 */
	public static List<QFilter> getRecordQFilter(InvAccountRptParam rptParam) {
		// A period number of 0 counts as not entered, the same as a missing start or end date.
		if (rptParam.getStartdate() == null || rptParam.getEnddate() == null || rptParam.getPeriodnumber() == 0) {
			throw new KDBizException(ResManager.loadKDString("请录入查询期间。", "InvAccountRptHelper_0", "fi-cal-report"));
		}
		List<QFilter> recordQs = new ArrayList<>(16);
		// The end date is cut to the day and one day is added, and the bound uses "<". Any time on
		// the end day is therefore included.
		QFilter q = new QFilter("bookdate", ">=", DateUtils.getDateYearMonthDay(rptParam.getStartdate()));
		q.and("bookdate", "<", DateUtils.addDateTime(DateUtils.getDateYearMonthDay(rptParam.getEnddate()), Calendar.DATE, 1));
		if (rptParam.getCostaccount() != null) {
			q.and("costaccount", "=", rptParam.getCostaccount());
		}
		addInFilter(q, "storageorgunit", rptParam.getStorageorgs());
		// Cost records hold the material on their entries, so the filter uses entry.material. The
		// balance filters use the header-level material.
		addInFilter(q, "entry.material", rptParam.getMaterials());
		recordQs.add(q);
		return recordQs;
	}

	/**
	 * 余额（cal_balance、cal_bal）条件：期间之前最后一条余额，即 period 早于查询期间、endperiod 不早于查询期间。
	 */
	public static QFilter getBalanceQFilter(InvAccountRptParam rptParam) {
		QFilter q = getBeginPeriodQ(rptParam);
		if (rptParam.getCostaccount() != null) {
			q.and("costaccount", "=", rptParam.getCostaccount());
		}
		addInFilter(q, "storageorgunit", rptParam.getStorageorgs());
		addInFilter(q, "material", rptParam.getMaterials());
		return q;
	}

	/**
	 * 库存期间余额（im_cal_periodbalance）条件，期间规则同核算余额。
	 */
	public static QFilter getInvCalBalanceQ(InvAccountRptParam rptParam) {
		QFilter q = getBeginPeriodQ(rptParam);
		addInFilter(q, "org", rptParam.getStorageorgs());
		addInFilter(q, "material", rptParam.getMaterials());
		return q;
	}

	/**
	 * 库存单据条件：余额的期间由单据日期确定（更新规则中映射到 period 的单据字段），组织、物料按更新规则映射到单据字段。
	 * 规则没有映射期间时，单据不属于任何期间，不取数。
	 */
	public static QFilter getInvBillQ(QFilter billQ, Map<String, String> balanceFieldMap, InvAccountRptParam rptParam) {
		// The period field given by the update rule is the bill's date field, and it is filtered
		// by the same start and end dates as the cost records. The passed billQ is changed in
		// place and returned.
		String dateField = balanceFieldMap.get("period");
		if (dateField == null) {
			// An always-false condition makes the bill query return no rows instead of the whole
			// table.
			return QFilter.of("1 = 0");
		}
		billQ.and(dateField, ">=", DateUtils.getDateYearMonthDay(rptParam.getStartdate()));
		billQ.and(dateField, "<", DateUtils.addDateTime(DateUtils.getDateYearMonthDay(rptParam.getEnddate()), Calendar.DATE, 1));
		// A dimension that the rule does not map adds no condition, so the bills are not narrowed
		// by it.
		String orgField = balanceFieldMap.get("org");
		if (orgField != null) {
			addInFilter(billQ, orgField, rptParam.getStorageorgs());
		}
		String materialField = balanceFieldMap.get("material");
		if (materialField != null) {
			addInFilter(billQ, materialField, rptParam.getMaterials());
		}
		return billQ;
	}

	/**
	 * 库存单据的查询字段：报表字段经库存期间余额块的映射找到余额字段，再经更新规则找到单据字段，单据没有的字段取空值。
	 * 余额数量按单据方向（type 为 IN 或 OUT）记入库存收入或发出数量，另一方向取 0；bizentityobject 取单据标识；
	 * 有 bizbillentryid 列时取单据分录 id，明细查看时与成本记录的来源分录对应。
	 * 各单据的查询字段名称、顺序相同，以便合并。
	 */
	public static String getInvBillSelect(Map<String, String> balanceFieldMap, Map<String, String> repoColSrcColMap,
			Map<String, IDataEntityProperty> repoColFieldMap, String entryName, String type) {
		List<String> selects = new ArrayList<>(16);
		for (Map.Entry<String, String> colEntry : repoColSrcColMap.entrySet()) {
			String repoCol = colEntry.getKey();
			if (!repoColFieldMap.containsKey(repoCol) || "bizbillentryid".equals(repoCol)) {
				continue;
			}
			// The source column may be a path. Only its first segment is swapped for the bill
			// field. For example, "material.number" with material mapped to "entry.mat" becomes
			// "entry.mat.number".
			String[] splitCols = colEntry.getValue() == null ? new String[] {""} : colEntry.getValue().split("\\.");
			String billField = balanceFieldMap.get(splitCols[0]);
			String billCol = "null";
			// For bizentityobject, the mapped value is emitted as a quoted constant rather than a
			// field, so every row carries the bill's identifier.
			if (billField != null && "bizentityobject".equals(splitCols[0])) {
				billCol = "'" + billField + "'";
			} else if (billField != null) {
				splitCols[0] = billField;
				billCol = String.join(".", splitCols);
			}
			// Every decimal report column becomes the pair invinqty and invoutqty, whatever its
			// name. For an IN bill with quantity field q, the result is "q as invinqty,0 as
			// invoutqty"; an unmapped quantity gives 0.
			if (repoColFieldMap.get(repoCol) instanceof DecimalProp) {
				String qty = "null".equals(billCol) ? "0" : billCol;
				selects.add(("IN".equals(type) ? qty : "0") + " as invinqty");
				selects.add(("OUT".equals(type) ? qty : "0") + " as invoutqty");
			} else {
				selects.add(billCol + " as " + repoCol);
			}
		}
		// The entry id is always appended last, so the select lists of different bills line up
		// column for column.
		if (repoColFieldMap.containsKey("bizbillentryid")) {
			selects.add((StringUtils.isNotEmpty(entryName) ? entryName + ".id" : "null") + " as bizbillentryid");
		}
		return String.join(",", selects);
	}

	/**
	 * 只查期初时隐藏收入、发出、期末数量；按单据明细查看时隐藏期初、期末数量。
	 */
	public static void createHideColumns(List<AbstractReportColumn> cols, InvAccountRptParam rptParam) {
		for (AbstractReportColumn col : cols) {
			if (isHideQtyCol(col.getFieldKey(), rptParam)) {
				col.setHide(true);
			}
		}
	}

	/**
	 * 加上 CalDiffQtyDataXTransform 算出的期末数量与差异数量列。
	 */
	public static void createDecimalColumns(List<AbstractReportColumn> cols, InvAccountRptParam rptParam) {
		addDecimalColumn(cols, "calendqty", ResManager.loadKDString("核算期末数量", "InvAccountRptHelper_1", "fi-cal-report"), rptParam);
		addDecimalColumn(cols, "invendqty", ResManager.loadKDString("库存期末数量", "InvAccountRptHelper_2", "fi-cal-report"), rptParam);
		addDecimalColumn(cols, "diffbeginqty", ResManager.loadKDString("期初差异数量", "InvAccountRptHelper_3", "fi-cal-report"), rptParam);
		addDecimalColumn(cols, "diffinqty", ResManager.loadKDString("收入差异数量", "InvAccountRptHelper_4", "fi-cal-report"), rptParam);
		addDecimalColumn(cols, "diffoutqty", ResManager.loadKDString("发出差异数量", "InvAccountRptHelper_5", "fi-cal-report"), rptParam);
		addDecimalColumn(cols, "diffendqty", ResManager.loadKDString("期末差异数量", "InvAccountRptHelper_6", "fi-cal-report"), rptParam);
	}

	private static void addDecimalColumn(List<AbstractReportColumn> cols, String fieldKey, String caption,
			InvAccountRptParam rptParam) {
		DecimalReportColumn col = new DecimalReportColumn();
		col.setFieldKey(fieldKey);
		col.setCaption(new LocaleString(caption));
		col.setHide(isHideQtyCol(fieldKey, rptParam));
		cols.add(col);
	}

	/**
	 * The suffixes are checked in order. For example, diffbeginqty matches "beginqty", calendqty
	 * matches "endqty", and invinqty and diffoutqty fall to the in/out rule.
	 */
	private static boolean isHideQtyCol(String fieldKey, InvAccountRptParam rptParam) {
		if (fieldKey == null) {
			return false;
		}
		if (fieldKey.endsWith("beginqty")) {
			return rptParam.isShowdetail();
		}
		if (fieldKey.endsWith("endqty")) {
			return rptParam.isIsinit() || rptParam.isShowdetail();
		}
		if (fieldKey.endsWith("inqty") || fieldKey.endsWith("outqty")) {
			return rptParam.isIsinit();
		}
		return false;
	}

	private static QFilter getBeginPeriodQ(InvAccountRptParam rptParam) {
		// A balance row applies from its period up to its endperiod. For query period N, the row
		// that started before N and is still valid at N is the last balance before the period.
		QFilter q = new QFilter("period", "<", rptParam.getPeriodnumber());
		q.and("endperiod", ">=", rptParam.getPeriodnumber());
		return q;
	}

	private static void addInFilter(QFilter q, String field, Set<Long> ids) {
		if (ids != null && !ids.isEmpty()) {
			q.and(field, "in", ids);
		}
	}
}
