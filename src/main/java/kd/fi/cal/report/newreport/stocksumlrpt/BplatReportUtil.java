package kd.fi.cal.report.newreport.stocksumlrpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.fi.cal.common.helper.profitcenter.ProfitCenterCommomHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @desc 分组汇总查询工具
 */
public class BplatReportUtil {

	/**
	 * Returns true only when the set is non-null and non-empty, keyName is not blank and the set
	 * contains it; a null set or blank key gives false rather than throwing, so callers can pass
	 * context sets without checks.
	 */
	public static boolean hasGroupByName(Set<String> showKeyCols, String keyName) {
		boolean hasGroupName = false;
		if (showKeyCols != null && showKeyCols.size() > 0 && !StringUtils.isBlank(keyName)) {
			if (showKeyCols.contains(keyName)) {
				hasGroupName = true;
			}
		}
		return hasGroupName;
	}

	/**
	 * Returns true at the first shown key outside the fourteen fixed names checked below, that is
	 * when some extra dimension is shown; an empty set gives false and a null set throws
	 * NullPointerException from the loop.
	 */
	@SdkDeprecated
	public static boolean hasMaterialGroupOtherFlag(Set<String> showKeyCols) {
		for (String showKey : showKeyCols) {
			if (!"costaccount".equals(showKey) && !"calorg".equals(showKey) && !"material".equals(showKey)
					&& !"baseunit".equals(showKey) && !"currency".equals(showKey) && !"year".equals(showKey)
					&& !"month".equals(showKey) && !"qtyprecision".equals(showKey) && !"periodnumber".equals(showKey)
					&& !"group".equals(showKey) &&
					!"costelement".equals(showKey) && !"costelementnum".equals(showKey)
					&& !"costsubelement".equals(showKey) && !"costsubelementnum".equals(showKey)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a case expression that yields 0 when the quantity is zero instead of dividing by it.
	 * Example: ("inamount", "inqty") gives "case when inqty = 0 then 0 else inamount/inqty end ".
	 */
	public static String getPriceSelect(String amount, String qty) {
		return "case when " + qty + " = 0 then 0 else " + amount + "/" + qty + " end ";
	}

	/**
	 * Returns the comma-separated group-by list for one subtotal level chosen by sumType, in step
	 * with getSelectByGroupCols for the same code; any other sumType returns an empty string.
	 */
	public static String getGroupCols(String sumType, StockGatherSumReportParam reportParam, ReportDataCtx ctx) {

		StringBuilder sql = new StringBuilder();
		// Works on a copy so the removals below leave the context's shown-column set as it was.
		Set<String> showKeyColsTemp = new HashSet<String>(16);
		showKeyColsTemp.addAll(ctx.getShowKeyCols());

		if ("0".equals(sumType)) {

			showKeyColsTemp.remove("qtyprecision");
			showKeyColsTemp.remove("material");
			showKeyColsTemp.remove("baseunit");

			boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
			boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
			// The group column is dropped unless the material group is hidden or already a shown
			// key; this also removes it from ctx's own shown set, a change every later builder
			// that reads ctx.getShowKeyCols() will see.
			if (!(notShowMaterialGroup || hasMaterialGroup)) {
				showKeyColsTemp.remove("group");
				ctx.getShowKeyCols().remove("group");
			}
			// Level "0" groups by the user's summed keys plus period and currency, which are
			// always added, so each subtotal row stays within one period and currency; the order
			// follows HashSet iteration and is therefore unspecified.
			Set<String> sumKeyColsTemp = new HashSet<String>(16);
			sumKeyColsTemp.addAll(ctx.getSumKeyCols());
			sumKeyColsTemp.add("month");
			sumKeyColsTemp.add("year");
			sumKeyColsTemp.add("periodnumber");
			sumKeyColsTemp.add("currency");
			for(String sumKeyCol : sumKeyColsTemp) {
				sql.append(sumKeyCol);
				sql.append(",");
			}
			// Strips the final comma; four keys are always added, so the builder is never empty
			// here. Example: sum keys {material} give those five names in some order, such as
			// "material,month,year,periodnumber,currency".
			return sql.substring(0, sql.length() - 1);

		} else if ("1".equals(sumType)) { // 期间+成本账簿+核算组织

			// 成本账簿
			if (hasGroupByName(showKeyColsTemp, "costaccount")) {
				sql.append("costaccount");
				sql.append(",");
			}
			// 核算组织
			if (hasGroupByName(showKeyColsTemp, "calorg")) {
				sql.append("calorg");
				sql.append(",");
			}

			// Example for level "1": with costaccount and calorg shown the result is
			// "costaccount,calorg,year,month,periodnumber,currency"; with neither shown it is
			// "year,month,periodnumber,currency".
			sql.append("year,month,periodnumber,currency");

		} else if ("2".equals(sumType)) { // 年+成本账簿+核算组织

			// 成本账簿
			if (hasGroupByName(showKeyColsTemp, "costaccount")) {
				sql.append("costaccount");
				sql.append(",");
			}
			// 核算组织
			if (hasGroupByName(showKeyColsTemp, "calorg")) {
				sql.append("calorg");
				sql.append(",");
			}
			// Level "2" leaves out month and periodnumber, so all periods of one year fall into
			// one subtotal per book, organisation and currency.
			sql.append("year,currency");

		} else if ("3".equals(sumType)) { // 成本账簿+核算组织

			// Level "3" starts with currency so the builder is never empty; the comma after the
			// last name is stripped on return, for example "currency,costaccount" when only
			// costaccount is shown.
			sql.append("currency,");
			// 成本账簿
			if (hasGroupByName(showKeyColsTemp, "costaccount")) {
				sql.append("costaccount");
				sql.append(",");
			}
			// 核算组织
			if (hasGroupByName(showKeyColsTemp, "calorg")) {
				sql.append("calorg");
				sql.append(",");
			}
			return sql.substring(0, sql.length() - 1);
		}

		// Levels "1" and "2" already end with a column name, so no trim is needed; an unrecognised
		// sumType returns "".
		return sql.toString();
	}
	
	//公共字段最终分组条件
	private static void appendCommonGroupCols(StringBuilder sql, boolean isSelectNullField,
			StockGatherSumReportParam reportParam, Set<String> showKeyCols) {
		// Appends ",name" for each key that has metadata in getDataEntityPropertyMap; keys without
		// it are skipped entirely. With isSelectNullField a key becomes a typed constant so a
		// total row still carries the column: basedata as 0, text and ownertype as ' ', other
		// types keep the real name. Every piece starts with a comma, so sql must already hold a
		// column.
		if (showKeyCols != null && showKeyCols.size() > 0) {
			Map<String, IDataEntityProperty> dataTypeMap = reportParam.getDataEntityPropertyMap();
			for (String showKeyCol : showKeyCols) {
				IDataEntityProperty dataProperty = dataTypeMap.get(showKeyCol);
				if (dataProperty != null) {
					sql.append(",");
					if (dataProperty instanceof BasedataProp) {
						if (isSelectNullField) {
							sql.append("0 as ");
							sql.append(showKeyCol);
						} else {
							sql.append(showKeyCol);
						}
					} else if (dataProperty instanceof TextProp) {
						if (isSelectNullField) {
							sql.append("' ' as ");
							sql.append(showKeyCol);
						} else {
							sql.append(showKeyCol);
						}
					} else {
						if ("ownertype".equals(showKeyCol)) {
							if (isSelectNullField) {
								sql.append("' ' as ");
								sql.append(showKeyCol);
							} else {
								sql.append(showKeyCol);
							}
						} else {
							sql.append(showKeyCol);
						}

					}
				}
			}
		}

		// The group column follows isHasMaterialGroup: null when filling a total row, the real
		// column otherwise.
		boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
		if (hasMaterialGroup) {
			if (isSelectNullField) {
				sql.append(",null as group");
			} else {
				sql.append(",group");
			}
		}
	}

	/**
	 * Builds the select list for the single grand-total row, in which every dimension is a
	 * constant or null: unit, precision, currency, period, material, book and organisation first,
	 * then the other shown keys through appendCommonGroupCols.
	 */
	public static String getSelectAllTotalCols(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {

		StringBuilder sql = new StringBuilder();
		// The default currency is concatenated straight into the expression, so
		// getDefaultCurrency() must render as a value the query accepts.
		sql.append("0 as baseunit,0 as qtyprecision,").append(reportParam.getDefaultCurrency()).append(" as currency");

		// Keys that get explicit constants below are removed from the copy so
		// appendCommonGroupCols does not write them a second time.
		Set<String> showKeyColsTemp = new HashSet<String>(16);
		showKeyColsTemp.addAll(ctx.getShowKeyCols());
		showKeyColsTemp.remove("material");
		showKeyColsTemp.remove("baseunit");
		showKeyColsTemp.remove("qtyprecision");
		showKeyColsTemp.remove("currency");
		showKeyColsTemp.remove("group");

		boolean topSumRow = reportParam.isTopSumRow();
		// The year and month constants decide where the total sorts under an ascending year,month
		// order: 0 and 0 come before any real period, 9999 and 99 after all of them.
		if (topSumRow) { // 合计行在顶部
			sql.append(",0 as year,0 as month,null as periodnumber");
		} else { // 合计行在底部
			sql.append(",9999 as year,99 as month,null as periodnumber");
		}

		sql.append(",0 as material");
		showKeyColsTemp.remove("year");
		showKeyColsTemp.remove("month");
		showKeyColsTemp.remove("periodnumber");
		// 成本账簿
		showKeyColsTemp.remove("costaccount");
		showKeyColsTemp.remove("calorg");
		sql.append(",0 as costaccount,0 as calorg");

		appendCommonGroupCols(sql, true, reportParam, showKeyColsTemp);

		boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
		boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
		// When neither flag is set appendCommonGroupCols wrote no group column, so it is added
		// here as null; with hasMaterialGroup it was written already. The column is thus missing
		// only when notShowMaterialGroup is true and hasMaterialGroup false.
		if (!(notShowMaterialGroup || hasMaterialGroup)) {
			sql.append(",null as group");
		}

		// With cost-element detail the total row gets zero ids and null numbers for the four
		// cost-element columns.
		if (reportParam.isShowdetail()) {
			sql.append(",0 as costelement,0 as costsubelement,null as costelementnum,null as costsubelementnum");
		}

		return sql.toString();
	}

	/**
	 * Builds the select list for one subtotal level, using the same sumType codes as getGroupCols.
	 * Levels "1" to "3" start from "0 as baseunit,qtyprecision,currency", keep the grouped columns
	 * real and turn the rest into constants through appendCommonGroupCols; level "0" builds its
	 * own list and returns early.
	 */
	public static String getSelectByGroupCols(String sumType, StockGatherSumReportParam reportParam, ReportDataCtx ctx) {

		Set<String> showKeyColsTemp = new HashSet<String>(16);
		showKeyColsTemp.addAll(ctx.getShowKeyCols());

		StringBuilder sql = new StringBuilder();
		sql.append("0 as baseunit,qtyprecision,").append("currency");

		showKeyColsTemp.remove("material");
		showKeyColsTemp.remove("baseunit");
		showKeyColsTemp.remove("qtyprecision");
		showKeyColsTemp.remove("currency");
		boolean topSumRow = reportParam.isTopSumRow();
		boolean showdetail = reportParam.isShowdetail();
		// Level "0" subtotal over the user's summed keys: summed dimensions stay real and every
		// other shown dimension becomes a sort placeholder; unlike the other levels it keeps
		// baseunit as the real column.
		if ("0".equals(sumType)){
			Set<String> sumKeyColsTemp = new HashSet<String>(16);
			sumKeyColsTemp.addAll(ctx.getSumKeyCols());
			Set<String> showKeyColsZero = new HashSet<String>(16);
			showKeyColsZero.addAll(showKeyColsTemp);
			StringBuilder sqlZero = new StringBuilder();
			sqlZero.append("baseunit,qtyprecision,").append("currency");
			
			// Material, book and organisation always take a position and become 0 when not summed;
			// they are removed from the sets so the generic appenders below do not repeat them.
			if (hasGroupByName(sumKeyColsTemp, "material")) { // 物料
				sqlZero.append(",material");
			} else {
				sqlZero.append(",0 as material");
			}
			sumKeyColsTemp.remove("material");
			
			if (hasGroupByName(sumKeyColsTemp, "costaccount")) {
				sqlZero.append(",costaccount");
			} else {
				sqlZero.append(",0 as costaccount");
			}
			// costaccount and calorg leave showKeyColsZero whether summed or not, since their
			// column has just been written.
			showKeyColsZero.remove("costaccount");
			sumKeyColsTemp.remove("costaccount");
			
			if (hasGroupByName(sumKeyColsTemp, "calorg")) {
				sqlZero.append(",calorg");
			} else {
				sqlZero.append(",0 as calorg");
			}
			sumKeyColsTemp.remove("calorg");
			showKeyColsZero.remove("calorg");
			
			sqlZero.append(",year,month,periodnumber");
			showKeyColsZero.remove("year");
			showKeyColsZero.remove("month");
			showKeyColsZero.remove("periodnumber");
			
			sumKeyColsTemp.remove("group");
			
			// Storage org, warehouse and location are written here only when summed; when not
			// summed they stay in showKeyColsZero and later become placeholders in
			// appendSumKeyZeroGroupCols.
			if (hasGroupByName(sumKeyColsTemp, "storageorgunit")) { // 库存组织
				sqlZero.append(",storageorgunit");
				sumKeyColsTemp.remove("storageorgunit");
				showKeyColsZero.remove("storageorgunit");
			}
			
			if (hasGroupByName(sumKeyColsTemp, "warehouse")) { // 仓库
				sqlZero.append(",warehouse");
				sumKeyColsTemp.remove("warehouse");
				showKeyColsZero.remove("warehouse");
			}
			
			if (hasGroupByName(sumKeyColsTemp, "location")) { // 仓位
				sqlZero.append(",location");
				sumKeyColsTemp.remove("location");
				showKeyColsZero.remove("location");
			}
			
			//分录公共字段
			appendSumKeyGroupCols(sqlZero, false, reportParam, sumKeyColsTemp);
			
			boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
			boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
			// Same group rule as the grand total: a null group column is added when the material
			// group is neither hidden nor a shown key.
			if (!(notShowMaterialGroup || hasMaterialGroup)) {
				sqlZero.append(",null as group");
			}
			
			// The summed keys still left were just written as real columns, so they leave the
			// placeholder set; group leaves it too when it is summed, because
			// appendSumKeyGroupCols wrote it.
			showKeyColsZero.removeAll(sumKeyColsTemp);
			if (reportParam.isSumKeyhasMaterialGroup()) {
				showKeyColsZero.remove("group");
			}
			
			// With detail the cost-element columns are kept out of the placeholder set and written
			// once below.
			if (showdetail) {
				showKeyColsZero.remove("costelementnum");
				showKeyColsZero.remove("costsubelementnum");
				showKeyColsZero.remove("costsubelement");
				showKeyColsZero.remove("costelement");
			}
			
			appendSumKeyZeroGroupCols(sqlZero, reportParam, showKeyColsZero);
			
			if (showdetail) {
				// 9223372036854775807 is Long.MAX_VALUE, so in ascending order the subtotal comes
				// after every real cost element and sub-element id of its group.
				sqlZero.append(",9223372036854775807 as costelement,9223372036854775807 as costsubelement,null as costelementnum,null as costsubelementnum");
			}
			
			return sqlZero.toString();
			
		} else if ("1".equals(sumType)) { // 期间
			// Period subtotal: material becomes 0 while year, month and periodnumber stay real,
			// giving one row per period, and per book and organisation when those are shown.
			sql.append(",0 as material");
			sql.append(",year,month,periodnumber");
			showKeyColsTemp.remove("year");
			showKeyColsTemp.remove("month");
			showKeyColsTemp.remove("periodnumber");
			
			showKeyColsTemp.remove("group");
			
			if (hasGroupByName(showKeyColsTemp, "costaccount")) {
				sql.append(",");
				sql.append("costaccount");
				showKeyColsTemp.remove("costaccount");
			}
			if (hasGroupByName(showKeyColsTemp, "calorg")) {
				sql.append(",");
				sql.append("calorg");
				showKeyColsTemp.remove("calorg");
			}
			
			//分录公共字段
			appendCommonGroupCols(sql, true, reportParam, showKeyColsTemp);
		
		} else if ("2".equals(sumType)) { // 年
			// Year subtotal: month is 0 or 99 depending on where totals go, and periodnumber takes
			// the year value, so year Y at the bottom gives month 99 and periodnumber Y.
			showKeyColsTemp.remove("group");
			if (topSumRow) { // 合计行在顶部
				sql.append(",year,0 as month,year as periodnumber");
			} else { // 合计行在底部
				sql.append(",year,99 as month,year as periodnumber");
			}
	
			sql.append(",0 as material");
			showKeyColsTemp.remove("year");
			showKeyColsTemp.remove("month");
			showKeyColsTemp.remove("periodnumber");

			if (hasGroupByName(showKeyColsTemp, "costaccount")) {
				sql.append(",");
				sql.append("costaccount");
				showKeyColsTemp.remove("costaccount");
			}
			if (hasGroupByName(showKeyColsTemp, "calorg")) {
				sql.append(",");
				sql.append("calorg");
				showKeyColsTemp.remove("calorg");
			}

			//分录公共字段
			appendCommonGroupCols(sql, true, reportParam, showKeyColsTemp);
		
		} else if ("3".equals(sumType)) { // 按账簿或核算组织合计
			// Book or organisation total: the period columns get the same constants as the grand
			// total; only costaccount and calorg stay real when shown.
			showKeyColsTemp.remove("group");
			if (topSumRow) { // 合计行在顶部
				sql.append(",0 as year,0 as month,null as periodnumber");
			} else { // 合计行在底部
				sql.append(",9999 as year,99 as month,null as periodnumber");
			}

			sql.append(",0 as material");
			showKeyColsTemp.remove("year");
			showKeyColsTemp.remove("month");
			showKeyColsTemp.remove("periodnumber");

			if (hasGroupByName(showKeyColsTemp, "costaccount")) {
				sql.append(",");
				sql.append("costaccount");
				showKeyColsTemp.remove("costaccount");
			}
			if (hasGroupByName(showKeyColsTemp, "calorg")) {
				sql.append(",");
				sql.append("calorg");
				showKeyColsTemp.remove("calorg");
			}

			//分录公共字段
			appendCommonGroupCols(sql, true, reportParam, showKeyColsTemp);
		
		}
		
		// Shared tail for levels "1" to "3" and any other sumType: the same null group and
		// Long.MAX_VALUE cost-element placeholders as level "0".
		boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
		boolean hasMaterialGroup = reportParam.isHasMaterialGroup();

		if (!(notShowMaterialGroup || hasMaterialGroup)) {
			sql.append(",null as group");
		}

		if (showdetail) {
			sql.append(",9223372036854775807 as costelement,9223372036854775807 as costsubelement,null as costelementnum,null as costsubelementnum");
		}

		return sql.toString();
	}

	/**
	 * Full select for a subtotal level: the level's dimension columns, then quantity, amount and
	 * derived price columns in set order. Each piece is prefixed with a comma, which relies on the
	 * base list never being empty.
	 */
	public static String getFinalSelectFields(String sumType, StockGatherSumReportParam reportParam, ReportDataCtx ctx) {

		Set<String> qtyFieldKeySet = reportParam.getQtyFieldKeySet();
		Set<String> amtFieldKeySet = reportParam.getAmtFieldKeySet();
		Set<String> priceFieldKeySet = reportParam.getPriceFieldKeySet();

		StringBuilder selectSb = new StringBuilder(getSelectByGroupCols(sumType, reportParam, ctx));
		if (qtyFieldKeySet != null) {
			for (String fieldKey : qtyFieldKeySet) {
				selectSb.append(",").append(fieldKey);
			}
		}
		if (amtFieldKeySet != null) {
			for (String fieldKey : amtFieldKeySet) {
				selectSb.append(",").append(fieldKey);
			}
		}
		if (priceFieldKeySet != null) {
			for (String fieldKey : priceFieldKeySet) {
				// A price key is mapped to its amount and quantity keys by substring replacement
				// of every "price". Example: "endprice" gives "case when endqty = 0 then 0 else
				// endamount/endqty end  as endprice".
				String amtKey = fieldKey.replace("price", "amount");
				String qtyKey = fieldKey.replace("price", "qty");
				selectSb.append(",").append(getPriceSelect(amtKey, qtyKey)).append(" as ").append(fieldKey);
			}
		}

		return selectSb.toString();
	}

	/**
	 * Same as the sumType version of getFinalSelectFields, but over the grand-total columns of
	 * getSelectAllTotalCols.
	 */
	public static String getAllTotalSelectFields(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {

		Set<String> qtyFieldKeySet = reportParam.getQtyFieldKeySet();
		Set<String> amtFieldKeySet = reportParam.getAmtFieldKeySet();
		Set<String> priceFieldKeySet = reportParam.getPriceFieldKeySet();

		StringBuilder selectSb = new StringBuilder(getSelectAllTotalCols(reportParam, ctx));
		if (qtyFieldKeySet != null) {
			for (String fieldKey : qtyFieldKeySet) {
				selectSb.append(",").append(fieldKey);
			}
		}
		if (amtFieldKeySet != null) {
			for (String fieldKey : amtFieldKeySet) {
				selectSb.append(",").append(fieldKey);
			}
		}
		if (priceFieldKeySet != null) {
			for (String fieldKey : priceFieldKeySet) {
				String amtKey = fieldKey.replace("price", "amount");
				String qtyKey = fieldKey.replace("price", "qty");
				selectSb.append(",").append(getPriceSelect(amtKey, qtyKey)).append(" as ").append(fieldKey);
			}
		}

		return selectSb.toString();
	}

	/**
	 * Returns every shown key followed by a comma, the last one included, so callers can append
	 * more columns directly; group is dropped unless it is hidden or a shown key.
	 */
	public static String getGroupCols(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {

		boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
		boolean hasMaterialGroup = reportParam.isHasMaterialGroup();

		StringBuilder sql = new StringBuilder();
		Set<String> showKeyCols = ctx.getShowKeyCols();
		Set<String> showKeyColsTemp = new HashSet<String>(16);
		showKeyColsTemp.addAll(showKeyCols);

		if (!(notShowMaterialGroup || hasMaterialGroup)) {
			showKeyColsTemp.remove("group");
		}

		for (String showKeyCol : showKeyColsTemp) {
			sql.append(showKeyCol);
			sql.append(",");
		}

		return sql.toString();
	}

	/**
	 * Group list for aggregation across periods: the shown keys minus year, month and
	 * periodnumber, comma-joined. At least one key must remain; with none, substring(0, -1) throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String getGroupIsGroupByPeriodStr(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {

		boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
		boolean hasMaterialGroup = reportParam.isHasMaterialGroup();

		StringBuilder sql = new StringBuilder();

		Set<String> showKeyColsTemp = new HashSet<String>(16);
		showKeyColsTemp.addAll(ctx.getShowKeyCols());

		showKeyColsTemp.remove("year");
		showKeyColsTemp.remove("month");
		showKeyColsTemp.remove("periodnumber");

		if (!(notShowMaterialGroup || hasMaterialGroup)) {
			showKeyColsTemp.remove("group");
		}

		for (String showKeyCol : showKeyColsTemp) {
			sql.append(showKeyCol);
			sql.append(",");
		}

		String salStr = sql.substring(0, sql.length() - 1);
		return salStr;
	}

	/**
	 * Detail-level select: the shown keys as they are plus the measures, each followed by a comma,
	 * with the final comma trimmed at the end.
	 */
	public static String getFinalSelectFields(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {

		Set<String> qtyFieldKeySet = reportParam.getQtyFieldKeySet();
		Set<String> amtFieldKeySet = reportParam.getAmtFieldKeySet();
		Set<String> priceFieldKeySet = reportParam.getPriceFieldKeySet();

		StringBuilder selectSb = new StringBuilder(getGroupCols(reportParam, ctx));
		if (qtyFieldKeySet != null) {
			for (String fieldKey : qtyFieldKeySet) {
				selectSb.append(fieldKey).append(",");
			}
		}
		if (amtFieldKeySet != null) {
			for (String fieldKey : amtFieldKeySet) {
				selectSb.append(fieldKey).append(",");
			}
		}
		if (priceFieldKeySet != null) {
			for (String fieldKey : priceFieldKeySet) {
				String amtKey = fieldKey.replace("price", "amount");
				String qtyKey = fieldKey.replace("price", "qty");
				selectSb.append(getPriceSelect(amtKey, qtyKey)).append(" as ").append(fieldKey).append(",");
			}
		}

		String select = selectSb.toString();
		if (select.endsWith(",")) {
			select = select.substring(0, select.length() - 1);
		}
		return select;
	}

	/**
	 * Builds the order-by list that places detail, subtotal and total rows: book, organisation,
	 * period, ordercol, then the summed detail dimensions, cost elements, ordercol1, unit and
	 * currency. ordercol and ordercol1 are read from the dataset being sorted and become
	 * descending when totals go on top.
	 */
	public static String getOrders(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
		StringBuilder sql = new StringBuilder();

		boolean topSumRow = reportParam.isTopSumRow();
		boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
		boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
		Set<String> showKeyColsTemp = new HashSet<String>(16);
		showKeyColsTemp.addAll(ctx.getShowKeyCols());

		// group is taken out here and written only at the end under the material-group flags, so
		// it sorts last.
		showKeyColsTemp.remove("group");
		
		// 成本账簿
		if (hasGroupByName(showKeyColsTemp, "costaccount")) {
			sql.append("costaccount,");
			showKeyColsTemp.remove("costaccount");
		}
		// 核算组织
		if (hasGroupByName(showKeyColsTemp, "calorg")) {
			sql.append("calorg,");
			showKeyColsTemp.remove("calorg");
		}

		// Period, unit, currency and precision have fixed positions, so they are removed from the
		// generic remainder.
		showKeyColsTemp.remove("year");
		showKeyColsTemp.remove("month");
		showKeyColsTemp.remove("periodnumber");
		showKeyColsTemp.remove("baseunit");
		showKeyColsTemp.remove("currency");
		showKeyColsTemp.remove("qtyprecision");

		sql.append("year,month,periodnumber");

		if (topSumRow) {
			sql.append(",ordercol desc");
		} else {
			sql.append(",ordercol");
		}

		// 判断成本项目维度
		boolean showdetail = reportParam.isShowdetail();
		if (showdetail) {
			// 排除维度
			showKeyColsTemp.remove("costelementnum");
			showKeyColsTemp.remove("costsubelementnum");
			showKeyColsTemp.remove("costsubelement");
			showKeyColsTemp.remove("costelement");
		}

		// material is ordered when it is a counted sum key in getSumKeyCols4Count, regardless of
		// whether it is shown.
		showKeyColsTemp.remove("material");
		if (hasGroupByName(ctx.getSumKeyCols4Count(), "material")) {
			sql.append(",material");
		}
		if (hasGroupByName(showKeyColsTemp, "storageorgunit")) {
			sql.append(",storageorgunit");
			showKeyColsTemp.remove("storageorgunit");
		}
		if (hasGroupByName(showKeyColsTemp, "warehouse")) {
			sql.append(",warehouse");
			showKeyColsTemp.remove("warehouse");
		}
		if (hasGroupByName(showKeyColsTemp, "location")) {
			sql.append(",location");
			showKeyColsTemp.remove("location");
		}

		// The remaining shown keys are written as real names; unlike appendCommonGroupCols, keys
		// without metadata are still written, and the group column depends on
		// isSumKeyhasMaterialGroup.
		appendSumKeyGroupCols(sql, false, reportParam, showKeyColsTemp);

		// 按成本项目分组, 排序加上costelement/costsubelement
		if (showdetail) {
			sql.append(",costelement,costsubelement");
		}

		if (topSumRow) {
			sql.append(",ordercol1 desc");
		} else {
			sql.append(",ordercol1");
		}

		sql.append(",baseunit,currency");

		if (!(notShowMaterialGroup || hasMaterialGroup)) {
			sql.append(",group");
		}
		return sql.toString();
	}

	/**
	 * Returns a new QFilter for the balance query: book and organisation always, then the optional
	 * assist list, cost sub-element, material range and report header filters.
	 */
	public static QFilter getFilter(StockGatherSumReportParam reportParam, boolean balanceHeadFilter,
			boolean newBalanceFlag) {

		QFilter q = new QFilter("costaccount", "in", reportParam.getCostaccountIdSet());
		q.and("calorg", "in", reportParam.getCalorgIdSet());

		List<Object> auxptyIds = reportParam.getAuxptyIds();
		// Only a null list skips this condition; an empty list is passed on as it is.
		if (auxptyIds != null) {
			q.and("assist", "in", auxptyIds);
		}

		boolean showdetail = reportParam.isShowdetail();
		if (showdetail) {
			Set<Long> costsubelementSet = reportParam.getCostsubelementSet();
			if (costsubelementSet != null && costsubelementSet.size() > 0) {

				boolean noShowZeroInOut = reportParam.isNoShowZeroInOut();
				String qtyShowCondition = reportParam.getQtyShowCondition();
				String amountShowCondition = reportParam.getAmountShowCondition();
				boolean showAllZero = reportParam.isShowAllZero();
				// The cost sub-element restriction is left off when zero-value rows may be hidden
				// or shown, or when a quantity or amount show condition is set; it applies only
				// with detail and a non-empty selection.
				if (noShowZeroInOut || showAllZero || StringUtils.isNotEmpty(qtyShowCondition)
						|| StringUtils.isNotEmpty(amountShowCondition)) {
					// 输入输出、显示数量或者金额为0的行不查询 或者按成本要素汇总时不添加此过滤条件
				} else {
					q.and("costsubelement", "in", costsubelementSet);
				}
			}
		}

		// Several selected materials become an id list, while a single one becomes the lower bound
		// of a number range; with getMaterialTo that gives number >= from and <= to.
		if(reportParam.getMaterialFrom()!=null && reportParam.getMaterialFrom().size()>0){
			if(reportParam.getMaterialFrom().size()>1){
				Set<Long> materialSet = new HashSet<>();
				for (DynamicObject materialFrom : reportParam.getMaterialFrom()) {
					materialSet.add(materialFrom.getDynamicObject("fbasedataid").getLong("id"));
				}
				q.and("material","in",materialSet);
			}else if(reportParam.getMaterialFrom().size()==1){
				q.and("material.number", ">=",reportParam.getMaterialFrom().get(0).getDynamicObject("fbasedataid").getString("number"));
			}
		}
		if(reportParam.getMaterialTo()!=null){
			q.and("material.number", "<=", reportParam.getMaterialTo().getString("number"));
		}

		// Header filters are renamed in place, so the QFilter objects inside reportParam stay
		// changed for every later user.
		if (balanceHeadFilter) {
			List<QFilter> list = reportParam.getBalanceHeadFilters();
			if (list != null && list.size() > 0) {
				for (QFilter qFilter : list) {
					String property = qFilter.getProperty();
					if ("material_ref_number".equals(property)) {
						qFilter.__setProperty("material.number");
					} else if ("material_ref_modelnum".equals(property)) {
						qFilter.__setProperty("material.modelnum");
					}
					q.and(qFilter);
				}
			}
		}
		
		return q;
	}

	/**
	 * Adds the shared report conditions to q in place, for entities whose fields sit at header
	 * level: owner, storage org, warehouse group, warehouse, material category, location,
	 * calrange, account type and profit center. Each condition is skipped when its selection is
	 * null or empty.
	 */
	public static void getCommonQFilter(StockGatherSumReportParam reportParam, QFilter q, String entityName) {
		//--公共过滤条件取值-----------------------
		// 货主
		if(reportParam.getOwnerFrom()!=null && reportParam.getOwnerFrom().size()==0) {
			getOwnerFilter(q, reportParam.getOwnertype(), null, entityName);
		}else {
			getOwnerFilter(q, reportParam.getOwnertype(), reportParam.getOwnerFrom(), entityName);
		}
		
		// 库存组织
		if (reportParam.getStorageOrg() != null && reportParam.getStorageOrg().size() > 0) {
			Set<Long> set = new HashSet<>(16);
			for (DynamicObject info : reportParam.getStorageOrg()) {
				set.add(info.getDynamicObject("fbasedataid").getLong("id"));
			}
			q.and("storageorgunit", "in", set);
		}
		
		// 仓库分组
		Set<Long> warehsGroupSet = new HashSet<>(8);
		// getWarehsGroupSet gives the chosen groups with their descendants, or {0} for the
		// empty-group option; an empty result adds no condition.
		warehsGroupSet = getWarehsGroupSet(reportParam);
		if (!warehsGroupSet.isEmpty()) {
			q.and("warehouse.group", "in", warehsGroupSet);
		}
		
		// 仓库
		if (reportParam.getWarehouse() != null && reportParam.getWarehouse().size() > 0) {
			Set<Long> set = new HashSet<>(16);
			for (DynamicObject info : reportParam.getWarehouse()) {
				set.add(info.getDynamicObject("fbasedataid").getLong("id"));
			}
			q.and("warehouse", "in", set);
		}
		
		// 物料分类
		if (reportParam.getMatcategory() != null && reportParam.getMatcategory().size() > 0) {
			Set<Long> set = new HashSet<>(16);
			for (DynamicObject info : reportParam.getMatcategory()) {
				set.add(info.getDynamicObject("fbasedataid").getLong("id"));
			}
			// Material categories are matched on the stocktype field.
			q.and("stocktype", "in", set);
		}
		
		// 仓位
		if (reportParam.getLocation() != null && reportParam.getLocation().size() > 0) {
			Set<Long> set = new HashSet<>(16);
			for (DynamicObject info : reportParam.getLocation()) {
				set.add(info.getDynamicObject("fbasedataid").getLong("id"));
			}
			q.and("location", "in", set);
		}

		// 核算范围
		if (reportParam.getMulcalrange() != null && reportParam.getMulcalrange().size()>0) {
			Set<Long> calrangeIds = new HashSet<>();
			for (DynamicObject dynamicObject : reportParam.getMulcalrange()) {
				calrangeIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
			}
			q.and("calrange", "in", calrangeIds);
		}
		
		// 处理方式
		if (StringUtils.isNotEmpty(reportParam.getMulaccounttype())) {
			Set<String> accounttypes = new HashSet<>(16);
			for (String s : reportParam.getMulaccounttype().split(",")) {
				if(StringUtils.isNotEmpty(s)) {
					accounttypes.add(s);
				}
			}
			if(!accounttypes.isEmpty()) {
				q.and("accounttype", "in", accounttypes);
			}
		}
		
		// 利润中心
		if (reportParam.getProfitcenter() != null && reportParam.getProfitcenter().size() > 0) {
			Set<Long> set = new HashSet<>(16);
			for (DynamicObject info : reportParam.getProfitcenter()) {
				set.add(info.getDynamicObject("fbasedataid").getLong("id"));
			}
			q.and("profitcenter", "in", set);
		}else{
		    // 页面没有选择利润中心时，根据利润中心组过滤
			DynamicObjectCollection mulprofitcentergroup = reportParam.getMulprofitcentergroup();
			Set<Long> profitCenterIds =
					ProfitCenterCommomHelper.getProfitcenterByProfitcenterGroup(mulprofitcentergroup, true);
			if(profitCenterIds != null && !profitCenterIds.isEmpty()) {
				q.and("profitcenter", "in", profitCenterIds);
			}
		}

		//--公共过滤条件取值结束-----------------------
	}

	/**
	 * Same conditions as getCommonQFilter, but for the cost record's entry fields with the
	 * "entry." prefix; storageorgunit stays at header level, and entityName picks the owner prefix
	 * through getOwnerFilter.
	 */
	public static void getCostRecordQFilter(StockGatherSumReportParam reportParam, QFilter q, String entityName) {
		//--公共过滤条件取值-----------------------
		// 货主
		if(reportParam.getOwnerFrom()!=null && reportParam.getOwnerFrom().size()==0) {
			getOwnerFilter(q, reportParam.getOwnertype(), null, entityName);
		}else {
			getOwnerFilter(q, reportParam.getOwnertype(), reportParam.getOwnerFrom(), entityName);
		}

		// 库存组织
		if (reportParam.getStorageOrg() != null && reportParam.getStorageOrg().size() > 0) {
			Set<Long> set = new HashSet<>(16);
			for (DynamicObject info : reportParam.getStorageOrg()) {
				set.add(info.getDynamicObject("fbasedataid").getLong("id"));
			}
			q.and("storageorgunit", "in", set);
		}

		// 仓库分组
		Set<Long> warehsGroupSet = new HashSet<>(8);
		warehsGroupSet = getWarehsGroupSet(reportParam);
		if (!warehsGroupSet.isEmpty()) {
			q.and("entry.warehouse.group", "in", warehsGroupSet);
		}

		// 仓库
		if (reportParam.getWarehouse() != null && reportParam.getWarehouse().size() > 0) {
			Set<Long> set = new HashSet<>(16);
			for (DynamicObject info : reportParam.getWarehouse()) {
				set.add(info.getDynamicObject("fbasedataid").getLong("id"));
			}
			q.and("entry.warehouse", "in", set);
		}

		// 仓位
		if (reportParam.getLocation() != null && reportParam.getLocation().size() > 0) {
			Set<Long> set = new HashSet<>(16);
			for (DynamicObject info : reportParam.getLocation()) {
				set.add(info.getDynamicObject("fbasedataid").getLong("id"));
			}
			q.and("entry.location", "in", set);
		}

		// 物料分类
		if (reportParam.getMatcategory() != null && reportParam.getMatcategory().size() > 0) {
			Set<Long> set = new HashSet<>(16);
			for (DynamicObject info : reportParam.getMatcategory()) {
				set.add(info.getDynamicObject("fbasedataid").getLong("id"));
			}
			q.and("entry.stocktype", "in", set);
		}

		// 核算范围
		if (reportParam.getMulcalrange() != null && reportParam.getMulcalrange().size()>0) {
			Set<Long> calrangeIds = new HashSet<>();
			for (DynamicObject dynamicObject : reportParam.getMulcalrange()) {
				calrangeIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
			}
			q.and("entry.calrange", "in", calrangeIds);
		}

		// 处理方式
		if (StringUtils.isNotEmpty(reportParam.getMulaccounttype())) {
			Set<String> accounttypes = new HashSet<>(16);
			for (String s : reportParam.getMulaccounttype().split(",")) {
				if(StringUtils.isNotEmpty(s)) {
					accounttypes.add(s);
				}
			}
			if(!accounttypes.isEmpty()) {
				q.and("entry.accounttype", "in", accounttypes);
			}
		}

		// 利润中心
		if (reportParam.getProfitcenter() != null && reportParam.getProfitcenter().size() > 0) {
			Set<Long> set = new HashSet<>(16);
			for (DynamicObject info : reportParam.getProfitcenter()) {
				set.add(info.getDynamicObject("fbasedataid").getLong("id"));
			}
			q.and("entry.profitcenter", "in", set);
		}else{
			// 页面没有选择利润中心时，根据利润中心组过滤
			DynamicObjectCollection mulprofitcentergroup = reportParam.getMulprofitcentergroup();
			Set<Long> profitCenterIds =
					ProfitCenterCommomHelper.getProfitcenterByProfitcenterGroup(mulprofitcentergroup, true);
			if(profitCenterIds != null && !profitCenterIds.isEmpty()) {
				q.and("entry.profitcenter", "in", profitCenterIds);
			}
		}

		//--公共过滤条件取值结束-----------------------
	}
	
	/**
	 * Adds owner conditions with a field prefix chosen by entity: "entry." for cal_costrecord,
	 * "entryentity." for cal_costadjustbill, none for any other name. A blank ownertype adds
	 * nothing even when owners are given; owners are matched by primary key value.
	 */
	public static void getOwnerFilter(QFilter q, String filter_ownertype, DynamicObjectCollection filter_owner,
                                      String entityName) {
		if (StringUtils.isEmpty(filter_ownertype)) {
			return;
		}
		String entry = "";
		if("cal_costrecord".equals(entityName)) {
			entry = "entry.";
		}else if("cal_costadjustbill".equals(entityName)) {
			entry = "entryentity.";
		}
		
		q.and(entry+"ownertype", "=", filter_ownertype);
		if (filter_owner != null && filter_owner.size() > 0) {
			Set<Object> set = new HashSet<>(8);
			for (DynamicObject info : filter_owner) {
				set.add(info.getDynamicObject("fbasedataid").getPkValue());
			}
			q.and(entry+"owner", "in", set);
		}
		
	}
	
	/**
	 * Expands the chosen warehouse groups to their whole subtree: starting from the always-false
	 * "1!=1", each group ORs a longnumber prefix match, and a single bd_warehousegroup query
	 * returns every match. Example: a group with longnumber "01" also brings in any group whose
	 * longnumber starts with "01".
	 */
	private static Set<Long> getWarehsGroupSet(StockGatherSumReportParam reportParam) {
		Set<Long> warehsGroupSet = new HashSet<>(8);
		DynamicObjectCollection filter_warehsgroup = reportParam.getMulwarehsgroup();
		if (filter_warehsgroup != null && filter_warehsgroup.size() > 0) {
			// 过滤项勾选了仓库组，取长编码like查询
			QFilter warehsGroupF = QFilter.of("1!=1");
			for (DynamicObject info : filter_warehsgroup) {
				warehsGroupSet.add(info.getDynamicObject("fbasedataid").getLong("id"));
				warehsGroupF.or("longnumber", "like", info.getDynamicObject("fbasedataid").getString("longnumber") + "%");
			}
			if (!warehsGroupSet.isEmpty()) {
				DynamicObjectCollection warehsGroupColl =
						QueryServiceHelper.query("bd_warehousegroup", "id", new QFilter[] {warehsGroupF});
				for (DynamicObject warehsGroup : warehsGroupColl) {
					warehsGroupSet.add(warehsGroup.getLong("id"));
				}
			}
		} else if (reportParam.isOnlyqueryemptygroup()) {
			// With no group chosen but the only-empty-group option set, the result is {0} so
			// callers filter on group id 0; otherwise the set is empty.
			warehsGroupSet.add(0L);
		}
		return warehsGroupSet;
	}
	
	/**
	 * Maps report header filters onto property paths of cal_stock_std_col_repo:
	 * material_ref_number and material_ref_modelnum become material.number and material.modelnum,
	 * and basedata fields get their display property appended. A filter whose property that entity
	 * does not know is left out of the result; the others are changed in place and returned in a
	 * new list.
	 */
	public static List<QFilter> getBalanceHeadFilters(List<QFilter> headFilters) {

		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_stock_std_col_repo");
		List<QFilter> newHeadFilters = new ArrayList<>(16);
		if (headFilters != null) {
			for (QFilter q : headFilters) {
				String property = q.getProperty();
				if ("material_ref_number".equals(property)) {
					q.__setProperty("material.number");
				} else if ("material_ref_modelnum".equals(property)) {
					q.__setProperty("material.modelnum");
				} else {
					IDataEntityProperty p = entityType.findProperty(property);
					if(null==p) {
						continue;
					}
					if (p instanceof BasedataProp) {
						String field = ((BasedataProp) p).getDisplayProp();
						property = property + "." + field;
					}
					q.__setProperty(property);
				}
				
				// Each nested filter from getNests(true) is rewritten by rebuildBalanceHeadFilter;
				// unlike a top-level filter, a nested one with an unknown property is kept
				// unchanged.
				List<QFilter.QFilterNest> nests = q.getNests(true);
				for(QFilter.QFilterNest net : nests) {
					QFilter netFilter = net.getFilter();
					rebuildBalanceHeadFilter(netFilter,entityType);
				}

				newHeadFilters.add(q);
			}
		}
		return newHeadFilters;
	}
	
	/**
	 * Applies the same renaming to one nested filter; a property that is unknown and not one of
	 * the two material aliases is left as it is. Example: a basedata property "warehouse" becomes
	 * "warehouse.<display property>".
	 */
	private static void rebuildBalanceHeadFilter(QFilter filter, MainEntityType entityType) {
		String property = filter.getProperty();

		IDataEntityProperty p = entityType.findProperty(property);
		if(null==p && !"material_ref_number".equals(property)
				&& !"material_ref_modelnum".equals(property)) {
			return ;
		}

		if ("material_ref_number".equals(property)) {
			property = "material.number";
		} else if ("material_ref_modelnum".equals(property)) {
			property = "material.modelnum";
		}else if (p instanceof BasedataProp) {
			String field = ((BasedataProp) p).getDisplayProp();
			property = property + "." + field;
		}
		
		filter.__setProperty(property);
	}

	/**
	 * Builds a new filter for initial bill entries, whose fields sit under "entryentity.". With
	 * newBalanceFlag the owner check uses cal_costadjustbill and so also gets the "entryentity."
	 * prefix; otherwise it uses cal_balance, which getOwnerFilter leaves unprefixed.
	 */
	public static QFilter getInitBillFilter(StockGatherSumReportParam reportParam, boolean newBalanceFlag) {
		QFilter q = new QFilter("costaccount", "in", reportParam.getCostaccountIdSet());
		q.and("calorg", "in", reportParam.getCalorgIdSet());

		// 货主
		if(reportParam.getOwnerFrom()!=null && reportParam.getOwnerFrom().size()==0) {
			
			if(newBalanceFlag) {
				getOwnerFilter(q, reportParam.getOwnertype(), null, "cal_costadjustbill");
			}else {
				getOwnerFilter(q, reportParam.getOwnertype(), null, "cal_balance");
			}
		}else {
			if(newBalanceFlag) {
				getOwnerFilter(q, reportParam.getOwnertype(), reportParam.getOwnerFrom(), "cal_costadjustbill");
			}else {
				getOwnerFilter(q, reportParam.getOwnertype(), reportParam.getOwnerFrom(), "cal_balance");
			}
		}
		// 库存组织
		if (reportParam.getStorageOrg() != null && reportParam.getStorageOrg().size() > 0) {
			Set<Long> set = new HashSet<>(16);
			for (DynamicObject info : reportParam.getStorageOrg()) {
				set.add(info.getDynamicObject("fbasedataid").getLong("id"));
			}
			q.and("entryentity.storageorgunit", "in", set);
		}
		// 仓库分组
		Set<Long> warehsGroupSet = new HashSet<>(8);
		warehsGroupSet = getWarehsGroupSet(reportParam);
		if (!warehsGroupSet.isEmpty()) {
			q.and("entryentity.warehouse.group", "in", warehsGroupSet);
		}
		// 仓库
		if (reportParam.getWarehouse() != null && reportParam.getWarehouse().size() > 0) {
			Set<Long> set = new HashSet<>(16);
			for (DynamicObject info : reportParam.getWarehouse()) {
				set.add(info.getDynamicObject("fbasedataid").getLong("id"));
			}
			q.and("entryentity.warehouse", "in", set);
		}
		// 仓位
		if (reportParam.getLocation() != null && reportParam.getLocation().size() > 0) {
			Set<Long> set = new HashSet<>(16);
			for (DynamicObject info : reportParam.getLocation()) {
				set.add(info.getDynamicObject("fbasedataid").getLong("id"));
			}
			q.and("entryentity.location", "in", set);
		}

		// 物料
		if (reportParam.getMaterialFrom() != null && reportParam.getMaterialFrom().size() > 0) {
			// Several materials filter by id, while a single one becomes a lower bound on material
			// number, as in getFilter.
			if (reportParam.getMaterialFrom().size() > 1) {
				Set<Long> materialSet = new HashSet<>();
				for (DynamicObject materialFrom : reportParam.getMaterialFrom()) {
					materialSet.add(materialFrom.getDynamicObject("fbasedataid").getLong("id"));
				}
				q.and("entryentity.material.id", "in", materialSet);
			} else if (reportParam.getMaterialFrom().size() == 1) {
				q.and("entryentity.material.number", ">=",
						reportParam.getMaterialFrom().get(0).getDynamicObject("fbasedataid").getString("number"));
			}
		}
		if (reportParam.getMaterialTo() != null) {
			q.and("entryentity.material.number", "<=", reportParam.getMaterialTo().getString("number"));
		}

		// 核算范围
		if (reportParam.getMulcalrange() != null && reportParam.getMulcalrange().size() > 0) {
			Set<Long> calrangeIds = new HashSet<>();
			for (DynamicObject dynamicObject : reportParam.getMulcalrange()) {
				calrangeIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
			}
			q.and("entryentity.calrange", "in", calrangeIds);
		}

		// 跟踪号
		if (reportParam.getMultracknumber() != null && reportParam.getMultracknumber().size() > 0) {
			// Track numbers are filtered here but not in getCommonQFilter or getCostRecordQFilter.
			Set<Long> trackNumIds = new HashSet<>();
			for (DynamicObject dynamicObject : reportParam.getMultracknumber()) {
				trackNumIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
			}
			q.and("entryentity.tracknumber", "in", trackNumIds);
		}

		// 处理方式
		if (StringUtils.isNotEmpty(reportParam.getMulaccounttype())) {
			Set<String> accounttypes = new HashSet<>(16);
			for (String s : reportParam.getMulaccounttype().split(",")) {
				if (StringUtils.isNotEmpty(s)) {
					accounttypes.add(s);
				}
			}
			if (!accounttypes.isEmpty()) {
				q.and("entryentity.accounttype", "in", accounttypes);
			}
		}
		return q;
	}

	/**
	 * Like appendCommonGroupCols, but keys without metadata are still written by name, and the
	 * trailing group column follows isSumKeyhasMaterialGroup rather than isHasMaterialGroup.
	 */
	private static void appendSumKeyGroupCols(StringBuilder sql, boolean isSelectNullField,
			StockGatherSumReportParam reportParam, Set<String> sumKeyCols) {
		if (sumKeyCols != null && sumKeyCols.size() > 0) {
			Map<String, IDataEntityProperty> dataTypeMap = reportParam.getDataEntityPropertyMap();
			for (String showKeyCol : sumKeyCols) {
				sql.append(",");
				IDataEntityProperty dataProperty = dataTypeMap.get(showKeyCol);
				if (dataProperty != null) {
					if (dataProperty instanceof BasedataProp) {
						if (isSelectNullField) {
							sql.append("0 as ");
							sql.append(showKeyCol);
						} else {
							sql.append(showKeyCol);
						}
					} else if (dataProperty instanceof TextProp) {
						if (isSelectNullField) {
							sql.append("' ' as ");
							sql.append(showKeyCol);
						} else {
							sql.append(showKeyCol);
						}
					} else {
						if ("ownertype".equals(showKeyCol)) {
							if (isSelectNullField) {
								sql.append("' ' as ");
								sql.append(showKeyCol);
							} else {
								sql.append(showKeyCol);
							}
						} else {
							sql.append(showKeyCol);
						}
					}
				} else {
					sql.append(showKeyCol);
				}
			}
		}

		boolean hasMaterialGroup = reportParam.isSumKeyhasMaterialGroup();
		if (hasMaterialGroup) {
			if (isSelectNullField) {
				sql.append(",null as group");
			} else {
				sql.append(",group");
			}
		}
	}
	
	/**
	 * Writes sort placeholders for shown but not summed columns of a level "0" subtotal: basedata
	 * ids become 0 when totals go on top and Long.MAX_VALUE otherwise, so in ascending order the
	 * subtotal lands before or after its detail rows. Text and ownertype become ' ', other types
	 * keep the real column, and keys without metadata are skipped.
	 */
	private static void appendSumKeyZeroGroupCols(StringBuilder sql, StockGatherSumReportParam reportParam, Set<String> showKeyCols) {
		
		boolean topSumRow = reportParam.isTopSumRow();
		if (showKeyCols != null && showKeyCols.size() > 0) {
			Map<String, IDataEntityProperty> dataTypeMap = reportParam.getDataEntityPropertyMap();
			for (String showKeyCol : showKeyCols) {
				
				IDataEntityProperty dataProperty = dataTypeMap.get(showKeyCol);
				if(dataProperty != null) {
					sql.append(",");
					if(dataProperty instanceof BasedataProp) {
						if(topSumRow) {
							sql.append("0 as ");
						} else {
							sql.append("9223372036854775807 as ");
						}
						sql.append(showKeyCol);
					} else if(dataProperty instanceof TextProp) {
						sql.append("' ' as ");
						sql.append(showKeyCol);
					} else {
						if ("ownertype".equals(showKeyCol)) {
							sql.append("' ' as ");
							sql.append(showKeyCol);
						} else {
							sql.append(showKeyCol);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Order-by list without ordercol or ordercol1: book, organisation, period, then material,
	 * storage org, warehouse and location when shown, the remaining shown keys, cost elements,
	 * unit, currency and group.
	 */
	public static String getEmptySumKeyOrders(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
		
		StringBuilder sql = new StringBuilder();
		
		boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
		boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
		Set<String> showKeyColsTemp = new HashSet<String>(16);
		showKeyColsTemp.addAll(ctx.getShowKeyCols());
		
		showKeyColsTemp.remove("year");
		showKeyColsTemp.remove("month");
		showKeyColsTemp.remove("periodnumber");
		showKeyColsTemp.remove("baseunit");
		showKeyColsTemp.remove("currency");
		showKeyColsTemp.remove("qtyprecision");
		showKeyColsTemp.remove("group");
		
		// 成本账簿
		if (hasGroupByName(showKeyColsTemp, "costaccount")) {
			sql.append("costaccount,");
			showKeyColsTemp.remove("costaccount");
		}
		// 核算组织
		if (hasGroupByName(showKeyColsTemp, "calorg")) {
			sql.append("calorg,");
			showKeyColsTemp.remove("calorg");
		}
		
		sql.append("year,month,periodnumber");
		
		// Here material is ordered whenever it is shown, unlike getOrders, which checks the
		// counted sum keys.
		if (hasGroupByName(showKeyColsTemp, "material")) {
			sql.append(",material");
			showKeyColsTemp.remove("material");
		}
		
		if (hasGroupByName(showKeyColsTemp, "storageorgunit")) {
			sql.append(",storageorgunit");
			showKeyColsTemp.remove("storageorgunit");
		}

		if (hasGroupByName(showKeyColsTemp, "warehouse")) {
			sql.append(",warehouse");
			showKeyColsTemp.remove("warehouse");
		}
		
		if (hasGroupByName(showKeyColsTemp, "location")) {
			sql.append(",location");
			showKeyColsTemp.remove("location");
		}
		
		//分录公共字段
		appendCommonGroupCols(sql, false, reportParam, showKeyColsTemp);
		
		// 判断成本项目维度
		boolean showdetail = reportParam.isShowdetail();
		if (showdetail) {
			sql.append(",costelement,costsubelement");
		}
		
		sql.append(",baseunit,currency");

		if (!(notShowMaterialGroup || hasMaterialGroup)) {
			sql.append(",group");
		}
		
		return sql.toString();
	}
	
	/**
	 * Parses the comma list of excluded entries into the caller's set: "A" or "B" expand to the
	 * three transfer bill entities, and any other non-blank part is added as it is. Example:
	 * "A,im_saloutbill" adds im_transdirbill, im_transoutbill, im_transinbill and im_saloutbill;
	 * null or empty adds nothing.
	 */
	public static void setMulNoSumBiztypeSet(String mulnojoinsumrangeStr, Set<String> mulnosumbiztypeSet) {
		if(StringUtils.isNotEmpty(mulnojoinsumrangeStr)) {
			String[] mulnojoinsumrangeStrs= mulnojoinsumrangeStr.split(",");
			for(String mulnojoinsumrange : mulnojoinsumrangeStrs) {
				if(StringUtils.isNotEmpty(mulnojoinsumrange)) {
					if("A".equals(mulnojoinsumrange) || "B".equals(mulnojoinsumrange)) {
						mulnosumbiztypeSet.add("im_transdirbill");
						mulnosumbiztypeSet.add("im_transoutbill");
						mulnosumbiztypeSet.add("im_transinbill");
					}else {
						mulnosumbiztypeSet.add(mulnojoinsumrange);
					}
				}
			}
		}
	}
	/**
	 * Returns a new mutable set of the same three transfer bill entities that "A" and "B" expand
	 * to.
	 */
	public static Set<String> getTransBizentityobjectSet(){
		Set<String> transBizentityobjectSet = new HashSet<>(16);
		transBizentityobjectSet.add("im_transdirbill");
		transBizentityobjectSet.add("im_transoutbill");
		transBizentityobjectSet.add("im_transinbill");
		return transBizentityobjectSet;
	}
	
	/**
	 * Keeps the listed entries other than "A" and "B", and unless containsaleout is set also drops
	 * im_saloutbill. Example: "A,im_saloutbill,X" gives {X}, or {im_saloutbill, X} with
	 * containsaleout.
	 */
	public static Set<String> getOtherBizentityobjectSet(String mulnojoinsumrangeStr, boolean containsaleout){
		Set<String> otherBizentityobjectSet = new HashSet<>(16);
		
		if(StringUtils.isNotEmpty(mulnojoinsumrangeStr)) {
			String[] mulnojoinsumrangeStrs= mulnojoinsumrangeStr.split(",");
			for(String mulnojoinsumrange : mulnojoinsumrangeStrs) {
				if(StringUtils.isNotEmpty(mulnojoinsumrange)) {
					if(!"A".equals(mulnojoinsumrange) && !"B".equals(mulnojoinsumrange)) {
						if(containsaleout) {
							otherBizentityobjectSet.add(mulnojoinsumrange);
						}else {
							if(!"im_saloutbill".equals(mulnojoinsumrange)) {
								otherBizentityobjectSet.add(mulnojoinsumrange);
							}
						}
					}
				}
			}
		}
		
		return otherBizentityobjectSet;
	}
	/**
	 * Returns {im_saloutbill} when that entry appears in the list, otherwise an empty set.
	 */
	public static Set<String> getSaleOutBizentityObjectSet(String mulnojoinsumrangeStr){
		Set<String> saleoutBizentityobjectSet = new HashSet<>(16);
		
		if(StringUtils.isNotEmpty(mulnojoinsumrangeStr)) {
			String[] mulnojoinsumrangeStrs= mulnojoinsumrangeStr.split(",");
			for(String mulnojoinsumrange : mulnojoinsumrangeStrs) {
				if(StringUtils.isNotEmpty(mulnojoinsumrange)) {
					if("im_saloutbill".equals(mulnojoinsumrange)) {
						saleoutBizentityobjectSet.add(mulnojoinsumrange);
					}
				}
			}
		}
		return saleoutBizentityobjectSet;
	}

	/**
	 * Limits the F7 list to enabled bd_biztype ids linked to the excluded bill entities: for each
	 * entity it reads the bill type parameters, extracts the linked biz type ids and keeps the
	 * enabled ones, and for im_saloutbill only numbers 230 and 2301. An empty result still sets an
	 * "id in" filter with an empty set. The event's show parameter must be a ListShowParameter, or
	 * the cast throws ClassCastException.
	 */
	public static void beforeF7SelectMulnosumbiztype(BeforeF7SelectEvent e,String mulnojoinsumrangeStr){
		
		//用户选择的不参与汇总的业务类型
		Set<String> mulnosumbiztypeSet = new HashSet<>(16);
		
		setMulNoSumBiztypeSet(mulnojoinsumrangeStr,mulnosumbiztypeSet); 
		
		//获取启用的业务类型
		Set<Long> billTypeIdSet = new HashSet<>(16);
		for(String biztype : mulnosumbiztypeSet) {
			
			// try-with-resources closes each DataSet before the next entity is queried.
			try(DataSet ds = queryBillTypeParameter(new Object[] {biztype})){
				
				Set<Long> billTypeIdByBizTypeId = findBillTypeIdByBizTypeId(biztype, ds);
				QFilter qFilter = new QFilter("id", "in", billTypeIdByBizTypeId);
				qFilter.and("enable", "=", Boolean.TRUE);
				
				if("im_saloutbill".equals(biztype)) {
					Set<String> salesagencyBiztype = new HashSet<>(16);
					salesagencyBiztype.add("230");
					salesagencyBiztype.add("2301");
					qFilter.and("number","in",salesagencyBiztype);
				}
				
				DynamicObjectCollection bizTypes = QueryServiceHelper.query("bd_biztype", "id", qFilter.toArray());
				for (DynamicObject bizType : bizTypes) {
					billTypeIdSet.add(bizType.getLong("id"));
				}
			}
		}
		
		QFilter idf = new QFilter("id", "in", billTypeIdSet);
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		showParameter.getListFilterParameter().setQFilters(Arrays.asList(idf.toArray()));
	}
	
	/**
	 * Runs a parameterised query on the "sys" route for the bill type parameters of one form id;
	 * the caller must close the returned DataSet.
	 */
	private static DataSet queryBillTypeParameter(Object[] params) {
		String querySql = "select fbilltypeid, fdata from t_bas_billtypeparameter where fformid = ? ";
		return  DB.queryDataSet("kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil#queryAllBillTypeParameter",
				DBRoute.of("sys"), querySql, params);
	}
	
	/**
	 * Parses each row's fdata JSON and collects the biztypenumber_id of every map in its
	 * "entryentity" list. Rows with blank fdata or without such a list are skipped, entries are
	 * kept only while fbilltypeid is non-null, and each id goes through Long.parseLong, so a
	 * non-numeric value throws NumberFormatException.
	 */
	public static Set<Long> findBillTypeIdByBizTypeId(String biztype, DataSet billTypeParam) {
		Set<Long> billTypeIdSet = new HashSet<>(16);
		for (Row row : billTypeParam) {
			String data = row.getString("fdata");
			if (StringUtils.isBlank(data))
				continue;

			@SuppressWarnings("unchecked")
			Map<String, Object> fdataMap = SerializationUtils.fromJsonString(row.getString("fdata"), Map.class);
			Object bizTypeEntry = fdataMap.get("entryentity");
			if (bizTypeEntry == null || !(bizTypeEntry instanceof List)) {
				continue;
			}
			
			Long billTypeId = row.getLong("fbilltypeid");
			
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> bizTypeList = (List<Map<String, Object>>) bizTypeEntry;
			for (Map<String, Object> tmpBizTypeMap : bizTypeList) {
				Object tmpBizTypeId = tmpBizTypeMap.get("biztypenumber_id");
				if (tmpBizTypeId != null && billTypeId != null) {
					billTypeIdSet.add(Long.parseLong(tmpBizTypeId.toString()));
				}
			}
		}
		return billTypeIdSet;
	}
	
	/**
	 * Same lookup as beforeF7SelectMulnosumbiztype, but the ids are added to the given set, which
	 * is itself returned; it must be non-null and mutable.
	 */
	public static Set<Long> getAllMulNosumBiztypes(Set<Long> mulnosumbiztypeIdSet,String mulnojoinsumrange) {
		
		//用户选择的不参与汇总的业务类型
		Set<String> mulnosumbiztypeSet = new HashSet<>(16);
		
		setMulNoSumBiztypeSet(mulnojoinsumrange,mulnosumbiztypeSet); 
		
		//获取启用的业务类型
		Set<Long> billTypeIdSet = new HashSet<>(16);
		for(String biztype : mulnosumbiztypeSet) {
			
			try(DataSet ds = queryBillTypeParameter(new Object[] {biztype})){
				
				Set<Long> billTypeIdByBizTypeId =  findBillTypeIdByBizTypeId(biztype, ds);
				QFilter qFilter = new QFilter("id", "in", billTypeIdByBizTypeId);
				qFilter.and("enable", "=", Boolean.TRUE);
				
				if("im_saloutbill".equals(biztype)) {
					Set<String> salesagencyBiztype = new HashSet<>(16);
					salesagencyBiztype.add("230");
					salesagencyBiztype.add("2301");
					qFilter.and("number","in",salesagencyBiztype);
				}
				
				DynamicObjectCollection bizTypes = QueryServiceHelper.query("bd_biztype", "id", qFilter.toArray());
				for (DynamicObject bizType : bizTypes) {
					billTypeIdSet.add(bizType.getLong("id"));
				}
			}
		}
		mulnosumbiztypeIdSet.addAll(billTypeIdSet);
		return mulnosumbiztypeIdSet;
	}
	
	/**
	 * Materialises a DataSetX: the output is registered on the source first, then the current job
	 * is committed with a 60-minute limit, and only after that is the result read back by its id.
	 */
	public static DataSet createDataSet(ReportDataCtx ctx, DataSetX srcData) {
		DataSetOutput resultSet = new DataSetOutput(srcData.getRowMeta());
		srcData.output(resultSet);
		String resultId = resultSet.getId();

		ctx.getCurrentJob().commit(60, TimeUnit.MINUTES);
		return ctx.getCurrentJob().readDataSet(resultId);
	}
	
	/**
	 * Select for rows that carry amounts only: quantities and prices become 0 while amounts stay
	 * real, over the columns of getFinalGroupCols, with the final comma trimmed.
	 */
	public static String getFinalSelectFieldsWithNoQty(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
		Set<String> qtyFieldKeySet = reportParam.getQtyFieldKeySet();
		Set<String> amtFieldKeySet = reportParam.getAmtFieldKeySet();
		Set<String> priceFieldKeySet = reportParam.getPriceFieldKeySet();

		StringBuilder selectSb = new StringBuilder(getFinalGroupCols(reportParam, ctx));
		if(qtyFieldKeySet != null) {
			for(String fieldKey : qtyFieldKeySet) {
				selectSb.append("0 as ").append(fieldKey).append(",");
			}
		}
		if(amtFieldKeySet != null) {
			for(String fieldKey : amtFieldKeySet) {
				selectSb.append(fieldKey).append(",");
			}
		}
		if(priceFieldKeySet != null) {
			for(String fieldKey : priceFieldKeySet) {
				selectSb.append("0 as ").append(fieldKey).append(",");
			}
		}

		String select =  selectSb.toString();
		if(select.endsWith(",")) {
			select = select.substring(0, select.length()-1);
		}
		return select;
	}
	
	/**
	 * Like getGroupCols(reportParam, ctx), with a trailing comma kept, but when neither
	 * material-group flag is set it adds group to the shown keys instead of removing it.
	 */
	public static String getFinalGroupCols(StockGatherSumReportParam reportParam, ReportDataCtx ctx) {
		
		StringBuilder sql = new StringBuilder();
		Set<String> showKeyCols = ctx.getShowKeyCols();
		Set<String> showKeyColsTemp = new HashSet<String>(16);
		showKeyColsTemp.addAll(showKeyCols);
		
		boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
		boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
		if(!notShowMaterialGroup && !hasMaterialGroup) {
			showKeyColsTemp.add("group");
		}
		
		for (String showKeyCol : showKeyColsTemp) {
			sql.append(showKeyCol);
			sql.append(",");
		}
		
		return sql.toString();
	}

}
