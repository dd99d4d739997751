/*
 * Supplies custom print data for the stock detail analysis report from the report view open in the
 * current session. The data source named printhead gets one row, built by PrintHelper from the
 * startperiod and endperiod filter fields. Any other data source gets one DataRowSet per report
 * row, holding a sequence number, text columns, and quantity, price and amount columns formatted
 * to the base unit's or local currency's precision. Extension plugins registered for the report
 * can add fields; when any are declared, each plugin is asked to fill every row. The numeric
 * helpers share one user FormatObject, and each call resets its settings before formatting.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.print;

import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.extplugin.PluginProxy;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.PrintHelper;
import kd.sdk.scmc.cal.extpoint.report.IStockDetailRptPrintEx;

/**
 * 库存明细分析表数据打印插件
 */
public class StockDetailRptPrintNewPlugin extends AbstractPrintPlugin {

	/**
	 * 打印范围过滤字段
	 */
	String[] PRINT_FILTER_FIELD = { "startperiod", "endperiod" };
	/**
	 * 打印列表表头字段
	 */
	String[] PRINT_LIST_HEAD = { "seq", "calorg", "costaccount", "year", "period", "material", "materialname",
			"materialnumber", "baseunit", "model", "group", "billtype", "billno", "isvoucher" };
	/**
	 * 打印数量列字段
	 */
	String[] PRINT_LIST_QTY = { "periodinqty", "periodoutqty", "periodendqty"};
	/**
	 * 打印单价列字段
	 */
	String[] PRINT_LIST_PRICE = { "periodinprice", "periodoutprice", "periodendprice" };
	/**
	 * 打印金额列字段
	 */
	String[] PRINT_LIST_SUM = { "periodinamount", "periodoutamount", "periodendamount"};

	/**
	 * 小计
	 */
	private static String getLocale_periodTotal() {
		// Label printed when linetype is 2.
		return ResManager.loadKDString("小计", "StockDetailRptQueryPlugin_15", "fi-cal-report", new Object[0]);
	}

	/**
	 * 期初余额
	 */
	private static String getLocale_startPeriodRest() {
		// Label printed when linetype is 1.
		return ResManager.loadKDString("期初余额", "StockDetailRptQueryPlugin_14", "fi-cal-report", new Object[0]);
	}

	/**
	 * 本年小计
	 */
	private static String getLocale_yearTotal() {
		// Label printed when linetype is 5.
		return ResManager.loadKDString("本年小计", "StockDetailRptQueryPlugin_16", "fi-cal-report", new Object[0]);
	}

	/**
	 * 本期合计
	 */
	private static String getLocale_period() {
		// Label printed when linetype is 4.
		return ResManager.loadKDString("本期合计", "SalesEstimateDetailRptQueryPlugin_10", "fi-cal-report", new Object[0]);
	}

	/**
	 * 本年合计
	 */
	private static String getLocale_yeartotal() {
		// Label printed when linetype is 3.
		return ResManager.loadKDString("本年合计", "StockGatherRptQueryPlugin_31", "fi-cal-report", new Object[0]);
	}

	@Override
	public void beforeLoadData(BeforeLoadDataEvent evt) {
		super.beforeLoadData(evt);
	}

	@Override
	public void afterLoadData(AfterLoadDataEvent evt) {
		super.afterLoadData(evt);
	}

