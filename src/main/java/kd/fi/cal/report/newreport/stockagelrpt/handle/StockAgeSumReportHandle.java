/*
 * Configures the stock-age summary report on the report framework by implementing its data-handle
 * hooks. setupCtx stores the StockAgeReportBplatParam in reportParam and fixes the show-key
 * columns and filters, so it must run before the other hooks, which all read that field.
 * modifyBlocks rebuilds the source blocks: it keeps one balance table (old or new model, chosen by
 * isNewBalance), splits cost records, cost adjustments, standard cost differences and opening
 * bills into date-sliced copies with their own filters, and attaches per-block transforms and
 * union-flag markers. Later hooks add grouping keys, subtotal keys and transforms chosen by the
 * big-range and subtotal flags. buildShowColumn then adds either age-range column groups or flat
 * interval columns.
 */
package kd.fi.cal.report.newreport.stockagelrpt.handle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.report.newreport.base.NewReportDataHelper;
import kd.fi.cal.report.newreport.base.ToCalTotalDataCountDataTransform;
import kd.fi.cal.report.newreport.stockagelrpt.StandardRangePriceDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.AddHasSumFieldClassDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.AddSumClassGroupFieldDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CalBalPerPeriodEndFieldDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CalBalancePerPeriodEndFieldDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CalInitBillFieldDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CaluteRangeRowDataTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CostAdjustBillFieldUnionDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CostRecordFieldUnUnionDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CostRecordFieldUnionDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.CostcostdiffBillFieldUnionDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.NewBuildSumDataxTransform;
import kd.fi.cal.report.newreport.stockagelrpt.dataxtransform.UpdateUnionFlagDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;

/**
 * 库存账龄汇总表
 */
public class StockAgeSumReportHandle implements IReportDataHandle {
    /**
     * Keys passed to StockAgeReportUtil's filter builders to select the cost-record or balance
     * variant of a filter.
     */
    private static final String COSTRECORD = "costrecord";
    private static final String BALANCE = "balance";
    /**
     * Business types excluded from every cost-record block by a "biztype not in" filter; the same
     * set is also handed to NewBuildSumDataxTransform after grouping.
     */
    private Set<Long> notUpdBalBizType =   CommonSettingHelper.getNotUpdBalBizType();
    /**
     * These captions are resolved once, when the class loads, and shared by every instance and
     * every column built below.
     */
    private static final LocaleString locale_qty = new LocaleString(getLocale_qty());
    private static final LocaleString locale_amount = new LocaleString(getLocale_amount());
    private static final LocaleString locale_rangestr = new LocaleString(getLocale_rangestr());
    private static final LocaleString width = new LocaleString("100px");
    /**
     * Selects the balance model: true keeps only cal_bal blocks and installs resultBalSrcBlocks in
     * modifyBlocks, false keeps only cal_balance blocks and installs resultBalanceSrcBlocks.
     */
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
    /**
     * Filled in setupCtx; every other hook reads it and also writes derived state into it (date
     * field names, grouping sets, filters) for the transforms that receive it.
     */
    private StockAgeReportBplatParam reportParam;

