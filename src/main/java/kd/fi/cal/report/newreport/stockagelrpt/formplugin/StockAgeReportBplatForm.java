/*
 * Runs the filter form of the stock age summary report. It narrows every F7 lookup to what the
 * chosen organisations and books allow, and it keeps dependent filter fields and the two filter
 * entries (entry1 for excluded documents, entry2 for age intervals) consistent as the user edits
 * them. verifyQuery first writes the nostatistical and intervaldays filter items from those
 * entries, then verifyBeforeQuery checks the header and stores a fully built
 * StockAgeReportBplatParam in the query's custom params under that class name, where
 * resetDataCount reads it back. The showagetype field switches the whole form between age groups
 * (summed entry2 intervals) and age days (one retrospectdays window). Clicking a quantity cell in
 * the result list rebuilds range dates from the intervaldays filter string and opens the stock age
 * detail report with a serialized StockAgeDetailReportBplatParam.
 */
package kd.fi.cal.report.newreport.stockagelrpt.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.config.client.util.StringUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.base.NewReportDataHelper;
import kd.fi.cal.report.newreport.base.RptColMapConfUpgradeUtil;
import kd.fi.cal.report.newreport.stockagedetaillrpt.StockAgeDetailReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;

/**
 * Implements BeforeF7SelectListener so that registerListener can attach this same instance to
 * every lookup field, and beforeF7Select then routes each lookup by the name of the property being
 * opened.
 */