	@Override
	public void loadCustomData(CustomDataLoadEvent e) {
		super.loadCustomData(e);
		CustomDataSource dataSource = e.getDataSource();
		String pageId = dataSource.getPageId();
		// The report view is found through the data source's page id; without one, no rows are
		// added here.
		ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
		if (view == null) {
			return;
		}
		// 获取报表列表模型对象
		ReportList list = view.getReportList();
		ReportListModel model = (ReportListModel) list.getReportModel();
		// Every model row is printed: count is used as the number of rows read from index 0.
		int count = model.getRowCount();
		if (model != null) {
			if ("printhead".equals(dataSource.getDsName())) {
				// 打印表头逻辑
				DataRowSet typeContainer = new DataRowSet();
				ReportQueryParam param = model.getReportQueryParam();
				FilterInfo filter = param.getFilter();
				PrintHelper.setFilterValueToPrint(filter, typeContainer, PRINT_FILTER_FIELD);
				List<DataRowSet> customDataRows = e.getCustomDataRows();
				customDataRows.add(typeContainer);
			} else {
				// 打印列表逻辑
				// 获取模型列表中的数据,根据开始行索引和指定行数
				DynamicObjectCollection datas = model.getRowData(0, count);
				// 当前打印字段
				List<String> field = dataSource.getQueryField();
				// Each predefined key group is narrowed by PrintHelper against the fields the
				// print template queries, and the narrowed arrays drive the formatting calls for
				// each row.
				String[] listHeadFields = PrintHelper.getExistFromPrintAndCurrent(field, PRINT_LIST_HEAD);
				String[] qtyFields = PrintHelper.getExistFromPrintAndCurrent(field, PRINT_LIST_QTY);
				String[] priceFields = PrintHelper.getExistFromPrintAndCurrent(field, PRINT_LIST_PRICE);
				String[] sumFields = PrintHelper.getExistFromPrintAndCurrent(field, PRINT_LIST_SUM);

				// 扩展插件打印字段
				PluginProxy<IStockDetailRptPrintEx> printPluginProxy = PluginProxy.create(null,
						IStockDetailRptPrintEx.class, "FI_CAL_STOCKDETAILRPT_PRINT", null);
				List<IStockDetailRptPrintEx> printPlugins = printPluginProxy.getPlugins();
				List<String> extFields = new ArrayList<>(16);
				for (IStockDetailRptPrintEx plugin : printPlugins) {
					List<String> fields = plugin.getExtPrintFields();
					if (fields != null && !fields.isEmpty()) {
						extFields.addAll(fields);
					}
				}

				// The current user's format settings are read once and reused for all rows; each
				// numeric helper call below overwrites its fraction digits before formatting.
				FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
				// 存放DataRowSet的ArrayList
				List<DataRowSet> reportRows = e.getCustomDataRows();
				int seq = 1;
				DataRowSet printRow = null;
				for (Object row : datas) {
					DynamicObject rowData = (DynamicObject) row;
					if (rowData != null) {
						printRow = new DataRowSet();
						// seq counts only non-null rows, starting at 1.
						printRow.add("seq", new TextField(String.valueOf(seq)));
						seq++;
						// 打印列表表头字段处理
						handleStringFields(rowData, printRow, listHeadFields);
						ReportQueryParam param = model.getReportQueryParam();
						FilterInfo filter = param.getFilter();
						// 以本位币的精度填值
						DynamicObject currency = filter.getDynamicObject("localcurrency");
						// 打印列表数量列字段处理
						DynamicObject baseunit = rowData.getDynamicObject("baseunit");
						// showZero is false in all three calls, so zero quantities, prices and
						// amounts print as blank cells.
						handleNumPriceSumFields(rowData, printRow, Boolean.FALSE, Boolean.FALSE, "precision",null, baseunit,
								fobj, qtyFields);
						// 打印列表单价列字段处理
						handleNumPriceSumFields(rowData, printRow, Boolean.FALSE, Boolean.TRUE, "priceprecision","sign", currency,	fobj, priceFields);
						// 打印列表金额列字段处理
						handleNumPriceSumFields(rowData, printRow, Boolean.FALSE, Boolean.TRUE,"amtprecision", "sign",currency, fobj, sumFields);

						// 扩展字段值封装
						if (!extFields.isEmpty()) {
							for (IStockDetailRptPrintEx plugin : printPlugins) {
								plugin.fillExtPrintFieldValues(rowData, printRow, extFields);
							}
						}
					}
					reportRows.add(printRow);
				}
			}

		}
	}

	/**
	 * 指定数值字段和指定格式处理
	 *
	 * @param rowData：表格数据行
	 * @param printRow：打印的行数据
	 * @param showZero：是否显示零值
	 * @param isCurrency：是否按货币格式处理
	 * @param currencyField：精度属性名
	 * @param currencySign：货币符号属性名
	 * @param currency：提供精度的对象（计量单位或本位币）
	 * @param fobj：格式下拉选项
	 * @param fieldKeys：指定字段
	 */
	protected static void handleNumPriceSumFields(DynamicObject rowData, DataRowSet printRow, boolean showZero,
			boolean isCurrency, String currencyField, String currencySign,DynamicObject currency,
			FormatObject fobj, String... fieldKeys) {
		// The number format falls back to ten fraction digits when no precision object or property
		// is given or the precision is negative; e.g. a base unit with precision 3 gives
		// quantities like 12.500, while a null base unit gives ten digits.
		int defaultDigital = 10;
		String defaultSign = "";
		if (isCurrency && currencyField != null && currencyField.length() != 0 && currency!=null
				&& currency.getInt(currencyField)>=0) {
			int digital = currency.getInt(currencyField);
			String sign = currency.getString(currencySign);
			fobj.getCurrencyFormat().setMinimumFractionDigits(digital>=0?digital:defaultDigital);
			// An empty or null symbol property value prints no currency symbol.
			fobj.getCurrencyFormat().setCurrencySymbols((sign==null||sign.length()==0)?defaultSign:sign);
		}else if (!isCurrency && currencyField != null && currencyField.length() != 0 && currency!=null
				&& currency.getInt(currencyField)>=0) {
			int digital = currency.getInt(currencyField);
			fobj.getNumberFormat().setMinimumFractionDigits(digital>=0?digital:defaultDigital);
		} else {
			fobj.getNumberFormat().setMinimumFractionDigits(defaultDigital);
		}

		handleDecimalFields(rowData, printRow, fobj, showZero, isCurrency, fieldKeys);
	}