    private static String getLocale_qty(){
        return ResManager.loadKDString("数量","StockAgeRptFormPlugin_7",
                "fi-cal-report",new Object[0]);
    }
    public static String getLocale_amount() {
        return ResManager.loadKDString("金额","StockAgeRptFormPlugin_9",
                "fi-cal-report",new Object[0]);
    }
    private static String getLocale_rangestr(){
        return ResManager.loadKDString("账龄天数","NewBuildSumDataxTransform_2",
                "fi-cal-report",new Object[0]);
    }

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        // Any later hook that runs without this assignment would hit a null reportParam.
        reportParam = (StockAgeReportBplatParam)ctx.getParam(StockAgeReportBplatParam.class.getName());
        Set<String> sumkeycols = ctx.getSumKeyCols();
        // Any configured subtotal key turns on subtotal mode, which later decides whether
        // beforeAddSumRow, transFormAfterAddSumRow and the after-group and result transforms add
        // their subtotal-related work.
        if(sumkeycols != null && sumkeycols.size() > 0){
            //有分级小计
            reportParam.setShowSumKeyData(true);
        }
        //组装维度（汇总时使用）
        reportParam.setFilterFields(StockAgeReportUtil.getFilterfields(ctx.getShowKeyCols(),reportParam));
        //维度
        ctx.getShowKeyCols().add("calrange");
        // These keys, with calrange, are added after the filter fields above were derived from the
        // show-key columns, so they never take part in that derivation.
        ctx.getShowKeyCols().add("materialnumber");
        ctx.getShowKeyCols().add("materialmodel");
        ctx.getShowKeyCols().add("baseunit");
        ctx.getShowKeyCols().add("currency");
        ctx.getShowKeyCols().add("amtprecision");
        // Snapshot of the union grouping keys: the user's show columns plus the six keys just
        // added, but none of the detail keys added next.
        Set<String> groupUnionStrSet = new HashSet<>(16);
        groupUnionStrSet.addAll(ctx.getShowKeyCols());
        reportParam.setGroupUnionStrSet(groupUnionStrSet);
        // Detail keys needed by the per-block transforms; they are added after the snapshot, so
        // they stay out of groupUnionStrSet.
        ctx.getShowKeyCols().add("datatype");
        ctx.getShowKeyCols().add("unionflag");
        ctx.getShowKeyCols().add("bizbillentryid");
        ctx.getShowKeyCols().add("billtype");
        ctx.getShowKeyCols().add("bookdate");
        ctx.getShowKeyCols().add("warehouse");
        ctx.getShowKeyCols().add("group");
        ctx.getShowKeyCols().add("location");
        ctx.getShowKeyCols().add("owner");
        ctx.getShowKeyCols().add("storageorg");
        ctx.getShowKeyCols().add("calbilltype");
        ctx.getShowKeyCols().add("assist");
        ctx.getShowKeyCols().add("configuredcode");
        List<QFilter> fixedFs = ctx.getFixedFs();
        // Appends the balance-head filters to any existing fixed filters, or installs them as the
        // only fixed filters when none exist.
        if(fixedFs == null){
            //主表固定过滤器
            ctx.setFixedFs(getFixedFilter());
        } else{
            fixedFs.addAll(getFixedFilter());
        }
        // The common filters move from the context into reportParam and are cleared on the
        // context; modifyBlocks then attaches them to each source block as user filters instead.
        if(ctx.getCommonFs() != null){
            reportParam.setCommonFilter(ctx.getCommonFs());
        } else {
            reportParam.setCommonFilter(null);
        }
        ctx.setCommonFs(null);
    }

    /**
     * Returns the balance-head filters with their report keys mapped to entity paths; an absent or
     * empty list yields an empty list, never null.
     */
    private List<QFilter> getFixedFilter() {
        List<QFilter> fs = new ArrayList<QFilter>();
        List<QFilter> list = reportParam.getBalanceHeadFilters();
        if(list != null && list.size() > 0){
            for(QFilter qFilter : list){
                String property = qFilter.getProperty();
                if( "materialnumber".equals(property)){
                    // The rename is done on the QFilter objects held by reportParam itself, so the
                    // stored list keeps the entity paths; a second call finds no matching key and
                    // leaves them unchanged.
                    qFilter.__setProperty("material.number");
                } else if("materialmodel".equals(property)) {
                    qFilter.__setProperty("material.modelnum");
                }
                fs.add(qFilter);
            }
        }
        return fs;
    }


    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        //校验大表字段配置
        Set<String> allKeyCols = Stream.of("A", "B", "C").flatMap(calType -> {
            // Collects every big-table column whose calc type is A, B or C into one set.
            return ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> {
                return calType.equals(((BigTableColConf)colConf).getCalType());
            }).stream();
        }).collect(Collectors.toSet());
        // Configuration is rejected only when such columns exist and caldimension is not among
        // them; with no A/B/C columns at all the check passes.
        if (!allKeyCols.isEmpty() && !allKeyCols.contains("caldimension")) {
            throw new KDBizException(ResManager.loadKDString(
                    "报表配置出现异常，请到：供应链云>>业务设置>>报表配置菜单下面检查“报表数据源配置”，“报表字段映射配置”是否正确。", "StockDetailRptResourceCfg_0",
                    "fi-cal-report", new Object[]{}));
        }
        String srcEntity = null;
        List<SrcBlockConf> resultBalanceSrcBlocks = new ArrayList<SrcBlockConf>();
        List<SrcBlockConf> resultBalSrcBlocks = new ArrayList<SrcBlockConf>();
        // Each block is routed by its source entity into one or both result lists; a block that
        // matches no branch, such as cal_balance under the new model or cal_bal under the old one,
        // is added to neither list and so drops out of the report.
        for (SrcBlockConf blockConf : blockCollector) {
            srcEntity = blockConf.getSrcEntity();
            // The user filters are set on the incoming block before routing, so blocks that reuse
            // it directly keep them, while the copies built by the helpers only get them where set
            // explicitly.
            blockConf.setUserFs(reportParam.getCommonFilter());
           // Balance blocks go to a single list, matching their model, whereas the document blocks
           // below are added to both lists.
           if("cal_balance".equals(srcEntity) && !isNewBalance){
                //老期初余额表
                //增加维度
                NewReportDataHelper.addNewBalDimCols(ctx,blockConf,reportParam);
                setCalBalanceSrcBlockConf(ctx, resultBalanceSrcBlocks, blockConf);
            } else if("cal_bal".equals(srcEntity) && isNewBalance){
                //期初余额表
                //增加维度
                NewReportDataHelper.addNewBalDimCols(ctx,blockConf,reportParam);
                setCalBalSrcBlockConf(ctx, resultBalSrcBlocks, blockConf);
            } else if("cal_costrecord_subentity".equals(srcEntity)){
                //成本记录表
                Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
                // Maps the report column noupdatecalfields to the source so handleBigtableCols can
                // keep it in the column filter.
                srcColMap.put("noupdatecalfields", "noupdatecalfields");
                blockConf.setRepoColSrcColMap(srcColMap);
                Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                // The full path goes through the entry collection, named entry here and
                // entryentity for the adjustment, difference and opening bills.
                repoColFullSrcColMap.put("noupdatecalfields", "entry.noupdatecalfields");
                blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                setCalCostRecordSrcBlockConf(ctx, resultBalanceSrcBlocks, resultBalSrcBlocks, blockConf);
            }  else if("cal_costadjustbill".equals(srcEntity)){
                //成本调整单
                Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
                srcColMap.put("noupdatecalfields", "noupdatecalfields");
                blockConf.setRepoColSrcColMap(srcColMap);
                Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                repoColFullSrcColMap.put("noupdatecalfields", "entryentity.noupdatecalfields");
                blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                setCalCostAdjuestBillSrcBlockConf(ctx, resultBalanceSrcBlocks, resultBalSrcBlocks, blockConf);
            } else if("cal_stdcostdiffbill".equals(srcEntity)){
                //标准成本差异单
                Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
                srcColMap.put("noupdatecalfields", "noupdatecalfields");
                blockConf.setRepoColSrcColMap(srcColMap);
                Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                repoColFullSrcColMap.put("noupdatecalfields", "entryentity.noupdatecalfields");
                blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
                setCalCostdiffbillSrcBlockConf(ctx, resultBalanceSrcBlocks, resultBalSrcBlocks, blockConf);
            } else if("cal_initbill".equals(srcEntity)){
                //期初单
                Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
                srcColMap.put("noupdatecalfields", "noupdatecalfields");
                blockConf.setRepoColSrcColMap(srcColMap);
                Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                repoColFullSrcColMap.put("noupdatecalfields", "entryentity.noupdatecalfields");
                blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
                setCalInitBillSrcBlockConf(ctx, resultBalanceSrcBlocks, resultBalSrcBlocks, blockConf);
            }
        }
        // Replaces the configured blocks wholesale, so only blocks the helpers put into the chosen
        // list are queried.
        if(isNewBalance){
            ctx.getReportConf().setSrcBlockConf(resultBalSrcBlocks);
        } else {
            ctx.getReportConf().setSrcBlockConf(resultBalanceSrcBlocks);
        }
    }

    /**
     * 期初单
     */
    private void setCalInitBillSrcBlockConf(ReportDataCtx ctx, List<SrcBlockConf> resultBalanceSrcBlocks,
                                            List<SrcBlockConf> resultBalSrcBlocks, SrcBlockConf blockConf) {
        // Opening bills: the incoming block is narrowed by date and reused as is, not split into
        // copies.
        boolean bigRangeQuery = reportParam.isBigRangeQuery();
        QFilter dataFs = blockConf.getDataFs();
        QFilter q = StockAgeReportUtil.getCostAdjustFilter(reportParam);
        String ageField = blockConf.getRepoColFullSrcColMap().get("bookdate");//入账日期
        // The mapped bookdate path is stored so later transforms can refer to the same date
        // column.
        reportParam.setInitbillDateName(ageField);
        // Both branches cap at the end date; a big-range query starts from the interval range
        // start date, otherwise from the interval start date.
        if(bigRangeQuery){
            q.and(ageField,"<=",reportParam.getEndDate());
            q.and(ageField,">=",reportParam.getIntervalRangeStartDate());
        } else {
            q.and(ageField,"<=",reportParam.getEndDate());
            q.and(ageField,">=",reportParam.getIntervalStartDate());
        }
        if(dataFs != null){
            dataFs.and(q);
            blockConf.setDataFs(dataFs);
        } else {
            blockConf.setDataFs(q);
        }
        // A block whose transform list is null gets no field transform but is still added.
        List<IDataXTransform> dataXTransforms = blockConf.getDataTransform();
        if (dataXTransforms != null) {
            dataXTransforms.add(new CalInitBillFieldDataxTransform(reportParam));
        }
        // Blocks are allowed to have rows that match no other block.
        blockConf.setAllowNotMatch(true);
        resultBalanceSrcBlocks.add(blockConf);
        resultBalSrcBlocks.add(blockConf);
    }


    /**
     * 成本调整单
     */
    private void setCalCostAdjuestBillSrcBlockConf(ReportDataCtx ctx, List<SrcBlockConf> resultBalanceSrcBlocks, List<SrcBlockConf> resultBalSrcBlocks, SrcBlockConf blockConf) {
        // Cost adjustment bills are queried only through date-sliced copies; the incoming block
        // itself is never added to the result lists.
        QFilter commonFilter = StockAgeReportUtil.getCostAdjustFilter(reportParam);
        if(reportParam.getMaterialIds() != null && reportParam.getMaterialIds().size() > 0){
            commonFilter.and("entryentity.material","in", reportParam.getMaterialIds());
        }
        // Only adjustments of difference type B are read.
        commonFilter.and("difftype","=",'B');
        List<QFilter> dateUnionSplitFilters = new ArrayList<>(16);
        // Slices run from the report start date, not the interval start, and use the literal
        // bookdate column rather than the mapped path; an empty or null slice list produces no
        // blocks for this source.
        dateUnionSplitFilters = StockAgeReportUtil.getDateSplitFilters(reportParam.getStartDate(), reportParam.getEndDate(), "bookdate",true,reportParam.getBookDateSplitSize());
        if (dateUnionSplitFilters != null && dateUnionSplitFilters.size() > 0) {
            for (QFilter unionQfilter:dateUnionSplitFilters) {
                // Each slice filter combines isupdatecost = 1, the slice, the common adjustment
                // filter and the incoming block's own data filter.
                QFilter unionTwoQfilter = new QFilter("isupdatecost","=","1");
                unionTwoQfilter.and(unionQfilter);
                unionTwoQfilter.and(commonFilter);

                // The copy takes the incoming block's defaults, column maps, entity and type, but
                // not its user filters.
                SrcBlockConf unionTwoFlagblockConf = new SrcBlockConf();
                unionTwoFlagblockConf.setDefVals(blockConf.getDefVals());
                unionTwoFlagblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                unionTwoFlagblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                unionTwoFlagblockConf.setSrcEntity(blockConf.getSrcEntity());
                unionTwoFlagblockConf.setType(blockConf.getType());
                QFilter unionTwodataFs = blockConf.getDataFs();
                if(unionTwodataFs != null){
                    unionTwoQfilter.and(unionTwodataFs);
                }
                unionTwoFlagblockConf.setDataFs(unionTwoQfilter);
                // The union flag 2 marks these rows the same way as the union cost-record and
                // balance-carryover rows.
                List<IDataXTransform> dataXTransforms = unionTwoFlagblockConf.getDataTransform();
                if (dataXTransforms != null) {
                    dataXTransforms.add(new CostAdjustBillFieldUnionDataxTransform(reportParam));
                    dataXTransforms.add(new UpdateUnionFlagDataxTransform(2));
                }
                unionTwoFlagblockConf.setAllowNotMatch(true);
                resultBalanceSrcBlocks.add(unionTwoFlagblockConf);
                resultBalSrcBlocks.add(unionTwoFlagblockConf);
            }
        }
    }

    /**
     * 标准成本差异单
     */
    private void setCalCostdiffbillSrcBlockConf(ReportDataCtx ctx, List<SrcBlockConf> resultBalanceSrcBlocks, List<SrcBlockConf> resultBalSrcBlocks, SrcBlockConf blockConf) {
        // Same date-sliced copy scheme as the cost adjustment bill, without the difference-type
        // restriction.
        QFilter commonFilter = StockAgeReportUtil.getCostAdjustFilter(reportParam);
        if(reportParam.getMaterialIds() != null && reportParam.getMaterialIds().size() > 0){
            commonFilter.and("entryentity.material","in", reportParam.getMaterialIds());
        }
        List<QFilter> dateUnionSplitFilters = new ArrayList<>(16);
        dateUnionSplitFilters = StockAgeReportUtil.getDateSplitFilters(reportParam.getStartDate(), reportParam.getEndDate(), "bookdate",true,reportParam.getBookDateSplitSize());
        if (dateUnionSplitFilters != null && dateUnionSplitFilters.size() > 0) {
            for (QFilter unionQfilter : dateUnionSplitFilters) {

                QFilter unionTwoQfilter = new QFilter("isupdatecost","=","1");
                unionTwoQfilter.and(unionQfilter);
                unionTwoQfilter.and(commonFilter);

                SrcBlockConf unionTwoFlagblockConf = new SrcBlockConf();
                unionTwoFlagblockConf.setDefVals(blockConf.getDefVals());
                unionTwoFlagblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                unionTwoFlagblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                unionTwoFlagblockConf.setSrcEntity(blockConf.getSrcEntity());
                unionTwoFlagblockConf.setType(blockConf.getType());
                QFilter unionTwodataFs = blockConf.getDataFs();
                if(unionTwodataFs != null){
                    unionTwoQfilter.and(unionTwodataFs);
                }
                unionTwoFlagblockConf.setDataFs(unionTwoQfilter);
                List<IDataXTransform> dataXTransforms = unionTwoFlagblockConf.getDataTransform();
                if (dataXTransforms != null) {
                    dataXTransforms.add(new CostcostdiffBillFieldUnionDataxTransform(reportParam));
                    dataXTransforms.add(new UpdateUnionFlagDataxTransform(2));
                }
                unionTwoFlagblockConf.setAllowNotMatch(true);
                resultBalanceSrcBlocks.add(unionTwoFlagblockConf);
                resultBalSrcBlocks.add(unionTwoFlagblockConf);
            }
        }

    }

    /**
     * 成本记录表
     */
    private void setCalCostRecordSrcBlockConf(ReportDataCtx ctx, List<SrcBlockConf> resultBalanceSrcBlocks, List<SrcBlockConf> resultBalSrcBlocks, SrcBlockConf blockConf) {
        // Builds two families of cost-record blocks: un-union slices over the age interval and
        // union slices over the report period.
        boolean bigRangeQuery = reportParam.isBigRangeQuery();
        QFilter commonFilter = StockAgeReportUtil.buildShowDataFilter(COSTRECORD,reportParam);
        commonFilter.and("issplitcreate","=",Boolean.FALSE);
        commonFilter.and("isinitbill","=",Boolean.FALSE);
        commonFilter.and("biztype","not in", notUpdBalBizType);
        commonFilter.and("entry.invtype.isforwardamount", "=", Boolean.TRUE);

        // Only bills in status C are read; this filter object is reused in the second family's
        // filter.
        QFilter billStatusf = new QFilter("billstatus","=","C");
        commonFilter.and(billStatusf);
        // Keeps inbound-direction rows only: IN with positive base quantity or OUT with negative
        // base quantity; for example an OUT row of -5 passes, an OUT row of 5 does not.
        QFilter billTypeFilter = QFilter.of("calbilltype = 'IN' and entry.baseqty > 0");
        billTypeFilter.or(QFilter.of("calbilltype = 'OUT' and entry.baseqty < 0"));

        String ageField = blockConf.getRepoColFullSrcColMap().get("bookdate");//入账日期
        reportParam.setCostrecordDateName(ageField);
        List<QFilter> dateSplitFilters = new ArrayList<>(16);
        // The interval start is chosen as for the opening bill, and the slices use the mapped
        // bookdate path recorded just above.
        if(bigRangeQuery){
            dateSplitFilters = StockAgeReportUtil.getDateSplitFilters(reportParam.getIntervalRangeStartDate(), reportParam.getEndDate(), ageField,true,reportParam.getBookDateSplitSize());
        } else {
            dateSplitFilters = StockAgeReportUtil.getDateSplitFilters(reportParam.getIntervalStartDate(), reportParam.getEndDate(), ageField,true,reportParam.getBookDateSplitSize());
        }
        if (dateSplitFilters != null && dateSplitFilters.size() > 0){
            for (QFilter unUnionQfilter:dateSplitFilters) {

                // The material, direction and common conditions are added onto each slice filter
                // object returned by getDateSplitFilters.
                if(reportParam.getMaterialIds() != null && reportParam.getMaterialIds().size() > 0){
                    unUnionQfilter.and("entry.material","in", reportParam.getMaterialIds());
                }
                unUnionQfilter.and(billTypeFilter);
                unUnionQfilter.and(commonFilter);
                SrcBlockConf unUnionblockConf = new SrcBlockConf();
                unUnionblockConf.setDefVals(blockConf.getDefVals());
                unUnionblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                unUnionblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                unUnionblockConf.setSrcEntity(blockConf.getSrcEntity());
                unUnionblockConf.setType(blockConf.getType());
                // Unlike the other copies, these un-union copies carry the common user filters
                // explicitly.
                unUnionblockConf.setUserFs(reportParam.getCommonFilter());
                QFilter unUniondataFs = blockConf.getDataFs();
                if(unUniondataFs != null){
                    unUnionQfilter.and(unUniondataFs);
                }
                unUnionblockConf.setDataFs(unUnionQfilter);
                List<IDataXTransform> dataXTransforms = unUnionblockConf.getDataTransform();
                if (dataXTransforms != null) {
                    // No union-flag transform is added here, so these rows are not given flag 2.
                    dataXTransforms.add(new CostRecordFieldUnUnionDataxTransform(reportParam));
                }
                unUnionblockConf.setAllowNotMatch(true);
                resultBalanceSrcBlocks.add(unUnionblockConf);
                resultBalSrcBlocks.add(unUnionblockConf);
            }
        }

        // Second family: the filter narrows by material only and drops the direction condition, so
        // both inbound and outbound rows are read.
        commonFilter = StockAgeReportUtil.buildFilterOnlyMaterial(COSTRECORD,reportParam);
        commonFilter.and("isinitbill","=",Boolean.FALSE);
        commonFilter.and("biztype","not in", notUpdBalBizType);
        commonFilter.and("entry.invtype.isforwardamount", "=", Boolean.TRUE);
        commonFilter.and(billStatusf);
        List<QFilter> dateUnionSplitFilters = new ArrayList<>(16);
        // Slices cover the report start to end date on the literal bookdate column, unlike the
        // interval range used by the first family.
        dateUnionSplitFilters = StockAgeReportUtil.getDateSplitFilters(reportParam.getStartDate(), reportParam.getEndDate(), "bookdate",true,reportParam.getBookDateSplitSize());
        if (dateUnionSplitFilters != null && dateUnionSplitFilters.size() > 0) {
            for (QFilter unionQfilter:dateUnionSplitFilters) {
                // issplitcreate = false is applied per slice here rather than in the common
                // filter.
                QFilter unionTwoQfilter = new QFilter("issplitcreate","=",Boolean.FALSE);
                unionTwoQfilter.and(commonFilter);
                unionTwoQfilter.and(unionQfilter);

                SrcBlockConf unionFlagTwoblockConf = new SrcBlockConf();
                unionFlagTwoblockConf.setDefVals(blockConf.getDefVals());
                unionFlagTwoblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                unionFlagTwoblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                unionFlagTwoblockConf.setSrcEntity(blockConf.getSrcEntity());
                unionFlagTwoblockConf.setType(blockConf.getType());
                QFilter unionTwodataFs = blockConf.getDataFs();
                if(unionTwodataFs != null){
                    unionTwoQfilter.and(unionTwodataFs);
                }
                unionFlagTwoblockConf.setDataFs(unionTwoQfilter);
                List<IDataXTransform> dataXTransforms = unionFlagTwoblockConf.getDataTransform();
                if (dataXTransforms != null) {
                    // This transform alone also receives the context.
                    dataXTransforms.add(new CostRecordFieldUnionDataxTransform(reportParam,ctx));
                    dataXTransforms.add(new UpdateUnionFlagDataxTransform(2));
                }
                unionFlagTwoblockConf.setAllowNotMatch(true);
                resultBalanceSrcBlocks.add(unionFlagTwoblockConf);
                resultBalSrcBlocks.add(unionFlagTwoblockConf);
            }
        }
    }

    /**
     * 期初余额表 cal_bal
     */
    private void setCalBalSrcBlockConf(ReportDataCtx ctx, List<SrcBlockConf> resultBalSrcBlocks, SrcBlockConf blockConf) {
        // Two balance queries relative to the start period; for example a row with period before
        // the start period and endperiod equal to it matches only the un-union filter, a row whose
        // period is the start period matches only the union filter, and a row spanning both sides
        // matches both.
        QFilter dataFs = blockConf.getDataFs();

        //起始日期前所在的期间
        QFilter unUnionq = StockAgeReportUtil.buildFilterOnlyMaterial(BALANCE,reportParam);
        unUnionq.and("period","<",reportParam.getStartPeriod());
        unUnionq.and("endperiod",">=",reportParam.getStartPeriod());
        unUnionq.and("invtype.isforwardamount", "=", Boolean.TRUE);
        if(dataFs != null){
            unUnionq = unUnionq.and(dataFs);
        }
        // The incoming block is kept, with flag 3, only when common filters exist; otherwise only
        // the un-union copy below is added for this source.
        if(reportParam.getCommonFilter() != null){
            QFilter unionq = StockAgeReportUtil.buildShowDataFilter(BALANCE,reportParam);
            unionq.and("period","<=",reportParam.getStartPeriod());
            unionq.and("endperiod",">",reportParam.getStartPeriod());
            unionq.and("invtype.isforwardamount", "=", Boolean.TRUE);
            if(dataFs != null){
                unionq = unionq.and(dataFs);
            }
            blockConf.setDataFs(unionq);
            List<IDataXTransform> dataXTransforms = blockConf.getDataTransform();
            if (dataXTransforms != null) {
                dataXTransforms.add(new UpdateUnionFlagDataxTransform(3));
            }
            blockConf.setAllowNotMatch(true);
            resultBalSrcBlocks.add(blockConf);
        }
        // The un-union copy is always added, narrowed by material only and by the incoming data
        // filter.
        SrcBlockConf unUnionblockConf = new SrcBlockConf();
        unUnionblockConf.setDefVals(blockConf.getDefVals());
        unUnionblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        unUnionblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        unUnionblockConf.setSrcEntity(blockConf.getSrcEntity());
        unUnionblockConf.setType(blockConf.getType());
        unUnionblockConf.setDataFs(unUnionq);
        List<IDataXTransform> dataXTransforms = unUnionblockConf.getDataTransform();
        if (dataXTransforms != null) {
            // The period-end transform receives both reportParam and the context, and flag 2
            // follows it in the list.
            dataXTransforms.add(new CalBalPerPeriodEndFieldDataxTransform(reportParam, ctx));
            dataXTransforms.add(new UpdateUnionFlagDataxTransform(2));
        }
        unUnionblockConf.setAllowNotMatch(true);
        resultBalSrcBlocks.add(unUnionblockConf);
    }

    /**
     * 期初余额表 cal_balance
     */
    private void setCalBalanceSrcBlockConf(ReportDataCtx ctx, List<SrcBlockConf> resultBalanceSrcBlocks, SrcBlockConf blockConf) {
        // Same two-query scheme as setCalBalSrcBlockConf, for the old balance table.
        QFilter dataFs = blockConf.getDataFs();
        QFilter unionq = StockAgeReportUtil.buildShowDataFilter(BALANCE,reportParam);//等于起始期间的余额表
        unionq.and("period","<=",reportParam.getStartPeriod());
        unionq.and("endperiod",">",reportParam.getStartPeriod());
        unionq.and("invtype.isforwardamount", "=", Boolean.TRUE);
        QFilter unUnionq = StockAgeReportUtil.buildFilterOnlyMaterial(BALANCE,reportParam);
        unUnionq.and("period","<",reportParam.getStartPeriod());
        unUnionq.and("endperiod",">=",reportParam.getStartPeriod());
        unUnionq.and("invtype.isforwardamount", "=", Boolean.TRUE);
        if(dataFs != null){
            unUnionq = unUnionq.and(dataFs);
            unionq = unionq.and(dataFs);
        }
        // The union filter is set on the incoming block even when the block is not added below.
        blockConf.setDataFs(unionq);

        // The incoming block is added to the result list only when common filters exist.
        if(reportParam.getCommonFilter() != null){
            List<IDataXTransform> dataXTransforms = blockConf.getDataTransform();
            if (dataXTransforms != null) {
                dataXTransforms.add(new UpdateUnionFlagDataxTransform(3));
            }
            blockConf.setAllowNotMatch(true);
            resultBalanceSrcBlocks.add(blockConf);
        }
        // The un-union copy gets the old-model period-end transform and flag 2, and is always
        // added.
        SrcBlockConf unUnionblockConf = new SrcBlockConf();
        unUnionblockConf.setDefVals(blockConf.getDefVals());
        unUnionblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        unUnionblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        unUnionblockConf.setSrcEntity(blockConf.getSrcEntity());
        unUnionblockConf.setType(blockConf.getType());
        unUnionblockConf.setDataFs(unUnionq);
        List<IDataXTransform> dataXTransforms = unUnionblockConf.getDataTransform();
        if (dataXTransforms != null) {
            dataXTransforms.add(new CalBalancePerPeriodEndFieldDataxTransform(reportParam, ctx));
            dataXTransforms.add(new UpdateUnionFlagDataxTransform(2));
        }
        unUnionblockConf.setAllowNotMatch(true);
        resultBalanceSrcBlocks.add(unUnionblockConf);
    }


    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        // Extends the grouping keys with the common group-by fields plus the stored filter fields;
        // empty pieces from the comma split, such as from an empty group string, are skipped.
        String groupStr = StockAgeReportUtil.getCommonGroupBy(false, ctx.getShowKeyCols());
        String filterFields = reportParam.getFilterFields();
        if (!StringUtils.isEmpty(filterFields)) {
            groupStr += "," + filterFields;
        }
        for (String group : groupStr.split(",")) {
            if (!StringUtils.isEmpty(group)) {
                ctx.getShowKeyCols().add(group);
            }
        }
        // Only calc-type A big-table columns become grouping keys; B and C are kept as report
        // columns by handleBigtableCols.
        Set<String> allKeyCols = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> {
            return "A".equals(((BigTableColConf)colConf).getCalType());
        });
        ctx.getShowKeyCols().addAll(allKeyCols);

        // Dimension keys that must survive grouping for the later transforms.
        ctx.getShowKeyCols().add("dividebasisvalue");
        ctx.getShowKeyCols().add("caldimensionvalue");
        ctx.getShowKeyCols().add("caldimension");
        ctx.getShowKeyCols().add("dividebasis");
        ctx.getShowKeyCols().add("accounttype");

        // Snapshot of the full grouping keys, a superset of groupUnionStrSet from setupCtx.
        Set<String> groupUnUnionStrSet = new HashSet<>(16);
        groupUnUnionStrSet.addAll( ctx.getShowKeyCols());
        reportParam.setGroupUnUnionStrSet(groupUnUnionStrSet);
        // The group plan is built from the final key set, so any key added after this line is not
        // grouped on.
        ctx.setGroupPlans(new GroupPlan(ctx.getShowKeyCols(), ctx.getShowQtyCols()));
    }


    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // The standard range price transform is skipped only when the utility reports that all
        // calc orgs satisfy its check.
        boolean isAllContainDifferFalseCalOrg = StockAgeReportUtil.isAllContainDifferFalseCalOrg(reportParam);
        if(!isAllContainDifferFalseCalOrg){
            transCollector.add(new StandardRangePriceDataxTransform(reportParam));
        }
        // Always added, after the optional price transform, and receives the excluded business
        // types.
        transCollector.add(new NewBuildSumDataxTransform(reportParam, ctx,notUpdBalBizType));
        // With no subtotals, a normal query adds the sum class group field here, while a big-range
        // query instead adds CaluteRangeRowDataTransform in transformResult.
        if(!reportParam.isBigRangeQuery() &&  !reportParam.isShowSumKeyData()){
            //非大范围查询且无分级小计时
            transCollector.add(new AddSumClassGroupFieldDataxTransform(reportParam));
        }
    }


    @Override
    public void beforeAddSumRow(ReportDataCtx ctx) {
        // In subtotal mode subtotals always split by calc org and cost account, in addition to the
        // user's keys.
        if(reportParam.isShowSumKeyData()){
            //小计按核算组织和成本账簿区分
            ctx.getSumKeyCols().add("calorg");
            ctx.getSumKeyCols().add("costaccount");
            ctx.getSumKeyCols4Count().add("calorg");
            ctx.getSumKeyCols4Count().add("costaccount");
            // The count quantity columns are cleared first; when the range amount/quantity set is
            // empty or null they stay empty.
            ctx.getSumQtyCols4Count().clear();
            Set<String> RangeAmountQtySet = reportParam.getRangeAmountQtySet();
            // For example range columns {range0qty, range0amount} yield count columns range0qty,
            // range0amount, baseqty and amount.
            if(RangeAmountQtySet != null && RangeAmountQtySet.size() > 0){
                ctx.getSumQtyCols4Count().addAll(RangeAmountQtySet);
                ctx.getSumQtyCols4Count().add("baseqty");
                ctx.getSumQtyCols4Count().add("amount");
            }

            Set<String> sumkeycols = ctx.getSumKeyCols();
            // Grouping by owner without owner type adds owner type to both key sets.
            if(BplatReportUtil.hasGroupByName(sumkeycols, "owner") && !BplatReportUtil.hasGroupByName(sumkeycols, "ownertype")){
                ctx.getSumKeyCols().add("ownertype");
                ctx.getSumKeyCols4Count().add("ownertype");
            }

        }
    }

    @Override
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // Marks subtotal rows only in subtotal mode, matching beforeAddSumRow.
        if(reportParam.isShowSumKeyData()){
            transCollector.add(new AddHasSumFieldClassDataxTransform());
        }
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        // Row-range calculation runs only for big-range queries without subtotals.
        if(reportParam.isBigRangeQuery() && !reportParam.isShowSumKeyData()){
            transCollector.add(new CaluteRangeRowDataTransform(reportParam));
        }
        // Always added last, counting totals by calc org.
        transCollector.add(new ToCalTotalDataCountDataTransform(reportParam,"calorg"));
    }

    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        // Keeps every big-table column of calc types A, B and C in the report column filter.
        Set<String> allKeyColsA = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> {
            return "A".equals(((BigTableColConf)colConf).getCalType());
        });
        Set<String> allKeyColsB = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> {
            return "B".equals(((BigTableColConf)colConf).getCalType());
        });
        Set<String> allKeyColsC = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> {
            return "C".equals(((BigTableColConf)colConf).getCalType());
        });
        repoColFilter.addAll(allKeyColsA);
        repoColFilter.addAll(allKeyColsB);
        repoColFilter.addAll(allKeyColsC);
        //期初余额表其他自定义维度
        repoColFilter.addAll(reportParam.getOtherBalDims());
        // Keeps the column mapped for the document sources in modifyBlocks.
        repoColFilter.add("noupdatecalfields");
    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        // Age-group mode shows one column group per configured age range; otherwise a single
        // interval quantity, amount and age-days text column is shown.
        boolean showAgeGroup = reportParam.isShowAgeGroup();
        boolean noShowZero = reportParam.isNoShowZero();
        if(showAgeGroup){
            Map<String, String> rangeColumns = StockAgeReportUtil.getFieldKey(reportParam.getSbInvageGroup(), "range", null);
            addColums(cols,rangeColumns,noShowZero);
        } else {
            // The quantity column uses baseunit for its unit and is a hyperlink, like each range
            // quantity column in addColums.
            ReportColumn qty = new ReportColumn();
            qty.setCaption(locale_qty);
            qty.setWidth(width);
            qty.setFieldKey("interrangeqty");
            qty.setFieldType("qty");
            qty.setZeroShow(false);
            qty.setNoDisplayScaleZero(noShowZero);
            qty.setMeasureUnitField("baseunit");
            qty.setHyperlink(true);
            cols.add(qty);
            ReportColumn amount = new ReportColumn();
            amount.setCaption(locale_amount);
            amount.setWidth(width);
            amount.setFieldKey("interrangeamount");
            amount.setFieldType("amount");
            amount.setZeroShow(false);
            amount.setNoDisplayScaleZero(noShowZero);
            amount.setCurrencyField("currency");
            cols.add(amount);

            // Text column carrying the age-day range for the interval.
            ReportColumn qtystr = new ReportColumn();
            qtystr.setCaption(locale_rangestr);
            qtystr.setWidth(width);
            qtystr.setFieldKey("interrangestr");
            qtystr.setFieldType("text");
            cols.add(qtystr);
        }
        // Checks only top-level columns; children of column groups are configured in addColums.
        for (AbstractReportColumn col : cols) {
            if(col instanceof  ReportColumn){
                ReportColumn column = (ReportColumn)col;
                // currency and amtprecision stay as hidden columns because the amount columns
                // reference currency as their currency field.
                if( "currency".equals(column.getFieldKey()) || "amtprecision".equals(column.getFieldKey())){
                    column.setHide(true);
                }
                String fieldKey = column.getFieldKey();
                // The base quantity column follows the same zero-scale setting as the generated
                // quantity and amount columns.
                if("baseqty".equals(fieldKey)){
                    column.setNoDisplayScaleZero(noShowZero);
                }
            }
        }
        return cols;
    }

    /**
     * Appends a total amount column and then one group per age range, each holding a quantity and
     * an amount child.
     */
    private List<AbstractReportColumn> addColums(List<AbstractReportColumn> columns, Map<String, String> fieldKeyAndNameMap, boolean noShowZero) {
        ReportColumn amount = new ReportColumn();
        amount.setCaption(locale_amount);
        amount.setWidth(width);
        amount.setFieldKey("amount");
        amount.setFieldType("amount");
        amount.setZeroShow(false);
        amount.setNoDisplayScaleZero(noShowZero);
        amount.setCurrencyField("currency");
        columns.add(amount);

        // A null range map leaves only the total amount column.
        if (fieldKeyAndNameMap != null) {
            String prefix = "range";
            // Walks keys by index, so groups come out in range0, range1 … order whatever the map's
            // iteration order; it relies on the keys being exactly range0 through range(size-1).
            for (int i = 0; i < fieldKeyAndNameMap.size(); ++i) {
                String entryKey = prefix + i;
                String entryVal = fieldKeyAndNameMap.get(entryKey);

                // For a map of size 2 this adds groups range0 and range1, with children
                // range0qty/range0amount and range1qty/range1amount.
                ReportColumnGroup groupCol = new ReportColumnGroup();
                groupCol.setCaption(new LocaleString(entryVal));
                groupCol.setFieldKey(entryKey);
                columns.add(groupCol);

                ReportColumn qty = new ReportColumn();
                qty.setCaption(locale_qty);
                qty.setWidth(width);
                qty.setFieldKey(entryKey + "qty");
                qty.setFieldType("qty");
                qty.setZeroShow(false);
                qty.setNoDisplayScaleZero(noShowZero);
                qty.setHyperlink(true);
                qty.setMeasureUnitField("baseunit");
                ReportColumn actualAmount = new ReportColumn();
                actualAmount.setCaption(locale_amount);
                actualAmount.setWidth(width);
                actualAmount.setFieldKey(entryKey + "amount");
                actualAmount.setFieldType("amount");
                actualAmount.setZeroShow(false);
                actualAmount.setNoDisplayScaleZero(noShowZero);
                actualAmount.setCurrencyField("currency");
                // Only the group is added to the column list; its quantity and amount appear
                // through its children.
                groupCol.getChildren().add(qty);
                groupCol.getChildren().add(actualAmount);
            }
        }
        return columns;
    }
}