public class StockAgeReportBplatForm extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Field keys shared by the two filter entries: entry2 rows carry intervaldays plus a read-only
     * invagegroup label, and entry1 rows carry the bill type, business type and inventory scheme
     * that are excluded from the statistics.
     */
    private static String INVAGEGROUP = "invagegroup";
    private static String INTERVALDAYS = "intervaldays";
    private static String ENDDATE = "enddate";
    private static String BILLTYPEENTRY = "billtypeentry";
    private static String BIZTYPEENTRY = "biztypeentry";
    private static String INVSCHEMEENTRY = "invschemeentry";
    private static String ENTRYONE = "entry1";
    private static String ENTRYTWO = "entry2";
    /**
     * Preset ids written into entry1 by setNoStatisticalFilter when a new filter is created; they
     * are used only as default values for the bill type and business type cells.
     */
    private static long CHANGEBILLId = 721675267608688640L;
    private static long BATCHCHANGEID = 688869647461968896L;
    private static long INVSTATUSCHANGEID = 688869765229636608L;
    private static long INDEXCHANGE = 726537661078051840L;
    private static long UNITCHANGE = 726537973494979584L;
    private static long OTHERCHANGE = 688869896687512576L;
    /**
     * Receives the big-query batch size and errors from the per-cost-type dimension service in
     * buildStockAgeSumReportParam.
     */
    private static final Log logger = LogFactory.getLog(StockAgeReportBplatForm.class);
    /**
     * Values of the showagetype field. Everywhere in this form only SHOW_AGE_DAYS selects days
     * mode, so any other value, including null, is treated as group mode.
     */
    private static String SHOW_AGE_TYPE = "showagetype";
	private static String SHOW_AGE_DAYS = "showagedays";
	private static String SHOW_AGE_GROUP = "showagegroup";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks are routed to the base report plugin; the lookups below get this form as
        // listener, and addF7Listener skips any key that has no control on the page.
        this.addItemClickListeners("toolbarap");

        this.addF7Listener(this, "mulcalorg", "mulcostaccount", "mulowner", "mulstorageorg", "mulwarehouse", "mullocation", "mulmaterial",
                BIZTYPEENTRY, INVSCHEMEENTRY, "multracknum", "materialgroupstandard", "mulmaterialgroup", "mulmaterial", "materialto",
                "mulprofitcenter");

		// The result grid's hyperlink handler decides whether a clicked cell may drill into the
		// detail report and, for age columns, precomputes the date window of every age group.
		ReportList report = this.getControl("reportlistap");
        report.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                String key = evt.getFieldName();
                // Maps each group column key such as range0qty to its start and end dates;
                // linkKeys lists the clickable columns, always including interrangeqty, which is
                // the single column of days mode.
                Map<String, Map<String, Date>> rangeDateMap = new HashMap<>(16);
                Set<String> linkKeys = new HashSet<>(16);
                linkKeys.add("interrangeqty");
                int sumDay = 0;
                int prevDay = 0;
                // Reads the intervaldays, enddate and mode values from a clone of the filter the
                // grid was last queried with, so the drill follows that query even if the user has
                // since edited the panel.
                FilterInfo filterInfo = getView().getQueryParam().getFilter().clone();
                String intervalDayStr = filterInfo.getString("intervaldays");
                String[] intervalDays = intervalDayStr.split(",");
                Date endDate = filterInfo.getDate("enddate");
                // Range dates are measured back from the end of the cut-off day.
                endDate = DateUtils.getDayEndTime(endDate);
                if (intervalDays != null && intervalDays.length != 0) {
                    // The loop stops one short of the interval count, so the last, open-ended
                    // group gets neither a date window nor a clickable key. For intervals 31 and
                    // 30 plus a final value, range0qty gets offsets 0 and 30 and range1qty gets
                    // offsets 31 and 60; each offset goes to
                    // StockAgeReportUtil.getTargetDateBySubDay and is trimmed to the date.
                    for (int i = 0; i < intervalDays.length - 1; i++) {
                        String prefixKey = "range" + i + "qty";
                        linkKeys.add(prefixKey);
                        int intervalDay = Integer.parseInt(intervalDays[i]);
                        sumDay += intervalDay;

                        Date endRangeDate = StockAgeReportUtil.getTargetDateBySubDay(endDate, prevDay);
                        endRangeDate = DateUtils.getDateYearMonthDay(endRangeDate);
                        Date startRangeDate = StockAgeReportUtil.getTargetDateBySubDay(endDate, sumDay - 1);
                        startRangeDate = DateUtils.getDateYearMonthDay(startRangeDate);
                        // prevDay carries the running total into the next pass, so each group's
                        // newest day is one past the previous group's oldest day and windows never
                        // overlap.
                        prevDay = sumDay;

                        Map<String, Date> rangeStartEndDateMap = new HashMap<>(16);
                        rangeStartEndDateMap.put("startRangeDate", startRangeDate);
                        rangeStartEndDateMap.put("endRangeDate", endRangeDate);
                        rangeDateMap.put(prefixKey, rangeStartEndDateMap);
                    }
                }

                String showagetype = filterInfo.getString(SHOW_AGE_TYPE);
                boolean showAgeGroup = true;
                if (SHOW_AGE_DAYS.equals(showagetype)) {
                    showAgeGroup = false;
                }

                // Summary rows are refused: with onlyshowsumrow a row that lacks both material and
                // material group is a total; otherwise any row without a material is.
                DynamicObject row = evt.getRowData();
                boolean onlyshowsumrow = filterInfo.getBoolean("onlyshowsumrow");
                if (onlyshowsumrow) {
                    DynamicObject materialgroup = row.getDynamicObject("materialgroup");
                    if (null == row.getDynamicObject("material") && null == materialgroup) {
                        getView().showTipNotification(ResManager.loadKDString("合计行不支持超链接。", "NewBuildSumDataxTransform_3", "fi-cal-report",
                                new Object[0]));
                        return;
                    }

                } else {
                    if (null == row.getDynamicObject("material")) {
                        getView().showTipNotification(ResManager.loadKDString("合计行不支持超链接。", "NewBuildSumDataxTransform_3", "fi-cal-report",
                                new Object[0]));
                        return;
                    }
                }

                // Keys in linkKeys drill down. Any other hyperlinked column shows the last-group
                // tip in group mode, and in days mode it does nothing.
                if (key != null) {
                    if (linkKeys.contains(key)) {
                        hyperLinkInterCountClick(evt, rangeDateMap, filterInfo, showAgeGroup);
                    } else {
                        if (showAgeGroup) {
                            getView().showTipNotification(ResManager.loadKDString("最后一个账龄分组不支持超链接。", "NewBuildSumDataxTransform_4",
                                    "fi-cal-report", new Object[0]));
                            return;
                        }
                    }
                }

            }
        });
	}

	// 账龄区间列点击钻取
    private void hyperLinkInterCountClick(HyperLinkClickEvent evt, Map<String, Map<String, Date>> rangeDateMap, FilterInfo filter,
        boolean showAgeGroup) {
        // Narrows the cloned filter to the clicked row's dimensions and fills a detail parameter
        // with the row's age window, totals and unit price. It then opens cal_stock_age_det_newrpt
        // in a new main tab, using that filter as its query param.
        ReportQueryParam queryParam = new ReportQueryParam();
        DynamicObject row = evt.getRowData();
        boolean onlyshowsumrow = filter.getBoolean("onlyshowsumrow");
        // In sum-row mode the row's material group, when present, becomes the material group
        // filter and no other row dimension is copied.
        if (onlyshowsumrow) {
            DynamicObject materialgroup = row.getDynamicObject("materialgroup");
            if (materialgroup != null) {
                filter.getFilterItem("mulmaterialgroup").setValue(materialgroup);
            }

        }
        String linkkey = evt.getFieldName();
        // The grouping columns are read from the current model value and not from the filter;
        // empty parts left by trailing commas are dropped.
        String colsStr = (String)getModel().getValue("showkeycols");
        String[] showKeyCols = colsStr.split(",");
        Set<String> showKeyColsSet = new HashSet<>(16);
        for (String showKeyCol : showKeyCols) {
            if (!StringUtils.isEmpty(showKeyCol)) {
                showKeyColsSet.add(showKeyCol);
            }
        }
        // For each grouped dimension that also has a multi-select filter field, the row's value
        // replaces that field's filter. The owner goes to one of three owner fields chosen by the
        // row's ownertype, and ownertypehead is set to match.
        if (!onlyshowsumrow) {
            // 汇总维度处理
            if (BplatReportUtil.hasGroupByName(showKeyColsSet, "owner")) {
                String ownerType = row.getString("ownertype");
                DynamicObject info = row.getDynamicObject("owner");
                if ("bos_org".equals(ownerType)) {
                    filter.getFilterItem("mulowner").setValue(info);
                } else if ("bd_supplier".equals(ownerType)) {
                    filter.getFilterItem("mulsupplierownerfrom").setValue(info);
                } else if ("bd_customer".equals(ownerType)) {
                    filter.getFilterItem("mulcustomerownerfrom").setValue(info);
                }
                filter.getFilterItem("ownertypehead").setValue(ownerType);
            }

            if (BplatReportUtil.hasGroupByName(showKeyColsSet, "storageorg")) {
                filter.getFilterItem("mulstorageorg").setValue(row.getDynamicObject("storageorg"));
            }
            if (BplatReportUtil.hasGroupByName(showKeyColsSet, "warehsgroup")) {
                DynamicObject warehsgroup = (DynamicObject)row.getDynamicObject("warehsgroup");
                if (warehsgroup != null) {
                    filter.getFilterItem("mulwarehsgroup").setValue(warehsgroup);
                }
            }
            if (BplatReportUtil.hasGroupByName(showKeyColsSet, "warehouse")) {
                filter.getFilterItem("mulwarehouse").setValue(row.getDynamicObject("warehouse"));
            }
            // Location is copied only when the row's location text is non-blank, so rows without a
            // location keep the original location filter.
            if (BplatReportUtil.hasGroupByName(showKeyColsSet, "location")
                && (row.getString("location") != null && StringUtils.isNotEmpty(row.getString("location").trim()))) {
                filter.getFilterItem("mullocation").setValue(row.getDynamicObject("location"));
            }
            if (BplatReportUtil.hasGroupByName(showKeyColsSet, "materialcategory")) {
                filter.getFilterItem("mulmatcategory").setValue(row.getDynamicObject("materialcategory"));
            }

        }

        // 从过滤参数中去掉显示列
        filter.getFilterItems().remove(filter.getFilterItem("showkeycols"));
        // The detail report receives the filter without the summary-only column and total
        // settings.
        filter.getFilterItems().remove(filter.getFilterItem("showqtycols"));
        filter.getFilterItems().remove(filter.getFilterItem("sumkeycols"));
        filter.getFilterItems().remove(filter.getFilterItem("showtotalqty"));

        // The cost account and accounting organisation filters are each replaced by a one-element
        // collection holding a fresh object of that entity type with only the row's id set, which
        // pins the detail to the clicked row's book and organisation.
        DynamicObject costaccount =
            new DynamicObject(MetadataServiceHelper.getDataEntityType("cal_bd_costaccount"));
        costaccount.set("id", row.getDynamicObject("costaccount").get("id"));
        DynamicObjectCollection costaccountcoll = new DynamicObjectCollection();
        costaccountcoll.add(costaccount);
        filter.getFilterItem("mulcostaccount").setValue(costaccountcoll);

        DynamicObject calOrg = new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_org"));
        calOrg.set("id", row.getDynamicObject("calorg").get("id"));
        DynamicObjectCollection calOrgcoll = new DynamicObjectCollection();
        calOrgcoll.add(calOrg);
        filter.getFilterItem("mulcalorg").setValue(calOrgcoll);
        //是否过滤零值设置
        boolean noshowzero = filter.getBoolean("noshowzero");
        filter.getFilterItem("noshowzero").setValue(noshowzero);
        //是否按账龄
        String showagetype = filter.getString(SHOW_AGE_TYPE);
        filter.getFilterItem(SHOW_AGE_TYPE).setValue(showagetype);
        //截止时间
        Date enddate = filter.getDate("enddate");
        filter.getFilterItem("enddate").setValue(enddate);
        // The filter is attached to the new query param only after all row-specific values have
        // been set on it.
        queryParam.setFilter(filter);

		ReportShowParameter showParameter = new ReportShowParameter();
        // The common filter grid's current condition is reused as the detail condition, and row
        // values for grouping columns that have no dedicated filter field are appended to it.
        FilterGrid grid = (FilterGrid)this.getControl("commonfs");
        FilterCondition condition = grid.getFilterGridState().getFilterCondition();
        MainEntityType type = MetadataServiceHelper.getDataEntityType(grid.getEntityNumber());
        List<String> groupKeys = new ArrayList<>(showKeyColsSet);
        String chosenGroup = (String)this.getModel().getValue("showkeycols");
        // needSendToDetail starts as the chosen grouping columns and then loses every column that
        // already has a filter field on the panel, plus ownertype, group, materialcategory and
        // storageorgunit.
        List<String> needSendToDetail = Arrays.stream(chosenGroup.split(","))
            .filter(colName -> !kd.bos.dataentity.utils.StringUtils.isEmpty(colName))
            .collect(Collectors.toList());
        Set<String> pageQueryFields = new HashSet<>(16);
        // Collects the keys of the controls nested one level inside the fsap panel, stripping a
        // leading mul so that mulwarehouse counts as warehouse; those columns were already handled
        // through their own fields above.
        Container container = (Container)this.getView().getControl("fsap");
        List<Control> items = container.getItems();
        for (Control item : items) {
            if (item instanceof Container) {
                Container containert = (Container)item;
                if (containert != null) {
                    List<Control> itemst = containert.getItems();
                    for (Control itemt : itemst) {
                        String key = itemt.getKey();
                        if (!StringUtils.isEmpty(key) && key.startsWith("mul")) {
                            pageQueryFields.add(key.substring(3));
                        } else if (!StringUtils.isEmpty(key)) {
                            pageQueryFields.add(key);
                        }

                    }
                }
            }

        }
        needSendToDetail.removeAll(pageQueryFields);
        needSendToDetail.remove("ownertype");
        needSendToDetail.remove("group");
        needSendToDetail.remove("materialcategory");
        needSendToDetail.remove("storageorgunit");
        // Each remaining column becomes one simple filter row. Nothing is added in sum-row mode,
        // and flex properties are skipped. Base data fields are compared on their .number
        // sub-field, and the compare type depends on the property class through getIsNull and
        // getEqual.
        for (String needSend : needSendToDetail) {
            if (!groupKeys.contains(needSend)) {
                continue;
            }
            if (onlyshowsumrow) {
                continue;
            }
            Object obj = row.get(needSend);
            SimpleFilterRow filterRow = new SimpleFilterRow();
            filterRow.setLogic("0");
            IDataEntityProperty pro = type.findProperty(needSend);
            if (pro instanceof FlexProp) {
                continue;
            }
            boolean isBaseData = pro instanceof BasedataProp;
            needSend = isBaseData ? needSend + ".number" : needSend;
            // A null row value produces an is-null row; otherwise an equals row is built with a
            // single value.
            if (obj == null) {
                filterRow.setFieldName(needSend);
                filterRow.setCompareType(getIsNull(pro));
            } else {
                filterRow.setFieldName(needSend);
                filterRow.setCompareType(getEqual(pro));
                List<FilterValue> vals = new ArrayList<>(1);
                FilterValue fVal = new FilterValue();
                Object val = row.get(needSend);
                // Date values of date-time properties are formatted with that property's own date
                // format before being placed in the filter value.
                if (pro instanceof DateTimeProp && val instanceof Date) {
                    val = ((DateTimeProp)pro).getDateFormat().format((Date)val);
                }
                fVal.setValue(val);
                vals.add(fVal);
                filterRow.setValue(vals);
            }
            condition.getFilterRow().add(filterRow);

        }
        // The extended condition travels inside the detail parameter, not the query filter.
        StockAgeDetailReportBplatParam stockDetailRptParam = new StockAgeDetailReportBplatParam();
        stockDetailRptParam.setCondition(condition);
        // In days mode the age is the last run of digits in the row's interrangestr text, so text
        // containing 12 and then 45 yields 45. Start and end are both set to the single day that
        // lies that many days before the cut-off.
        if (!showAgeGroup) {
            String interrange = row.getString("interrangestr");
            if (!StringUtils.isEmpty(interrange)) {
                Pattern pattern = Pattern.compile("\\d+");
                Matcher matcher = pattern.matcher(interrange);
                // 取账龄天数
                int interDay = 0;
                while (matcher.find()) {
                    interDay = Integer.parseInt(matcher.group());
                }
                Date endRangeDate = StockAgeReportUtil.getTargetDateBySubDay(enddate, interDay);
                int retrospectDays = filter.getInt("retrospectdays");
                stockDetailRptParam.setMulstartdate(endRangeDate);
                stockDetailRptParam.setMulenddate(endRangeDate);
                // An age equal to or beyond retrospectdays is the open bucket, so the drill is
                // refused. The dates set just above are discarded because the form is never
                // opened.
                if (interDay >= retrospectDays) {
                    getView().showTipNotification(ResManager.loadKDString("最后一个账龄天数不支持超链接。", "NewBuildSumDataxTransform_5",
                        "fi-cal-report", new Object[0]));
                    return;
                }
            }
        } else {
            // In group mode the window precomputed by the click handler is used; a key without an
            // entry leaves the detail dates unset.
            Map<String, Date> linkMap = rangeDateMap.get(linkkey);
            if (null != linkMap && !linkMap.isEmpty()) {
                stockDetailRptParam.setMulstartdate(linkMap.get("startRangeDate"));
                stockDetailRptParam.setMulenddate(linkMap.get("endRangeDate"));
            }
        }

        if (row.getDynamicObject("material") != null) {
            stockDetailRptParam.setMaterialId(row.getDynamicObject("material").getLong("id"));
        }
        BigDecimal amount = BigDecimal.ZERO;


        // In group mode the detail receives the clicked range's quantity and the matching amount
        // column, found by replacing qty with amount (range0qty to range0amount), with null read
        // as zero. The unit price, however, comes from the row's overall amount and baseqty.
        if (showAgeGroup) {
            amount = row.getBigDecimal("amount");
            if (!StringUtils.isEmpty(linkkey)) {
                BigDecimal linkQty = row.getBigDecimal(linkkey);
                if (null == linkQty) {
                    linkQty = BigDecimal.ZERO;
                }
                stockDetailRptParam.setTotalqty(linkQty);
                // linkkey格式 range0qty
                String linkAmountKey = linkkey.replace("qty", "amount");
                BigDecimal linkAmount = row.getBigDecimal(linkAmountKey);
                if (null == linkAmount) {
                    linkAmount = BigDecimal.ZERO;
                }
                stockDetailRptParam.setTotalAmount(linkAmount);
            }
        } else {
            // In days mode the row itself is one age bucket, so its interrange amount and quantity
            // serve both as the totals and as the price basis.
            amount = row.getBigDecimal("interrangeamount");
        }
        if (amount == null) {
            amount = BigDecimal.ZERO;
        }
        BigDecimal baseqty = BigDecimal.ZERO;
        if (showAgeGroup) {
            baseqty = row.getBigDecimal("baseqty");
        } else {
            baseqty = row.getBigDecimal("interrangeqty");
        }
        if (!showAgeGroup) {
            stockDetailRptParam.setTotalqty(baseqty);
            stockDetailRptParam.setTotalAmount(amount);
        }
        BigDecimal rangeAmountPrice = BigDecimal.ZERO;
        // The unit price is amount divided by quantity to 10 decimals using BigDecimal rounding
        // mode 4 (half up); for example 100 over 3 gives 33.3333333333. A null or zero quantity
        // leaves the price at zero.
        if (baseqty != null && baseqty.compareTo(BigDecimal.ZERO) != 0) {
            rangeAmountPrice = amount.divide(baseqty, 10, 4);
        }
        stockDetailRptParam.setRangeAmountPrice(rangeAmountPrice);

        String captionStr = "";
        // In group mode the caption is the age group label for the clicked key. Labels of all
        // entry2 rows are joined with commas, with the trailing comma deleted, and
        // StockAgeReportUtil.getFieldKey maps them to range…qty keys. The labels are joined only
        // when the first row has a non-zero interval; otherwise null is passed.
        if (showAgeGroup) {
            StringBuffer sbInvageGroup = null;
            DynamicObjectCollection entry2Entity = this.getModel().getEntryEntity(ENTRYTWO);
            if (entry2Entity != null && !entry2Entity.isEmpty()) {
                int size = entry2Entity.size();
                if (((DynamicObject)entry2Entity.get(0)).getInt(INTERVALDAYS) != 0) {
                    sbInvageGroup = new StringBuffer();
                    for (int i = 0; i < size; i++) {
                        StringBuilder sb = new StringBuilder();
                        String ageGroup = ((DynamicObject)entry2Entity.get(i)).getString(INVAGEGROUP) + ",";
                        sb.append(ageGroup);
                        sbInvageGroup.append(sb);
                    }
                    sbInvageGroup = sbInvageGroup.delete(sbInvageGroup.lastIndexOf(","), sbInvageGroup.length());
                }
            }
            Map<String, String> rangeColumns = StockAgeReportUtil.getFieldKey(sbInvageGroup, "range", "qty");
            stockDetailRptParam.setAgegroup(rangeColumns.get(linkkey));
            captionStr = rangeColumns.get(linkkey);
        } else {
            // In days mode the row's own age text serves as both the age value sent to the detail
            // and the caption.
            String interrangestr = row.getString("interrangestr");
            stockDetailRptParam.setAgedays(interrangestr);
            captionStr = interrangestr;
        }
        String nostatistical = filter.getString("nostatistical");
        // The excluded-documents string built by addNoStatisticalBillParams is converted into a
        // filter string for the detail query.
        String noStatisticalFilter = StockAgeReportUtil.getNoStatisticalFilterStr(nostatistical);
        stockDetailRptParam.setNoStatisticalFilter(noStatisticalFilter);
        stockDetailRptParam.setShowKeyColsSet(showKeyColsSet);

        enddate = DateUtils.getDayEndTime(enddate);
        stockDetailRptParam.setTransEndDate(enddate);
        // The transaction window starts the sum of all intervals before the end of the cut-off day
        // in group mode, or retrospectdays plus one day before it in days mode. Intervals 31, 30
        // and 0 give 61 days, and retrospectdays 90 gives 91.
        int sumIntervalDay = 0;
        String intervalDayStr = filter.getString("intervaldays");
        String[] intervalDays = intervalDayStr.split(",");
        for (int i = 0; i < intervalDays.length; i++) {
            sumIntervalDay += Integer.parseInt(intervalDays[i]);
        }
        if (!showAgeGroup) {
            sumIntervalDay = filter.getInt("retrospectdays") + 1;
        }
        Date intervalStartDate = getTargetDateBySubDay(enddate, sumIntervalDay);
        stockDetailRptParam.setTransIntervalStartDate(intervalStartDate);
        // The detail parameter is passed as JSON under its class name, which is how the detail
        // form can find it among the custom params.
        showParameter.setCustomParam(StockAgeDetailReportBplatParam.class.getName(), SerializationUtils.toJsonString(stockDetailRptParam));

		showParameter.setFormId("cal_stock_age_det_newrpt");
        showParameter.setQueryParam(queryParam);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The localized caption template takes the age group label or age text as its only
        // argument.
        captionStr = String.format(ResManager.loadKDString("存货账龄明细(%1$s)", "NewBuildSumDataxTransform_6", "fi-cal-report", new Object[0]),
            captionStr);
        showParameter.setCaption(captionStr);
        this.getView().showForm(showParameter);

	}

    /**
     * Picks the is-null compare id by property class, because item-class and item-class-type
     * properties use their own null operators.
     */
    private String getIsNull(IDataEntityProperty pro) {
		if (pro instanceof ItemClassProp) {
			return CompareTypeEnum.ITEMCLASSISNULL.getId();
		}

		if (pro instanceof ItemClassTypeProp) {
			return CompareTypeEnum.COMBOBOXISNULL.getId();
		}

		return CompareTypeEnum.ISNULL.getId();
	}

    /**
     * Picks the equals compare id by property class, mirroring getIsNull: item-class properties
     * use the item-class operator, item-class-type properties use the checkbox-equal operator, and
     * all others use plain equals.
     */
    private String getEqual(IDataEntityProperty pro) {
		if (pro instanceof ItemClassProp) {
			return CompareTypeEnum.ITEMCLASSEQUALS.getId();
		}

		if (pro instanceof ItemClassTypeProp) {
			return CompareTypeEnum.CHECKBOXEQUAL.getId();
		}

		return CompareTypeEnum.EQUAL.getId();
	}

    /**
     * Attaches the given listener to each named base data control and silently skips keys that
     * have no such control on this form.
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
		BasedataEdit f7 = null;
		for (int i = 0, len = f7Name.length; i < len; i++) {
			f7 = this.getControl(f7Name[i]);
			if (f7 != null) {
				f7.addBeforeF7SelectListener(form);
			}
		}
	}

	/**
	 * The row index matters only for the entry1 lookups, whose choices depend on other cells in
	 * the same row.
	 */
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// 获取当前字段的key
		String key = e.getProperty().getName();
		int rowIndex = e.getRow();
		if ("mulcalorg".equals(key)) {
			beforeF7Select4Calorg(e);
		} else if ("mulcostaccount".equals(key)) {
			beforeF7Select4CostAccount(e);
		} else if ("mulowner".equals(key)) {
			beforeF7Select4Owner(e);
		} else if ("mulstorageorg".equals(key)) {
			beforeF7Select4Storageorg(e);
        } else if ("mulwarehouse".equals(key)) {
            beforeF7Select4Warehouse(e, this.getModel());
		} else if ("mullocation".equals(key)) {
			beforeF7Select4Location(e);
		} else if (BIZTYPEENTRY.equals(key)) {
			beforeF7BiztypeEntry(e, rowIndex);
		} else if (INVSCHEMEENTRY.equals(key)) {
			beforeF7InvschemeEntry(e, rowIndex);
        } else if ("materialgroupstandard".equals(key)) {
            beforeMaterialgroupstandard(e);
        } else if ("mulmaterialgroup".equals(key)) {
            beforeF7SelectMaterialGroup(e);
        } else if ("mulmaterial".equals(key) || "materialto".equals(key)) {
            ReportUtil.beforeF7Select4NewMulmaterial(this.getModel(), e, "mulcalorg");
		} else if ("multracknum".equals(key)) {
			ReportUtil.beforeF7Select4MulTrackNum(e, this.getModel());
		} else if ("mulprofitcenter".equals(key)) {
			ReportUtil.beforeF7Select4NewMulProfitcenter(this.getModel(), e, "mulprofitcentergroup", "mulcalorg");
        }
    }

    /**
     * Restricts material group standards to the union of the standards the bd master-data service
     * returns for each selected accounting organisation. Each mulcalorg element is a multi-select
     * row whose fbasedataid holds the organisation. With no organisation the lookup opens without
     * a filter.
     */
    private void beforeMaterialgroupstandard(BeforeF7SelectEvent e) {
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        if (calOrgList == null || calOrgList.size() == 0) {
            return;
        }
        Set<Long> materialIdSet = new HashSet<>();
        for (DynamicObject calOrg : calOrgList) {
            Set<Long> ids = (Set<Long>)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandard",
                new Object[] {"bd_material", calOrg.getDynamicObject("fbasedataid").getPkValue(), true});
            materialIdSet.addAll(ids);
        }
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(new QFilter("id", "in", materialIdSet));
    }

    /**
     * Offers only material groups with status C that the bd service reports for the selected
     * organisations under the chosen standard, or under a fixed default standard id when none is
     * chosen.
     */
    private void beforeF7SelectMaterialGroup(BeforeF7SelectEvent e) {
        QFilter qFilter = new QFilter("status", "=", "C");
        DynamicObject materialgroupstandard = (DynamicObject)this.getModel().getValue("materialgroupstandard");
        long matgroupstandardId = 730148448254487552L;
        if (materialgroupstandard != null) {
            matgroupstandardId = materialgroupstandard.getLong("id");
        }

        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        List<Long> orgIds = new ArrayList<>(1);
        for (DynamicObject calOrg : calOrgList) {
            orgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
        }
        QFilter serviceResponse = (QFilter)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs",
            new Object[] {"bd_material", orgIds, matgroupstandardId, false});
        ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
        Map<String, Object> params = new HashMap<>(1);
        // The list is told to show all groups when no organisation is selected; otherwise it
        // receives the organisation ids.
        if (orgIds.isEmpty()) {
            params.put("isShowAllNoOrg", "true");
            formShowParameter.setCustomParams(params);
        } else {
            params.put("useOrgs", orgIds);
            formShowParameter.setCustomParams(params);
        }
        // The status filter is ANDed with the service's filter and added to the list's existing
        // filters instead of replacing them.
        formShowParameter.getListFilterParameter().getQFilters().add(qFilter.and(serviceResponse));
    }

    /**
     * Warehouses are limited to those ReportF7Helper allows for the selected storage organisations
     * under each accounting organisation. The default filter on id -1 makes the list empty when no
     * warehouse qualifies.
     */
    private void beforeF7Select4Warehouse(BeforeF7SelectEvent e, IDataModel model) {
        DynamicObjectCollection storageOrgs = (DynamicObjectCollection)model.getValue("mulstorageorg");
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        QFilter q = new QFilter("id", "=", -1L);
        Set<Object> warehouseIdSet = new HashSet<>();
        for (DynamicObject calOrg : calOrgList) {
            Set<Object> set = ReportF7Helper.beforeF7Warehouse(storageOrgs, calOrg.getDynamicObject("fbasedataid"));
            warehouseIdSet.addAll(set);
        }
        if (warehouseIdSet.size() > 0) {
            q = new QFilter("id", "in", warehouseIdSet);
        }
        // With no warehouse group chosen the warehouse filter is applied as is.
        DynamicObjectCollection mulwarehsgroup = (DynamicObjectCollection)model.getValue("mulwarehsgroup");
        if (CommonUtils.isNull4List(mulwarehsgroup)) {
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
            return;
        }
        Set<Long> warehsgroupIds = new HashSet<>(16);
        // Each chosen warehouse group is expanded to itself plus every group whose longnumber
        // starts with its longnumber; the always-false 1!=1 seed makes the OR reduce to that
        // prefix match alone. For example, A01 also brings in A0101.
        for (DynamicObject warehsgroup : mulwarehsgroup) {
            QFilter warehsGroupF = QFilter.of("1!=1");
            DynamicObject warehsgroupDyn = warehsgroup.getDynamicObject("fbasedataid");
            warehsgroupIds.add(warehsgroupDyn.getLong("id"));
            warehsGroupF.or("longnumber", "like", warehsgroupDyn.getString("longnumber") + "%");
            DynamicObjectCollection warehsGroupColl =
                QueryServiceHelper.query("bd_warehousegroup", "id", new QFilter[] {warehsGroupF});
            for (DynamicObject warehsGroup : warehsGroupColl) {
                warehsgroupIds.add(warehsGroup.getLong("id"));
            }
        }
        if (!warehsgroupIds.isEmpty()) {
            q.and("group", "in", warehsgroupIds);
        }
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Cost accounts are limited to those of the selected accounting organisations; with none
     * selected the id -1 filter leaves the list empty.
     */
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrgList != null && calOrgList.size() > 0) {
            Set<Long> calOrgIds = new HashSet<>();
            for (DynamicObject calOrg : calOrgList) {
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            q = new QFilter("calorg", "in", calOrgIds);
        }
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Accounting organisations are limited to those the current user may use for
     * cal_stock_age_newrpt under the given permission item. When the helper returns null, no
     * filter is set.
     */
    private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_stock_age_newrpt", "47150e89000000ac");
        if (list != null) {
            QFilter q = new QFilter("id", "in", list);
            ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    /**
     * Locations require at least one selected warehouse and are limited to every location
     * SCMHelper returns for those warehouses; otherwise the list is empty.
     */
    private void beforeF7Select4Location(BeforeF7SelectEvent e) {
        DynamicObjectCollection warehouses = (DynamicObjectCollection)this.getModel().getValue("mulwarehouse");
        QFilter q = new QFilter("id", "=", -1L);
        if (warehouses != null && warehouses.size() > 0) {
            Set<Long> set = new HashSet<>();
            for (DynamicObject info : warehouses) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
        }
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Storage organisations are the union of those OrgHelper links to each selected accounting
     * organisation, or none when no organisation is selected.
     */
    private void beforeF7Select4Storageorg(BeforeF7SelectEvent e) {
        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        QFilter q = new QFilter("id", "=", -1L);
        if (calOrgList != null && calOrgList.size() > 0) {
            Set<Long> storageOrgSet = new HashSet<>();
            for (DynamicObject calOrg : calOrgList) {
                Long calOrgId = calOrg.getDynamicObject("fbasedataid").getLong("id");
                List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrgId);
                storageOrgSet.addAll(list);
            }
            q = new QFilter("id", "in", storageOrgSet);
        }
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
    }

    /**
     * Owners come from the accounting system of each selected cost account. The lookup is refused
     * with a business exception when no cost account is chosen, or when the accounts yield no
     * owner at all.
     */
    private void beforeF7Select4Owner(BeforeF7SelectEvent e) {
        DynamicObjectCollection costaccountList =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        if (costaccountList == null || costaccountList.size() == 0) {
            throw new KDBizException(
                ResManager.loadKDString("请填写成本账簿。", "ReportUtil_0", "fi-cal-common", new Object[0]));
        }
        QFilter q = new QFilter("id", "=", -1L);
        Set<Long> ownerIdSet = new HashSet<>();
        for (DynamicObject costaccount : costaccountList) {
            Long[] ownerIsArray = AccountingSysHelper.getOwners(costaccount.getDynamicObject("fbasedataid").getLong("id"));
            if (ownerIsArray != null && ownerIsArray.length > 0) {
                for (Long id : ownerIsArray) {
                    ownerIdSet.add(id);
                }
            }
        }
        if (ownerIdSet.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("成本账簿的核算体系中未设置记账范围。", "ReportUtil_1", "fi-cal-common", new Object[0]));
        }
        q = new QFilter("id", "in", ownerIdSet);
        ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        e.getFormShowParameter().setCaption(ResManager.loadKDString("货主", "StockGatherRptQueryPlugin_38", "fi-cal-report", new Object[0]));
    }

    /**
     * Business types are limited to those configured for the same row's bill type, so a bill type
     * must be chosen first. Each JSON value may list biztypeids and a defaultbiztypeid stored as
     * text; a missing default adds id 0 to the list.
     */
    private void beforeF7BiztypeEntry(BeforeF7SelectEvent e, int rowIndex) {
        DynamicObject billTypeEntity = (DynamicObject)this.getModel().getValue(BILLTYPEENTRY, rowIndex);
        if (billTypeEntity == null) {
            throw new KDBizException(ResManager.loadKDString("请选择分录单据类型。", "StockAgeRptFormPlugin_10", "fi-cal-report", new Object[0]));
        }
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        Map<Long, JSONObject> bizTypeMap =
            StockAgeReportUtil.getBizTypeByBillTypeId(Long.valueOf(String.valueOf((Object)billTypeEntity.getPkValue())));
        List<Object> idList = new ArrayList<>(16);
        for (JSONObject value : bizTypeMap.values()) {
            Map map = value.toJavaObject(Map.class);
            Set<Long> biztypeids =
                map.get("biztypeids") == null ? new HashSet<>() : (Set<Long>)map.get("biztypeids");
            long defaultbiztypeid =
                map.get("defaultbiztypeid") == null ? 0L : Long.parseLong((String)map.get("defaultbiztypeid"));
            idList.addAll(biztypeids);
            idList.add(Long.valueOf(defaultbiztypeid));
        }
        QFilter idf = new QFilter("id", "in", idList);
        showParameter.getListFilterParameter().setQFilters(Arrays.asList(idf.toArray()));
    }

    /**
     * Inventory schemes must belong to the row's bill form, contain the row's business type in
     * their entry, and be enabled, so both earlier cells of the row must be filled first.
     */
    private void beforeF7InvschemeEntry(BeforeF7SelectEvent e, int rowIndex) {
        DynamicObject billTypeEntity = (DynamicObject)this.getModel().getValue(BILLTYPEENTRY, rowIndex);
        if (billTypeEntity == null) {
            throw new KDBizException(ResManager.loadKDString("请选择分录单据类型。", "StockAgeRptFormPlugin_10", "fi-cal-report", new Object[0]));
        }
        DynamicObject bizTypeEntity = (DynamicObject)this.getModel().getValue(BIZTYPEENTRY, rowIndex);
        if (null == bizTypeEntity) {
            throw new KDBizException(ResManager.loadKDString("请先选择分录业务类型。", "StockAgeRptFormPlugin_11", "fi-cal-report", new Object[0]));
        }
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        QFilter qFilter = new QFilter("billform", "=", billTypeEntity.getString("billformid.number"));
        qFilter.and("bitypeentry.biztype", "=", bizTypeEntity.getPkValue());
        qFilter.and("enable", "=", true);
        showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilter.toArray()));
    }

	/**
	 * Only the first change in the change set is read; old value, new value and row index are used
	 * only by the interval-days handler.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// 获取当前字段的key
		String key = e.getProperty().getName();

		ChangeData[] valueSet = e.getChangeSet();

		Object newValue = valueSet[0].getNewValue();
		Object oldValue = valueSet[0].getOldValue();// 旧值
		int rowIndex = valueSet[0].getRowIndex();// 行索引

		if ("mulcostaccount".equals(key)) {
			costAccountChanged();// 成本账簿改变页面赋值
		} else if ("mulmaterial".equals(key)) {
            ReportUtil.mulMaterialChanged(this.getModel(), this.getView());
        } else if ("mulcalorg".equals(key)) {
            calOrgChanged();// 核算组织改变页面赋值
            ReportUtil.clearProfitCenterOrGroup(this.getModel());

        } else if ("mulstorageorg".equals(key)) {
            storageOrgChanged();// 存储组织改变页面赋值
        } else if ("mulwarehouse".equals(key)) {
            warehouseChanged();// 仓库改变页面赋值
        } else if (INTERVALDAYS.equals(key)) {
            intervalDaysChanged(rowIndex, oldValue, newValue);// 间隔天数改变页面赋值
        } else if (BILLTYPEENTRY.equals(key)) {
            billTypeEntryChanged(rowIndex);// 分录单据类型改变页面赋值
        } else if (BIZTYPEENTRY.equals(key)) {
            bizTypeEntryChanged(rowIndex);// 分录业务类型改变页面赋值
        } else if ("mulwarehsgroup".equals(key)) {
            ReportUtil.warehsgroupChanged(this.getModel());
        } else if ("ownertypehead".equals(key)) {
            ReportUtil.ownertypeChanged(this.getModel(), this.getView());
        } else if ("showkeycols".equals(key)) {
            changedShowKeyCols();
            // The show columns are normalised before the summary combo is rebuilt, so the combo
            // reflects the columns that were added.
            setSumKeyCol();
        } else if ("materialgroupstandard".equals(key)) {
            ReportUtil.materialGroupStdChanged(this.getModel());
        } else if ("mulmaterialgroup".equals(key)) {
            ReportUtil.materialGroupChanged(this.getModel());
        } else if (SHOW_AGE_TYPE.equals(key)) {
        	setVisibleByShowAgeType();
        }

	}

	/**
	 * Makes sure calorg, material and costaccount are always among the show columns, appending any
	 * that are missing with a trailing comma. For example, warehouse becomes
	 * warehouse,calorg,material,costaccount, and an empty value becomes
	 * calorg,costaccount,material,. The field is written back only when something had to be added.
	 */
	private void changedShowKeyCols() {
		String colsStr = (String)getModel().getValue("showkeycols");
		// 成本账簿、核算组织、物料是默认必录列
		String hasCostMatCal = null;
        boolean hasGroup = false;
		if (StringUtils.isEmpty(colsStr)) {
			colsStr = "calorg,costaccount,material";
			hasCostMatCal = "material";
		}
		String[] colsStrs = colsStr.split(",");
		Set<String> colsStrSet = new HashSet<>(16);
		StringBuilder sb = new StringBuilder();
        for (String col : colsStrs) {
            if (!StringUtils.isEmpty(col)) {
				sb.append(col);
				sb.append(",");
				colsStrSet.add(col);
                if ("materialgroup".equals(col)) {
                    hasGroup = true;
                }
			}
        }
        if (!colsStrSet.contains("calorg")) {
			sb.append("calorg");
			sb.append(",");
			hasCostMatCal = "calorg";
		}
        if (!colsStrSet.contains("material")) {
			sb.append("material");
			sb.append(",");
			hasCostMatCal = "material";
		}
        if (!colsStrSet.contains("costaccount")) {
			sb.append("costaccount");
			sb.append(",");
			hasCostMatCal = "costaccount";
		}
		colsStr = sb.toString();
        if (hasCostMatCal != null) {
            getModel().setValue("showkeycols", colsStr);
        }

        // Choosing materialgroup fills in the fixed default material group standard when none is
        // set.
        if (hasGroup) {
            DynamicObject materialgroupstandard = (DynamicObject)this.getModel().getValue("materialgroupstandard");
            long matgroupstandardId = 730148448254487552L;
            if (null == materialgroupstandard) {
                this.getModel().setValue("materialgroupstandard", Long.valueOf(matgroupstandardId));
            }
        }

        // hasGroup comes only from the user's own columns. When material group is shown and
        // StockAgeReportUtil.hasMaterialGroupOtherFlag is false for the column set, the summary
        // column field is cleared and locked; otherwise it is unlocked.
        if (hasGroup && !StockAgeReportUtil.hasMaterialGroupOtherFlag(colsStrSet)) {
            getView().setEnable(Boolean.FALSE, new String[] {"sumkeycols"});
            getModel().setValue("sumkeycols", null);
        } else {
            getView().setEnable(Boolean.TRUE, new String[] {"sumkeycols"});
        }
	}

	/**
	 * Storage organisation and owner depend on the organisation and are always cleared. The cost
	 * accounts are replaced by every account OrgHelper finds for the selected organisations, and
	 * the owner type is reset to bos_org, but only when at least one organisation remains.
	 */
	private void calOrgChanged() {
        // 重新录入使得某些页面字段内容重新清空
        getModel().setValue("mulstorageorg", null);
        getModel().setValue("mulowner", null);

        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        if (calOrgList == null || calOrgList.size() == 0) {
			getModel().setValue("mulcostaccount", null);
        } else {
			Set<Long> calOrgIds = new HashSet<>();
			for (DynamicObject calOrg : calOrgList) {
				calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
			}
			// 根据核算组织查找成本账簿，放入到赋值里面
			Set<Long> costAccountIds = OrgHelper.getCostAccountIdsByCalOrg(calOrgIds);
            if (costAccountIds != null && costAccountIds.size() > 0) {
                getModel().setValue("mulcostaccount", costAccountIds.toArray());
            } else {
                getModel().setValue("mulcostaccount", null);
			}
            // 货主类型默认设置为组织
            getModel().setValue("ownertypehead", "bos_org");
        }
	}

	/**
	 * Clearing the scheme inside beginInit/endInit writes the value quietly, and updateView then
	 * pushes the cleared cell to the client.
	 */
	private void bizTypeEntryChanged(int rowIndex) {
		getModel().beginInit();
		getModel().setValue(INVSCHEMEENTRY, null, rowIndex);
		getModel().endInit();
		getView().updateView(INVSCHEMEENTRY, rowIndex);
	}

	/**
	 * Changing the bill type invalidates both cells that depend on it in the same row, so both are
	 * cleared quietly and refreshed.
	 */
	private void billTypeEntryChanged(int rowIndex) {
		getModel().beginInit();
		getModel().setValue(BIZTYPEENTRY, null, rowIndex);
		getModel().setValue(INVSCHEMEENTRY, null, rowIndex);
		getModel().endInit();
		getView().updateView(BIZTYPEENTRY, rowIndex);
		getView().updateView(INVSCHEMEENTRY, rowIndex);
	}

	/**
	 * Rejects a zero interval or a running total above 36500 days by quietly restoring the old
	 * value. Otherwise it adds a new last row when the last row was edited and relabels every
	 * entry2 row from the intervals.
	 */
	private void intervalDaysChanged(int rowIndex, Object oldValue, Object newValue) {
		IFormView view = getView();
        if ((Integer)newValue == 0) {
            view.showErrorNotification(ResManager.loadKDString("请完善间隔天数。", "StockAgeRptFormPlugin_17", "fi-cal-report",
					new Object[0]));
            getModel().beginInit();
            getModel().setValue(INTERVALDAYS, oldValue, rowIndex);
			getModel().endInit();
			getView().updateView(INTERVALDAYS, rowIndex);
			return;
		}
		// 根据间隔天数来获取到账龄分组的字段
		DynamicObjectCollection entry2Entity = this.getModel().getEntryEntity(ENTRYTWO);
        if (entry2Entity != null && !entry2Entity.isEmpty()) {
			int size = entry2Entity.size();
			// 添加一个间隔天数超过36500天的判断
			int sum = 0;
			for (int i = 0; i < size; i++) {
				int day = ((DynamicObject)entry2Entity.get(i)).getInt(INTERVALDAYS);
				if (i == rowIndex) {
					sum += (Integer)newValue;
				} else {
					sum += day;
				}
			}
            if (sum > 36500) {
                view.showErrorNotification(ResManager.loadKDString("间隔天数累计不能大于36500天。", "StockAgeRptFormPlugin_18",
                    "fi-cal-report", new Object[0]));
                getModel().beginInit();
                getModel().setValue(INTERVALDAYS, oldValue, rowIndex);
                getModel().endInit();
                getView().updateView(INTERVALDAYS, rowIndex);
                return;
            }

			// Label parts come from the localized template: the character after the leading 0 is
			// the separator and the last character is the day unit. A template containing to
			// switches to the word separator and takes as unit whatever follows X plus a space.
			String sbFirst = ResManager.loadKDString("0到X天", "StockAgeRptFormPlugin_5", "fi-cal-report", new Object[0]);
			String secondString = sbFirst.substring(1, 2);
			String fourString = sbFirst.substring(sbFirst.length() - 1);
			if (sbFirst.toLowerCase().contains("to")) {
				StringBuffer sb = new StringBuffer(sbFirst.trim());
				sbFirst = sb.toString();
				secondString = "to";
				fourString = sbFirst.substring(sbFirst.indexOf("X ") + 2);
			}
			String sbSuffix = null;
			// Editing the last row adds another row through the newentry operation. With exactly
			// two rows this happens only once the second row has a non-zero interval. The entry
			// and size are then re-read so the new row is labelled too.
			if (rowIndex == size - 1) {
				if (size == 2 && ((DynamicObject)entry2Entity.get(1)).getInt(INTERVALDAYS) != 0) {
					view.invokeOperation("newentry");
					// 重置数据量
					entry2Entity = this.getModel().getEntryEntity(ENTRYTWO);
					size = entry2Entity.size();
                } else if (size != 2) {
                    // 不等于2时，自动添加一行
                    view.invokeOperation("newentry");
                    entry2Entity = this.getModel().getEntryEntity(ENTRYTWO);
                    size = entry2Entity.size();
				}
			}
			// Labels chain from row to row: row 0 covers 0 to interval-1, and each middle row
			// starts one past the previous row's upper bound and spans its own interval. The last
			// row reads previous upper +1 and above, and its own interval is ignored. Intervals 31
			// and 30 give 0到30天, 31到60天, 61天及以上.
			for (int i = 0; i < size; i++) {
				int invagegroup = ((DynamicObject)entry2Entity.get(i)).getInt(INTERVALDAYS);
				if (i == 0) {
                    if (sbFirst != null) {
						sbFirst = sbFirst.replaceAll("X", String.valueOf(invagegroup - 1));
						getModel().setValue(INVAGEGROUP, sbFirst, i);
						sbSuffix = sbFirst;
					}
				} else if (i != size - 1) {
					String lastValue = null;
					if (sbSuffix != null) {
						// The previous upper bound is parsed back out of the previous label, as
						// the text between the separator and the unit.
						lastValue = sbSuffix.substring(sbSuffix.indexOf(secondString) + secondString.length(),
								sbSuffix.indexOf(fourString)).trim();
					}
					String tmp = null;
					if (lastValue != null) {
						if ("to".equals(secondString)) {
							tmp = (Integer.parseInt(lastValue) + 1) + " " + secondString + " "
									+ (Integer.parseInt(lastValue) + invagegroup) + " " + fourString;
						} else {
							tmp = (Integer.parseInt(lastValue) + 1) + secondString
									+ (Integer.parseInt(lastValue) + invagegroup) + fourString;
						}
					}
					getModel().setValue(INVAGEGROUP, tmp, i);
					sbSuffix = tmp;
				} else {
					String lastValue = null;
					if (sbSuffix != null) {
						lastValue = sbSuffix.substring(sbSuffix.indexOf(secondString) + secondString.length(),
								sbSuffix.indexOf(fourString)).trim();
					}
					String msg = String.format(
                        ResManager.loadKDString("%1$s天及以上", "StockAgeRptFormPlugin_6", "fi-cal-report", new Object[0]),
                        (lastValue == null ? 0 : Integer.parseInt(lastValue)) + 1);
					getModel().setValue(INVAGEGROUP, msg, i);
					sbSuffix = msg;
				}
			}
		}
	}

	/**
	 * The local currency follows the accounting policy of the selected cost accounts: the currency
	 * of the first policy row returned is used, and the field is cleared when no account is
	 * selected.
	 */
	private void costAccountChanged() {
        DynamicObjectCollection costaccounts =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        if (costaccounts == null || costaccounts.size() == 0) {
			getModel().setValue("localcurrency", null);
        } else {
            Set<Object> calpolicyIdSet = new HashSet<>();
            for (DynamicObject costaccount : costaccounts) {
                calpolicyIdSet.add(costaccount.getDynamicObject("fbasedataid").getDynamicObject("calpolicy").getPkValue());
            }
            DynamicObjectCollection coll =
                QueryServiceHelper.query("cal_bd_calpolicy", "id,currency", new QFilter[] {new QFilter("id", "in", calpolicyIdSet)});
            getModel().setValue("localcurrency", ((DynamicObject)coll.get(0)).get("currency"));
			// 找到成本账簿关联的物料核算方法的本位币
		}
	}

	private void warehouseChanged() {
		getModel().setValue("mullocation", null);
	}

	private void storageOrgChanged() {
		getModel().setValue("mulwarehouse", null);
	}

	/**
	 * New filters default the accounting organisation to the one OrgHelper derives from the user's
	 * current organisation, together with its cost account. costAccountChanged is called
	 * explicitly to fill the local currency. The remaining setup runs in order so that show
	 * columns are normalised before the summary combo and the visibility switch are applied.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
        Long userId = Long.valueOf(RequestContext.get().getUserId());// 用户ID
        Long userOrgId = RequestContext.get().getOrgId();
		Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_stock_age_newrpt");
        if (calOrgId != null && calOrgId != 0) {
			Long[] ids = {calOrgId};
			getModel().setValue("mulcalorg", ids);
			// 根据核算组织查找成本账簿，放入到赋值里面
			DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
            if (costAccount != null) {
                getModel().setValue("mulcostaccount", new Long[] {Long.valueOf(costAccount.getLong("id"))});
				costAccountChanged();
			}
		}
		// 货主默认显示组织
		ReportUtil.setOwnerVisible(this.getModel(), this.getView(), "mulcalorg");

		// 默认日期控件
        initDate();
        initInvageGroup();
        setNoStatisticalFilter();
        resetFilterGrid();
		changedShowKeyCols();
        setSumKeyCol();
		setVisibleByShowAgeType();
	}

	@Override
	public void afterBindData(EventObject e) {
		// After data is bound, for example from a saved scheme, the mode-dependent visibility and
		// the show-column normalisation are applied again.
		super.afterBindData(e);
		setVisibleByShowAgeType();
		changedShowKeyCols();
    }

	/**
	 * A missing mode defaults to age groups. Every call clears sumkeycols and resets calshowtotal
	 * to false, whatever the mode.
	 */
	private void setVisibleByShowAgeType() {
    	Object showagetype = this.getModel().getValue(SHOW_AGE_TYPE);
        if (null == showagetype) {
            showagetype = SHOW_AGE_GROUP;
			this.getModel().setValue(SHOW_AGE_TYPE, showagetype);
		}
		// 默认显示账龄分组
		boolean isShowAgeGroup = true;
        if (showagetype != null && SHOW_AGE_DAYS.equals(showagetype)) {
			isShowAgeGroup = false;
		}

        int bigQueryFlag = CalDbParamServiceHelper.getInteger(CalDbParamConstant.STOCK_AGEQUERY_LARGE_FLAG);
        // When the big-query database flag is 1, the summary column and total options are hidden
        // in both modes; otherwise they are shown only in group mode.
        if (bigQueryFlag == 1) {
			getModel().setValue("sumkeycols", null);
			getView().setVisible(false, new String[] {"sumkeycols"});
            getModel().setValue("calshowtotal", Boolean.valueOf(false));
            getView().setVisible(false, new String[] {"calshowtotal"});
        } else if (isShowAgeGroup) {
			getModel().setValue("sumkeycols", null);
			getView().setVisible(true, new String[] {"sumkeycols"});
            getModel().setValue("calshowtotal", Boolean.valueOf(false));
            getView().setVisible(true, new String[] {"calshowtotal"});
		} else {
			getModel().setValue("sumkeycols", null);
			getView().setVisible(false, new String[] {"sumkeycols"});
            getModel().setValue("calshowtotal", Boolean.valueOf(false));
            getView().setVisible(false, new String[] {"calshowtotal"});
		}
		// The interval panel shows only for age groups and the retrospect field only for age days,
		// where a missing or zero retrospect value is raised to 1.
		getView().setVisible(isShowAgeGroup, new String[] {"flexpanelap7"});
		getView().setVisible(!isShowAgeGroup, new String[] {"retrospectdays"});
		if (!isShowAgeGroup) {
			Object retrospectdays = this.getModel().getValue("retrospectdays");
			if (null == retrospectdays) {
				this.getModel().setValue("retrospectdays", 1);
			} else {
				int retrospectdayint = Integer.parseInt(String.valueOf(retrospectdays));
                if (retrospectdayint == 0) {
					this.getModel().setValue("retrospectdays", 1);
				}
			}
		}
	}

	/**
	 * Keeps only the common filter grid columns that filterGrid accepts, dropping fields that
	 * either have dedicated filter controls or should not be offered.
	 */
	private void resetFilterGrid() {
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl("commonfs");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
        String fieldName = null;
        for (Map<String, Object> info : filterColumns) {
            fieldName = (String)info.get("fieldName");
            if (filterGrid(fieldName)) {
                cols.add(info);
            }
        }
        filterGrid.setFilterColumns(cols);
    }

    /**
     * @param fieldName
     * @return true => 保留，反之则去掉
     */
    private boolean filterGrid(String fieldName) {
        // Only the first segment of a dotted field name is checked, so material.number is removed
        // along with material.
        String[] split = fieldName.split("\\.");
		// 定义要删除的字段
        Set<String> removedPros = new HashSet<>(16);
        removedPros.add("costaccount");
		removedPros.add("calorg");
        removedPros.add("calrange");
		removedPros.add("baseunit");
		removedPros.add("year");
		removedPros.add("month");
		removedPros.add("material");
		removedPros.add("owner");
		removedPros.add("storageorg");
		removedPros.add("location");
		removedPros.add("warehouse");
		removedPros.add("group");
		removedPros.add("materialnumber");
		removedPros.add("materialmodel");
		removedPros.add("ownertype");
		removedPros.add("assist");
		removedPros.add("periodendcostdiff");
        removedPros.add("accounttype");
        removedPros.add("billtype");
        removedPros.add("bizdate");
        removedPros.add("bookdate");
        removedPros.add("audittime");
        removedPros.add("billno");
        removedPros.add("currency");
        removedPros.add("period");
        removedPros.add("endperiod");
        removedPros.add("invscheme");
        removedPros.add("bizbillentryid");
		removedPros.add("createtype");
		removedPros.add("biztype");
		removedPros.add("adjustamt");
		removedPros.add("calbilltype");
		removedPros.add("difftype");
		removedPros.add("periodendqty");
		removedPros.add("periodendactualcost");
        removedPros.add("periodendstandardcost");
		removedPros.add("standardcost");
		removedPros.add("projectname");
		removedPros.add("invstatus");
		removedPros.add("invtype");
		removedPros.add("unionflag");
		removedPros.add("datatype");
		removedPros.add("amtprecision");
		removedPros.add("biztypestr");
		removedPros.add("dividebasisvalue");
		removedPros.add("caldimensionvalue");
		removedPros.add("caldimension");
		removedPros.add("dividebasis");
        removedPros.add("materialcategory");
        removedPros.add("profitcenter");
        return !removedPros.contains(split[0]);
    }

    private void initDate() {
        this.getModel().setValue(ENDDATE, DateUtils.getCurrentSystemDate());
    }

    /**
     * Sets up the two rows entry2 is expected to have on a new filter: labels are read-only on
     * every row (index -1). Row 0 has interval 31 with label 0到30天, and row 1 has no interval with
     * label 31天及以上.
     */
    private void initInvageGroup() {
        // 设置第一行和第二行默认值
        getView().setEnable(Boolean.FALSE, -1, new String[] {INVAGEGROUP});
        this.getModel().setValue(INVAGEGROUP,
            ResManager.loadKDString("0到30天", "StockAgeRptFormPlugin_3", "fi-cal-report", new Object[0]), 0);
        this.getModel().setValue(INVAGEGROUP,
            ResManager.loadKDString("31天及以上", "StockAgeRptFormPlugin_4", "fi-cal-report", new Object[0]), 1);
        this.getModel().setValue(INTERVALDAYS, 31, 0);
        this.getModel().setValue(INTERVALDAYS, null, 1);
    }

    private void setNoStatisticalFilter() {
        IDataModel model = this.getModel();
        // entry1 is grown by four rows and then rows 0 to 4 are filled, so it must already hold
        // one row. All five rows get the same bill type, each with a different business type.
        this.getModel().getEntryEntity(ENTRYONE).addNew();
        this.getModel().getEntryEntity(ENTRYONE).addNew();
        this.getModel().getEntryEntity(ENTRYONE).addNew();
        this.getModel().getEntryEntity(ENTRYONE).addNew();
        model.setValue(BILLTYPEENTRY, Long.valueOf(CHANGEBILLId), 0);
        model.setValue(BILLTYPEENTRY, Long.valueOf(CHANGEBILLId), 1);
        model.setValue(BILLTYPEENTRY, Long.valueOf(CHANGEBILLId), 2);
        model.setValue(BILLTYPEENTRY, Long.valueOf(CHANGEBILLId), 3);
        model.setValue(BILLTYPEENTRY, Long.valueOf(CHANGEBILLId), 4);
        model.setValue(BIZTYPEENTRY, Long.valueOf(BATCHCHANGEID), 0);
        model.setValue(BIZTYPEENTRY, Long.valueOf(INVSTATUSCHANGEID), 1);
        model.setValue(BIZTYPEENTRY, Long.valueOf(INDEXCHANGE), 2);
        model.setValue(BIZTYPEENTRY, Long.valueOf(UNITCHANGE), 3);
        model.setValue(BIZTYPEENTRY, Long.valueOf(OTHERCHANGE), 4);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // A row added to entry2 is labelled as open-ended from the previous row's label and
        // interval. When that label has no separator, indexOf returns -1 and the number is read
        // from the start, so 31天及以上 with interval 30 yields 61天及以上.
        if (ENTRYTWO.equals(e.getEntryProp().getName())) {
            int rowIndex = this.getModel().getEntryRowCount(ENTRYTWO) - 1;
            String prefixString = (String)this.getModel().getValue(INVAGEGROUP, rowIndex - 1);
            if (StringUtils.isEmpty(prefixString)) {
				return;
			}
			String lastValue = null;
			if (prefixString.contains("days")) {
				lastValue = prefixString.substring(prefixString.indexOf("to") + 1, prefixString.indexOf("days")).trim();
			} else {
				lastValue = prefixString.substring(
                    prefixString.indexOf(ResManager.loadKDString("到", "StockAgeRptFormPlugin_0", "fi-cal-report", new Object[0])) + 1,
                    prefixString.indexOf(ResManager.loadKDString("天", "StockAgeRptFormPlugin_1", "fi-cal-report", new Object[0])));
            }
            Integer prefixRowIntervaldaysValue = (Integer)this.getModel().getValue(INTERVALDAYS, rowIndex - 1);
            getView().setEnable(Boolean.FALSE, rowIndex, new String[] {INVAGEGROUP});
            String msg = String.format(ResManager.loadKDString("%1$s天及以上", "StockAgeRptFormPlugin_6", "fi-cal-report", new Object[0]),
                Integer.parseInt(lastValue) + prefixRowIntervaldaysValue);
            this.getModel().setValue(INVAGEGROUP, msg, rowIndex);
        }
    }

    /**
     * Entry1 may not lose all of its rows in one delete. Entry2 rows must be deleted one at a
     * time, and its first two rows can never be deleted.
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        if (ENTRYONE.equals(e.getEntryProp().getName())) {
            DynamicObjectCollection entry1Entity = this.getModel().getEntryEntity(ENTRYONE);
            int reffectedRows = e.getRowIndexs().length;
            if (entry1Entity.size() == reffectedRows) {
                throw new KDBizException(ResManager.loadKDString("第一行为保留行，如若要删除，请手工删除该行数据。", "StockAgeRptFormPlugin_12",
                    "fi-cal-report", new Object[0]));
            }
        }
        if (ENTRYTWO.equals(e.getEntryProp().getName())) {
            int[] rowIndexs = e.getRowIndexs();
            if (rowIndexs.length != 1) {
                throw new KDBizException(ResManager.loadKDString("不能一次性删除多行，请一行行删除。", "StockAgeRptFormPlugin_13", "fi-cal-report",
                    new Object[0]));
            } else {
                if (rowIndexs[0] == 0 || rowIndexs[0] == 1) {
                    throw new KDBizException(ResManager.loadKDString("第一行和第二行为保留行，不能删除。", "StockAgeRptFormPlugin_14", "fi-cal-report",
                        new Object[0]));
                }
            }
        }
    }

    /**
     * After an entry2 row is removed, every label is rebuilt with the same chaining as
     * intervalDaysChanged. The new last row becomes previous upper +1 and above, and its interval
     * is quietly cleared so it stays the open bucket.
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        if (ENTRYTWO.equals(e.getEntryProp().getName())) {
            String sbFirst = ResManager.loadKDString("0到X天", "StockAgeRptFormPlugin_5", "fi-cal-report", new Object[0]);
            String secondString = sbFirst.substring(1, 2);
            String fourString = sbFirst.substring(sbFirst.length() - 1);
            if (sbFirst.toLowerCase().contains("to")) {
                secondString = "to";
                StringBuffer sb = new StringBuffer(sbFirst.trim());
                sbFirst = sb.toString();
                fourString = sbFirst.substring(sbFirst.indexOf("X ") + 2);
            }
            String sbSuffix = null;
            final DynamicObjectCollection entry2Entity = this.getModel().getEntryEntity("entry2");
            if (entry2Entity == null || entry2Entity.isEmpty()) {
                return;
            }
            int size = entry2Entity.size();
            for (int i = 0; i < size; i++) {
                int invagegroup = ((DynamicObject)entry2Entity.get(i)).getInt(INTERVALDAYS);
                if (i == 0) {
                    if (sbFirst != null) {
                        sbFirst = sbFirst.replaceAll("X", String.valueOf(invagegroup - 1));
                    }
                    getModel().setValue(INVAGEGROUP, sbFirst, i);
                    sbSuffix = sbFirst;
                } else if (i == size - 1) {
                    String lastValue = null;
                    if (sbSuffix != null) {
                        lastValue = sbSuffix.substring(sbSuffix.indexOf(secondString) + secondString.length(),
                            sbSuffix.indexOf(fourString)).trim();
                        String msg = String.format(ResManager.loadKDString("%1$s天及以上", "StockAgeRptFormPlugin_6", "fi-cal-report",
                            new Object[0]), Integer.parseInt(lastValue) + 1);
                        getModel().setValue(INVAGEGROUP, msg, i);
                    }

                    getModel().beginInit();
                    getModel().setValue(INTERVALDAYS, null, i);
                    getModel().endInit();
                    getView().updateView(INTERVALDAYS, i);

                } else {
                    String lastValue = null;
                    if (sbSuffix != null) {
                        lastValue = sbSuffix.substring(sbSuffix.indexOf(secondString) + secondString.length(),
                            sbSuffix.indexOf(fourString)).trim();
                        String tmp = null;
                        if ("to".equals(secondString)) {
                            tmp = (Integer.parseInt(lastValue) + 1) + " " + secondString + " "
                                + (Integer.parseInt(lastValue) + invagegroup) + " " + fourString;
                        } else {
                            tmp = (Integer.parseInt(lastValue) + 1) + secondString
                                + (Integer.parseInt(lastValue) + invagegroup) + fourString;
                        }
                        getModel().setValue(INVAGEGROUP, tmp, i);
                        sbSuffix = tmp;
                    }
                }
            }
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The entry-derived filter items must be added before verifyBeforeQuery, which reads
        // intervaldays and nostatistical back from the filter. The base result is not used; the
        // verification result decides.
        super.verifyQuery(queryParam);
        // 不参与统计的单据单据和业务类型和分流规则参数
        addNoStatisticalBillParams(queryParam);
        // 间隔天数参数把每一行录入的间隔天数存入到一个参数里面
        setSbIntervalDays(queryParam);
        return verifyBeforeQuery(queryParam);
    }

    /**
     * Checks the cut-off date, required organisations and cost accounts, book consistency and
     * start periods, plus mode-specific limits. Only then does it build and store the report
     * parameter, returning false after showing a tip at the first failed check.
     */
    private boolean verifyBeforeQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        // 判断系统启用期间的控制 除了查询周期
        Date enddate = (Date)filter.getValue(ENDDATE);
        if (enddate == null) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请填写截止日期。", "StockAgeRptFormPlugin_15", "fi-cal-report", new Object[0]));
            return false;
        }

        DynamicObjectCollection calOrgList = this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        DynamicObjectCollection costaccountList =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        if (calOrgList == null || calOrgList.size() == 0 || costaccountList == null || costaccountList.size() == 0) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请检查必录项。", "StockDetailRptFormPlugin_0", "fi-cal-report", new Object[0]));
            return false;
        }
        // 查询成本账簿
        Set<Long> costaccountIdSet = new HashSet<>();
        for (DynamicObject costaccount : costaccountList) {
            costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
        }
        // 当账簿为不同期间类型时，抛出提示：所选的期间类型不一致，不能同时选择。
        Set<Object> calpolicyPeriodtype = new HashSet<>();
        Set<Object> calAccountcostTypes = new HashSet<>(16);
        // All selected cost accounts must share one policy period type and one account cost type;
        // either set holding more than one value stops the query.
        DynamicObjectCollection costAccountInfoS = QueryServiceHelper.query("cal_bd_costaccount", "calpolicy.periodtype,accountcosttype",
            new QFilter[] {new QFilter("id", "in", costaccountIdSet)});
        for (DynamicObject calpolicy : costAccountInfoS) {
            calpolicyPeriodtype.add(calpolicy.get("calpolicy.periodtype"));
            calAccountcostTypes.add(calpolicy.get("accountcosttype"));
        }
        if (calpolicyPeriodtype.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("所选的期间类型不一致，不能同时选择。", "StockGatherRptFormPlugin_9", "fi-cal-report",
                new Object[0]));
            return false;
        }
        if (calAccountcostTypes.size() > 1) {
            getView().showTipNotification(
                ResManager.loadKDString("一次查询仅支持选择同一类型的成本账簿。", "StockGatherRptFormPlugin_13", "fi-cal-report", new Object[0]));
            return false;
        }

        QFilter q = new QFilter("entry.costaccount.id", "in", costaccountIdSet);
        DynamicObjectCollection systemctlObj =
            QueryServiceHelper.query("cal_sysctrlentity", "entry.startperiod as startperiod," + "entry.startperiod.begindate as begindate,"
                + "entry.costaccount.id as costaccountid", new QFilter[] {q});
        if (systemctlObj == null || systemctlObj.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("该成本账簿未启用核算期间。", "StockAgeRptFormPlugin_19", "fi-cal-report", new Object[0]));
            return false;
        } else {
            // 截止日期需要大于等于成本账簿启用期间的开始日期，如果成本账簿为多个，按照启用期间最大的处理
            Map<Long, Date> startperiodDate = new HashMap<>(16);
            Set<Long> periodIds = new HashSet<>();
            Map<Long, Long> costAccountstartperiod = new HashMap<>(16);
            // Collects each book's start period, its begin date and the owning book. If two books
            // share a start period, the later row decides which book is recorded.
            for (DynamicObject systemctl : systemctlObj) {
                Long startperiodId = systemctl.getLong("startperiod");
                Date begindate = systemctl.getDate("begindate");
                Long costaccountid = systemctl.getLong("costaccountid");
                startperiodDate.put(startperiodId, begindate);
                costAccountstartperiod.put(startperiodId, costaccountid);
                periodIds.add(startperiodId);
            }
            // The start period with the largest id decides both the minimum cut-off date and the
            // book used for period lookup when several books are chosen.
            Long maxid = Collections.max(periodIds);
            Long maxStartperiodcostAccountId = costAccountstartperiod.get(maxid);
            Date beginDate = startperiodDate.get(maxid);
            if (beginDate.compareTo(enddate) > 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String msg = String.format(
                    ResManager.loadKDString("“截止日期”需要大于等于成本账簿启用期间的开始日期%1$s。", "StockAgeRptFormPlugin_16",
                        "fi-cal-report", new Object[0]), sdf.format(beginDate));
                this.getView().showTipNotification(msg);
                return false;
            }
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            String showagetype = dataEntity.getString(SHOW_AGE_TYPE);
            boolean showAgeGroup = true;
            if (SHOW_AGE_DAYS.equals(showagetype)) {
                showAgeGroup = false;
            }
            // Group mode accepts at most 20 intervals in the intervaldays string.
            if (showAgeGroup) {
                String intervalDayStr = queryParam.getFilter().getString("intervaldays");
                if (StringUtils.isNotEmpty(intervalDayStr)) {
                    String[] intervalDays = intervalDayStr.split(",");
                    if (intervalDays != null && intervalDays.length > 20) {
                        getView().showTipNotification(
                            ResManager.loadKDString("允许查询最多20个账龄分组。", "StockAgeRptFormPlugin_26", "fi-cal-report", new Object[0]));
                        return false;
                    }
                }
            }
            // Days mode needs a positive retrospect range; unlike the other checks, these failures
            // throw instead of returning false.
            if (!StringUtils.isBlank(showagetype) && SHOW_AGE_DAYS.equals(showagetype)) {
                Object value = getModel().getValue("retrospectdays");
                if (value == null) {
                    throw new KDBizException(ResManager.loadKDString("请录入“账龄追溯范围（天）”。", "AgeRptForm_3", "scmc-im-report"));
                }
                int retrospectDays = (int)value;
                if (retrospectDays <= 0) {
                    throw new KDBizException(ResManager.loadKDString("“账龄追溯范围（天）”必须大于0。", "AgeRptForm_4", "scmc-im-report"));
                }
            }
            StockAgeReportBplatParam stockAgeReportBplatParam =
                buildStockAgeSumReportParam(dataEntity, queryParam.getFilter(), maxStartperiodcostAccountId);
            List<QFilter> headFilters = queryParam.getFilter().getHeadFilters();
            List<QFilter> balanceHeadFilters = StockAgeReportUtil.getBalanceHeadFilters(headFilters);
            stockAgeReportBplatParam.setBalanceHeadFilters(balanceHeadFilters);
            // The built parameter is stored under its class name in the form's own query param,
            // where resetDataCount also looks for it.
            getQueryParam().getCustomParam().put(StockAgeReportBplatParam.class.getName(), stockAgeReportBplatParam);
        }
        return true;
    }

    /**
     * Gathers everything the summary query needs into one StockAgeReportBplatParam: cost accounts
     * with their currencies and precisions, header filters, age windows, and per-organisation
     * difference and multi-factory flags. It also includes cost-type maps and, for organisations
     * without difference accounting, the material dimensions from the macc service.
     */
    private StockAgeReportBplatParam buildStockAgeSumReportParam(DynamicObject dataEntity, FilterInfo filterInfo,
        Long maxStartperiodcostAccountId) {
        StockAgeReportBplatParam stockAgeReportBplatParam = new StockAgeReportBplatParam();
        DynamicObjectCollection costAccounts = new DynamicObjectCollection();
        Set<Long> costaccountIdSet = new HashSet<>();
        // 成本账簿
        DynamicObjectCollection costaccounts = dataEntity.getDynamicObjectCollection("mulcostaccount");
        for (DynamicObject costaccount : costaccounts) {
            DynamicObject costAccount = costaccount.getDynamicObject("fbasedataid");
            costaccountIdSet.add(costAccount.getLong("id"));
            costAccounts.add(costAccount);
        }
        stockAgeReportBplatParam.setCostaccountIdSet(costaccountIdSet);
        // Currency and divide basis are keyed by cost account id, and amount precision by currency
        // id.
        Map<Long, Long> costAccountCurrencyMap = new HashMap<>(16);
        Map<Long, Integer> currencyAmtprecisionMap = new HashMap<>(16);
        Map<Long, Long> costAccountDividebasisMap = new HashMap<>(16);
        DynamicObjectCollection costAccountInfoS =
            QueryServiceHelper.query("cal_bd_costaccount", "id,calpolicy.currency,calpolicy,dividebasis",
                new QFilter[] {new QFilter("id", "in", costaccountIdSet)});
        Set<Object> calpolicyIdSet = new HashSet<>();
        for (DynamicObject costAccount : costAccountInfoS) {
            costAccountCurrencyMap.put(costAccount.getLong("id"), costAccount.getLong("calpolicy.currency"));
            calpolicyIdSet.add(costAccount.getLong("calpolicy"));
            costAccountDividebasisMap.put(costAccount.getLong("id"), costAccount.getLong("dividebasis"));
        }
        stockAgeReportBplatParam.setCostAccountCurrencyMap(costAccountCurrencyMap);
        stockAgeReportBplatParam.setCostAccountDividebasisMap(costAccountDividebasisMap);
        Long currencyId = null;
        Integer currencyAmtprecision = null;
        DynamicObjectCollection calpolicys = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency,currency.amtprecision",
            new QFilter[] {new QFilter("id", "in", calpolicyIdSet)});
        for (DynamicObject calpolicy : calpolicys) {
            currencyId = calpolicy.getLong("currency");
            currencyAmtprecision = calpolicy.getInt("currency.amtprecision");
            currencyAmtprecisionMap.put(currencyId, currencyAmtprecision);
        }
        // A missing local currency is filled from the first policy returned and then re-read from
        // the entity; amount precision falls back to 2 when it is still empty.
        DynamicObject localcurrency = (DynamicObject)dataEntity.getDynamicObject("localcurrency");
        if (localcurrency == null && calpolicys != null && !calpolicys.isEmpty()) {
            getModel().setValue("localcurrency", ((DynamicObject)calpolicys.get(0)).get("currency"));
        }
        stockAgeReportBplatParam.setCurrencyAmtprecisionMap(currencyAmtprecisionMap);
        int amtprecision = 2;
        localcurrency = (DynamicObject)dataEntity.getDynamicObject("localcurrency");
        if (localcurrency != null) {
            amtprecision = localcurrency.getInt("amtprecision");
        }
        stockAgeReportBplatParam.setAmountPrecision(amtprecision);
        stockAgeReportBplatParam.setLocalcurrency(localcurrency);
        // 货主fromrow
        DynamicObjectCollection filter_ownerFrom = null;
        // Only the owner collection that matches the owner type is passed; for any other type the
        // owner stays null.
        String filter_ownertype = dataEntity.getString("ownertypehead");
        stockAgeReportBplatParam.setOwnertype(filter_ownertype);
        if (StringUtils.isNotEmpty(filter_ownertype)) {
            if ("bos_org".equals(filter_ownertype)) {
                filter_ownerFrom = dataEntity.getDynamicObjectCollection("mulowner");
            } else if ("bd_supplier".equals(filter_ownertype)) {
                filter_ownerFrom = dataEntity.getDynamicObjectCollection("mulsupplierownerfrom");
            } else if ("bd_customer".equals(filter_ownertype)) {
                filter_ownerFrom = dataEntity.getDynamicObjectCollection("mulcustomerownerfrom");
            }
        }
        stockAgeReportBplatParam.setOwner(filter_ownerFrom);
        // 存储组织
        DynamicObjectCollection filter_storageOrg = dataEntity.getDynamicObjectCollection("mulstorageorg");
        stockAgeReportBplatParam.setStorageOrg(filter_storageOrg);
        // 仓库
        DynamicObjectCollection filter_warehouse = dataEntity.getDynamicObjectCollection("mulwarehouse");
        stockAgeReportBplatParam.setWarehouse(filter_warehouse);
        // 仓位
        DynamicObjectCollection filter_location = dataEntity.getDynamicObjectCollection("mullocation");
        stockAgeReportBplatParam.setLocation(filter_location);
        // 物料从
        DynamicObjectCollection filter_materialFrom = dataEntity.getDynamicObjectCollection("mulmaterial");
        stockAgeReportBplatParam.setMaterialFrom(filter_materialFrom);
        // 物料至
        DynamicObject filter_materialTo = (DynamicObject)dataEntity.getDynamicObject("materialto");
        stockAgeReportBplatParam.setMaterialTo(filter_materialTo);
        // 批次
        DynamicObjectCollection filter_multrackNumber = dataEntity.getDynamicObjectCollection("multracknum");
        stockAgeReportBplatParam.setMultracknumber(filter_multrackNumber);
        String colsStr = (String)getModel().getValue("showkeycols");
        String[] showKeyCols = colsStr.split(",");
        Set<String> colsStrSet = new HashSet<>(16);
        for (String showKeyCol : showKeyCols) {
            if (!StringUtils.isEmpty(showKeyCol)) {
                if ("materialgroup".equals(showKeyCol)) {
                    stockAgeReportBplatParam.setHasMaterialgroup(true);
                }
                colsStrSet.add(showKeyCol);
            }
        }
        stockAgeReportBplatParam.setHasMaterialGroupOtherFlag(StockAgeReportUtil.hasMaterialGroupOtherFlag(colsStrSet));
        Date endDate = dataEntity.getDate(ENDDATE);// 截止日期
        String intervalDayStr = filterInfo.getString("intervaldays");
        String[] intervalDays = intervalDayStr.split(",");
        stockAgeReportBplatParam.setIntervalDays(intervalDays);
        boolean showAgeGroup = true;
        String showagetype = dataEntity.getString(SHOW_AGE_TYPE);
        if (!StringUtils.isBlank(showagetype) && SHOW_AGE_DAYS.equals(showagetype)) {
            showAgeGroup = false;
        }

        stockAgeReportBplatParam.setShowAgeGroup(showAgeGroup);
        if (!showAgeGroup) {
            int retrospectDays = dataEntity.getInt("retrospectdays");
            stockAgeReportBplatParam.setRetrospectDays(retrospectDays);
        }
        // A single book uses its own period at the cut-off date; otherwise the book of the latest
        // start period decides. The period is encoded as year*100+number, so period 7 of year Y
        // becomes Y07.
        Long costAccountId = 0L;
        DynamicObject currentPeriod = null;
        if (costaccounts.size() == 1) {
            costAccountId = costaccounts.get(0).getDynamicObject("fbasedataid").getLong("id");
            currentPeriod = PeriodHelper.getPeriodByDate(endDate, costAccountId);
        } else {
            currentPeriod = PeriodHelper.getPeriodByDate(endDate, maxStartperiodcostAccountId);
        }
        int startPeriod = currentPeriod.getInt("periodyear") * 100 + currentPeriod.getInt("periodnumber");
        stockAgeReportBplatParam.setStartPeriod(startPeriod);
        // 期间开始日期
        Date startDate = currentPeriod.getDate("begindate");
        stockAgeReportBplatParam.setStartDate(startDate);
        endDate = DateUtils.getDayEndTime(endDate);
        stockAgeReportBplatParam.setEndDate(endDate);
        // The age window start mirrors the drill-down: the summed intervals, or retrospectdays+1
        // days in days mode, are counted back from the end of the cut-off day.
        int sumIntervalDay = 0;
        for (int i = 0; i < intervalDays.length; i++) {
            sumIntervalDay += Integer.parseInt(intervalDays[i]);
        }
        if (!showAgeGroup) {
            sumIntervalDay = dataEntity.getInt("retrospectdays") + 1;
        }
        Date intervalStartDate = getTargetDateBySubDay(endDate, sumIntervalDay);
        stockAgeReportBplatParam.setIntervalStartDate(intervalStartDate);

        // 大数据范围查询标记
        int bigQueryFlag = CalDbParamServiceHelper.getInteger(CalDbParamConstant.STOCK_AGEQUERY_LARGE_FLAG);
        // For big-range queries, the configured batch size in days marks the split date, which is
        // used as both the range start and the end range date.
        if (bigQueryFlag == 1) {
            int dateSplitBatch = CalDbParamServiceHelper.getInteger(CalDbParamConstant.STOCK_AGEQUERY_LARGE_SIZE);
            logger.info("StockAgeReportBplatForm dateSplitBatch:" + dateSplitBatch);
            Date intervalRangeStartDate = getTargetDateBySubDay(endDate, dateSplitBatch);
            stockAgeReportBplatParam.setIntervalRangeStartDate(intervalRangeStartDate);
            stockAgeReportBplatParam.setEndRangeDate(intervalRangeStartDate);
            stockAgeReportBplatParam.setBigRangeQuery(true);
        }

        Integer bookDateSplitSize =
            CalDbParamServiceHelper.getInteger(CalDbParamConstant.STOCK_AGEQUERY_SPLIT_SIZE);
        // The book-date split size falls back to 2 when the database parameter is unset.
        if (null == bookDateSplitSize) {
            bookDateSplitSize = 2;
        }
        stockAgeReportBplatParam.setBookDateSplitSize(bookDateSplitSize);
        // 核算组织是否包含差异
        Map<Long, Boolean> containDiffermap = new HashMap<>(16);
        // 核算组织是否多工厂
        Map<Long, Boolean> multifactoryaccountmap = new HashMap<>(16);
        // 核算组织
        DynamicObjectCollection calorgs = (DynamicObjectCollection)dataEntity.getDynamicObjectCollection("mulcalorg");
        Set<Long> containDifferTrueCalOrgIdSet = new HashSet<>(16);
        Set<Long> containDifferFalseCalOrgIdSet = new HashSet<>(16);
        Set<Long> multifactoryTrueCalOrgIdSet = new HashSet<>(16);
        Set<Long> multifactoryFalseCalOrgIdSet = new HashSet<>(16);
        Set<Long> calOrgIdSet = new HashSet<>(16);
        Map<Long, String> calorgdiffcolMap = new HashMap<>(16);
        for (DynamicObject calorg : calorgs) {
            Long calorgId = calorg.getDynamicObject("fbasedataid").getLong("id");
            calOrgIdSet.add(calorgId);
            // 获取组织的差异分析列，如果没有则取默认值
            Object diffalloccols = ParamsHelper.getAppParam(calorgId, "diffalloccols");
            String diffAllocDims = null;
            if (diffalloccols == null) {
                diffAllocDims = "calorg,costaccount,material";
                calorgdiffcolMap.put(calorgId, diffAllocDims);
            } else {
                diffAllocDims = (ParamsHelper.getAppParam(calorgId.longValue(), "diffalloccols").toString() + "costaccount,material").substring(1);
                if (StringUtils.isNotEmpty(diffAllocDims)) {
                    diffAllocDims = diffAllocDims.replace("storageorgunit", "storageorg");
                    calorgdiffcolMap.put(calorgId, diffAllocDims);
                }
            }
            // Each organisation is sorted into the contains-difference or no-difference set and
            // the multi-factory or single-factory set, and both flags are also kept per
            // organisation in maps.
            boolean isContainDiffer = (Boolean)ParamsHelper.getAppParam(calorgId, "iscontaindiffer");
            containDiffermap.put(calorgId, isContainDiffer);
            if (isContainDiffer) {
                containDifferTrueCalOrgIdSet.add(calorgId);
            } else {
                containDifferFalseCalOrgIdSet.add(calorgId);
            }
            // 是否多工厂核算
            boolean multifactoryaccountFlag = ParamsHelper.getMultifactoryaccountByCalOrg(calorgId);
            if (multifactoryaccountFlag) {
                multifactoryTrueCalOrgIdSet.add(calorgId);
            } else {
                multifactoryFalseCalOrgIdSet.add(calorgId);
            }
            multifactoryaccountmap.put(calorgId, multifactoryaccountFlag);
        }
        // 核算组织对应的差异分析列
        stockAgeReportBplatParam.setCalorgdiffcolMap(calorgdiffcolMap);
        // 存储核算组织id集
        stockAgeReportBplatParam.setCalOrgIdSet(calOrgIdSet);
        // 是否多工厂核算map
        stockAgeReportBplatParam.setMultifactoryaccountmap(multifactoryaccountmap);
        // 是否核算差异map
        stockAgeReportBplatParam.setContainDiffermap(containDiffermap);
        // 核算组织是否包含差异(true false)
        stockAgeReportBplatParam.setContainDifferTrueCalOrgIdSet(containDifferTrueCalOrgIdSet);
        stockAgeReportBplatParam.setContainDifferFalseCalOrgIdSet(containDifferFalseCalOrgIdSet);
        // 核算组织是否多工厂核算
        stockAgeReportBplatParam.setMultifactoryTrueCalOrgIdSet(multifactoryTrueCalOrgIdSet);
        stockAgeReportBplatParam.setMultifactoryFalseCalOrgIdSet(multifactoryFalseCalOrgIdSet);
        // 不参与统计的单据
        String nostatistical = filterInfo.getString("nostatistical");
        stockAgeReportBplatParam.setNostatistical(nostatistical);
        // 根据成本账簿和核算组织去找成本类型
        QFilter orgFilter = new QFilter("costaccount", "in", costaccountIdSet);
        orgFilter.and("calorg", "in", calOrgIdSet);
        QFilter baseFilter = new QFilter("bizstatus", "=", "1");
        // endDate是截止日期，需要查询此日期有效的成本类型
        QFilter timeFilter = new QFilter("effectdate", "<=", endDate);
        timeFilter.and("invaliddate", ">", endDate);
        DataSet costTypeOrgs = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_bd_costtypeorg",
                "costtype.id as costtype,costaccount,calorg,storageorgunit", new QFilter[] {orgFilter, baseFilter, timeFilter}, null);
        Set<Long> costTypeIds = new HashSet<>(16);
        costTypeIds.add(1L);
        // 记录多工厂计算的组织
        Set<Long> hasMultifactoryOrg = new HashSet<>(16);
        // 核算组织_成本账簿_库存组织 -> 成本类型
        Map<String, Long> orgCostTypeMap = new HashMap<>(16);
        for (Row costTypeOrg : costTypeOrgs.copy()) {
            costTypeIds.add(costTypeOrg.getLong("costtype"));
            Long costaccountid = costTypeOrg.getLong("costaccount");
            Long calorgid = costTypeOrg.getLong("calorg");
            boolean multifactoryaccountFlag = ParamsHelper.getMultifactoryaccountByCalOrg(calorgid);
            // Cost types are keyed organisation_book, such as 10_20; for multi-factory
            // organisations the storage organisation is appended, such as 10_20_30. When keys
            // repeat, the last row wins.
            String orgKey = calorgid + "_" + costaccountid;
            // 多工厂
            if (multifactoryaccountFlag) {
                Long storageorgunitid = costTypeOrg.getLong("storageorgunit");
                orgKey = orgKey + "_" + storageorgunitid;
                hasMultifactoryOrg.add(calorgid);
            }
            orgCostTypeMap.put(orgKey, costTypeOrg.getLong("costtype"));
        }
        stockAgeReportBplatParam.setBalanceCostTypeIds(costTypeIds);
        stockAgeReportBplatParam.setHasMultifactoryOrg(hasMultifactoryOrg);
        stockAgeReportBplatParam.setOrgCostTypeMap(orgCostTypeMap);
        // The age group labels are joined the same way as in the drill-down, so both produce the
        // same range column keys.
        StringBuffer sbInvageGroup = null;
        final DynamicObjectCollection entry2Entity = this.getModel().getEntryEntity(ENTRYTWO);
        if (entry2Entity != null && !entry2Entity.isEmpty()) {
            int size = entry2Entity.size();
            if (((DynamicObject)entry2Entity.get(0)).getInt(INTERVALDAYS) != 0) {
                sbInvageGroup = new StringBuffer();
                for (int i = 0; i < size; i++) {
                    StringBuilder sb = new StringBuilder();
                    String ageGroup = ((DynamicObject)entry2Entity.get(i)).getString(INVAGEGROUP) + ",";
                    sb.append(ageGroup);
                    sbInvageGroup.append(sb);
                }
                sbInvageGroup = sbInvageGroup.delete(sbInvageGroup.lastIndexOf(","), sbInvageGroup.length());
            }
        }
        stockAgeReportBplatParam.setSbInvageGroup(sbInvageGroup);

        Set<String> showKeyColsSet = new HashSet<>(16);
        for (String showKeyCol : showKeyCols) {
            if (!StringUtils.isEmpty(showKeyCol)) {
                showKeyColsSet.add(showKeyCol);
            }
        }
        stockAgeReportBplatParam.setShowKeyColsSet(showKeyColsSet);
        // 获取用户选中的仓库组
        Set<Long> warehsGroupSet = ReportUtil.getWarehsGroupSet(filterInfo);
        stockAgeReportBplatParam.setWarehsGroupSet(warehsGroupSet);
        // 物料分组标准&&物料分组
        DynamicObject materialgroupstandard = (DynamicObject)dataEntity.getDynamicObject("materialgroupstandard");
        stockAgeReportBplatParam.setMaterialgroupstandard(materialgroupstandard);
        DynamicObjectCollection mulmaterialgroup = dataEntity.getDynamicObjectCollection("mulmaterialgroup");
        stockAgeReportBplatParam.setMulmaterialgroup(mulmaterialgroup);
        // For each show column, its property on the cal_stock_age_col_repo entity is recorded;
        // names the entity lacks are stored with a null property.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_stock_age_col_repo");
        Map<String, IDataEntityProperty> dataEntityPropertyMap = new HashMap<>();
        for (String showKeyCol : showKeyColsSet) {
            if (!StringUtils.isEmpty(showKeyCol)) {
                IDataEntityProperty property = entityType.findProperty(showKeyCol);
                dataEntityPropertyMap.put(showKeyCol, property);
            }
        }
        stockAgeReportBplatParam.setDataEntityPropertyMap(dataEntityPropertyMap);
        // 成本核算范围为空时取物料核算方法上的成本核算计量
        Set<Long> emptyRangeIdsSet = getEmptyEntryRangeIds(costaccountIdSet);
        stockAgeReportBplatParam.setEmptyRangeIdsSet(emptyRangeIdsSet);
        // 查出所有多计量
        Map<Long, String> dividebasisMap = new HashMap<>(16);
        // Enabled divide bases and calculation dimensions are loaded by id; divide basis text is
        // renamed from storageorgunit to storageorg to match the report's column names.
        DynamicObjectCollection dividebasisInfoS = QueryServiceHelper.query("cal_bd_dividebasis", "id,dividebasis",
                new QFilter[] {new QFilter("enable", "=", "1")});
        for (DynamicObject dividebasis : dividebasisInfoS) {
            String dividebasisStr = dividebasis.getString("dividebasis").replace("storageorgunit", "storageorg");
            dividebasisMap.put(dividebasis.getLong("id"), dividebasisStr);
        }
        stockAgeReportBplatParam.setDividebasisMap(dividebasisMap);
        // 核算维度
        Map<Long, String> caldimensionMap = new HashMap<>(16);
        DynamicObjectCollection caldimensionInfoS = QueryServiceHelper.query("cal_bd_caldimension", "id,caldimension",
                new QFilter[] {new QFilter("enable", "=", "1")});
        for (DynamicObject calDimension : caldimensionInfoS) {
            caldimensionMap.put(calDimension.getLong("id"), calDimension.getString("caldimension"));
        }
        stockAgeReportBplatParam.setCaldimensionMap(caldimensionMap);
        // 获取结存表的分摊维度（结存表的成本核算范围都是物料核算方法上配置，因此根据不同核算组织和物料的组合获取结存信息）
        if (!containDifferFalseCalOrgIdSet.isEmpty()) {
            QFilter q = StockAgeReportUtil.buildFilterOnlyMaterial("balance", stockAgeReportBplatParam);
            q.and("period", "<=", stockAgeReportBplatParam.getStartPeriod());
            q.and("endperiod", ">", stockAgeReportBplatParam.getStartPeriod());
            q.and("invtype.isforwardamount", "=", true);
            // 记录按照成本类型，分别有哪些物料
            Map<Long, List<Long>> costTypeMaterials = new HashMap<>(16);
            // CalBalanceModelHelper selects which balance entity to read.
            String balanceEntity = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";
            DataSet calBalanceSet = QueryServiceHelper.queryDataSet(getClass().getName(), balanceEntity,
                "material,costaccount,calorg,storageorgunit", new QFilter[] {q}, null);
            for (Row row : calBalanceSet) {
                Long materialid = row.getLong("material");
                Long costaccountid = row.getLong("costaccount");
                Long calorgid = row.getLong("calorg");
                String orgKey = calorgid + "_" + costaccountid;
                // 多工厂
                if (hasMultifactoryOrg.contains(calorgid)) {
                    Long storageorgunitid = row.getLong("storageorgunit");
                    orgKey = orgKey + "_" + storageorgunitid;
                }
                Long costType = orgCostTypeMap.get(orgKey);
                if (costType == null || costType == 0) {
                    continue;
                }
                List<Long> params = costTypeMaterials.get(costType);
                if (null == params || params.size() == 0) {
                    params = new ArrayList<>(16);
                    params.add(materialid);
                    costTypeMaterials.put(costType, params);
                } else {
                    params.add(materialid);
                }
            }
            Map<String, String> materialDimensionMap = new HashMap<>(16);
            if (!costTypeMaterials.isEmpty()) {
                Map<Long, String> resultsMap;
                // The macc service is called once per cost type with its material list. A failure
                // is logged and that cost type skipped, and results are keyed costType_material.
                for (Map.Entry<Long, List<Long>> params : costTypeMaterials.entrySet()) {
                    resultsMap = null;
                    try {
                        resultsMap = (Map<Long, String>)DispatchServiceHelper.invokeBizService("macc", "cad", "MatCostInfoPriceService",
                            "getMaterialDimension", new Object[] {params.getKey(), params.getValue()});
                    } catch (Exception e) {
                        WriteLogHelper.writeErrorLog(logger, e);
                    }
                    if (resultsMap == null || resultsMap.isEmpty()) {
                        continue;
                    }
                    for (Map.Entry<Long, String> result : resultsMap.entrySet()) {
                        Long materialid = result.getKey();
                        String costTypeKey = params.getKey() + "_" + materialid;
                        materialDimensionMap.put(costTypeKey, result.getValue());
                    }
                }
            }
            stockAgeReportBplatParam.setMaterialDimensionMap(materialDimensionMap);
        }
        DynamicObjectCollection mulmatcategory = (DynamicObjectCollection)dataEntity.getDynamicObjectCollection("mulmatcategory");
        DynamicObjectCollection matCategory = new DynamicObjectCollection();
        Set<Long> mulCategoryIdSet = new HashSet<>(16);
        for (DynamicObject matcategory : mulmatcategory) {
            matCategory.add((DynamicObject)matcategory.getDynamicObject("fbasedataid"));
            Long matcategoryId = matcategory.getDynamicObject("fbasedataid").getLong("id");
            mulCategoryIdSet.add(matcategoryId);
        }
        stockAgeReportBplatParam.setMatcategory(matCategory);
        stockAgeReportBplatParam.setMulCategoryIdSet(mulCategoryIdSet);
        boolean noShowZero = dataEntity.getBoolean("noshowzero");
        stockAgeReportBplatParam.setNoShowZero(noShowZero);
        // 利润中心
        DynamicObjectCollection mulprofitcenter = dataEntity.getDynamicObjectCollection("mulprofitcenter");
        stockAgeReportBplatParam.setProfitcenter(mulprofitcenter);
        // 利润中心组
        DynamicObjectCollection mulprofitcentergroup = dataEntity.getDynamicObjectCollection("mulprofitcentergroup");
        stockAgeReportBplatParam.setMulprofitcentergroup(mulprofitcentergroup);
        return stockAgeReportBplatParam;
    }

    /**
     * Moves back whole days as 86400000 milliseconds each, keeping the time of day, so 30 days
     * subtracts 2,592,000,000 ms.
     */
    private Date getTargetDateBySubDay(Date endDate, int sumIntervalDay) {
        long endDateTime = endDate.getTime();
        long endPeriodDateTime = endDateTime - 86400000L * sumIntervalDay;
        return new Date(endPeriodDateTime);
    }

    /**
     * Encodes entry1 as comma-separated rows of billtype:biztype:invscheme ids, leaving out parts
     * that are empty. A row without a bill type contributes an empty segment, so ids 5,6,7 and a
     * bare 5 give 5:6:7,5. The trailing comma is cut before the string is stored as the
     * nostatistical filter item.
     */
    private void addNoStatisticalBillParams(ReportQueryParam queryParam) {
        final DynamicObjectCollection entry2Entity = this.getModel().getEntryEntity(ENTRYONE);
        if (entry2Entity == null || entry2Entity.isEmpty()) {
            return;
        }
        int size = entry2Entity.size();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            DynamicObject billtypeentry = (DynamicObject)((DynamicObject)entry2Entity.get(i)).get(BILLTYPEENTRY);
            DynamicObject biztypeentry = (DynamicObject)((DynamicObject)entry2Entity.get(i)).get(BIZTYPEENTRY);
            DynamicObject invschemeentry =
                (DynamicObject)((DynamicObject)entry2Entity.get(i)).get(INVSCHEMEENTRY);
            StringBuilder billInvScheme = new StringBuilder();
            if (billtypeentry != null) {
                Long billtypeId = (Long)billtypeentry.getPkValue();
                billInvScheme.append(billtypeId);
                if (biztypeentry != null) {
                    Long biztypeentryId = (Long)biztypeentry.getPkValue();
                    billInvScheme.append(":");
                    billInvScheme.append(biztypeentryId);
                }
                if (invschemeentry != null) {
                    Long invschemeId = (Long)invschemeentry.getPkValue();
                    billInvScheme.append(":");
                    billInvScheme.append(invschemeId);
                }
            }
            sb.append(billInvScheme).append(",");
        }
        String string = sb.toString();
        if (string.isEmpty()) {
            return;
        }
        queryParam.getFilter().addFilterItem("nostatistical", string.substring(0, string.lastIndexOf(',')));
    }

    /**
     * Writes every entry2 row's interval, comma-joined, as the intervaldays filter item, including
     * the open last row. Nothing is written when the first row's interval is 0, which leaves
     * intervaldays absent for later readers.
     */
    private void setSbIntervalDays(ReportQueryParam queryParam) {
        final DynamicObjectCollection entry2Entity = this.getModel().getEntryEntity("entry2");
        if (entry2Entity == null || entry2Entity.isEmpty()) {
            return;
        }
        int size = entry2Entity.size();
        if (((DynamicObject)entry2Entity.get(0)).getInt(INTERVALDAYS) == 0) {
            return;
        }
        StringBuffer sbIntervaldays = new StringBuffer();
        for (int i = 0; i < size; i++) {
            StringBuilder sb = new StringBuilder();
            String intervalStr = ((DynamicObject)entry2Entity.get(i)).getInt(INTERVALDAYS) + ",";
            sb.append(intervalStr);
            sbIntervaldays.append(sb);
        }
        sbIntervaldays = sbIntervaldays.delete(sbIntervaldays.lastIndexOf(","), sbIntervaldays.length());
        queryParam.getFilter().addFilterItem(INTERVALDAYS, sbIntervaldays.toString());
    }

    @Override
    public void loadOtherEntryFilter(DynamicObject scheme) {
        super.loadOtherEntryFilter(scheme);
        // 获取当前列表数据
        IDataModel dataModel = getModel();

        // 获取方案列表数据
        DynamicObjectCollection entryOne = scheme.getDynamicObjectCollection(ENTRYONE);
        DynamicObjectCollection entryTwo = scheme.getDynamicObjectCollection(ENTRYTWO);
        if (entryOne == null || entryOne.size() == 0 || entryTwo == null || entryTwo.size() == 0) {
            return;
        } else {
            dataModel.deleteEntryData(ENTRYONE);
            dataModel.deleteEntryData(ENTRYTWO);
            dataModel.batchCreateNewEntryRow(ENTRYONE, entryOne.size());
            dataModel.batchCreateNewEntryRow(ENTRYTWO, entryTwo.size());
            setF7Filter(dataModel, entryOne, BILLTYPEENTRY);
            setF7Filter(dataModel, entryOne, BIZTYPEENTRY);
            setF7Filter(dataModel, entryOne, INVSCHEMEENTRY);
            setBasicFilter(dataModel, entryTwo, INVAGEGROUP);
            setBasicFilter(dataModel, entryTwo, INTERVALDAYS);
        }
    }

    @Override
    public void setOtherEntryFilter(FilterInfo filterInfo) {
        super.setOtherEntryFilter(filterInfo);

        // 获取当前列表数据
        IDataModel dataModel = getModel();
        DynamicObjectCollection entryOne = dataModel.getEntryEntity(ENTRYONE);
        DynamicObjectCollection entryTwo = dataModel.getEntryEntity(ENTRYTWO);

        setF7Filter(dataModel, entryOne, BILLTYPEENTRY);
        setF7Filter(dataModel, entryOne, BIZTYPEENTRY);
        setF7Filter(dataModel, entryOne, INVSCHEMEENTRY);
        setBasicFilter(dataModel, entryTwo, INVAGEGROUP);
        setBasicFilter(dataModel, entryTwo, INTERVALDAYS);
    }

    /**
     * Sets each row's lookup field from the id of the object it holds; rows with an empty lookup
     * are left untouched.
     */
    private void setF7Filter(IDataModel dataModel, final DynamicObjectCollection entryEntity, String entryField) {

        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entryObj = entryEntity.get(i);
            DynamicObject billTypeObj = (DynamicObject)entryObj.getDynamicObject(entryField);
            if(billTypeObj != null) {
                Long billType = billTypeObj.getLong("id");
                dataModel.setValue(entryField, billType, i);
            }
        }
    }

    /**
     * Copies non-null plain values row by row into the model at the same index, so the target
     * entry needs at least as many rows as the source.
     */
    private void setBasicFilter(IDataModel dataModel, DynamicObjectCollection entryEntity, String entryField) {
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entryObj = entryEntity.get(i);
            Object entryFieldObj = entryObj.get(entryField);
            if (entryFieldObj != null) {
                dataModel.setValue(entryField, entryFieldObj, i);
            }
        }

    }

    /**
     * Returns the enabled, status C calculation ranges of the given books whose entry collection
     * is empty, loading them through the business data cache.
     */
    private Set<Long> getEmptyEntryRangeIds(Set<Long> costAccountIdSet) {
        QFilter filter = new QFilter("costaccount", "in", costAccountIdSet);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        Set<Long> emptyEntryRangeIds = new HashSet<>(16);
        Map<Object, DynamicObject> calRangeMap =
            BusinessDataServiceHelper.loadFromCache("cal_bd_calrange", filter.toArray());
        for (DynamicObject rangDyc : calRangeMap.values()) {
            DynamicObjectCollection entryDycs = rangDyc.getDynamicObjectCollection("entry");
            if (entryDycs.isEmpty()) {
                emptyEntryRangeIds.add(rangDyc.getLong("id"));
            }
        }
        return emptyEntryRangeIds;
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Upgrades the column-mapping configuration of a fixed report id for the wbs and
        // profitcenter fields. A failure is logged and shown as a tip, and the query then goes
        // ahead.
        try {
            RptColMapConfUpgradeUtil.upgradeColMapConf(1397113449099798528L, "wbs");
            RptColMapConfUpgradeUtil.upgradeColMapConf(1397113449099798528L, "profitcenter");
        } catch (Exception ex) {
            logger.error("报表字段映射配置更新异常：", ex);
            getView().showTipNotification(ResManager.loadKDString("报表字段映射配置更新异常，请查看后台日志。", "CalReportError_0", "fi-cal-report", new Object[0]));
        }
    }

    /**
     * Counts rows from the parameter that verifyBeforeQuery stored, so it relies on a query having
     * been verified first.
     */
    public Integer resetDataCount() {
        // 动态计算数据行数
        int dataTotalCount =
            NewReportDataHelper.getDataTotalCount(getQueryParam().getCustomParam().get(StockAgeReportBplatParam.class.getName()));
        return dataTotalCount;
    }

    /**
     * Rebuilds the summary column choices from the show columns that exist on
     * cal_stock_age_col_repo, leaving out costaccount, calorg and ownertype. Material gets its own
     * localized label; the others use the property's display name. When nothing qualifies, the
     * combo keeps its previous items.
     */
    private void setSumKeyCol() {
        String colsStr = (String)getModel().getValue("showkeycols");
        List<ComboItem> propertyItems = new ArrayList<>(16);
        if (!kd.bos.util.StringUtils.isEmpty(colsStr)) {
            String[] colsStrs = colsStr.split(",");
            DataEntityPropertyCollection properties =
                EntityMetadataCache.getDataEntityType("cal_stock_age_col_repo").getProperties();
            for (String col : colsStrs) {
                if (!col.isEmpty()) {
                    if ((properties.containsKey(col) && !"costaccount".equals(col) && !"calorg".equals(col)) && !"ownertype".equals(col)) {
                        ComboItem item = null;
                        if ("material".equals(col)) {
                            item = new ComboItem(new LocaleString(ResManager.loadKDString("物料", "StockGatherReportBplatForm_11",
                                "fi-cal-report", new Object[0])), col);
                        } else {
                            item = new ComboItem(((IDataEntityProperty)properties.get(col)).getDisplayName(), col);
                        }
                        propertyItems.add(item);
                    }
                }
            }
        }
        if (propertyItems.size() > 0) {
            ComboEdit sumkeycols = (ComboEdit)this.getControl("sumkeycols");
            sumkeycols.setComboItems(propertyItems);
        }
    }

    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        // After a scheme's values are applied, the summary combo is rebuilt so its items match the
        // loaded show columns.
        super.afterSetModelValue(scheme);
        setSumKeyCol();
    }

}