	/**
	 * 价格、金额类字段格式处理
	 *
	 * @param rowData：表格数据行
	 * @param printRow：打印的行数据
	 * @param fobj：格式下拉选项
	 * @param showZero：是否显示零值
	 * @param isCurrency：是否按货币格式处理
	 * @param fieldKeys：指定字段
	 */
	protected static void handleDecimalFields(DynamicObject rowData, DataRowSet printRow, FormatObject fobj,
			boolean showZero, boolean isCurrency, String... fieldKeys) {
		// Only keys that PrintHelper reports as present on the row are formatted; with none,
		// nothing is added.
		List<String> existProperty = PrintHelper.existProperty(rowData, fieldKeys);
		if (existProperty.isEmpty()) {
			return;
		}
		Format format;
		// The format is built from fobj after the caller has set its digits, so the order of steps
		// in handleNumPriceSumFields matters.
		if (isCurrency) {
			format = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
		} else {
			format = FormatFactory.get(FormatTypes.Number).getFormat(fobj);
		}
		for (String fieldKey : existProperty) {
			BigDecimal b = rowData.getBigDecimal(fieldKey);
			// Null values are skipped, and zero is skipped unless showZero is set; e.g.
			// periodoutamount 0 with showZero false leaves that cell out of the row.
			if (b != null && (showZero || b.compareTo(BigDecimal.ZERO) != 0)) {
				printRow.add(fieldKey, new TextField(format.format(b)));
			}
		}
	}

	/**
	 * 打印字符串字段处理
	 *
	 * @param rowData：表格数据行
	 * @param printRow：打印的行数据
	 * @param fieldKeys：指定字段
	 */
	protected static void handleStringFields(DynamicObject rowData, DataRowSet printRow, String... fieldKeys) {
		// The five derived keys are appended after the present ones, so material number, name,
		// model, group and line type are printed for every row, whichever template fields are
		// requested.
		List<String> existProperty = PrintHelper.existProperty(rowData, fieldKeys);
		existProperty.add("materialnumber");
		existProperty.add("materialname");
		existProperty.add("model");
		existProperty.add("group");
		existProperty.add("linetype");
		for (String fieldKey : existProperty) {
			switch (fieldKey) {
			// Reference fields print the referenced object's name, or an empty string when the
			// reference is null.
			case "costaccount":
			case "calorg":
			case "baseunit":
			case "billtype":
				printRow.add(fieldKey,new TextField(
						rowData.get(fieldKey) == null ? "" : ((DynamicObject) rowData.get(fieldKey)).getString("name")));
				break;
			// Material name and number both come from the row's material reference rather than
			// from separate columns.
			case "materialname":
				printRow.add(fieldKey,
						new TextField(rowData.get("material") == null ? ""
								: ((DynamicObject) rowData.get("material")).getString("name")));
				break;
			case "materialnumber":
				printRow.add(fieldKey,
						new TextField(rowData.get("material") == null ? ""
								: ((DynamicObject) rowData.get("material")).getString("number")));
				break;
			case "model":
				printRow.add(fieldKey, new TextField(
						rowData.getString("materialmodelnum") == null ? "" : rowData.getString("materialmodelnum")));
				break;
			case "group":
				printRow.add(fieldKey,
						new TextField(rowData.get("materialgroup") == null ? ""
								: ((DynamicObject) rowData.get("materialgroup")).getString("name")));
				break;
			// linetype codes 1 to 5 map to the labels from the getLocale helpers; an empty or
			// other code adds no cell.
			case "linetype":
				String linetype = rowData.getString("linetype") == null ? "" : rowData.getString("linetype");
				if (StringUtils.isEmpty(linetype)) {
					break;
				}
				if ("1".equals(linetype)) {
					printRow.add(fieldKey, new TextField((getLocale_startPeriodRest())));
				}
				if ("2".equals(linetype)) {
					printRow.add(fieldKey, new TextField((getLocale_periodTotal())));
				}
				if ("3".equals(linetype)) {
					printRow.add(fieldKey, new TextField((getLocale_yeartotal())));
				}
				if ("4".equals(linetype)) {
					printRow.add(fieldKey, new TextField((getLocale_period())));
				}
				if ("5".equals(linetype)) {
					printRow.add(fieldKey, new TextField((getLocale_yearTotal())));
				}
				break;
			// isvoucher prints the localized yes text when true and a blank otherwise.
			case "isvoucher":
				printRow.add(fieldKey,
						rowData.getBoolean(fieldKey)
								? new TextField(
										ResManager.loadKDString("是", "StockDetailRptPrintPlugin_0", "fi-cal-report", new Object[0]))
								: new TextField(""));
				break;
			default:
				// Other keys, such as billno, year and period, print their raw string value.
				printRow.add(fieldKey, new TextField(rowData.getString(fieldKey)));
				break;
			}
		}
	}

}
