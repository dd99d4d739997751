/*
 * Configures a stock cost summary report on the scmc report framework by implementing its
 * data-handle hooks. setupCtx takes the StockCostGatherRptParam from the context, settles the
 * material group flags, adds default key columns and appends a fixed filter. Every later hook
 * reads the parameter it stores, so setupCtx must run first. modifyBlocks rebuilds the source
 * block list from balance, cost record, cost adjustment and standard cost difference data, each
 * block with its own filters and transforms. The remaining hooks register transforms after union,
 * after grouping and on the result, and lay out the shown columns under opening, receipt, issue
 * and closing groups.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt.handle;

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
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.report.newreport.base.NewReportDataHelper;
import kd.fi.cal.report.newreport.base.ToCalTotalDataCountDataTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherQueryHelper;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;
import kd.fi.cal.report.newreport.stockcostgatherrpt.transform.AddMaterialGroupByLevelDataTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.transform.AddMaterialGroupLevelTotalDataTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.transform.AddMaterialGroupTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.transform.AddTransceiverColumnTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.transform.BeginInBeginNoinDataxTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.transform.BeginOutBeginNoinDataxTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.transform.CalculateEndDataTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.transform.DisplaySettingFilterTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.transform.FilterCostPeriodsDataxTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.transform.ResultDataTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.transform.StockCostGatherDataXTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;

public class StockCostGatherReportHandle implements IReportDataHandle {
    /**
     * Business entities treated as special bills. When the user picks receiver/sender types or
     * special bills, cost records from these entities are kept out of the ordinary cost record
     * blocks; only the explicitly selected special bills come back, in a separate block.
     */
    private static final List<String> SPBILLS = Arrays.asList("im_adjustbill", "im_assembbill", "im_locationtransfer", "im_disassemblebill");
    private static final String MGID_FIELD = "mgid";
    /**
     * Set by setupCtx and read by every other hook; if another hook ran before setupCtx, this
     * would be null and the first access would throw.
     */
    private StockCostGatherRptParam reportParam;

    /**
     * Captions for the column groups and value columns, filled once by the instance initializer
     * below.
     */
    private LocaleString locale_periodBegin;
    private LocaleString locale_periodIn;
    private LocaleString locale_periodOut;
    private LocaleString locale_periodEnd;
    private LocaleString locale_qty;
    private LocaleString locale_price;
    private LocaleString locale_amount;
    /**
     * Shared by every column this handler builds, so all value and material group columns get the
     * same display width.
     */
    private static final LocaleString width=new LocaleString("100px");
    private LocaleString locale_assistProperty;
    private LocaleString local_baseUnit;

    /**
     * Each getter loads one caption by key from the fi-cal-report resource group, with the Chinese
     * text as the fallback; they run only from the initializer, so the captions reflect the
     * language in effect when the handler is created.
     */
    private String getLocale_periodBegin(){
        return ResManager.loadKDString("期初", "StockGatherRptQueryPlugin_57", "fi-cal-report",new Object[0]);
    }
    private String getLocale_periodIn(){
        return ResManager.loadKDString("收入", "StockGatherRptQueryPlugin_58", "fi-cal-report",new Object[0]);
    }
    private String getLocale_periodOut(){
        return ResManager.loadKDString("发出", "StockGatherRptQueryPlugin_59", "fi-cal-report",new Object[0]);
    }
    private String getLocale_periodEnd(){
        return ResManager.loadKDString("期末", "StockGatherRptQueryPlugin_60", "fi-cal-report",new Object[0]);
    }

    private String getLocale_qty(){

        return ResManager.loadKDString("数量", "StockGatherRptQueryPlugin_25", "fi-cal-report",new Object[0]);
    }

    private String getLocale_price(){

        return ResManager.loadKDString("单价", "StockGatherRptQueryPlugin_26", "fi-cal-report",new Object[0]);

    }

    private String getLocale_amount(){

        return ResManager.loadKDString("金额", "StockGatherRptQueryPlugin_27", "fi-cal-report",new Object[0]);

    }

    private String getLocale_assistProperty() {
        return ResManager.loadKDString("辅助属性", "StockGatherRptQueryPlugin_11", "fi-cal-report", new Object[0]);
    }

    private String getLocal_baseUnit(){
        return ResManager.loadKDString("基本单位", "SalesEstimateDetailRptQueryPlugin_7", "fi-cal-report", new Object[0]);
    }

    {
        // Runs before any constructor body, so every captions field is set before any hook can use
        // it in buildShowColumn or createDecimalColumn.
        this.locale_periodBegin=new LocaleString(getLocale_periodBegin());
        this.locale_periodIn=new LocaleString(getLocale_periodIn());
        this.locale_periodOut=new LocaleString(getLocale_periodOut());
        this.locale_periodEnd=new LocaleString(getLocale_periodEnd());
        this.locale_qty=new LocaleString(getLocale_qty());
        this.locale_price=new LocaleString(getLocale_price());
        this.locale_amount=new LocaleString(getLocale_amount());
        this.locale_assistProperty=new LocaleString(getLocale_assistProperty());
        this.local_baseUnit=new LocaleString(getLocal_baseUnit());

    }



    @Override
    public void setupCtx(final ReportDataCtx ctx) {
        // The parameter is looked up by its class name; all later hooks depend on this assignment.
        this.reportParam = (StockCostGatherRptParam)ctx.getParam(StockCostGatherRptParam.class.getName());
        // Material group columns are hidden only if the parameter asks for that and the user has
        // not picked a "group" column. A picked "group" column overrides the hide setting.
        boolean notShowMaterialGroup = this.reportParam.isNotShowMaterialGroup() && !BplatReportUtil.hasGroupByName(ctx.getShowKeyCols(), "group");
        this.reportParam.setNotShowMaterialGroup(notShowMaterialGroup);
        // Both flags must be settled before addDefaultGroupField, which reads them to decide
        // whether to add "group". Checking the key columns here also has to come before that call,
        // since the call may add "group" itself.
        this.reportParam.setHasMaterialGroup(BplatReportUtil.hasGroupByName(ctx.getShowKeyCols(), "group"));
        this.addDefaultGroupField(ctx);
        // Disables block entity display for this report.
        ctx.setShowBlockEntity(false);
        // Keeps filters already placed on the context and adds this report's fixed filter after
        // them; when there are none, the list from getFixedFilter becomes the context's list.
        List<QFilter> fixedFs = ctx.getFixedFs();
        if (null == fixedFs) {
            ctx.setFixedFs(this.getFixedFilter());
        }
        else {
            fixedFs.addAll(this.getFixedFilter());
        }
    }

    private void addDefaultGroupField(final ReportDataCtx ctx) {
        // These keys are added to every grouping. Quantity columns take their unit from baseunit
        // and price/amount columns take their currency from currencyid, so those fields must
        // survive grouping. qtyprecision is added here but is dropped from the shown columns in
        // buildShowColumn.
        ctx.getShowKeyCols().add("baseunit");
        ctx.getShowKeyCols().add("currencyid");
        ctx.getShowKeyCols().add("materialnum");
        ctx.getShowKeyCols().add("materialmodel");
        ctx.getShowKeyCols().add("qtyprecision");
        final boolean notShowMaterialGroup = this.reportParam.isNotShowMaterialGroup();
        final boolean hasMaterialGroup = this.reportParam.isHasMaterialGroup();
        // "group" is added only when neither flag is set. Example: hide setting false and no
        // "group" picked gives both flags false, so "group" is added. If the user picked "group",
        // hasMaterialGroup is true and the column is not added a second time.
        if (!notShowMaterialGroup && !hasMaterialGroup) {
            ctx.getShowKeyCols().add("group");
        }
    }

    private List<QFilter> getFixedFilter() {
        final List<QFilter> fs = new ArrayList<QFilter>();
        // Returns a one-element list holding the shared query filter built from the parameter,
        // called with true.
        fs.add(StockCostGatherQueryHelper.getFilter(this.reportParam, true));
        return fs;
    }

    @Override
    public void modifyBlocks(final List<SrcBlockConf> blockCollector, final ReportDataCtx ctx) {
        // Starts an empty list and later replaces the context's block list with it. Blocks whose
        // entity matches none of the cases below are never added, so they drop out of the report.
        final List<SrcBlockConf> resultSrcBlockConf = new ArrayList<SrcBlockConf>();
        // Picks which balance entity is used: cal_bal when true, cal_balance when false; the other
        // one is discarded.
        final boolean isNewBalance = this.reportParam.isNewBalance();
        final Set<Long> costaccountIdSet = this.reportParam.getCostaccountIdSet();
        // The period lookup uses only the first cost account in the set's iteration order, or 0
        // when the set is empty, even though the record filters below use the whole set.
        long costaccountId = (long)costaccountIdSet.stream().findFirst().orElse(0L);
        final DynamicObject periodDyc = StockCostGatherQueryHelper.getYearPeriodByDate(costaccountId, this.reportParam.getStartdate());
        final Date periodBeginDate = (periodDyc == null) ? null : periodDyc.getDate("begindate");
        // Encodes the accounting period as periodyear*100 + periodnumber, so period 7 of year Y
        // becomes Y*100+7 and periods compare in time order as plain integers. If no period is
        // found for the start date it falls back to 1, and periodBeginDate stays null, which
        // removes the lower bookdate bound below.
        final int yearPeriod = (periodDyc == null) ? 1 : (periodDyc.getInt("periodyear") * 100 + periodDyc.getInt("periodnumber"));
        final Date endDate = this.reportParam.getEnddate();
        // Matches balance rows whose range starts in an earlier period and runs to at least the
        // start period, i.e. balances still in force at the start of the report. With the fallback
        // 1 it matches rows with period < 1 and endperiod >= 1.
        QFilter periodf = new QFilter("period", "<", yearPeriod);
        periodf.and(new QFilter("endperiod", ">=", yearPeriod));
        DynamicObjectCollection receiverColl = this.reportParam.getShowReceiver();
        Set<Long> recSedTypes = new HashSet<Long>(16);
        // Collects the ids of the receiver/sender types chosen in the parameter; an empty or null
        // collection leaves the set empty.
        if (receiverColl != null && receiverColl.size() != 0) {
            for (DynamicObject receiver : receiverColl) {
                recSedTypes.add(receiver.getDynamicObject("fbasedataid").getLong("id"));
            }
        }
        // Special bill entity sets for the issue side and the receipt side. Whether any of these
        // or recSedTypes is non-empty decides, in each case below, whether special-bill splitting
        // or skipping applies.
        final Set<String> sedSpBills = this.reportParam.getSedSpBills();
        final Set<String> recSpBills = this.reportParam.getRecSpBills();
        for (final SrcBlockConf srcBlockConf : blockCollector) {
            final String srcEntity = srcBlockConf.getSrcEntity();
            switch (srcEntity) {
                case "cal_balance": {
                    // Old balance mode keeps cal_balance with the start-period filter; allowing
                    // unmatched rows lets balance-only rows appear without matching cost records.
                    if (!isNewBalance) {
                        srcBlockConf.setDataFs(periodf);
                        srcBlockConf.setAllowNotMatch(true);
                        resultSrcBlockConf.add(srcBlockConf);
                    }
                    continue;
                }
                case "cal_bal": {
                    // In new balance mode cal_bal gets the same period filter, extra balance
                    // dimension columns and the report's own data transform.
                    if (!isNewBalance) {
                        continue;
                    }
                    srcBlockConf.setDataFs(periodf);
                    NewReportDataHelper.addNewBalDimCols(ctx, srcBlockConf, this.reportParam);
                    final List<IDataXTransform> calBalDataTransform = srcBlockConf.getDataTransform();
                    calBalDataTransform.add(new StockCostGatherDataXTransform(ctx, this.reportParam, srcEntity));
                    srcBlockConf.setAllowNotMatch(true);
                    resultSrcBlockConf.add(srcBlockConf);
                    continue;
                }
                case "cal_costrecord": {
                    // Maps the tar* report columns onto cost record fields. Each map is fetched,
                    // changed and set back, in both the short and the full source map.
                    // tarinvscheme reads its own field in the short map but invscheme in the full
                    // map.
                    Map<String, String> srcCRColMap = srcBlockConf.getRepoColSrcColMap();
                    srcCRColMap.put("tartranstype", "transtype");
                    srcBlockConf.setRepoColSrcColMap(srcCRColMap);
                    Map<String, String> repoCRColFullSrcColMap = srcBlockConf.getRepoColFullSrcColMap();
                    repoCRColFullSrcColMap.put("tartranstype", "transtype");
                    srcBlockConf.setRepoColFullSrcColMap(repoCRColFullSrcColMap);
                    srcCRColMap = srcBlockConf.getRepoColSrcColMap();
                    srcCRColMap.put("tarbiztype", "biztype");
                    srcBlockConf.setRepoColSrcColMap(srcCRColMap);
                    repoCRColFullSrcColMap = srcBlockConf.getRepoColFullSrcColMap();
                    repoCRColFullSrcColMap.put("tarbiztype", "biztype");
                    srcBlockConf.setRepoColFullSrcColMap(repoCRColFullSrcColMap);
                    srcCRColMap = srcBlockConf.getRepoColSrcColMap();
                    srcCRColMap.put("tarbizentityobject", "bizentityobject");
                    srcBlockConf.setRepoColSrcColMap(srcCRColMap);
                    repoCRColFullSrcColMap = srcBlockConf.getRepoColFullSrcColMap();
                    repoCRColFullSrcColMap.put("tarbizentityobject", "bizentityobject");
                    srcBlockConf.setRepoColFullSrcColMap(repoCRColFullSrcColMap);
                    srcCRColMap = srcBlockConf.getRepoColSrcColMap();
                    srcCRColMap.put("tarinvscheme", "tarinvscheme");
                    srcBlockConf.setRepoColSrcColMap(srcCRColMap);
                    repoCRColFullSrcColMap = srcBlockConf.getRepoColFullSrcColMap();
                    repoCRColFullSrcColMap.put("tarinvscheme", "invscheme");
                    srcBlockConf.setRepoColFullSrcColMap(repoCRColFullSrcColMap);
                    // Builds separate blocks for inbound and outbound cost records, so each
                    // direction gets its own filter and, when special bills are selected, its own
                    // special bill list.
                    final String[] calBillTypes = { "IN", "OUT" };
                    for (final String calBillType : calBillTypes) {
                        // Common rules for both directions: not split-created, not an initial
                        // bill, bill status C, in the selected cost accounts, booked between the
                        // start period's begin date and the end date.
                        QFilter filter1 = new QFilter("issplitcreate", "=", false);
                        filter1.and(new QFilter("isinitbill", "=", false));
                        // Without a found period there is no lower bound, so every record up to
                        // the end date is included.
                        if (periodBeginDate != null) {
                            filter1.and(new QFilter("bookdate", ">=", periodBeginDate));
                        }
                        filter1.and(new QFilter("bookdate", "<=", endDate));
                        filter1.and(new QFilter("calbilltype", "=", calBillType));
                        filter1.and(new QFilter("costaccount", "in", costaccountIdSet));
                        filter1.and("billstatus", "=", "C");
                        // Business types marked as not updating the balance are left out; an empty
                        // set adds no condition.
                        Set<Long> notUpdBalBizTypes = this.reportParam.getNotUpdBalBizTypes();
                        if (!notUpdBalBizTypes.isEmpty()) {
                            filter1.and("biztype", "not in", notUpdBalBizTypes);
                        }
                        final boolean isRec = calBillType.equals("IN");
                        // With any receiver/sender or special bill selection, ordinary records are
                        // limited to the chosen transceiver types of their inventory scheme.
                        if (recSedTypes.size() > 0 || recSpBills.size() > 0 || sedSpBills.size() > 0) {
                            filter1.and(new QFilter("invscheme.transceivertype", "in", recSedTypes));
                        }
                        // A new block copies the source block's default values, column maps,
                        // entity and type, then gets its own filter and transform, so the two
                        // directions do not share one filter.
                        final SrcBlockConf spBillsBlockConf = new SrcBlockConf();
                        spBillsBlockConf.setDefVals(srcBlockConf.getDefVals());
                        spBillsBlockConf.setRepoColFullSrcColMap(srcBlockConf.getRepoColFullSrcColMap());
                        spBillsBlockConf.setRepoColSrcColMap(srcBlockConf.getRepoColSrcColMap());
                        spBillsBlockConf.setSrcEntity(srcBlockConf.getSrcEntity());
                        spBillsBlockConf.setType(srcBlockConf.getType());
                        // "1=1" matches everything, so without a selection the block keeps all
                        // cost records that pass filter1. With a selection the base becomes
                        // "entity not in SPBILLS", removing special bills from this block.
                        QFilter q = QFilter.of("1=1", new Object[0]);
                        if (recSedTypes.size() > 0 || recSpBills.size() > 0 || sedSpBills.size() > 0) {
                            q = new QFilter("bizentityobject.id", "not in", SPBILLS);
                        }
                        q.and(filter1);
                        spBillsBlockConf.setDataFs(q);
                        final List<IDataXTransform> dataTransform = spBillsBlockConf.getDataTransform();
                        dataTransform.add(new StockCostGatherDataXTransform(ctx, this.reportParam, srcEntity));
                        spBillsBlockConf.setAllowNotMatch(true);
                        resultSrcBlockConf.add(spBillsBlockConf);
                        // With a selection, each direction gets a second block that brings back
                        // only the selected special bills: recSpBills for IN and sedSpBills for
                        // OUT. Example: no selection gives 2 cost record blocks in total, a
                        // selection gives 4.
                        if (recSedTypes.size() > 0 || recSpBills.size() > 0 || sedSpBills.size() > 0) {
                            final SrcBlockConf spBillsBlockConf2 = new SrcBlockConf();
                            spBillsBlockConf2.setDefVals(srcBlockConf.getDefVals());
                            spBillsBlockConf2.setRepoColFullSrcColMap(srcBlockConf.getRepoColFullSrcColMap());
                            spBillsBlockConf2.setRepoColSrcColMap(srcBlockConf.getRepoColSrcColMap());
                            spBillsBlockConf2.setSrcEntity(srcBlockConf.getSrcEntity());
                            spBillsBlockConf2.setType(srcBlockConf.getType());
                            QFilter q2;
                            if (isRec) {
                                q2 = new QFilter("bizentityobject.id", "in", recSpBills);
                            }
                            else {
                                q2 = new QFilter("bizentityobject.id", "in", sedSpBills);
                            }
                            // Same common rules as filter1, but without the transceiver type
                            // condition, so selected special bills are kept whatever their
                            // inventory scheme's type.
                            QFilter filter2 = new QFilter("issplitcreate", "=", false);
                            filter2.and(new QFilter("isinitbill", "=", false));
                            if (periodBeginDate != null) {
                                filter2.and(new QFilter("bookdate", ">=", periodBeginDate));
                            }
                            filter2.and(new QFilter("bookdate", "<=", endDate));
                            filter2.and(new QFilter("calbilltype", "=", calBillType));
                            filter2.and(new QFilter("costaccount", "in", costaccountIdSet));
                            filter2.and("billstatus", "=", "C");
                            if (!notUpdBalBizTypes.isEmpty()) {
                                filter2.and("biztype", "not in", notUpdBalBizTypes);
                            }
                            q2.and(filter2);
                            spBillsBlockConf2.setDataFs(q2);
                            final List<IDataXTransform> dataTransform2 = spBillsBlockConf2.getDataTransform();
                            dataTransform2.add(new StockCostGatherDataXTransform(ctx, this.reportParam, srcEntity));
                            spBillsBlockConf2.setAllowNotMatch(true);
                            resultSrcBlockConf.add(spBillsBlockConf2);
                        }
                    }
                    // The extra blocks below run only when the multi-period option is on and the
                    // range string contains "A" or "B". Example: "AB" makes the transtype set {A,
                    // B}, while "A" makes it {A}.
                    boolean mulbeginconoutnoindata = this.reportParam.isMulbeginconoutnoindata();
                    final String mulnojoinsumrange = this.reportParam.getMulnojoinsumrange();
                    if (StringUtils.isNotEmpty(mulnojoinsumrange) && mulbeginconoutnoindata && (mulnojoinsumrange.contains("A") || mulnojoinsumrange.contains("B"))) {
                        Set<String> transtypeSet = new HashSet<String>(16);
                        if (mulnojoinsumrange.contains("A")) {
                            transtypeSet.add("A");
                        }
                        if (mulnojoinsumrange.contains("B")) {
                            transtypeSet.add("B");
                        }
                        final SrcBlockConf beginInblockConf = new SrcBlockConf();
                        beginInblockConf.setDefVals(srcBlockConf.getDefVals());
                        beginInblockConf.setRepoColFullSrcColMap(srcBlockConf.getRepoColFullSrcColMap());
                        beginInblockConf.setRepoColSrcColMap(srcBlockConf.getRepoColSrcColMap());
                        beginInblockConf.setSrcEntity(srcBlockConf.getSrcEntity());
                        beginInblockConf.setType(srcBlockConf.getType());
                        // These records are booked before the report start date, unlike the period
                        // blocks above, and come only from the three transfer bill entities.
                        QFilter commonBeginInFilter = new QFilter("bookdate", "<", this.reportParam.getStartdate());
                        commonBeginInFilter.and("issplitcreate", "=", Boolean.FALSE);
                        commonBeginInFilter.and("isinitbill", "=", Boolean.FALSE);
                        commonBeginInFilter.and("billstatus", "=", "C");
                        Set<String> bizbillstrSet = new HashSet<String>(16);
                        bizbillstrSet.add("im_transdirbill");
                        bizbillstrSet.add("im_transoutbill");
                        bizbillstrSet.add("im_transinbill");
                        commonBeginInFilter.and("bizentityobject", "in", bizbillstrSet);
                        commonBeginInFilter.and("calbilltype", "=", "IN");
                        // Limits the records to the chosen business types only when that set is
                        // non-null and non-empty; otherwise every business type passes, except
                        // those excluded just below.
                        Set<Long> mulnosumbiztypeIdSet = this.reportParam.getMulnosumbiztypeIdSet();
                        if (mulnosumbiztypeIdSet != null && mulnosumbiztypeIdSet.size() > 0) {
                            commonBeginInFilter.and("biztype", "in", mulnosumbiztypeIdSet);
                        }
                        if (!transtypeSet.isEmpty()) {
                            commonBeginInFilter.and("transtype", "in", transtypeSet);
                        }
                        Set<Long> notUpdBalBizTypes = this.reportParam.getNotUpdBalBizTypes();
                        if (!notUpdBalBizTypes.isEmpty()) {
                            commonBeginInFilter.and("biztype", "not in", notUpdBalBizTypes);
                        }
                        beginInblockConf.setDataFs(commonBeginInFilter);
                        final List<IDataXTransform> dataXTransformsBeginIn = beginInblockConf.getDataTransform();
                        // The transform is added only when the block returns a non-null transform
                        // list.
                        if (dataXTransformsBeginIn != null) {
                            dataXTransformsBeginIn.add(new BeginInBeginNoinDataxTransform());
                        }
                        beginInblockConf.setAllowNotMatch(true);
                        resultSrcBlockConf.add(beginInblockConf);

                        // Mirror of the block above for outbound records; it uses the same
                        // transfer bill entities, business type and transtype sets but calbilltype
                        // OUT and a different transform.
                        final SrcBlockConf beginOutblockConf = new SrcBlockConf();
                        beginOutblockConf.setDefVals(srcBlockConf.getDefVals());
                        beginOutblockConf.setRepoColFullSrcColMap(srcBlockConf.getRepoColFullSrcColMap());
                        beginOutblockConf.setRepoColSrcColMap(srcBlockConf.getRepoColSrcColMap());
                        beginOutblockConf.setSrcEntity(srcBlockConf.getSrcEntity());
                        beginOutblockConf.setType(srcBlockConf.getType());
                        QFilter commonBeginOutFilter = new QFilter("bookdate", "<", this.reportParam.getStartdate());
                        commonBeginOutFilter.and("issplitcreate", "=", Boolean.FALSE);
                        commonBeginOutFilter.and("isinitbill", "=", Boolean.FALSE);
                        commonBeginOutFilter.and("billstatus", "=", "C");
                        bizbillstrSet.add("im_transdirbill");
                        bizbillstrSet.add("im_transoutbill");
                        bizbillstrSet.add("im_transinbill");
                        commonBeginOutFilter.and("bizentityobject", "in", bizbillstrSet);
                        commonBeginOutFilter.and("calbilltype", "=", "OUT");
                        if (mulnosumbiztypeIdSet != null && mulnosumbiztypeIdSet.size() > 0) {
                            commonBeginOutFilter.and("biztype", "in", mulnosumbiztypeIdSet);
                        }
                        if (!transtypeSet.isEmpty()) {
                            commonBeginOutFilter.and("transtype", "in", transtypeSet);
                        }
                        if (!notUpdBalBizTypes.isEmpty()) {
                            commonBeginOutFilter.and("biztype", "not in", notUpdBalBizTypes);
                        }
                        beginOutblockConf.setDataFs(commonBeginOutFilter);
                        final List<IDataXTransform> dataXTransformsBeginOut = beginOutblockConf.getDataTransform();
                        if (dataXTransformsBeginOut != null) {
                            dataXTransformsBeginOut.add(new BeginOutBeginNoinDataxTransform());
                        }
                        beginOutblockConf.setAllowNotMatch(true);
                        resultSrcBlockConf.add(beginOutblockConf);
                    }
                    continue;
                }
                case "cal_costadjustbill": {
                    // When any receiver/sender or special bill selection exists, cost adjustment
                    // bills are used only if cal_costadjustbill is among the selected receipt
                    // special bills; otherwise the whole entity is skipped.
                    final boolean showRecSedTypeOrSpBills = recSedTypes.size() > 0 || recSpBills.size() > 0 || sedSpBills.size() > 0;
                    final boolean showCostAdjBillRecSp = showRecSedTypeOrSpBills && recSpBills.contains("cal_costadjustbill");
                    if (showRecSedTypeOrSpBills && !showCostAdjBillRecSp) {
                        continue;
                    }
                    // Storage organisations restrict entry rows only when at least one is chosen;
                    // an empty selection adds no condition.
                    final DynamicObjectCollection storageOrgs = this.reportParam.getStorageOrg();
                    final Set<Long> storageOrgSet = new HashSet<Long>(16);
                    if (storageOrgs != null && !storageOrgs.isEmpty()) {
                        for (DynamicObject storageOrg : storageOrgs) {
                            storageOrgSet.add(storageOrg.getDynamicObject("fbasedataid").getLong("id"));
                        }
                    }
                    // One block is built per business type, A and B, each with an otherwise
                    // identical filter.
                    final String[] costAdjustCalBillTypes = { "A", "B" };
                    for (final String calBillType : costAdjustCalBillTypes) {
                        QFilter filter1 = new QFilter("biztype", "=", calBillType);
                        filter1.and(new QFilter("billstatus", "=", BillStatus.C));
                        filter1.and(new QFilter("costaccount", "in", costaccountIdSet));
                        if (!storageOrgSet.isEmpty()) {
                            filter1.and(new QFilter("entryentity.storageorgunit", "in", storageOrgSet));
                        }
                        // Standard cost entries count unless their difference type is actual cost
                        // or they were created by standard change or bill sync; non-standard
                        // entries count only when the difference type is actual cost. The two
                        // branches are joined with OR.
                        final QFilter standf = new QFilter("entryentity.accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());
                        standf.and(new QFilter("difftype", "<>", CostAdjustBillDiffTypeEnum.ACT_COST.getValue()));
                        standf.and(new QFilter("createtype", "<>", CostAdjustBilCreateTypeEnum.STAND_CHANGE.getValue()));
                        standf.and(new QFilter("createtype", "<>", CostAdjustBilCreateTypeEnum.BILL_SYNC.getValue()));
                        final QFilter notStandf = new QFilter("entryentity.accounttype", "<>", AccountTypeEnum.STANDARDCOST.getValue());
                        notStandf.and(new QFilter("difftype", "=", CostAdjustBillDiffTypeEnum.ACT_COST.getValue()));
                        filter1.and(standf.or(notStandf));
                        if (periodBeginDate != null) {
                            filter1.and(new QFilter("bookdate", ">=", periodBeginDate));
                        }
                        filter1.and(new QFilter("bookdate", "<=", endDate));
                        // Only bills flagged to update cost are read.
                        filter1.and("isupdatecost", "=", "1");
                        // invscheme and tstype are read from the entry's inventory scheme and its
                        // transceiver type. The same entries are put again on each loop pass with
                        // the same values, so repeating them changes nothing.
                        final Map<String, String> srcColMap = srcBlockConf.getRepoColSrcColMap();
                        srcColMap.put("invscheme", "invscheme");
                        srcColMap.put("tstype", "tstype");
                        srcBlockConf.setRepoColSrcColMap(srcColMap);
                        final Map<String, String> repoColFullSrcColMap = srcBlockConf.getRepoColFullSrcColMap();
                        repoColFullSrcColMap.put("invscheme", "entryentity.invscheme");
                        repoColFullSrcColMap.put("tstype", "entryentity.invscheme.transceivertype");
                        srcBlockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
                        // Each business type gets a new block copied from the source block's
                        // settings with its own filter and transform.
                        final SrcBlockConf blockConf = new SrcBlockConf();
                        blockConf.setDefVals(srcBlockConf.getDefVals());
                        blockConf.setRepoColFullSrcColMap(srcBlockConf.getRepoColFullSrcColMap());
                        blockConf.setRepoColSrcColMap(srcBlockConf.getRepoColSrcColMap());
                        blockConf.setSrcEntity(srcBlockConf.getSrcEntity());
                        blockConf.setType(srcBlockConf.getType());
                        blockConf.setDataFs(filter1);
                        final List<IDataXTransform> dataTransform = blockConf.getDataTransform();
                        dataTransform.add(new StockCostGatherDataXTransform(ctx, this.reportParam, srcEntity));
                        blockConf.setAllowNotMatch(true);
                        resultSrcBlockConf.add(blockConf);
                    }
                    continue;
                }
                case "cal_stdcostdiffbill": {
                    // Same skip rule as cost adjustment bills, but keyed on cal_stdcostdiffbill
                    // being among the receipt special bills.
                    final boolean showRecSedTypeOrSpBillsStdDiff = recSedTypes.size() > 0 || recSpBills.size() > 0 || sedSpBills.size() > 0;
                    final boolean showCostAdjBillRecSpStdDiff = showRecSedTypeOrSpBillsStdDiff && recSpBills.contains("cal_stdcostdiffbill");
                    if (showRecSedTypeOrSpBillsStdDiff && !showCostAdjBillRecSpStdDiff) {
                        continue;
                    }
                    final DynamicObjectCollection storageOrgs = this.reportParam.getStorageOrg();
                    final Set<Long> storageOrgSet = new HashSet<Long>(16);
                    if (storageOrgs != null && !storageOrgs.isEmpty()) {
                        for (DynamicObject storageOrg : storageOrgs) {
                            storageOrgSet.add(storageOrg.getDynamicObject("fbasedataid").getLong("id"));
                        }
                    }
                    final String[] costAdjustCalBillTypes = { "A", "B" };
                    for (final String calBillType : costAdjustCalBillTypes) {
                        QFilter filter1 = new QFilter("biztype", "=", calBillType);
                        filter1.and(new QFilter("billstatus", "=", BillStatus.C));
                        filter1.and(new QFilter("costaccount", "in", costaccountIdSet));
                        if (!storageOrgSet.isEmpty()) {
                            filter1.and(new QFilter("entryentity.storageorgunit", "in", storageOrgSet));
                        }
                        // Unlike cost adjustment bills, only standard cost entries are read,
                        // excluding those created by standard change; there is no difference type
                        // condition.
                        final QFilter standf = new QFilter("entryentity.accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());
                        standf.and(new QFilter("createtype", "<>", CostAdjustBilCreateTypeEnum.STAND_CHANGE.getValue()));
                        filter1.and(standf);
                        if (periodBeginDate != null) {
                            filter1.and(new QFilter("bookdate", ">=", periodBeginDate));
                        }
                        filter1.and(new QFilter("bookdate", "<=", endDate));
                        filter1.and("isupdatecost", "=", "1");
                        // Same column mapping as for cost adjustment bills, applied again on each
                        // loop pass.
                        final Map<String, String> srcColMap = srcBlockConf.getRepoColSrcColMap();
                        srcColMap.put("invscheme", "invscheme");
                        srcColMap.put("tstype", "tstype");
                        srcBlockConf.setRepoColSrcColMap(srcColMap);
                        final Map<String, String> repoColFullSrcColMap = srcBlockConf.getRepoColFullSrcColMap();
                        repoColFullSrcColMap.put("invscheme", "entryentity.invscheme");
                        repoColFullSrcColMap.put("tstype", "entryentity.invscheme.transceivertype");
                        srcBlockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
                        final SrcBlockConf blockConf = new SrcBlockConf();
                        blockConf.setDefVals(srcBlockConf.getDefVals());
                        blockConf.setRepoColFullSrcColMap(srcBlockConf.getRepoColFullSrcColMap());
                        blockConf.setRepoColSrcColMap(srcBlockConf.getRepoColSrcColMap());
                        blockConf.setSrcEntity(srcBlockConf.getSrcEntity());
                        blockConf.setType(srcBlockConf.getType());
                        blockConf.setDataFs(filter1);
                        final List<IDataXTransform> dataTransform = blockConf.getDataTransform();
                        dataTransform.add(new StockCostGatherDataXTransform(ctx, this.reportParam, srcEntity));
                        blockConf.setAllowNotMatch(true);
                        resultSrcBlockConf.add(blockConf);
                    }
                    continue;
                }
            }
        }
        // The rebuilt list replaces the blocks in the report configuration, so only the blocks
        // added above are queried.
        ctx.getReportConf().setSrcBlockConf(resultSrcBlockConf);
    }

    @Override
    public void transFormAfterUnion(final List<IDataXTransform> transCollector, final ReportDataCtx ctx) {
        // Registered in this order and applied to the combined rows of all blocks, before
        // grouping.
        transCollector.add(new AddMaterialGroupTransform(ctx));
        transCollector.add(new AddTransceiverColumnTransform(ctx));
        transCollector.add(new FilterCostPeriodsDataxTransform(reportParam));
    }

    @Override
    public void beforeGroupData(final ReportDataCtx ctx) {
        // Groups by the shown key columns, which include the defaults added in setupCtx, and sums
        // the shown quantity columns.
        ctx.setGroupPlans(new GroupPlan(ctx.getShowKeyCols(), ctx.getShowQtyCols()));
    }

    @Override
    public void transFormAfterGroup(final List<IDataXTransform> transCollector, final ReportDataCtx ctx) {
        // Applied to the grouped rows, in this order.
        transCollector.add(new CalculateEndDataTransform(ctx));
        transCollector.add(new DisplaySettingFilterTransform(ctx));
    }

    @Override
    public void transformResult(final List<IDataTransform> transCollector, final ReportDataCtx ctx) {
        // When material group columns are shown without the other flag from
        // StockCostGatherQueryHelper, rows are arranged by material group level with subtotal and
        // total captions; otherwise the plain result transform is used.
        final boolean hasMaterialGroup = this.reportParam.isHasMaterialGroup();
        if (hasMaterialGroup && !StockCostGatherQueryHelper.hasMaterialGroupOtherFlag(ctx.getShowKeyCols())) {
            transCollector.add(new AddMaterialGroupByLevelDataTransform(this.reportParam));
            final String lesstotalName = ResManager.loadKDString("小计", "StockGatherRptQueryPlugin_29", "fi-cal-report", new Object[0]);
            final String totalName = ResManager.loadKDString("合计", "StockGatherRptQueryPlugin_45", "fi-cal-report", new Object[0]);
            transCollector.add(new AddMaterialGroupLevelTotalDataTransform(this.reportParam, ctx.getShowKeyCols(), lesstotalName, totalName));
        }
        else {
            transCollector.add(new ResultDataTransform(ctx));
        }
        // Added on both paths, after the layout transform chosen above.
        transCollector.add(new ToCalTotalDataCountDataTransform(this.reportParam, "calorg"));
        // Called after all result transforms are registered, as the last step of this hook.
        this.reportParam.closeMaterialCategory();
    }

    @Override
    public void handleBigtableCols(final Set<String> repoColFilter, final ReportDataCtx ctx) {
        // Columns the big table query must return beyond the shown ones, because the filters and
        // transforms in this handler use them.
        repoColFilter.add("adjustamt");
        repoColFilter.add("baseqty");
        repoColFilter.add("standardcost");
        repoColFilter.add("actualcost");
        repoColFilter.add("calbilltype");
        repoColFilter.add("recorsed");
        repoColFilter.add("accounttype");
        repoColFilter.add("biztype");
        repoColFilter.add("bookdate");
        repoColFilter.add("entityid");
        repoColFilter.add("tstype");
        repoColFilter.add("costadjusttype");
        repoColFilter.add("invstatus");
        repoColFilter.add("invtype");
        repoColFilter.add("mversion");
        // Adds every big table column whose calc type is "A".
        final Set<String> allKeyCols = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "A".equals(((BigTableColConf)colConf).getCalType()));
        repoColFilter.addAll(allKeyCols);
        // Needed by the tar* mappings set on the cost record blocks in modifyBlocks.
        repoColFilter.add("tartranstype");
        repoColFilter.add("tarbiztype");
        repoColFilter.add("tarbizentityobject");
        repoColFilter.add("tarinvscheme");
        // Adds the extra balance dimensions named by the parameter.
        repoColFilter.addAll(this.reportParam.getOtherBalDims());
    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(final List<AbstractReportColumn> cols, final ReportDataCtx ctx) {
        // Uses the same condition as transformResult, so level columns exist exactly when the
        // level-based transforms fill them.
        if (this.reportParam.isHasMaterialGroup() && !StockCostGatherQueryHelper.hasMaterialGroupOtherFlag(ctx.getShowKeyCols())) {
            final int hierarchylevel = this.reportParam.getHierarchylevel();
            // Adds a code and a name column per level. Example: hierarchylevel 2 appends mgid1,
            // mgname1, mgid2, mgname2 to cols; none of these keys has a period prefix, so the loop
            // below moves them into the plain part of the result.
            for (int i = 1; i <= hierarchylevel; i++) {
                final ReportColumn materialGroupId = new ReportColumn();
                final String msg = String.format(ResManager.loadKDString("%1$s级物料分类编码", "StockGatherRptQueryPlugin_50", "fi-cal-report", new Object[0]), i);
                LocaleString locale_materialGroupNum = new LocaleString(msg);
                materialGroupId.setCaption(locale_materialGroupNum);
                materialGroupId.setWidth(width);
                // The level code column is base data on bd_materialgroup, shown by number.
                materialGroupId.setFieldKey("mgid" + i);
                materialGroupId.setFieldType("basedata");
                materialGroupId.setEntityId("bd_materialgroup");
                materialGroupId.setDisplayProp("number");
                // The name column reads the name property of the base data in the matching mgid
                // column.
                final ReportColumn materialGroupName = ReportColumn.createBaseDataPropColumn("mgname" + i, "mgid" + i, "name");
                final String msg2 = String.format(ResManager.loadKDString("%1$s级物料分类名称", "StockGatherRptQueryPlugin_51", "fi-cal-report", new Object[0]), i);
                final LocaleString locale_materialGroupName = new LocaleString(msg2);
                materialGroupName.setCaption(locale_materialGroupName);
                materialGroupName.setWidth(width);
                cols.add(materialGroupId);
                cols.add(materialGroupName);
            }
        }
        // Columns are sorted into four period lists by key prefix; all other columns go straight
        // into the result in their input order.
        final List<AbstractReportColumn> resultcols = new ArrayList<AbstractReportColumn>(cols.size());
        final List<AbstractReportColumn> periodbegincols = new ArrayList<AbstractReportColumn>(16);
        final List<AbstractReportColumn> periodincols = new ArrayList<AbstractReportColumn>(16);
        final List<AbstractReportColumn> periodOutcols = new ArrayList<AbstractReportColumn>(16);
        final List<AbstractReportColumn> periodEndcols = new ArrayList<AbstractReportColumn>(16);
        // qtyprecision is kept as a grouping key in setupCtx but is never shown.
        final Set<String> unableShowFields = new HashSet<String>(16);
        unableShowFields.add("qtyprecision");
        // A hidden auxiliary property column always comes first in the result.
        final ReportColumn materialauxpty = new ReportColumn();
        materialauxpty.setCaption(this.locale_assistProperty);
        materialauxpty.setWidth(width);
        materialauxpty.setFieldKey("materialauxpty");
        materialauxpty.setFieldType("basedata");
        materialauxpty.setEntityId("bd_material");
        materialauxpty.setHide(true);
        resultcols.add(materialauxpty);
        for (final AbstractReportColumn col : cols) {
            // Precondition: every element of cols is a ReportColumn; any other kind of column
            // would make this cast throw.
            final ReportColumn reportCol = (ReportColumn) col;
            final String fieldKey = reportCol.getFieldKey();
            // Prefixes are tested as substrings anywhere in the key, in the order bgn_, rec_,
            // sed_, end_, so a key matching several goes to the first. Matched columns show zero
            // values rather than hiding them.
            if (fieldKey.contains("bgn_")) {
                reportCol.setZeroShow(false);
                reportCol.setNoDisplayScaleZero(false);
                periodbegincols.add(col);
            }
            else if (fieldKey.contains("rec_")) {
                reportCol.setZeroShow(false);
                reportCol.setNoDisplayScaleZero(false);
                periodincols.add(col);
            }
            else if (fieldKey.contains("sed_")) {
                reportCol.setZeroShow(false);
                reportCol.setNoDisplayScaleZero(false);
                periodOutcols.add(col);
            }
            else if (fieldKey.contains("end_")) {
                reportCol.setZeroShow(false);
                reportCol.setNoDisplayScaleZero(false);
                periodEndcols.add(col);
            }
            else {
                // Skipped columns do not appear in the result at all.
                if (unableShowFields.contains(fieldKey)) {
                    continue;
                }
                // The base unit column gets this report's own caption in place of its default one.
                if (fieldKey.equals("baseunit")) {
                    col.setCaption(this.local_baseUnit);
                }
                resultcols.add(col);
            }
        }
        // The opening and closing groups are always added, even with no children; the receipt and
        // issue groups depend on the display flags.
        final ReportColumnGroup begingroupCol = new ReportColumnGroup();
        begingroupCol.setCaption(this.locale_periodBegin);
        begingroupCol.setFieldKey("bgn_");
        cols.add(begingroupCol);
        for (final AbstractReportColumn beginCol : periodbegincols) {
            begingroupCol.getChildren().add(beginCol);
        }
        resultcols.add(begingroupCol);
        // When receipts are hidden, the rec_ columns are not placed anywhere, so they drop out of
        // the result.
        if (this.reportParam.isDisPlayIn()) {
            final ReportColumnGroup ingroupCol = new ReportColumnGroup();
            ingroupCol.setCaption(this.locale_periodIn);
            ingroupCol.setFieldKey("rec_");
            cols.add(ingroupCol);
            for (final AbstractReportColumn inCol : periodincols) {
                ingroupCol.getChildren().add(inCol);
            }
            resultcols.add(ingroupCol);
        }
        // After the receipt group, one column group per receipt entry, keyed "rec" plus the map
        // key and captioned with the map value.
        final Map<String, String> recs = this.reportParam.getRecs();
        for (final Map.Entry<String, String> entry : recs.entrySet()) {
            this.createDecimalColumn(resultcols, entry.getValue(), "rec" + entry.getKey());
        }
        // When issues are hidden, the sed_ columns are not placed anywhere, so they drop out of
        // the result.
        if (this.reportParam.isDisPlayOut()) {
            final ReportColumnGroup outgroupCol = new ReportColumnGroup();
            outgroupCol.setCaption(this.locale_periodOut);
            outgroupCol.setFieldKey("sed_");
            cols.add(outgroupCol);
            for (final AbstractReportColumn outCol : periodOutcols) {
                outgroupCol.getChildren().add(outCol);
            }
            resultcols.add(outgroupCol);
        }
        // One column group per send entry, keyed "sed" plus the map key.
        final Map<String, String> sends = this.reportParam.getSends();
        for (final Map.Entry<String, String> entry : sends.entrySet()) {
            this.createDecimalColumn(resultcols, entry.getValue(), "sed" + entry.getKey());
        }
        final ReportColumnGroup endgroupCol = new ReportColumnGroup();
        endgroupCol.setCaption(this.locale_periodEnd);
        endgroupCol.setFieldKey("end_");
        cols.add(endgroupCol);
        for (final AbstractReportColumn endCol : periodEndcols) {
            endgroupCol.getChildren().add(endCol);
        }
        resultcols.add(endgroupCol);
        // Resulting order: hidden auxiliary column, plain columns, opening group, receipt group
        // and per-receipt groups, issue group and per-send groups, closing group.
        return resultcols;
    }

    /**
     * Appends one column group whose child keys are fieldKey plus a suffix. Example: fieldKey
     * "reck1" produces reck1_qty, reck1_price and reck1_amount.
     */
    private void createDecimalColumn(final List<AbstractReportColumn> cols, final String name, final String fieldKey) {
        final LocaleString groupName = new LocaleString(name);
        final ReportColumnGroup groupCol = new ReportColumnGroup();
        groupCol.setCaption(groupName);
        groupCol.setFieldKey(fieldKey);
        // Keys containing cal_costadjustbill get only an amount column. Example:
        // "reccal_costadjustbill" produces only reccal_costadjustbill_amount.
        final boolean isCostAdj = fieldKey.contains("cal_costadjustbill");
        if (!isCostAdj) {
            final ReportColumn qty = new ReportColumn();
            qty.setCaption(this.locale_qty);
            qty.setWidth(width);
            // The quantity column takes its unit from the baseunit field, which is why setupCtx
            // keeps baseunit as a key column.
            qty.setFieldKey(fieldKey + "_qty");
            qty.setFieldType("qty");
            qty.setMeasureUnitField("baseunit");
            groupCol.getChildren().add(qty);
            final ReportColumn price = new ReportColumn();
            price.setCaption(this.locale_price);
            price.setWidth(width);
            price.setFieldKey(fieldKey + "_price");
            price.setFieldType("price");
            price.setCurrencyField("currencyid");
            groupCol.getChildren().add(price);
        }
        // The amount column is always added; like the price column, its currency comes from the
        // currencyid key column.
        final ReportColumn amount = new ReportColumn();
        amount.setCaption(this.locale_amount);
        amount.setWidth(width);
        amount.setFieldKey(fieldKey + "_amount");
        amount.setFieldType("amount");
        amount.setCurrencyField("currencyid");
        groupCol.getChildren().add(amount);
        cols.add(groupCol);
    }
}
