/*
 * Configures the daily stock detail report through the IReportDataHandle hooks, which the report
 * framework calls around its query. setupCtx must run first: it widens the shown quantity and key
 * columns, stores the StockDetailDailyRptParam in a field, and turns the material range into an id
 * set on that param. modifyBlocks then reads the stored param to build each block's filter through
 * commonFilter. It keeps, copies or drops the source blocks for cost records, cost adjustment
 * bills, standard cost difference bills and the old or new balance tables, and attaches a row
 * transform to each. Later hooks add cross-block transforms, keep helper columns, order the rows
 * and group the shown columns under period captions.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.profitcenter.ProfitCenterCommomHelper;
import kd.fi.cal.report.newreport.base.NewReportDataHelper;
import kd.fi.cal.report.newreport.base.ToCharFieldDataTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherQueryHelper;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.BeginInDetailDataxTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.BeginOutDetailDataxTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.CalBalTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.CalBalanceTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.CostAdjustTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.CostDiffTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.CostRecordTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.FilterTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.FinalDataAmtTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.handler.FinalDataOrderTansform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.PeriodEndTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.RealStartPeriodTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.handler.StartPeriodTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction.AddMaterialGroupTransform;

/**
 * Holds the query parameter between hook calls, so one instance serves one report run and each
 * hook after setupCtx depends on the field that setupCtx assigns.
 */
public class StockDetailDailyRptResourceCfg  implements IReportDataHandle {
    private static final Log logger = LogFactory.getLog(StockDetailDailyRptResourceCfg.class);
    /**
     * Assigned in setupCtx from the context. modifyBlocks leaves the blocks untouched when it is
     * null, and every other hook reads it directly.
     */
    private StockDetailDailyRptParam stockDetailDailyParam;

    /**
     * Inventory bill entities that get special handling in the cost record type filter: unless the
     * user picks one of them as a receipt or send bill, rows selected only by receipt/send type
     * exclude them.
     */
    private final static List<String> SPBILLS = Arrays.asList("im_adjustbill","im_assembbill","im_locationtransfer","im_disassemblebill");

    /**
     * Period in, out and end quantity, price and amount columns; setupCtx always adds them to the
     * shown quantity columns, whatever the configured calculation type.
     */
    private static final String[] qty = new String[]{"periodinqty", "periodinprice", "periodinamount", "periodoutqty", "periodoutprice", "periodoutamount",
            "periodendqty", "periodendprice", "periodendamount"};

    /**
     * Cost record field paths in a fixed order that getCommonFix reads by index: 0 material, 1
     * storage org, 2 warehouse, 3 location, 4 project, 5 inventory type, 6 status, 7 warehouse
     * group, 8 lot, 9 calculation range, 11 track number, 12 stocktype, 13 profit center.
     */
    private static String[] COSTRECORDPARAM = {"entry.material", "storageorgunit", "entry.warehouse", "entry.location", "entry.project",
            "entry.invtype", "entry.invstatus", "entry.warehouse.group", "entry.lot", "entry.calrange",
            "entry.accounttype", "entry.tracknumber", "entry.stocktype","entry.profitcenter"};

    /**
     * Same positional layout as COSTRECORDPARAM but under the entryentity prefix, shared by the
     * cost adjustment and standard cost difference filters.
     */
    private static String[] COSTADJUSTBILLPARAM = {"entryentity.material", "entryentity.storageorgunit", "entryentity.warehouse", "entryentity.location", "entryentity.project",
    		"entryentity.invtype", "entryentity.invstatus", "entryentity.warehouse.group", "entryentity.lot", "entryentity.calrange",
    		"entryentity.accounttype", "entryentity.tracknumber", "entryentity.stocktype", "entryentity.profitcenter"};

    /**
     * Same positional layout for the balance tables, whose fields sit on the header so no entry
     * prefix is needed.
     */
    private static String[] BALANCEPARAM = {"material", "storageorgunit", "warehouse", "location", "project", "invtype","invstatus","warehouse.group","lot","calrange","accounttype","tracknumber","stocktype","profitcenter"};

    /**
     * Columns carried through to the result but hidden by buildShowColumn; transFormAfterGroup
     * also spares them from deletion.
     */
    private final static String[] backGroundKeepField = {"year", "month", "unitprice", "billid", "bizentityobject", "linetype", "invtype","invtype.name","invtypecode", "invstatus", "invstatus.name","invstatuscode","invtype.number","invstatus.number"};

    /**
     * Grouping keys (org, cost account, material) passed to the start, period end and filter
     * transforms so each material's rows are handled per account.
     */
    private static final String[] calBalanceGroup = {"calorg", "costaccount", "material"};

    /**
     * Wider key including year and month, given to FilterTransform alongside calBalanceGroup.
     */
    private static final String[] billNoDataLegalFilterGroup = {"calorg", "costaccount", "material", "year", "month"};

    /**
     * Sorting helpers kept in the query by handleBigtableCols but removed from the shown columns
     * by buildShowColumn.
     */
    private static final String[] helpOrderField = {"priorityorder", "priorityorder_first", "entryid", "cur_index_adjust"};

    /**
     * Row order used by the period transforms and, without a top summary row, by the final
     * ordering: org, account, material, priorities, then period and the bill dates.
     */
    private final static String[] periodOrder = new String[]{"calorg", "costaccount", "material", "priorityorder_first", "priorityorder", "year", "month", "bizdate", "bookdate", "audittime"};

    /**
     * Ordering used when the summary row goes on top: priorityorder is sorted descending and moved
     * ahead of priorityorder_first, otherwise it matches periodOrder.
     */
    private final static String[] periodOrderSumTop = new String[]{"calorg", "costaccount", "material", "priorityorder desc", "priorityorder_first", "year", "month", "bizdate", "bookdate", "audittime"};

    /**
     * Working columns needed during calculation; transFormAfterGroup hands those not also in
     * periodOrder or backGroundKeepField to FinalDataAmtTransform for deletion.
     */
    private static final String[] backGroundField = new String[]{"month", "periodendactualcost", "periodbeginqty", "periodbeginactualcost", "periodinqtybak", "periodinamountbak", "yearinqty","yearinactualcost", "yearissueqty", "yearissueactualcost",
            "yearincostdiff", "yearissuecostdiff", "yearissuecost", "yearincost","accounttype","difftype","createtype","adjustamt","auditdate","baseqty","standardcost","actualcost","unitstandardcost","unitactualcost",};

