/*
 * Runs two stock reports through the shared report framework and returns an id for each cached
 * result: a stock summary for one accounting period and a stock age analysis up to an end date.
 * Each entry method follows the same path: validate the service parameter, build a QueryParam,
 * build a ReportDataCtx, query, then cache the DataSet with a database-configured timeout.
 * Building a QueryParam loads the report configuration by form number and fills the shown,
 * quantity and summary columns. It then places a report-specific parameter object in the custom
 * parameter map, keyed by that object's class name, next to a "report" entry. Validation must run
 * first: the gather report gets its currency id from validation, and both builders read records
 * that validation checks exist.
 */
package kd.fi.cal.report.newreport.base;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.common.QueryParam;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.ReportDataHandle;
import kd.bplat.scmc.report.util.ReportQuery;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;
import kd.fi.mservice.cal.param.StockAgeReportQueryParam;
import kd.fi.mservice.cal.param.StockGatherSumQueryParam;

/**
 * Static-only helper; the private constructor blocks instantiation, so every entry point is a
 * static call.
 */
public class CalNewReportQueryHelper {

    /**
     * Configuration numbers passed to ReportDataHandle.loadConfModel; each is also stored under
     * the "report" key of the custom parameter map so the framework knows which report it is
     * serving.
     */
    public final static String CAL_STOCK_GATHER_NEWRPT = "cal_stock_gather_newrpt";
    public final static String CAL_STOCK_AGE_NEWRPT = "cal_stock_age_newrpt";

    private CalNewReportQueryHelper() {
    }

    /**
     * Runs the stock summary report for one calculation org, cost account and period, and returns
     * the cache id of the result, which stays readable until the configured cache timeout expires.
     * The currency comes from the cost account's calculation policy during validation and becomes
     * both the report currency and the default currency.
     */
    public static String queryStockGatherReport(StockGatherSumQueryParam reportParam) {
        Long currencyId = validateSumRequiredFields(reportParam);
        QueryParam queryParam = buildStockGatherQueryParam(reportParam, currencyId);
        ReportDataCtx ctx = ReportQuery.buildReportDataCtx(queryParam);
        DataSet resultDs = ReportQuery.queryData(ctx);
        String cacheId = getDataSetCacheId(resultDs);
        return cacheId;
    }

    /**
     * 存货账龄分析表
     */
    public static String queryStockAgeReport(StockAgeReportQueryParam reportParam) {
        // Throws before any query if a required field is missing, if there are more than 20 age
        // groups, or if the end date falls before the cost account's start period.
        validateAgeRequiredFields(reportParam);
        QueryParam queryParam = buildStockAgeQueryParam(reportParam);
        ReportDataCtx ctx = ReportQuery.buildReportDataCtx(queryParam);
        DataSet resultDs = ReportQuery.queryData(ctx);
        // The result keeps every column except empty names and the helper columns hasbaseqty,
        // orderinex and linetype. For example, fields material, qty, linetype become the
        // projection "material,qty", passed to select.
        String[] fieldNames = resultDs.getRowMeta().getFieldNames();
        StringBuilder fieldNameSb = new StringBuilder();
        if (fieldNames != null && fieldNames.length > 0) {
            for (String fieldName : fieldNames) {
                if (StringUtils.isEmpty(fieldName) || "hasbaseqty".equals(fieldName) || "orderinex".equals(fieldName) || "linetype".equals(fieldName)) {
                    continue;
                }
                if (fieldNameSb.length() > 0) {
                    fieldNameSb.append(",");
                }
                fieldNameSb.append(fieldName);
            }
        }
        resultDs = resultDs.select(fieldNameSb.toString().split(","));
        String cacheId = getDataSetCacheId(resultDs);
        return cacheId;
    }