    /**
     * Positions matter: transFormAfterGroup reads index 1 as the kept fields and index 2 as the
     * background fields.
     */
    private static final String[][] engageFields = new String[][]{helpOrderField, backGroundKeepField, backGroundField};

    private Set<String> spBills = new HashSet<String>();

    /**
     * Group captions built when the instance is created and reused by buildShowColumn for the four
     * column groups.
     */
    private LocaleString locale_periodBegin = new LocaleString(getLocale_periodBegin());
    private LocaleString locale_periodIn = new LocaleString(getLocale_periodIn());
    private LocaleString locale_periodOut = new LocaleString(getLocale_periodOut());
    private LocaleString locale_periodEnd = new LocaleString(getLocale_periodEnd());


    /**
     * Each caption getter loads a localized string from the fi-cal-report resource project by its
     * key, with the inline text passed as the default.
     */
    private String getLocale_startPeriodRest() {
        return ResManager.loadKDString("期初余额", "StockDetailRptQueryPlugin_14", "fi-cal-report", new Object[0]);
    }
    private String getLocale_periodTotal() {
        return ResManager.loadKDString("小计", "StockCostDetailRptQueryPlugin_11", "fi-cal-report", new Object[0]);
    }
    private String getLocale_periodBegin() {
        return ResManager.loadKDString("期初结存", "StockGatherRptQueryPlugin_21", "fi-cal-report", new Object[0]);
    }
    private String getLocale_periodIn() {
        return ResManager.loadKDString("本期收入", "StockGatherRptQueryPlugin_22", "fi-cal-report", new Object[0]);
    }
    private String getLocale_periodOut() {
        return ResManager.loadKDString("本期发出", "StockGatherRptQueryPlugin_23", "fi-cal-report", new Object[0]);
    }
    private String getLocale_periodEnd() {
        return ResManager.loadKDString("期末结存", "StockGatherRptQueryPlugin_24", "fi-cal-report", new Object[0]);
    }
    private String getLocale_costAdjustName() {
        return ResManager.loadKDString("成本调整单", "StockDetailRptQueryPlugin_13", "fi-cal-report", new Object[0]);
    }
    private String getLocale_stdDiffName() {
        return ResManager.loadKDString("标准成本差异单", "StockDetailRptQueryPlugin_23", "fi-cal-report", new Object[0]);
    }

    /**
     * First hook of a run; it changes the shown columns and captures the parameter that all later
     * hooks read.
     */
    @Override
    public void setupCtx(ReportDataCtx ctx) {
        logger.info("stockDetailDaily query start");
        ctx.setShowBlockEntity(false);
        Set<String> showKeyCols = ctx.getShowKeyCols();
        Set<String> showQtyCols = ctx.getShowQtyCols();
        //处理显示字段
        Set<String> amtFields = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "B".equals(((BigTableColConf)colConf).getCalType()));
        // Amount columns are those whose big-table calculation type is "B"; they join the fixed
        // qty names and the columns already marked, and the union becomes the shown quantity
        // columns.
        Set<String> qtyFields = new HashSet<>(Arrays.asList(qty));
        amtFields.addAll(qtyFields);
        amtFields.addAll(showQtyCols);
        ctx.setShowQtyCols(amtFields);