    /**
     * Each missing or zero id makes buildRequiredParamException throw, so later checks only run
     * once the earlier ones pass. The method returns the cost account policy's currency id, or 0
     * when no cost account row matches. It also throws when detail display is requested but the
     * policy does not calculate by cost element.
     */
    private static Long validateSumRequiredFields(StockGatherSumQueryParam param) {
        if (param == null) {
            throw new KDBizException(ResManager.loadKDString("输入的参数不能为空。", "CalNewReportQueryHelper_1", "fi-cal-report", new Object[0]));
        }
        if (param.getCalorgId() == null || param.getCalorgId() == 0) {
            buildRequiredParamException("calorgId");
        }
        if (param.getCostaccountId() == null || param.getCostaccountId() == 0) {
            buildRequiredParamException("costaccountId");
        }
        if (param.getPeriodId() == null || param.getPeriodId() == 0) {
            buildRequiredParamException("periodId");
        }
        // 获得币别
        Long currencyId = 0L;
        // The query is capped at one row, so the loop body runs at most once; try-with-resources
        // closes the DataSet even when the cost-element check throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet(CalNewReportQueryHelper.class.getName(), "cal_bd_costaccount", "calpolicy.currency,calpolicy.calbycostelement", new QFilter[]{new QFilter("id", "=", param.getCostaccountId())}, null, 1);) {
            for (Row row : ds) {
                currencyId = row.getLong("calpolicy.currency");
                boolean calbycostelement = row.getBoolean("calpolicy.calbycostelement");
                boolean showdetail = param.isShowdetail();
                if (showdetail) {
                    if (!calbycostelement) {
                        throw new KDBizException(ResManager.loadKDString("存在非分项的账簿，不允许开启按分项结转明细查看。", "StockGatherRptFormPlugin_12", "fi-cal-report", new Object[0]));
                    }
                }
            }
        }
        return currencyId;
    }

    /**
     * The gather-specific parameter object is filled only after fillQuerySumParamCols has run,
     * because fillSumRptParam reads the shown key columns back from queryParam.
     */
    private static QueryParam buildStockGatherQueryParam(StockGatherSumQueryParam param, Long currencyId) {
        QueryParam queryParam = new QueryParam();
        // 加载报表配置
        DynamicObject confModel = ReportDataHandle.loadConfModel(CAL_STOCK_GATHER_NEWRPT);
        // 设置queryParam的conf
        queryParam.setConf(confModel);
        // 处理统一报表conf
        ReportConf reportConf = ReportDataHandle.loadReportConf(confModel);
        // 设置queryParam的ShowKeyCols、ShowQtyCols、SumKeyCols
        fillQuerySumParamCols(queryParam, reportConf, param.getShowkeycols(), param.getSumkeycols());

        StockGatherSumReportParam stockGatherSumReportParam = new StockGatherSumReportParam();
        fillSumRptParam(stockGatherSumReportParam, param, queryParam);
        stockGatherSumReportParam.setCurrencyId(currencyId);
        stockGatherSumReportParam.setDefaultCurrency(currencyId);
        Map<String, Object> customerParam = new HashMap<>();
        customerParam.put(StockGatherSumReportParam.class.getName(), stockGatherSumReportParam);
        customerParam.put("report", CAL_STOCK_GATHER_NEWRPT);
        queryParam.setCustomParam(customerParam);
        return queryParam;
    }

    /**
     * Shared by both reports. The shown key columns always contain calorg, costaccount and
     * material, plus the caller's columns. Each dimension pulls in its parent columns: warehouse
     * adds storageorgunit, location adds storageorgunit and warehouse, ownertype adds owner. For
     * example, keyFields {location} gives {calorg, costaccount, material, location,
     * storageorgunit, warehouse}.
     */
    private static void fillQuerySumParamCols(QueryParam queryParam, ReportConf reportConf, Set<String> keyFields, Set<String> sumFields) {
        Set<String> showKeyCols = new HashSet<>(16);
        showKeyCols.add("calorg");
        showKeyCols.add("costaccount");
        showKeyCols.add("material");
        if (!CollectionUtils.isEmpty(keyFields)) {
            showKeyCols.addAll(keyFields);
        }
        if (showKeyCols.contains("warehouse")) {
            showKeyCols.add("storageorgunit");
        }
        if (showKeyCols.contains("location")) {
            showKeyCols.add("storageorgunit");
            showKeyCols.add("warehouse");
        }
        if (showKeyCols.contains("ownertype")) {
            showKeyCols.add("owner");
        }
        queryParam.setShowKeyCols(showKeyCols);

        queryParam.setShowKeyCols(showKeyCols);
        // Quantity columns are the big-table columns whose calculation type is "B" in the loaded
        // report configuration.
        Set<String> qtyCols = ReportUtil.filterBigtableCols(reportConf, (BigTableColConf colConf) -> {
            return "B".equals(colConf.getCalType());
        });
        queryParam.setShowQtyCols(qtyCols);
        // With no summary fields, an empty set is passed rather than null.
        if (CollectionUtils.isEmpty(sumFields)) {
            queryParam.setSumKeyCols(new HashSet<String>());
        } else {
            // 仅保留分组维度中，且有显示的汇总维度栏目
            Set<String> validSumFields = new HashSet<>(sumFields);
            validSumFields.retainAll(showKeyCols);
            if (validSumFields.contains("warehouse")) {
                validSumFields.add("storageorgunit");
            }
            if (validSumFields.contains("location")) {
                validSumFields.add("storageorgunit");
                validSumFields.add("warehouse");
            }
            if (validSumFields.contains("ownertype")) {
                validSumFields.add("owner");
            }
            queryParam.setSumKeyCols(validSumFields);
        }

        // 不显示合计行
        queryParam.setShowTotalQty(false);
    }

    /**
     * Fills the gather parameter for exactly one cost account, one calc org and one period. The
     * chosen period serves as both start and end, so the start filter date and the end-start
     * filter date are both its begin date. Column metadata is resolved against
     * cal_stock_std_col_repo. Business type sets are derived from the caller's ids or from the
     * no-join range, and the display flags and conditions are copied over from the request.
     */
    private static void fillSumRptParam(StockGatherSumReportParam stockGatherSumReportParam, StockGatherSumQueryParam param, QueryParam queryParam) {

        // 成本账簿启用期间
        Set<Long> costaccountIdSet = new HashSet<>(16);
        costaccountIdSet.add(param.getCostaccountId());
        Map<Long, DynamicObject> costAccountStartPeriodMap = PeriodHelper.getStartPeriods(costaccountIdSet);
        stockGatherSumReportParam.setCostAccountStartPeriodMap(costAccountStartPeriodMap);

        stockGatherSumReportParam.setCostaccountIdSet(costaccountIdSet);
        // 期间信息
        QFilter q = new QFilter("id", "=", param.getPeriodId());
        // The period record must exist; its begin and end dates become the filter range. The next
        // lines do not check it for null.
        DynamicObject info = QueryServiceHelper.queryOne("bd_period", "periodyear,periodnumber,begindate,enddate", new QFilter[]{q});
        stockGatherSumReportParam.setStartPeriod(info);
        stockGatherSumReportParam.setEndPeriod(info);
        Date filter_endDate = info.getDate("enddate");
        stockGatherSumReportParam.setFilter_endDate(filter_endDate);
        Date filter_startDate = info.getDate("begindate");
        stockGatherSumReportParam.setFilter_startDate(filter_startDate);
        Date filter_endStartDate = info.getDate("begindate");
        stockGatherSumReportParam.setFilter_endStartDate(filter_endStartDate);

        boolean isNewGoupModel = AcctGroupModelHelper.isNewGroupModel();
        stockGatherSumReportParam.setNewGoupModel(isNewGoupModel);
        List<Integer> periodNumberList = new ArrayList<>(16);
        // Periods are encoded as year*100 + period number; period 7 of year Y becomes Y*100+7, so
        // encoded numbers compare in time order across years.
        int periodNumber = info.getInt("periodyear") * 100 + info.getInt("periodnumber");
        periodNumberList.add(periodNumber);
        stockGatherSumReportParam.setStartPeriodNumber(periodNumber);
        stockGatherSumReportParam.setEndPeriodNumber(periodNumber);
        stockGatherSumReportParam.setPeriodNumberList(periodNumberList);
        Set<String> showKeyCols = queryParam.getShowKeyCols();
        // colsStr is the shown key columns joined by commas with the trailing comma trimmed, in
        // HashSet iteration order. For example, {material, lot} may give "material,lot". It is
        // left unset when no column is shown.
        StringBuilder colsStrSb = new StringBuilder();
        if (showKeyCols != null && !showKeyCols.isEmpty()) {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_stock_std_col_repo");
            Map<String, IDataEntityProperty> dataEntityPropertyMap = new HashMap<>();
            for (String showKeyCol : showKeyCols) {
                if (StringUtils.isEmpty(showKeyCol)) {
                    continue;
                }
                IDataEntityProperty property = entityType.findProperty(showKeyCol);
                dataEntityPropertyMap.put(showKeyCol, property);
                // When owner is shown, the ownertype property is mapped too, even if ownertype was
                // not requested.
                if ("owner".equals(showKeyCol)) {
                    dataEntityPropertyMap.put("ownertype", entityType.findProperty("ownertype"));
                }
                colsStrSb.append(showKeyCol).append(",");
            }
        }
        if (colsStrSb.length() > 0) {
            stockGatherSumReportParam.setColsStr(colsStrSb.substring(0, colsStrSb.length() - 1));
        }
        if (showKeyCols != null && !showKeyCols.isEmpty()) {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_stock_std_col_repo");
            Map<String, IDataEntityProperty> dataEntityPropertyMap = new HashMap<>();
            for (String showKeyCol : showKeyCols) {
                if (StringUtils.isEmpty(showKeyCol)) {
                    continue;
                }
                IDataEntityProperty property = entityType.findProperty(showKeyCol);
                dataEntityPropertyMap.put(showKeyCol, property);
                if ("owner".equals(showKeyCol)) {
                    dataEntityPropertyMap.put("ownertype", entityType.findProperty("ownertype"));
                }
            }
            // The property map is only set when at least one key column is shown; otherwise the
            // parameter keeps its own default.
            stockGatherSumReportParam.setDataEntityPropertyMap(dataEntityPropertyMap);
        }
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        stockGatherSumReportParam.setNewBalanceFlag(isNewBalance);
        Map<Long, Integer> costaccountIdSysMap = new HashMap<>(16);


        // Reads the cost account's start period from the system control entries. The rows are
        // ordered by start period and each put overwrites the last, so the map keeps the start
        // period from the last row, encoded as year*100 + period number.
        QFilter filter = new QFilter("entry.costaccount.id", "=", param.getCostaccountId());
        String fields = "entry.costaccount.id as costaccountId,"
                + "entry.startperiod.periodyear as periodyear,"
                + "entry.startperiod.periodnumber as periodnumber";
        DataSet dataSet = QueryServiceHelper.queryDataSet(CalNewReportQueryHelper.class.getName(), "cal_sysctrlentity", fields, new QFilter[]{filter}, "entry.startperiod");
        for (Row row : dataSet) {
            Long costaccountId = row.getLong("costaccountId");
            int periodNewNumber = row.getInteger("periodyear") * 100 + row.getInteger("periodnumber");
            costaccountIdSysMap.put(costaccountId, periodNewNumber);
        }
        stockGatherSumReportParam.setCostaccountIdSysMap(costaccountIdSysMap);
        // The caller's no-summary business type set is copied before any query;
        // getMulnosumbiztypeIdSet must not return null or addAll throws.
        Set<Long> mulnosumbiztypeIdSet = new HashSet<>();
        mulnosumbiztypeIdSet.addAll(param.getMulnosumbiztypeIdSet());
        Set<Long> mulsaleoutnosumbiztypeIdSet = new HashSet<>();

        DynamicObjectCollection mulnosumbiztypes = QueryServiceHelper.query("bd_biztype", "id,number",
                new QFilter[]{new QFilter("id", "in", mulnosumbiztypeIdSet)});
        // When the ids match business type records, those numbered "230" or "2301" also go into
        // mulsaleoutnosumbiztypeIdSet and the caller's set is kept. When the query returns
        // nothing, BplatReportUtil replaces the set using the no-join range, and
        // mulsaleoutnosumbiztypeIdSet stays empty.
        if (null != mulnosumbiztypes && !mulnosumbiztypes.isEmpty()) {
            for (DynamicObject biztype : mulnosumbiztypes) {
                String number = biztype.getString("number");
                if ("230".equals(number) || "2301".equals(number)) {
                    mulsaleoutnosumbiztypeIdSet.add(biztype.getLong("id"));
                }
            }
        } else {
            mulnosumbiztypeIdSet = BplatReportUtil.getAllMulNosumBiztypes(mulnosumbiztypeIdSet, param.getMulnojoinsumrange());
        }

        stockGatherSumReportParam.setMulnosumbiztypeIdSet(mulnosumbiztypeIdSet);
        stockGatherSumReportParam.setMulsaleoutnosumbiztypeIdSet(mulsaleoutnosumbiztypeIdSet);

        Set<String> mulbizbillstrSet = new HashSet<>();
        // BplatReportUtil fills mulbizbillstrSet in place from the no-join range.
        BplatReportUtil.setMulNoSumBiztypeSet(param.getMulnojoinsumrange(), mulbizbillstrSet);
        stockGatherSumReportParam.setMulbizbillstrSet(mulbizbillstrSet);

        Set<Long> calorgIdSet = new HashSet<>(16);
        calorgIdSet.add(param.getCalorgId());
        stockGatherSumReportParam.setCalorgIdSet(calorgIdSet);
        stockGatherSumReportParam.setGroupByPeriod(param.isGroupByPeriod());
        stockGatherSumReportParam.setNoShowZeroInOut(param.isNoShowZeroInOut());
        stockGatherSumReportParam.setShowAllZero(param.isShowAllZero());
        stockGatherSumReportParam.setOnlyShowSumRow(param.isOnlyShowSumRow());
        stockGatherSumReportParam.setTopSumRow(param.isTopSumRow());

        stockGatherSumReportParam.setShowtotalflag(param.isShowtotalflag());
        stockGatherSumReportParam.setMulnojoinsumrange(param.getMulnojoinsumrange());
        stockGatherSumReportParam.setMulbeginconoutnoindata(param.isMulbeginconoutnoindata());

        stockGatherSumReportParam.setNoShowZero(param.isNoShowZero());
        stockGatherSumReportParam.setShowdetail(param.isShowdetail());
        stockGatherSumReportParam.setQtyShowCondition(param.getQtyShowCondition());
        stockGatherSumReportParam.setAmountShowCondition(param.getAmountShowCondition());
    }

    /**
     * Same required-field pattern as the gather check, with endDate in place of periodId. It also
     * limits the age groups to 20. The cost account must have at least one system control entry,
     * and endDate must not fall before the begin date of the chosen start period.
     */
    private static void validateAgeRequiredFields(StockAgeReportQueryParam param) {
        if (param == null) {
            throw new KDBizException(ResManager.loadKDString("输入的参数不能为空。", "CalNewReportQueryHelper_1", "fi-cal-report", new Object[0]));
        }
        if (param.getCalorgId() == null || param.getCalorgId() == 0) {
            buildRequiredParamException("calorgId");
        }
        if (param.getCostaccountId() == null || param.getCostaccountId() == 0) {
            buildRequiredParamException("costaccountId");
        }
        if (param.getEndDate() == null) {
            buildRequiredParamException("endDate");
        }

        String[] intervalDays = param.getIntervalDays();
        if (intervalDays != null && intervalDays.length > 20) {
            throw new KDBizException(ResManager.loadKDString("允许查询最多20个账龄分组。", "StockAgeRptFormPlugin_26", "fi-cal-report", new Object[0]));
        }
        QFilter q = new QFilter("entry.costaccount.id", "=", param.getCostaccountId());
        DynamicObjectCollection systemctlObj = QueryServiceHelper.query("cal_sysctrlentity", "entry.startperiod as startperiod,entry.startperiod.begindate as begindate,entry.costaccount.id as costaccountid", new QFilter[]{q});
        if (systemctlObj == null || systemctlObj.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("该成本账簿未启用核算期间。", "StockAgeRptFormPlugin_19", "fi-cal-report", new Object[0]));
        } else {
            Map<Long, Date> startperiodDate = new HashMap<>(16);
            Set<Long> periodIds = new HashSet<>();
            for (DynamicObject systemctl : systemctlObj) {
                Long startperiodId = systemctl.getLong("startperiod");
                Date begindate = systemctl.getDate("begindate");
                startperiodDate.put(startperiodId, begindate);
                periodIds.add(startperiodId);
            }
            // The start period with the largest id is chosen, and its begin date is the one
            // compared. Because ids key the map, duplicate rows for one period collapse into a
            // single entry.
            Long maxid = Collections.max(periodIds);
            Date beginDate = startperiodDate.get(maxid);
            // 判断截止日期是否小于成本账簿启用期间，如果是，报错
            if (beginDate.compareTo(param.getEndDate()) > 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String msg = String.format(ResManager.loadKDString("“截止日期”需要大于等于成本账簿启用期间的开始日期%1$s。", "StockAgeRptFormPlugin_16", "fi-cal-report", new Object[0]), sdf.format(beginDate));
                throw new KDBizException(msg);
            }
            return;
        }
    }

    /**
     * Mirrors buildStockGatherQueryParam without a currency argument. Because
     * fillQuerySumParamCols is shared, the age report's key columns also always include calorg,
     * costaccount and material and get the same parent-dimension expansion.
     */
    private static QueryParam buildStockAgeQueryParam(StockAgeReportQueryParam param) {
        QueryParam queryParam = new QueryParam();
        // 加载报表配置
        DynamicObject confModel = ReportDataHandle.loadConfModel(CAL_STOCK_AGE_NEWRPT);
        // 设置queryParam的conf
        queryParam.setConf(confModel);
        // 处理统一报表conf
        ReportConf reportConf = ReportDataHandle.loadReportConf(confModel);
        // 设置queryParam的ShowKeyCols、ShowQtyCols、SumKeyCols
        fillQuerySumParamCols(queryParam, reportConf, param.getShowkeycols(), param.getSumkeycols());

        StockAgeReportBplatParam ageParam = new StockAgeReportBplatParam();
        fillAgeRptParam(ageParam, param, queryParam);

        Map<String, Object> customerParam = new HashMap<>(16);
        customerParam.put(StockAgeReportBplatParam.class.getName(), ageParam);
        customerParam.put("report", CAL_STOCK_AGE_NEWRPT);
        queryParam.setCustomParam(customerParam);
        return queryParam;
    }

    /**
     * Fills the age parameter for the single cost account and calc org in the request. The steps
     * are: currency and precision, period and date bounds, large-query settings, org-level
     * difference and multi-factory flags, then cost types valid at the end date. After that come
     * the column metadata, empty calculation ranges, and the divide-basis and dimension maps. When
     * the org does not contain differences, the last step fetches material allocation dimensions
     * from the remote service.
     */
    private static void fillAgeRptParam(StockAgeReportBplatParam stockAgeReportBplatParam, StockAgeReportQueryParam param, QueryParam queryParam) {
        Set<Long> costaccountIdSet = new HashSet<>(16);
        costaccountIdSet.add(param.getCostaccountId());
        stockAgeReportBplatParam.setCostaccountIdSet(costaccountIdSet);
        Set<Long> calOrgIdSet = new HashSet<>(16);
        calOrgIdSet.add(param.getCalorgId());
        stockAgeReportBplatParam.setCalOrgIdSet(calOrgIdSet);
        Map<Long, Long> costAccountCurrencyMap = new HashMap<>(16);
        Map<Long, Integer> currencyAmtprecisionMap = new HashMap<>(16);
        Map<Long, Long> costAccountDividebasisMap = new HashMap<>(16);
        // The cost account is assumed to exist, which validateAgeRequiredFields has effectively
        // checked through its system control entries; its policy id feeds the next query.
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount",
                "id,calpolicy.currency,calpolicy,dividebasis",
                new QFilter[]{new QFilter("id", "=", param.getCostaccountId())});
        Set<Object> calpolicyIdSet = new HashSet<>();
        costAccountCurrencyMap.put(costAccount.getLong("id"), costAccount.getLong("calpolicy.currency"));
        calpolicyIdSet.add(costAccount.getLong("calpolicy"));
        costAccountDividebasisMap.put(costAccount.getLong("id"), costAccount.getLong("dividebasis"));
        stockAgeReportBplatParam.setCostAccountCurrencyMap(costAccountCurrencyMap);
        stockAgeReportBplatParam.setCostAccountDividebasisMap(costAccountDividebasisMap);
        DynamicObjectCollection calpolicys = QueryServiceHelper.query("cal_bd_calpolicy",
                "id,currency,currency.amtprecision",
                new QFilter[]{new QFilter("id", "in", calpolicyIdSet)});
        // Only one policy id is queried, so the loop runs at most once. With no row, currencyId
        // and the amount precision both stay 0, and the local currency lookup below searches for
        // id 0.
        Integer currencyAmtprecision = 0;
        Long currencyId = 0L;
        for (DynamicObject calpolicy : calpolicys) {
            currencyId = calpolicy.getLong("currency");
            currencyAmtprecision = calpolicy.getInt("currency.amtprecision");
            currencyAmtprecisionMap.put(currencyId, currencyAmtprecision);
        }
        stockAgeReportBplatParam.setCurrencyAmtprecisionMap(currencyAmtprecisionMap);
        stockAgeReportBplatParam.setAmountPrecision(currencyAmtprecision);
        DynamicObject localcurrency = QueryServiceHelper.queryOne("bd_currency",
                "id,name,number,amtprecision",
                new QFilter[]{new QFilter("id", "=", currencyId)});
        stockAgeReportBplatParam.setLocalcurrency(localcurrency);
        Set<String> showKeyCols = queryParam.getShowKeyCols();
        Set<String> colsStrSet = new HashSet<>(16);
        // hasMaterialgroup turns true only if materialgroup is among the shown columns; the same
        // filtered set decides the material-group-other flag.
        for (String showKeyCol : showKeyCols) {
            if (kd.bos.config.client.util.StringUtils.isEmpty(showKeyCol)) {
                continue;
            }
            if ("materialgroup".equals(showKeyCol)) {
                stockAgeReportBplatParam.setHasMaterialgroup(true);
            }
            colsStrSet.add(showKeyCol);
        }

        stockAgeReportBplatParam.setHasMaterialGroupOtherFlag(StockAgeReportUtil.hasMaterialGroupOtherFlag(colsStrSet));
        stockAgeReportBplatParam.setIntervalDays(param.getIntervalDays());

        // The period containing endDate for this cost account supplies the encoded start period
        // and the start date. The end date is moved to the end of its day so records from that
        // whole day are included.
        DynamicObject currentPeriod = PeriodHelper.getPeriodByDate(param.getEndDate(), param.getCostaccountId());
        int startPeriod = currentPeriod.getInt("periodyear") * 100 + currentPeriod.getInt("periodnumber");
        stockAgeReportBplatParam.setStartPeriod(startPeriod);
        Date startDate = currentPeriod.getDate("begindate");
        stockAgeReportBplatParam.setStartDate(startDate);
        stockAgeReportBplatParam.setEndDate(DateUtils.getDayEndTime(param.getEndDate()));
        // The age window is the sum of the interval strings parsed as ints; "30","60","90" give
        // 180. A non-numeric entry throws NumberFormatException. With age groups hidden, the
        // window becomes retrospectDays + 1 instead, so 365 becomes 366.
        int sumIntervalDay = 0;
        for (int i = 0; param.getIntervalDays() != null && i < param.getIntervalDays().length; i++) {
            sumIntervalDay += Integer.parseInt(param.getIntervalDays()[i]);
        }
        if (!param.isShowAgeGroup()) {
            sumIntervalDay = param.getRetrospectDays() + 1;
        }
        Date intervalStartDate = getTargetDateBySubDay(param.getEndDate(), sumIntervalDay);
        stockAgeReportBplatParam.setIntervalStartDate(intervalStartDate);


        // When the large-query flag is 1, a range start is set that many configured days before
        // endDate. The same date is used as both the interval range start and the end range date,
        // and range splitting is switched on.
        int bigQueryFlag = CalDbParamServiceHelper.getInteger(CalDbParamConstant.STOCK_AGEQUERY_LARGE_FLAG);
        if (bigQueryFlag == 1) {
            int dateSplitBatch = CalDbParamServiceHelper.getInteger(CalDbParamConstant.STOCK_AGEQUERY_LARGE_SIZE);
            Date intervalRangeStartDate = getTargetDateBySubDay(param.getEndDate(), dateSplitBatch);
            stockAgeReportBplatParam.setIntervalRangeStartDate(intervalRangeStartDate);
            stockAgeReportBplatParam.setEndRangeDate(intervalRangeStartDate);
            stockAgeReportBplatParam.setBigRangeQuery(true);
        }

        // Without a configured split size, book dates are split in batches of 2.
        Integer bookDateSplitSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.STOCK_AGEQUERY_SPLIT_SIZE);
        if (null == bookDateSplitSize) {
            bookDateSplitSize = 2;
        }
        stockAgeReportBplatParam.setBookDateSplitSize(bookDateSplitSize);

        // Each org-keyed map and each true/false org set holds only the requested calc org, and
        // for each flag exactly one set of the pair receives it.
        Map<Long, Boolean> containDiffermap = new HashMap<>(16);
        Map<Long, Boolean> multifactoryaccountmap = new HashMap<>(16);
        Set<Long> containDifferTrueCalOrgIdSet = new HashSet<>(16);
        Set<Long> containDifferFalseCalOrgIdSet = new HashSet<>(16);
        Set<Long> multifactoryTrueCalOrgIdSet = new HashSet<>(16);
        Set<Long> multifactoryFalseCalOrgIdSet = new HashSet<>(16);
        Map<Long, String> calorgdiffcolMap = new HashMap<>(16);

        Object diffalloccols = ParamsHelper.getAppParam(param.getCalorgId(), "diffalloccols");
        String diffAllocDims = null;
        // Without a diffalloccols parameter, differences are allocated by calorg, costaccount and
        // material. Otherwise "costaccount,material" is appended and the first character is
        // dropped. For example, a stored ",calorg," becomes "calorg,costaccount,material". After
        // that, storageorgunit is renamed storageorg.
        if (diffalloccols == null) {
            diffAllocDims = "calorg,costaccount,material";
            calorgdiffcolMap.put(param.getCalorgId(), diffAllocDims);
        } else {
            diffAllocDims = (ParamsHelper.getAppParam(param.getCalorgId().longValue(), "diffalloccols").toString()
                    + "costaccount,material").substring(1);
            if (kd.bos.config.client.util.StringUtils.isNotEmpty(diffAllocDims)) {
                diffAllocDims = diffAllocDims.replace("storageorgunit", "storageorg");
                calorgdiffcolMap.put(param.getCalorgId(), diffAllocDims);
            }
        }
        // The iscontaindiffer parameter is unboxed directly, so it must be present for the calc
        // org.
        boolean isContainDiffer = (boolean) ParamsHelper.getAppParam(param.getCalorgId(), "iscontaindiffer");
        containDiffermap.put(param.getCalorgId(), isContainDiffer);
        if (isContainDiffer) {
            containDifferTrueCalOrgIdSet.add(param.getCalorgId());
        } else {
            containDifferFalseCalOrgIdSet.add(param.getCalorgId());
        }

        boolean multifactoryaccountFlag = ParamsHelper.getMultifactoryaccountByCalOrg(param.getCalorgId());
        if (multifactoryaccountFlag) {
            multifactoryTrueCalOrgIdSet.add(param.getCalorgId());
        } else {
            multifactoryFalseCalOrgIdSet.add(param.getCalorgId());
        }
        multifactoryaccountmap.put(param.getCalorgId(), multifactoryaccountFlag);

        stockAgeReportBplatParam.setCalorgdiffcolMap(calorgdiffcolMap);
        stockAgeReportBplatParam.setMultifactoryaccountmap(multifactoryaccountmap);

        stockAgeReportBplatParam.setContainDiffermap(containDiffermap);
        stockAgeReportBplatParam.setContainDifferTrueCalOrgIdSet(containDifferTrueCalOrgIdSet);
        stockAgeReportBplatParam.setContainDifferFalseCalOrgIdSet(containDifferFalseCalOrgIdSet);
        stockAgeReportBplatParam.setMultifactoryTrueCalOrgIdSet(multifactoryTrueCalOrgIdSet);
        stockAgeReportBplatParam.setMultifactoryFalseCalOrgIdSet(multifactoryFalseCalOrgIdSet);
        stockAgeReportBplatParam.setNostatistical(param.getNostatistical());

        // 查询核算组织及账簿对应的成本类型
        QFilter orgFilter = new QFilter("costaccount", "=", param.getCostaccountId());
        orgFilter.and("calorg", "=", param.getCalorgId());
        // 状态为启用
        QFilter baseFilter = new QFilter("bizstatus", "=", "1");
        // 查询该时间点有效的数据
        QFilter timeFilter = new QFilter("effectdate", "<=", param.getEndDate());
        timeFilter.and("invaliddate", ">", param.getEndDate());
        DataSet costTypeOrgs = QueryServiceHelper.queryDataSet(CalNewReportQueryHelper.class.getName(),
                "cal_bd_costtypeorg", "costtype.id as costtype,costaccount,calorg,storageorgunit",
                new QFilter[]{orgFilter, baseFilter, timeFilter}, null);
        // The cost type id set is seeded with 1 before the ids of the queried assignments are
        // added.
        Set<Long> costTypeIds = new HashSet<>(16);
        costTypeIds.add(1L);
        Set<Long> hasMultifactoryOrg = new HashSet<>(16);
        //<组织+账簿+工厂，成本类型>
        Map<String, Long> orgCostTypeMap = new HashMap<>(16);
        // Keys are calorg_costaccount, extended with _storageorgunit when the row's org uses
        // multi-factory accounting; for example 101_202 or 101_202_303. Later rows with the same
        // key overwrite the cost type. The flag variable is reused here per row; the org-level
        // value was already stored above.
        for (Row costTypeOrg : costTypeOrgs.copy()) {
            costTypeIds.add(costTypeOrg.getLong("costtype"));
            Long costaccountid = costTypeOrg.getLong("costaccount");
            Long calorgid = costTypeOrg.getLong("calorg");

            multifactoryaccountFlag = ParamsHelper.getMultifactoryaccountByCalOrg(calorgid);
            String orgKey = calorgid + "_" + costaccountid;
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

        // Empty column names are dropped so metadata lookups below only see real columns.
        Set<String> showKeyColsSet = new HashSet<>(16);
        for (String showKeyCol : showKeyCols) {
            if (kd.bos.config.client.util.StringUtils.isEmpty(showKeyCol)) {
                continue;
            }
            showKeyColsSet.add(showKeyCol);
        }
        stockAgeReportBplatParam.setShowKeyColsSet(showKeyColsSet);

        // Column properties come from cal_stock_age_col_repo; a name that the entity lacks maps to
        // whatever findProperty returns for it.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_stock_age_col_repo");
        Map<String, IDataEntityProperty> dataEntityPropertyMap = new HashMap<>();
        for (String showKeyCol : showKeyColsSet) {
            if (kd.bos.config.client.util.StringUtils.isEmpty(showKeyCol)) {
                continue;
            }
            IDataEntityProperty property = entityType.findProperty(showKeyCol);
            dataEntityPropertyMap.put(showKeyCol, property);
        }
        stockAgeReportBplatParam.setDataEntityPropertyMap(dataEntityPropertyMap);

        // Holds the ids of enabled calculation ranges with status C for the cost account that have
        // no entry rows.
        Set<Long> emptyRangeIdsSet = getEmptyEntryRangeIds(costaccountIdSet);
        stockAgeReportBplatParam.setEmptyRangeIdsSet(emptyRangeIdsSet);
        // Divide-basis strings get the same storageorgunit to storageorg rename as diffAllocDims,
        // so both use one column name.
        Map<Long, String> dividebasisMap = new HashMap<>(16);
        DynamicObjectCollection dividebasisInfoS = QueryServiceHelper.query("cal_bd_dividebasis",
                "id,dividebasis", new QFilter[]{new QFilter("enable", "=", "1")});
        for (DynamicObject dividebasis : dividebasisInfoS) {
            String dividebasisStr = dividebasis.getString("dividebasis").replace("storageorgunit", "storageorg");
            dividebasisMap.put(dividebasis.getLong("id"), dividebasisStr);
        }
        stockAgeReportBplatParam.setDividebasisMap(dividebasisMap);
        Map<Long, String> caldimensionMap = new HashMap<>(16);
        DynamicObjectCollection caldimensionInfoS = QueryServiceHelper.query("cal_bd_caldimension",
                "id,caldimension", new QFilter[]{new QFilter("enable", "=", "1")});
        for (DynamicObject caldimension : caldimensionInfoS) {
            caldimensionMap.put(caldimension.getLong("id"), caldimension.getString("caldimension"));
        }
        stockAgeReportBplatParam.setCaldimensionMap(caldimensionMap);
        // Only runs when the calc org does not contain differences. It reads balances in effect
        // for the start period (period <= start < endperiod) for inventory types that carry
        // forward amounts, from the new or old balance entity depending on the model.
        if (!containDifferFalseCalOrgIdSet.isEmpty()) {
            QFilter q;
            q = StockAgeReportUtil.buildFilterOnlyMaterial("balance", stockAgeReportBplatParam);
            q.and("period", "<=", stockAgeReportBplatParam.getStartPeriod());
            q.and("endperiod", ">", stockAgeReportBplatParam.getStartPeriod());
            q.and("invtype.isforwardamount", "=", Boolean.TRUE);

            Map<Long, List<Long>> costTypeMaterials = new HashMap<>(16);
            String balanceEntity = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";
            DataSet calBalanceSet = QueryServiceHelper.queryDataSet(CalNewReportQueryHelper.class.getName(), balanceEntity, "material,costaccount,calorg,storageorgunit", new QFilter[]{q}, null);
            // Groups balance materials by cost type, building the org key the same way as
            // orgCostTypeMap. Rows whose key has no cost type, or cost type 0, are skipped. A
            // material can appear more than once in a list if several balance rows share it.
            for (Row row : calBalanceSet) {
                Long materialid = row.getLong("material");
                Long costaccountid = row.getLong("costaccount");
                Long calorgid = row.getLong("calorg");
                String orgKey = calorgid + "_" + costaccountid;
                if (hasMultifactoryOrg.contains(calorgid)) {
                    Long storageorgunitid = row.getLong("storageorgunit");
                    orgKey = orgKey + "_" + storageorgunitid;
                }
                // 成本类型
                Long costType = orgCostTypeMap.get(orgKey);
                if (costType == null || costType == 0) {
                    // 说明没有维护成本类型
                    continue;
                }
                List<Long> params = costTypeMaterials.get(costType);
                if (null != params && params.size() != 0) {
                    params.add(materialid);
                    continue;
                }
                params = new ArrayList<>(16);
                params.add(materialid);
                costTypeMaterials.put(costType, params);
            }
            Map<String, String> materialDimensionMap = new HashMap<>(16);
            if (!costTypeMaterials.isEmpty()) {
                // 按成本类型查询物料的分摊维度
                for (Map.Entry<Long, List<Long>> params : costTypeMaterials.entrySet()) {
                    Map<Long, String> resultsMap = null;
                    try {
                        resultsMap = (Map<Long, String>) DispatchServiceHelper.invokeBizService(
                                "macc", "cad", "MatCostInfoPriceService", "getMaterialDimension",
                                new Object[]{params.getKey(), params.getValue()});
                    } catch (Exception e) {
                        throw new KDBizException(e.getMessage());
                    }
                    // The returned material-to-dimension entries are stored under
                    // "costType_material" keys, for example "5_1001", so one material can hold
                    // different dimensions under different cost types.
                    if (resultsMap != null && !resultsMap.isEmpty()) {
                        for (Map.Entry<Long, String> result : resultsMap.entrySet()) {
                            Long materialid = result.getKey();
                            String costTypeKey = params.getKey() + "_" + materialid;
                            materialDimensionMap.put(costTypeKey, result.getValue());
                        }
                    }
                }
            }
            stockAgeReportBplatParam.setMaterialDimensionMap(materialDimensionMap);
        }

        stockAgeReportBplatParam.setNoShowZero(param.isNoShowZero());
        stockAgeReportBplatParam.setMaterialIds(param.getMaterialIdSet());
        stockAgeReportBplatParam.setShowAgeGroup(param.isShowAgeGroup());
        // retrospectDays is only passed when age groups are hidden, matching the window used for
        // intervalStartDate.
        if (!param.isShowAgeGroup()) {
            stockAgeReportBplatParam.setRetrospectDays(param.getRetrospectDays());
        }
    }

    /**
     * Always throws, so a caller's check never falls through to the next one after a missing
     * field.
     */
    private static void buildRequiredParamException(String paramName) {
        String msg = String.format(ResManager.loadKDString("输入的“%1$s”参数不能为空。", "CalNewReportQueryHelper_0", "fi-cal-report", new Object[0]), paramName);
        throw new KDBizException(msg);
    }

    /**
     * Subtracts whole 24-hour days in milliseconds; the 1000L factor keeps the product in long, so
     * 180 days gives 15,552,000,000 ms without int overflow. A negative day count moves the date
     * forward.
     */
    private static Date getTargetDateBySubDay(Date endDate, int sumIntervalDay) {
        long endDateTime = endDate.getTime();
        long endPeriodDateTime = endDateTime - 1000L * 60 * 60 * 24 * sumIntervalDay;
        Date endStartDate = new Date(endPeriodDateTime);
        return endStartDate;
    }

    /**
     * Reads enabled ranges with status C for the given cost accounts from the cache; a range whose
     * entry collection is empty contributes its id.
     */
    private static Set<Long> getEmptyEntryRangeIds(Set<Long> costAccountIdSet) {
        QFilter filter = new QFilter("costaccount", "in", costAccountIdSet);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        Set<Long> emptyEntryRangeIds = new HashSet<>(16);
        Map<Object, DynamicObject> calRangeMap = BusinessDataServiceHelper.loadFromCache("cal_bd_calrange", filter.toArray());
        for (DynamicObject rangDyc: calRangeMap.values()) {
            DynamicObjectCollection entryDycs = rangDyc.getDynamicObjectCollection("entry");
            if (entryDycs.isEmpty()) {
                emptyEntryRangeIds.add(rangDyc.getLong("id"));
            }
        }
        return emptyEntryRangeIds;
    }

    /**
     * Caches the DataSet for the number of seconds in the database parameter and returns the cache
     * id that callers use to fetch the rows.
     */
    private static String getDataSetCacheId(DataSet dataSet) {
        CacheHint cacheHint = new CacheHint();
        int cache_time_out = CalDbParamServiceHelper.getInteger(CalDbParamConstant.CAL_ACCOUNT4FRM_CACHE_TIMEOUT);
        cacheHint.setTimeout(cache_time_out, TimeUnit.SECONDS);
        CachedDataSet cache = dataSet.cache(cacheHint);
        String cacheId = cache.getCacheId();
        return cacheId;
    }
}