        // Key columns are those with calculation type "A", merged with the key columns already in
        // the context.
        Set<String> keyFields = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "A".equals(((BigTableColConf)colConf).getCalType()));
        keyFields.addAll(showKeyCols);
        ctx.setShowKeyCols(keyFields);

        // Stored in the field so modifyBlocks, commonFilter and the transform hooks share one
        // parameter object.
        stockDetailDailyParam = ctx.getParam(StockDetailDailyRptParam.class.getName());
        List<QFilter> fixed = ctx.getFixedFs();
        QFilter q = QFilter.of("1 = 1");
        if (stockDetailDailyParam != null) {
            List<QFilter> valueFilter = stockDetailDailyParam.getValueFilter();
            if(valueFilter != null){
                for (QFilter filter : valueFilter) {
                    q.and(filter);
                }
            }

            // Writes the matching material ids into the param, where getCommonFix later turns them
            // into a material filter on every block.
            getBDMaterials(stockDetailDailyParam);
            List<QFilter> commonFix = new ArrayList<>(16);
            if (fixed == null) {
                ctx.setFixedFs(commonFix);
            } else {
                fixed.addAll(commonFix);
            }
        }
    }

    /**
     * Rebuilds the block list: each known source entity is kept with a new filter, copied, or
     * dropped, and the result replaces the configured blocks at the end.
     */
    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        List<SrcBlockConf> result = new ArrayList<SrcBlockConf>();
        // Without a parameter no filter can be built, so the configured blocks stay as they are.
        if (stockDetailDailyParam == null) {
            return;
        }
        boolean isNewBalance = stockDetailDailyParam.isNewBalance();
        // Blocks whose entity matches no case, and skipped balance blocks, are never added to
        // result and so disappear from the report.
        for (SrcBlockConf blockConf : blockCollector) {
            String tableName = blockConf.getSrcEntity();
            //期初期间，展示只取某期的 年 月
            Set<Long> costAccountIds = stockDetailDailyParam.getCostAccountIds();
            // Only the first cost account decides the start period; with no account the lookup
            // runs with id 0.
            long costaccountId = costAccountIds.stream().findFirst().orElse(0L);
            DynamicObject periodDyc = StockCostGatherQueryHelper.getYearPeriodByDate(costaccountId, stockDetailDailyParam.getBeginDate());
            // Period keys are year * 100 + period number, so period 5 of year Y becomes Y*100+5
            // and keys sort by year and then number. Without a matching period the key falls back
            // to 1 and there is no begin date.
            int yearPeriod = periodDyc == null ? 1 : periodDyc.getInt("periodyear") * 100 + periodDyc.getInt("periodnumber");
            Date minBeginDate = periodDyc == null ? null : periodDyc.getDate("begindate");

            //处理期间
            List<Integer> periodNumber = stockDetailDailyParam.getPeriodNumber();
            // Makes sure the start period is among the selected periods, creating the list when
            // none was given.
            if (periodNumber == null) {
                List<Integer> list = new ArrayList<>();
                list.add(yearPeriod);
                stockDetailDailyParam.setPeriodNumber(list);
            } else {
                if (!periodNumber.contains(yearPeriod)) {
                    stockDetailDailyParam.getPeriodNumber().add(yearPeriod);
                }
            }



            Set<Long> recSedTypes = stockDetailDailyParam.getRecSedTypes();
            Set<String> sedSpBills = stockDetailDailyParam.getSedSpBills();
            Set<String> recSpBills = stockDetailDailyParam.getRecSpBills();
            // allEmpty means no receipt/send type and no bill of either direction was chosen,
            // which shows every bill kind.
            boolean allEmpty = sedSpBills.isEmpty() && recSpBills.isEmpty() && recSedTypes.isEmpty();
            // The adjustment and difference blocks are shown when nothing was chosen or when their
            // bill entity is chosen as receipt or send bill. Example: one receipt/send type chosen
            // and no bills gives allEmpty false, so both blocks are dropped.
            boolean showAdj = allEmpty || (sedSpBills.contains("cal_costadjustbill") || recSpBills.contains("cal_costadjustbill"));
            boolean showStd = allEmpty || (sedSpBills.contains("cal_stdcostdiffbill") || recSpBills.contains("cal_stdcostdiffbill"));
            if(!recSedTypes.isEmpty()){
                if(sedSpBills.isEmpty() && recSpBills.isEmpty()){
                    sedSpBills.removeAll(SPBILLS);
                    recSpBills.removeAll(SPBILLS);
                }else{
                    Set<String> spBills = new HashSet<>(SPBILLS);
                    spBills.removeAll(sedSpBills);
                    spBills.removeAll(recSpBills);
                    if(!spBills.isEmpty()){
                        sedSpBills.removeAll(spBills);
                        recSpBills.removeAll(spBills);
                    }
                }
            }
            // The entity name picks the filter, the column mappings and the row transform of each
            // block.
            switch (tableName) {
                case "cal_costrecord":
                    //筛选条件
                    QFilter costRecord_Filter = commonFilter(tableName, null, minBeginDate, true);
                    blockConf.setDataFs(costRecord_Filter);
                    blockConf.setAllowNotMatch(true);
                    // Each report column is mapped twice: to the alias used in the block's rows
                    // and to the full field path, which for cost records lives under "entry".
                    Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
                    srcColMap.put("entryid", "entryid");
                    blockConf.setRepoColSrcColMap(srcColMap);

                    Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                    repoColFullSrcColMap.put("entryid", "entry.id");
                    blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                    srcColMap = blockConf.getRepoColSrcColMap();
                    srcColMap.put("billid", "billid");
                    blockConf.setRepoColSrcColMap(srcColMap);

                    repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                    repoColFullSrcColMap.put("billid", "id");
                    blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                    srcColMap = blockConf.getRepoColSrcColMap();
                    srcColMap.put("tartranstype", "transtype");
                    blockConf.setRepoColSrcColMap(srcColMap);

                    repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                    repoColFullSrcColMap.put("tartranstype", "transtype");
                    blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                    srcColMap = blockConf.getRepoColSrcColMap();
                    srcColMap.put("tarbiztype", "biztype");
                    blockConf.setRepoColSrcColMap(srcColMap);

                    repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                    repoColFullSrcColMap.put("tarbiztype", "biztype");
                    blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                    srcColMap = blockConf.getRepoColSrcColMap();
                    srcColMap.put("tarbizentityobject", "bizentityobject");
                    blockConf.setRepoColSrcColMap(srcColMap);

                    repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                    repoColFullSrcColMap.put("tarbizentityobject", "bizentityobject");
                    blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                    srcColMap = blockConf.getRepoColSrcColMap();
                    srcColMap.put("tarinvscheme", "tarinvscheme");
                    blockConf.setRepoColSrcColMap(srcColMap);

                    repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                    repoColFullSrcColMap.put("tarinvscheme", "invscheme");
                    blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                    // The transform is added only when the block already has a transform list; a
                    // null list leaves the block without one.
                    List<IDataXTransform> costRecordTransform = blockConf.getDataTransform();
                    if (costRecordTransform != null) {
                        costRecordTransform.add(new CostRecordTransform(ctx, stockDetailDailyParam));
                    }
                    // The cost record block is added before the optional opening transfer blocks
                    // built below.
                    result.add(blockConf);

                    // Opening transfer blocks are built only when the flag is set and the range
                    // text contains "A" or "B".
                    boolean mulbeginconoutnoindata = stockDetailDailyParam.isMulbeginconoutnoindata();
                    String mulnojoinsumrange = stockDetailDailyParam.getMulnojoinsumrange();

                    //期初调拨单据的收入、发出块
                    if(StringUtils.isNotEmpty(mulnojoinsumrange) && mulbeginconoutnoindata && (mulnojoinsumrange.contains("A") || mulnojoinsumrange.contains("B") )){
                        // Collects the chosen transfer types from the range text; "AB" gives {A,
                        // B} and "B" gives {B}.
                        Set<String> transtypeSet = new HashSet<>(16);
                        if(mulnojoinsumrange.contains("A")){
                            transtypeSet.add("A");
                        }
                        if(mulnojoinsumrange.contains("B")){
                            transtypeSet.add("B");
                        }


                        // A new block for the same entity that reuses the cost record block's
                        // defaults and column maps but gets its own filter and transform.
                        SrcBlockConf beginInblockConf = new SrcBlockConf();
                        beginInblockConf.setDefVals(blockConf.getDefVals());
                        beginInblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                        beginInblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                        beginInblockConf.setSrcEntity(blockConf.getSrcEntity());
                        beginInblockConf.setType(blockConf.getType());
                        //筛选条件
                        QFilter commonBeginInFilter = commonFilter(tableName, null, minBeginDate, false);
                        // conBeginDate false leaves out the lower bookdate bound, so every
                        // audited, non-split, non-initial record up to the end date qualifies,
                        // including those before the start period.
                        commonBeginInFilter.and("issplitcreate", "=", Boolean.FALSE);
                        commonBeginInFilter.and("isinitbill", "=", Boolean.FALSE);
                        commonBeginInFilter.and("billstatus", "=", "C");
                        Set<String> bizbillstrSet = new HashSet<>(16);

                        // Limits the block to direct, outbound and inbound transfer bills.
                        bizbillstrSet.add("im_transdirbill");
                        bizbillstrSet.add("im_transoutbill");
                        bizbillstrSet.add("im_transinbill");
                        commonBeginInFilter.and("bizentityobject", "in", bizbillstrSet);
                        //进 出
                        commonBeginInFilter.and("calbilltype", "=", "IN");
                        // Optional business type restriction, applied only when the set holds at
                        // least one id; the transfer types follow the same rule.
                        Set<Long> mulnosumbiztypeIdSet = stockDetailDailyParam.getMulnosumbiztypeIdSet();
                        if(mulnosumbiztypeIdSet != null && mulnosumbiztypeIdSet.size() > 0) {
                            commonBeginInFilter.and("biztype", "in", mulnosumbiztypeIdSet);
                        }
                        if(!transtypeSet.isEmpty()){
                            commonBeginInFilter.and("transtype", "in", transtypeSet);
                        }

                        // BeginInDetailDataxTransform receives the start period key, so these rows
                        // can be placed relative to that period.
                        beginInblockConf.setDataFs(commonBeginInFilter);
                        List<IDataXTransform> dataXTransformsBeginIn = beginInblockConf.getDataTransform();
                        if(dataXTransformsBeginIn != null){
                            dataXTransformsBeginIn.add(new BeginInDetailDataxTransform(yearPeriod));
                        }
                        beginInblockConf.setAllowNotMatch(true);
                        result.add(beginInblockConf);



                        // Outbound twin of the block above, with the same filter except
                        // calbilltype OUT and its own transform.
                        SrcBlockConf beginOutblockConf = new SrcBlockConf();
                        beginOutblockConf.setDefVals(blockConf.getDefVals());
                        beginOutblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                        beginOutblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                        beginOutblockConf.setSrcEntity(blockConf.getSrcEntity());
                        beginOutblockConf.setType(blockConf.getType());
                        //筛选条件
                        QFilter commonBeginOutFilter = commonFilter(tableName, null, minBeginDate, false);
                        commonBeginOutFilter.and("issplitcreate", "=", Boolean.FALSE);
                        commonBeginOutFilter.and("isinitbill", "=", Boolean.FALSE);
                        commonBeginOutFilter.and("billstatus", "=", "C");

                        // The set is shared with the inbound filter; adding the same three names
                        // again leaves it unchanged because a set ignores duplicates.
                        bizbillstrSet.add("im_transdirbill");
                        bizbillstrSet.add("im_transoutbill");
                        bizbillstrSet.add("im_transinbill");
                        commonBeginOutFilter.and("bizentityobject", "in", bizbillstrSet);
                        commonBeginOutFilter.and("calbilltype", "=", "OUT");
                        if(mulnosumbiztypeIdSet != null && mulnosumbiztypeIdSet.size() > 0) {
                            commonBeginOutFilter.and("biztype", "in", mulnosumbiztypeIdSet);
                        }
                        if(!transtypeSet.isEmpty()){
                            commonBeginOutFilter.and("transtype", "in", transtypeSet);
                        }

                        beginOutblockConf.setDataFs(commonBeginOutFilter);
                        List<IDataXTransform> dataXTransformsBeginOut = beginOutblockConf.getDataTransform();
                        if(dataXTransformsBeginOut != null){
                            dataXTransformsBeginOut.add(new BeginOutDetailDataxTransform(yearPeriod));
                        }
                        beginOutblockConf.setAllowNotMatch(true);
                        result.add(beginOutblockConf);
                    }
                    break;
                case "cal_costadjustbill":
                    if (showAdj) {
                        //筛选条件
                        QFilter costAdjust_Filter = commonFilter(tableName, null, minBeginDate, true);
                        // Adjustment entries use the entryentity prefix, so the entry id comes
                        // from entryentity.id while the bill id still comes from the header id.
                        blockConf.setDataFs(costAdjust_Filter);
                        blockConf.setAllowNotMatch(true);
                        srcColMap = blockConf.getRepoColSrcColMap();
                        srcColMap.put("entryid", "entryid");
                        blockConf.setRepoColSrcColMap(srcColMap);

                        repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                        repoColFullSrcColMap.put("entryid", "entryentity.id");
                        blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                        srcColMap = blockConf.getRepoColSrcColMap();
                        srcColMap.put("billid", "billid");
                        blockConf.setRepoColSrcColMap(srcColMap);

                        repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                        repoColFullSrcColMap.put("billid", "id");
                        blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
                        List<IDataXTransform> costAdjustTransform = blockConf.getDataTransform();
                        if(costAdjustTransform !=null){
                            // The transform gets the localized cost adjustment bill name,
                            // alongside the parameter.
                            costAdjustTransform.add(new CostAdjustTransform(getLocale_costAdjustName(), stockDetailDailyParam));
                        }
                        result.add(blockConf);
                    }
                    break;
                case "cal_stdcostdiffbill":
                    // Same mapping as the adjustment block; only the filter rules and the
                    // transform differ.
                    if(showStd){
                        //筛选条件
                        QFilter costDiff_Filter = commonFilter(tableName, null, minBeginDate, true);
                        blockConf.setDataFs(costDiff_Filter);
                        blockConf.setAllowNotMatch(true);

                        srcColMap = blockConf.getRepoColSrcColMap();
                        srcColMap.put("entryid", "entryid");
                        blockConf.setRepoColSrcColMap(srcColMap);

                        repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                        repoColFullSrcColMap.put("entryid", "entryentity.id");
                        blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                        srcColMap = blockConf.getRepoColSrcColMap();
                        srcColMap.put("billid", "billid");
                        blockConf.setRepoColSrcColMap(srcColMap);

                        repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                        repoColFullSrcColMap.put("billid", "id");
                        blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);


                        List<IDataXTransform> costDiff = blockConf.getDataTransform();
                        if(costDiff !=null){
                            costDiff.add(new CostDiffTransform(getLocale_stdDiffName(), stockDetailDailyParam));
                        }
                        result.add(blockConf);
                    }
                    break;
                case "cal_balance":
                    // 获取期初
                    if(isNewBalance){
                        continue;
                    }
                    // Used only when isNewBalance is false. A fresh block copies the configured
                    // one's settings, and its filter picks balance rows valid at the start period.
                    SrcBlockConf curBalance = new SrcBlockConf();
                    curBalance.setDefVals(blockConf.getDefVals());
                    curBalance.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                    curBalance.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                    curBalance.setSrcEntity(blockConf.getSrcEntity());
                    curBalance.setType(blockConf.getType());
                    curBalance.setAllowNotMatch(true);
                    //筛选条件
                    QFilter calBalance_Filter = commonFilter(tableName, yearPeriod,null,true);
                    curBalance.setDataFs(calBalance_Filter);
                    List<IDataXTransform> calBalanceTransform = curBalance.getDataTransform();
                    if(calBalanceTransform !=null){
                        calBalanceTransform.add(new CalBalanceTransform(yearPeriod));
                    }
                    result.add(curBalance);
                    break;
                case "cal_bal"://新表期初

                    // New balance table, used only when isNewBalance is true, so exactly one of
                    // the two balance blocks survives.
                    if(!isNewBalance){
                        continue;
                    }

                    SrcBlockConf curBal = new SrcBlockConf();
                    curBal.setDefVals(blockConf.getDefVals());
                    curBal.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                    curBal.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                    curBal.setSrcEntity(blockConf.getSrcEntity());
                    curBal.setType(blockConf.getType());
                    curBal.setAllowNotMatch(true);
                    //筛选条件
                    QFilter calBal_Filter = commonFilter(tableName, yearPeriod,null,true);
                    curBal.setDataFs(calBal_Filter);

                    // Adds the extra balance dimension columns of the new table to this block, per
                    // the parameter.
                    NewReportDataHelper.addNewBalDimCols(ctx, curBal,stockDetailDailyParam);

                    List<IDataXTransform> calBalTransform = curBal.getDataTransform();
                    if(calBalTransform !=null){
                        calBalTransform.add(new CalBalTransform(yearPeriod));
                    }
                    result.add(curBal);

                    break;
                default:
                    break;
            }
        }
        // Replaces the configured blocks with the rebuilt list, so anything not put in result is
        // not queried.
        ctx.getReportConf().setSrcBlockConf(result);
    }

    /**
     * Appends the cross-block transforms that run on the united rows, in this sequence: opening
     * balance, material group, real start, period end with the subtotal caption, then filtering.
     */
    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new StartPeriodTransform(stockDetailDailyParam, calBalanceGroup, getLocale_startPeriodRest(), ctx));
        transCollector.add(new AddMaterialGroupTransform(stockDetailDailyParam, ctx));
        transCollector.add(new RealStartPeriodTransform(stockDetailDailyParam, periodOrder, calBalanceGroup, ctx));
        transCollector.add(new PeriodEndTransform(stockDetailDailyParam, periodOrder, calBalanceGroup, getLocale_periodTotal(), ctx));
        transCollector.add(new FilterTransform(stockDetailDailyParam, calBalanceGroup, billNoDataLegalFilterGroup, ctx));

    }

    /**
     * Keeps the helper, hidden and background fields in the query so the transforms can read them
     * even when they are not shown.
     */
    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        for (String[] part : engageFields) {
            for (String engageField : part) {
                repoColFilter.add(engageField);
            }
        }
        // The target columns mapped only in the cost record block must be listed here, or they
        // would not stay in the query.
        repoColFilter.add("tartranstype");
        repoColFilter.add("tarbiztype");
        repoColFilter.add("tarbizentityobject");
        repoColFilter.add("tarinvscheme");
        // Adds the extra balance dimensions chosen in the parameter.
        repoColFilter.addAll(stockDetailDailyParam.getOtherBalDims());
    }

    /**
     * Clears any group plans from the context before grouping.
     */
    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        ctx.setGroupPlans(null);
    }

    /**
     * Builds the list of working columns to drop: background fields minus order fields and kept
     * fields. Example: "month" is in periodOrder so it stays, while "accounttype" is in neither
     * list and is dropped.
     */
    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        List<String> waitForDelete = new ArrayList<>(Arrays.asList(engageFields[2]));
        List<String> waitForOrder = new ArrayList<>(Arrays.asList(periodOrder));
        List<String> waitForCalculate = new ArrayList<>(Arrays.asList(engageFields[1]));
        waitForDelete.removeAll(waitForOrder);
        waitForDelete.removeAll(waitForCalculate);
        transCollector.add(new FinalDataAmtTransform(stockDetailDailyParam, ctx, waitForDelete));
    }

    /**
     * Picks the final row order from the top summary row option and turns the period column into
     * text.
     */
    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        boolean topsumrow = stockDetailDailyParam.isTopsumrow();
        String[] order = null;
        if(topsumrow){
             order = periodOrderSumTop;
        }else{
             order = periodOrder;
        }

        transCollector.add(new FinalDataOrderTansform(order));
        transCollector.add(new ToCharFieldDataTransform("period"));
        // Runs after the result transforms are queued, as the last step of this hook.
        stockDetailDailyParam.closeMaterialCategory();
    }

    /**
     * Sorts columns into in, out and end groups by substring of the field key, hides the kept
     * background fields, drops the helper order fields, and appends the four captioned groups
     * after all ungrouped columns.
     */
    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        List<AbstractReportColumn> reslutcols = new ArrayList<>(cols.size());
        List<AbstractReportColumn> periodbegincols = new ArrayList<>();
        List<AbstractReportColumn> periodincols = new ArrayList<>();
        List<AbstractReportColumn> periodOutcols = new ArrayList<>();
        List<AbstractReportColumn> periodEndcols = new ArrayList<>();
        Set<String> shouldDelete = new HashSet<>(16);
        // Helper order fields are left out of the result entirely, unlike the background fields,
        // which are kept but hidden.
        shouldDelete.addAll(Arrays.asList(helpOrderField));
        Set<String> backGroundKeepField = new HashSet<>(Arrays.asList(StockDetailDailyRptResourceCfg.backGroundKeepField));
        for (AbstractReportColumn col : cols) {

            // Every entry of cols is cast to ReportColumn, so an entry of another type stops the
            // method with a ClassCastException.
            ReportColumn reportCol = (ReportColumn)col;
            String fieldKey = reportCol.getFieldKey();
            // Checks run in order and match substrings: "periodinqty" and "periodinqtybak" both
            // fall in the in group. Grouped columns also hide zero values.
            if (fieldKey.contains("periodin")) {
                reportCol.setZeroShow(false);
                reportCol.setNoDisplayScaleZero(false);
                periodincols.add(col);
            } else if (fieldKey.contains("periodout")) {
                reportCol.setZeroShow(false);
                reportCol.setNoDisplayScaleZero(false);
                periodOutcols.add(col);
            } else if (fieldKey.contains("periodend")) {
                reportCol.setZeroShow(false);
                reportCol.setNoDisplayScaleZero(false);
                periodEndcols.add(col);
            } else if (backGroundKeepField.contains(fieldKey)) {
                ((ReportColumn) col).setHide(true);
                reslutcols.add(col);
            } else if (!shouldDelete.contains(fieldKey)) {
                reslutcols.add(col);
            }
        }
        // Each group is also appended to the incoming cols list as well as to the returned list;
        // the groups always come after the ungrouped columns, in begin, in, out, end order.
        ReportColumnGroup begingroupCol = new ReportColumnGroup();
        begingroupCol.setCaption(locale_periodBegin);
        begingroupCol.setFieldKey("periodbegin");
        cols.add(begingroupCol);
        for (AbstractReportColumn beginCol : periodbegincols) {
            begingroupCol.getChildren().add(beginCol);
        }
        reslutcols.add(begingroupCol);

        ReportColumnGroup ingroupCol = new ReportColumnGroup();
        ingroupCol.setCaption(locale_periodIn);
        ingroupCol.setFieldKey("periodin");
        cols.add(ingroupCol);
        for (AbstractReportColumn inCol : periodincols) {
            ingroupCol.getChildren().add(inCol);
        }
        reslutcols.add(ingroupCol);

        ReportColumnGroup outgroupCol = new ReportColumnGroup();
        outgroupCol.setCaption(locale_periodOut);
        outgroupCol.setFieldKey("periodout");
        cols.add(outgroupCol);
        for (AbstractReportColumn outCol : periodOutcols) {
            outgroupCol.getChildren().add(outCol);
        }
        reslutcols.add(outgroupCol);

        ReportColumnGroup endgroupCol = new ReportColumnGroup();
        endgroupCol.setCaption(locale_periodEnd);
        endgroupCol.setFieldKey("periodend");
        cols.add(endgroupCol);
        for (AbstractReportColumn endCol : periodEndcols) {
            endgroupCol.getChildren().add(endCol);
        }
        reslutcols.add(endgroupCol);

        return reslutcols;
    }

    /**
     * Builds the data filter for one source entity from the parameter. periodNumber is used only
     * by the balance tables, and beginDate is used only when conBeginDate is true or for the bill
     * tables. The final dimension filters are added by getCommonFix on the same QFilter.
     */
    public QFilter commonFilter(String tableName, Integer periodNumber, Date beginDate, boolean conBeginDate) {
        // Starts from an always-true condition so each rule below can simply be and-ed on. A
        // non-empty cost account set replaces it with an account filter.
        QFilter q = QFilter.of("1 = 1");
        Set<Long> costAccountIds = null;
        if (stockDetailDailyParam != null) {
            costAccountIds = stockDetailDailyParam.getCostAccountIds();
        }
        if (costAccountIds != null) {
            q = !costAccountIds.isEmpty() ? new QFilter("costaccount", "in", costAccountIds) : q;
        }
        Date endDate = stockDetailDailyParam == null ? null : stockDetailDailyParam.getEndDate();
        String ownerType = stockDetailDailyParam == null ? null : stockDetailDailyParam.getOwnerType();
        DynamicObjectCollection ownerFrom = stockDetailDailyParam == null ? null : stockDetailDailyParam.getOwnerFrom();
        // The bill number text is trimmed here and split on commas below, so "A1,B2" becomes an
        // in-list of two numbers.
        String billNo = stockDetailDailyParam == null ? "" : stockDetailDailyParam.getBillno().trim();
        DynamicObjectCollection billtypes = stockDetailDailyParam == null ? null : stockDetailDailyParam.getBilltypes();
        //单据收发类型
        Set<Long> recSedTypes = stockDetailDailyParam == null ? new HashSet<>(16) : stockDetailDailyParam.getRecSedTypes();
        //单据类型
        Set<String> sedSpBills = stockDetailDailyParam == null ? new HashSet<>(16) : stockDetailDailyParam.getSedSpBills();
        Set<String> recSpBills = stockDetailDailyParam == null ? new HashSet<>(16) : stockDetailDailyParam.getRecSpBills();


        // Same meaning as in modifyBlocks: when no receipt/send type and no bill was chosen, no
        // type filter is added for cost records.
        boolean allEmpty = recSedTypes.isEmpty() && sedSpBills.isEmpty() && recSpBills.isEmpty();



        String[] commonParamName = null;
        switch (tableName) {
            case "cal_costrecord":
                // Only the opening transfer blocks pass false, dropping the lower date bound.
                if (conBeginDate) {
                    q.and("bookdate", ">=", beginDate);
                }
                q.and("bookdate", "<=", endDate);
                q.and("issplitcreate", "=", false);
                q.and("isinitbill", "=", false);
                //排除不更新余额的业务类型
                Set<Long> notUpdBalBizType = CommonSettingHelper.getNotUpdBalBizType();
                // Business types marked as not updating the balance, read from common settings,
                // are excluded; an empty set adds no condition.
                if(!notUpdBalBizType.isEmpty()){
                    q.and("biztype", "not in", notUpdBalBizType);
                }
                q.and("billstatus", "=", "C");
                // Only audited records (status "C") pass; bill numbers and bill types narrow
                // further when given.
                if (!StringUtils.isEmpty(billNo)) {
                    q.and("billno", "in", billNo.split(","));
                }
                if (billtypes != null) {
                    Set set = new HashSet(billtypes.size());
                    for (DynamicObject info : billtypes) {
                        set.add(info.getPkValue());
                    }
                    q.and("billtype", "in", set);
                }


                QFilter finalFilter = null;
                    // Rows pass if they match the chosen receipt/send types or the chosen bills.
                    // Example: types {t} and receipt bills {im_adjustbill} give (transceivertype
                    // in {t} and entity not in the other three special bills) or (IN and entity in
                    // {im_adjustbill}).
                    if (!allEmpty) {
                        // cur starts as all special bills and loses those the user chose, leaving
                        // the ones to exclude from the type-based match.
                        Set<String> cur = new HashSet<>(SPBILLS);
                        QFilter spTypeFilter = null;
                        if (recSedTypes.size() > 0) {
                            spTypeFilter = new QFilter("invscheme.transceivertype", "in", recSedTypes);
                        }

                        QFilter spFilter = null;
                        // When bills of both directions are chosen, the union is matched without a
                        // direction, and cur keeps every special bill.
                        if (recSpBills.size() > 0 && sedSpBills.size() > 0) {
                            Set<String> allBizObject = new HashSet<>();
                            allBizObject.addAll(recSpBills);
                            allBizObject.addAll(sedSpBills);
                            if (!allBizObject.isEmpty()) {
                                spFilter = new QFilter("bizentityobject.id", "in", allBizObject);
                            }
                        } else {
                            // Only one direction can be non-empty here, so the later assignment
                            // never replaces an earlier one; each pairs the bills with their
                            // direction.
                            if (recSpBills.size() > 0) {
                                cur.removeAll(recSpBills);
                                spFilter = new QFilter("calbilltype", "=", "IN");
                                spFilter.and(new QFilter("bizentityobject.id", "in", recSpBills));
                            }
                            if (sedSpBills.size() > 0) {
                                cur.removeAll(sedSpBills);
                                spFilter = new QFilter("calbilltype", "=", "OUT");
                                spFilter.and(new QFilter("bizentityobject.id", "in", sedSpBills));
                            }
                        }
                        // Type-matched rows must not be one of the unchosen special bills.
                        if (!cur.isEmpty() && spTypeFilter != null) {
                            spTypeFilter.and(new QFilter("bizentityobject.id", "not in", cur));
                        }

                        // With both parts present the rows need only satisfy one of them;
                        // otherwise the single part present is used.
                        if (spTypeFilter != null && spFilter != null) {
                            finalFilter = spTypeFilter.or(spFilter);
                        } else {
                            if (spTypeFilter != null) {
                                finalFilter = spTypeFilter;
                            }
                            if (spFilter != null) {
                                finalFilter = spFilter;
                            }
                        }
                    }
                if (finalFilter != null) {
                    q.and(finalFilter);
                }
                // Owner conditions use the entry prefix for cost records, and the record dimension
                // paths come from COSTRECORDPARAM.
                getOwnerFilterNew(q, ownerType, ownerFrom, "cal_costrecord");
                commonParamName = COSTRECORDPARAM;
                break;
            case "cal_costadjustbill":
                // Adjustment bills always use both date bounds, whatever conBeginDate says.
                q.and("bookdate", ">=", beginDate);
                q.and("bookdate", "<=", endDate);
                q.and("billstatus", "=", "C");
                if (!StringUtils.isEmpty(billNo)) {
                    q.and("billno", "in", billNo.split(","));
                }
                // Only bills that update cost pass, and the standard cost account type is excluded
                // below.
                q.and("isupdatecost", "=", "1");
                if (billtypes != null) {
                    Set set = new HashSet(billtypes.size());
                    for (DynamicObject info : billtypes) {
                        set.add(info.getPkValue());
                    }
                    q.and("billtype", "in", set);
                }
                q.and("entryentity.accounttype", "<>", AccountTypeEnum.STANDARDCOST.getValue());
                // Bills of both directions chosen means no biztype restriction; receipt bills
                // alone require biztype A, and send bills alone require B.
                if (recSpBills.size() > 0 && sedSpBills.size() > 0) {
                } else {
                    if (recSpBills.size() > 0) {
                        q.and(new QFilter("biztype", "=", "A"));
                    }
                    if (sedSpBills.size() > 0) {
                        q.and(new QFilter("biztype", "=", "B"));
                    }

                }
                getOwnerFilterNew(q, ownerType, ownerFrom, "cal_costadjustbill");
                commonParamName = COSTADJUSTBILLPARAM;
                break;
            case "cal_stdcostdiffbill":
                q.and("bookdate", ">=", beginDate);
                q.and("bookdate", "<=", endDate);
                q.and("billstatus", "=", "C");
                if (!StringUtils.isEmpty(billNo)) {
                    q.and("billno", "in", billNo.split(","));
                }
                q.and("isupdatecost", "=", "1");
                if (billtypes != null) {
                    Set set = new HashSet(billtypes.size());
                    for (DynamicObject info : billtypes) {
                        set.add(info.getPkValue());
                    }
                    q.and("billtype", "in", set);
                }
                // The difference bill uses the same direction rule as the adjustment bill but
                // keeps all account types.
                if (recSpBills.size() > 0 && sedSpBills.size() > 0) {
                } else {
                    if (recSpBills.size() > 0) {
                        q.and(new QFilter("biztype", "=", "A"));
                    }
                    if (sedSpBills.size() > 0) {
                        q.and(new QFilter("biztype", "=", "B"));
                    }
                }
                // The adjustment bill entity name is passed so owner fields take the entryentity
                // prefix that these bills share.
                getOwnerFilterNew(q, ownerType, ownerFrom, "cal_costadjustbill");
                commonParamName = COSTADJUSTBILLPARAM;
                break;
            case "cal_balance":
                // Rows opened before the start period and still valid at it. Example: with key
                // Y*100+5, a row with period Y*100+3 and endperiod Y*100+9 passes, while a row
                // starting at Y*100+5 does not.
                q.and("period", "<", periodNumber);
                q.and("endperiod", ">=", periodNumber);
                getOwnerFilterNew(q, ownerType, ownerFrom, "cal_balance");
                commonParamName = BALANCEPARAM;
                break;
            case "cal_bal":
                q.and("period", "<", periodNumber);
                q.and("endperiod", ">=", periodNumber);
                getOwnerFilterNew(q, ownerType, ownerFrom, "cal_bal");
                commonParamName = BALANCEPARAM;
                break;
            // An unknown entity gets a condition that matches nothing, and no dimension filters
            // are added.
            default:
                //不存在
                q.and("1", "<>","1");
                break;
        }
        // getCommonFix adds its conditions to this same QFilter; its returned list is not used
        // here.
        if (commonParamName != null) {
            getCommonFix(q, commonParamName);
        }
        return q;
    }

    /**
     * Adds the material and dimension filters from the parameter onto q, using the positional
     * names of the given array; empty selections add nothing.
     */
    private List<QFilter> getCommonFix(QFilter q, String[] commonParamName) {
        List<QFilter> result = new ArrayList<>();
        DynamicObjectCollection storageOrgs = stockDetailDailyParam.getStorageOrgs();
        DynamicObjectCollection warehouses = stockDetailDailyParam.getWarehouses();

        DynamicObjectCollection locations = stockDetailDailyParam.getLocations();

        DynamicObjectCollection projects = stockDetailDailyParam.getProjects();
        DynamicObjectCollection tracknumbers = stockDetailDailyParam.getTracknumbers();
        DynamicObjectCollection invTypes = stockDetailDailyParam.getInvTypes();
        DynamicObjectCollection invStatuss = stockDetailDailyParam.getInvStatuss();
        DynamicObjectCollection matCategorys = stockDetailDailyParam.getMatcategory();

        Set<Long> warehouseGroupIds = stockDetailDailyParam.getWarehouseGroupIds();
        String[] lotIds = stockDetailDailyParam.getLotIds();
        DynamicObjectCollection calRange = stockDetailDailyParam.getCalRange();
        Set<Long> materialIdContainer = stockDetailDailyParam.getMaterialIdContainer();

        DynamicObjectCollection filter_profitcenter = stockDetailDailyParam.getProfitcenter();

        // The id set from getBDMaterials is applied when present; it may hold only 0, which makes
        // the block return no rows.
        if (materialIdContainer != null && !materialIdContainer.isEmpty()) {
            q.and(commonParamName[0], "in", materialIdContainer);
        }
        // setIds keeps the same QFilter when the selection is empty and adds an in-condition of
        // primary keys otherwise.
        q = setIds(storageOrgs, q, commonParamName[1]);
        q = setIds(warehouses, q, commonParamName[2]);
        q = setIds(locations, q, commonParamName[3]);
        q = setIds(projects, q, commonParamName[4]);
        q = setIds(invTypes, q, commonParamName[5]);
        q = setIds(invStatuss, q, commonParamName[6]);
        // Warehouse groups and lots arrive as ids already, so they are applied directly when
        // non-empty.
        q = warehouseGroupIds == null || warehouseGroupIds.size() == 0 ? q : q.and(commonParamName[7], "in", warehouseGroupIds);
        q = lotIds == null || lotIds.length == 0 ? q : q.and(commonParamName[8], "in", lotIds);
        q = setIds(calRange, q, commonParamName[9]);
        q = setTracknumberIds(tracknumbers, q, commonParamName[11]);
        q = setIds(matCategorys, q, commonParamName[12]);
        q = setProfitcenterIds(filter_profitcenter, q, commonParamName[13]);

        result.add(q);
        return result;
    }

    /**
     * Adds an in-condition on the track number primary keys; a null or empty collection leaves q
     * unchanged.
     */
    private QFilter setTracknumberIds(DynamicObjectCollection tracknumbers, QFilter q, String multiParamIdName) {
        Set<Object> idContainer = new HashSet<>(16);
        if (tracknumbers == null || tracknumbers.size() == 0) {
        } else {
            for (DynamicObject tracknumber : tracknumbers) {
                idContainer.add(tracknumber.getPkValue());
            }
            q = tracknumbers == null ? q : q.and(multiParamIdName, "in", idContainer);
        }
        return q;
    }

    /**
     * Collects primary keys of the selected base data into an in-condition on the given field; a
     * null or empty selection adds nothing.
     */
    private QFilter setIds(DynamicObjectCollection multiParam, QFilter q, String multiParamIdName) {
        Set<Object> idContainer = new HashSet<>(16);
        if (multiParam == null || multiParam.size() == 0) {
        } else {
            for (DynamicObject storageOrg : multiParam) {
                idContainer.add(storageOrg.getPkValue());
            }
            q = multiParam == null ? q : q.and(multiParamIdName, "in", idContainer);
        }
        return q;
    }

    /**
     * Profit centers chosen directly win; otherwise the centers of the chosen profit center groups
     * are used, and with neither no condition is added.
     */
    private QFilter setProfitcenterIds(DynamicObjectCollection profitcenters, QFilter q, String multiParamIdName) {
        Set<Object> idContainer = new HashSet<>(16);
        if (profitcenters == null || profitcenters.size() == 0) {
            //利润中心组
            Set<Long> profitCenterIds = ProfitCenterCommomHelper.getProfitcenterByProfitcenterGroup(stockDetailDailyParam.getMulprofitcentergroup(), true);
            if (profitCenterIds != null && !profitCenterIds.isEmpty()) {
                idContainer.addAll(profitCenterIds);
            }
        } else {
            // Each selected entry holds the profit center under fbasedataid, so the id is read
            // from there rather than from the entry's own key.
            for (DynamicObject profitcenter : profitcenters) {
                idContainer.add(profitcenter.getDynamicObject("fbasedataid").getLong("id"));
            }
        }
        if (!idContainer.isEmpty()) {
            q.and(multiParamIdName, "in", idContainer);
        }
        return q;
    }


    /**
     * Adds owner type and owner conditions; without an owner type nothing is added, even when
     * owners were chosen.
     */
    public static void getOwnerFilterNew(QFilter q, String filter_ownertype, DynamicObjectCollection filter_owner, String entityName) {
        if (StringUtils.isEmpty(filter_ownertype)) {
            return;
        }
        // Cost records use "entry." and adjustment-style bills "entryentity."; any other entity,
        // such as the balance tables, uses header fields.
        String entry = "";
        if ("cal_costrecord".equals(entityName)) {
            entry = "entry.";
        } else if ("cal_costadjustbill".equals(entityName)) {
            entry = "entryentity.";
        }

        q.and(entry + "ownertype", "=", filter_ownertype);
        // A non-null owner collection always adds an in-condition, even when it is empty.
        if (filter_owner != null) {
            Set<Object> set = new HashSet(8);
            for (DynamicObject info : filter_owner) {
                set.add(info.getPkValue());
            }
            q.and(entry + "owner", "in", set);
        }
    }

    /**
     * Turns the material from/to selection into material ids on the parameter, or leaves the
     * container unset when neither end is given.
     */
    private void getBDMaterials(StockDetailDailyRptParam queryParam) {

        DynamicObjectCollection filter_materialFrom = queryParam.getMaterialFrom();
        DynamicObject filter_materialTo = queryParam.getMaterialTo();
        QFilter q = QFilter.of("1=1");
        if (filter_materialFrom != null) {
            // Several start materials are matched by id; a single one sets the lower bound by
            // material number, so from M1 to M9 keeps numbers between the two.
            if (filter_materialFrom.size() > 1) {
                Set<Object> set = new HashSet<>(16);
                for (DynamicObject dynamicObject : filter_materialFrom) {
                    set.add(dynamicObject.getPkValue());
                }
                q.and("id", "in", set);
            } else {
                q.and("number", ">=", filter_materialFrom.get(0).getString("number"));
            }
        }
        if (filter_materialTo != null) {
            q.and("number", "<=", filter_materialTo.getString("number"));
        }
        DynamicObjectCollection dynamicObjects = null;
        // bd_material is queried only when at least one end of the range is set.
        if (filter_materialFrom != null || filter_materialTo != null) {
            dynamicObjects = QueryServiceHelper.query(this.getClass().getName(), "bd_material",
                    "id as material.id", new QFilter[]{q}, null);
        }

        // The container is set whenever the query runs. If no material matches, it holds only 0,
        // so no material passes.
        if (dynamicObjects != null) {
            Set<Long> idSet = new HashSet<>(dynamicObjects.size());
            for (DynamicObject balInfo : dynamicObjects) {
                long materialId = balInfo.getLong("material.id");
                // Rows whose material id reads as 0 are skipped.
                if (materialId == 0) {
                    continue;
                }
                idSet.add(materialId);
            }
            if (idSet.isEmpty()) {
                idSet.add(0L);
            }
            stockDetailDailyParam.setMaterialIdContainer(idSet);
        }
    }

}
