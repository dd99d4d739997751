/*
 * Builds a stock receipt, issue and balance summary report by hooking into a report framework's
 * lifecycle. setupCtx reads the report parameter object into the reportParam field, sorts the
 * count columns into quantity, amount and price sets, adds fixed key columns and filters, and
 * moves the context's common filters into the parameter. modifyBlocks then replaces the configured
 * source blocks with rebuilt ones for the balance source and for cost records. The transform hooks
 * register row transforms after union, after grouping and on the result. buildShowColumn nests the
 * period columns under four header groups. Every method after setupCtx reads reportParam, so
 * setupCtx must run first.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.handle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.exception.KDBizException;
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
import kd.fi.cal.report.newreport.base.NewReportDataHelper;
import kd.fi.cal.report.newreport.base.ToCalTotalDataCountDataTransform;
import kd.fi.cal.report.newreport.base.ToCharFieldDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.AddMaterialGroupDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.AddMaterialGroupInfoDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.AddMaterialGroupTotalDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.BeginInConNoinDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.BeginOutConNoinDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.ChangeBalDataDataXTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.ChangeBalanceDataDataXTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.ChangeFiledPriceDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.DeleteFieldDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.GroupByPeriodDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.InConNoinDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.OnlyShowSumRowDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.OrderSumKeyEmptyDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.OutConNoinDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.QtyAmountFilterDataxTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.QtyAmountFilterGroupByPeriodDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform.UnionGroupRowDataxTransform;

/**
 * Report data handle whose only per-instance state, apart from cached captions, is reportParam,
 * which setupCtx writes and every later callback reads.
 */
public class StockGatherSumReportHandle implements IReportDataHandle {

    /**
     * Shared column width used for every material-group number and name column that
     * buildShowColumn creates.
     */
    private static final LocaleString width = new LocaleString("100px");
    private static final String MGID_FIELD = "mgid";
    /**
     * These captions are loaded by field initializers, so each is resolved once when the handler
     * is constructed, not on each buildShowColumn call.
     */
    private LocaleString locale_periodBegin = new LocaleString(getLocale_periodBegin());
    private LocaleString locale_periodIn = new LocaleString(getLocale_periodIn());
    private LocaleString locale_periodOut = new LocaleString(getLocale_periodOut());
    private LocaleString locale_periodEnd = new LocaleString(getLocale_periodEnd());
    private LocaleString locale_materialNo =new LocaleString(getLocale_materialNo());
    private LocaleString locale_materialModel = new LocaleString(getLocale_materialModel());

    /**
     * Each caption getter loads a localized string from the fi-cal-report resource project by key,
     * with the literal as the default text.
     */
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

    private String getLocale_materialNo() {
        return ResManager.loadKDString("物料编码", "StockDetailRptQueryPlugin_17", "fi-cal-report", new Object[0]);
    }

    private String getLocale_materialModel() {
        return ResManager.loadKDString("物料规格型号", "StockDetailRptQueryPlugin_25", "fi-cal-report", new Object[0]);
    }

    /**
     * Filled in setupCtx from the context's parameter map and then read by block building,
     * transforms and column building; it stays null until setupCtx runs.
     */
    private StockGatherSumReportParam reportParam;

    /**
     * 解析参数
     * 增加参与分组和汇总的固定字段
     * 增加固定过滤条件
     */
    @Override
    public void setupCtx(ReportDataCtx ctx) {
        // Cost account and calculation org are added as subtotal keys only when the user chose at
        // least one sum key; with no sum keys, no subtotal keys are introduced.
        Set<String> sumKeyCols = ctx.getSumKeyCols();
        if(!sumKeyCols.isEmpty()){
            ctx.getSumKeyCols().add("costaccount");
            ctx.getSumKeyCols().add("calorg");
        }
        // An owner subtotal without owner type would mix owners of different types that share an
        // id, so ownertype is added whenever owner is a sum key and ownertype is not.
        if(BplatReportUtil.hasGroupByName(sumKeyCols,"owner")&& !BplatReportUtil.hasGroupByName(sumKeyCols,"ownertype")){
            ctx.getSumKeyCols().add("ownertype");
        }
        // 如果显示所有者，则默认增加所有者类型即可。
        if(BplatReportUtil.hasGroupByName(ctx.getShowKeyCols(),"owner")){
            ctx.getShowKeyCols().add("ownertype");
        }
        // The parameter is looked up by the parameter class name and must be present, because the
        // rest of this method and every later callback dereference it.
        reportParam = (StockGatherSumReportParam)ctx.getParam(StockGatherSumReportParam.class.getName());
        Set<String> sumQtyCols4Count = ctx.getSumQtyCols4Count();
        // Count columns are sorted by suffix, for example periodbeginqty into the quantity set,
        // periodendamount into the amount set and periodinprice into the price set; a key with
        // none of these suffixes lands only in the all-fields set. When the count set is null or
        // empty the parameter's sets are left untouched.
        if(sumQtyCols4Count!=null && !sumQtyCols4Count.isEmpty()) {
            Set<String> qtyFieldKeySet = new HashSet<>();
            Set<String> amtFieldKeySet = new HashSet<>();
            Set<String> priceFieldKeySet = new HashSet<>();
            for (String fieldKey : sumQtyCols4Count) {
                if (fieldKey.endsWith("qty")) {
                    qtyFieldKeySet.add(fieldKey);
                } else if (fieldKey.endsWith("amount")) {
                    amtFieldKeySet.add(fieldKey);
                } else if (fieldKey.endsWith("price")) {
                    priceFieldKeySet.add(fieldKey);
                }
            }
            reportParam.setQtyFieldKeySet(qtyFieldKeySet);
            reportParam.setAmtFieldKeySet(amtFieldKeySet);
            reportParam.setPriceFieldKeySet(priceFieldKeySet);
            // The all-fields set is built as a new HashSet from the count columns, so later
            // changes to that set are not picked up here.
            reportParam.setAllQtyAmtPriceFieldKeySet(new HashSet<>(sumQtyCols4Count));
        }

        // Hiding the material group is kept only when it was requested and the user did not also
        // pick group as a show column; a chosen group column wins over the hide flag.
        boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup() && !BplatReportUtil.hasGroupByName(ctx.getShowKeyCols(),"group");
        reportParam.setNotShowMaterialGroup(notShowMaterialGroup);
        reportParam.setHasMaterialGroup(BplatReportUtil.hasGroupByName(ctx.getShowKeyCols(),"group"));
        // Whether group is a sum key is recorded separately from whether it is shown, because the
        // two are read by different transforms.
        reportParam.setSumKeyhasMaterialGroup(BplatReportUtil.hasGroupByName(ctx.getSumKeyCols(), "group"));

        // This flag repeats the choice made in transformResult: it is true for the material-group
        // subtotal branch and the sum-key subtotal branch, and false only when neither applies,
        // which is the branch that just adds a total row. Both checks must stay in step.
        boolean costsubelementHasTotal = false;
        boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
        Set<String> sumKeyColsSet = ctx.getSumKeyCols();
        if (hasMaterialGroup && !BplatReportUtil.hasMaterialGroupOtherFlag(ctx.getShowKeyCols())) {
            costsubelementHasTotal = true;
        } else if (sumKeyColsSet != null && sumKeyColsSet.size() > 0) {
            costsubelementHasTotal = true;
        }
        reportParam.setCostsubelementHasTotal(costsubelementHasTotal);
        //增加默认的显示字段和分组字段
        addDefaultGroupField(ctx);
        //不显示物料分录字段
        ctx.setShowBlockEntity(false);

        // The fixed filter from getFixedFilter is appended to existing fixed filters, or becomes
        // the list when there is none; getFixedFilter reads reportParam, so this has to follow the
        // parameter lookup.
        List<QFilter> fixedFs = ctx.getFixedFs();
        if(fixedFs==null){
            ctx.setFixedFs(getFixedFilter());
        }else{
            fixedFs.addAll(getFixedFilter());
        }
        // Common filters are moved off the context and kept in reportParam. Clearing them below
        // stops the framework from applying them globally; each rebuilt source block attaches them
        // again through setUserFs.
        if(ctx.getCommonFs() != null){
            reportParam.setCommonFilter(ctx.getCommonFs());
        }else {
            reportParam.setCommonFilter(null);
        }
        ctx.setCommonFs(null);

    }

    /**
     * Adds the key columns the report always needs for grouping and display: unit, currency, year,
     * month, quantity precision and period number, plus optional owner type, group and new-balance
     * dimensions.
     */
    private void addDefaultGroupField(ReportDataCtx ctx){
        // 增加固定显示字段

        ctx.getShowKeyCols().add("baseunit");
        ctx.getShowKeyCols().add("currency");
        ctx.getShowKeyCols().add("year");
        ctx.getShowKeyCols().add("month");
        ctx.getShowKeyCols().add("qtyprecision");
        ctx.getShowKeyCols().add("periodnumber");
        //如果显示所有者，则默认增加所有者类型即可。
        if(BplatReportUtil.hasGroupByName(ctx.getShowKeyCols(),"owner")){
            ctx.getShowKeyCols().add("ownertype");
        }

        //物料分类
        boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
        boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
        // group is added only when it is neither hidden nor already picked by the user, so it
        // never appears twice.
        if (!notShowMaterialGroup && !hasMaterialGroup) {
            ctx.getShowKeyCols().add("group");
        }
        // 新余额表时增加余额维度等字段
        if(reportParam.isNewBalanceFlag()){
            // In new-balance mode every big-table column whose calculation type is A becomes a
            // show key, together with the extra balance dimensions listed below.
            Set<String> allKeyCols = ReportUtil.filterBigtableCols(ctx.getReportConf(),(BigTableColConf colConf)-> "A".equals(colConf.getCalType()));
            ctx.getShowKeyCols().addAll(allKeyCols);
            ctx.getShowKeyCols().add("invstatus");

            ctx.getShowKeyCols().add("invtype");
            ctx.getShowKeyCols().add("endperiod");
            ctx.getShowKeyCols().add("mversion");
            ctx.getShowKeyCols().add("configuredcode");
        }
    }

    /**
     * 修改数据源与汇总字段对应中查询存在的块
     * 增加过滤和转换
     */
    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {

        // Rebuilds the source block list. Each incoming block is routed by source entity and by
        // the detail and new-balance flags, and only the rebuilt blocks replace the configuration,
        // so blocks that match no branch are dropped.
        String srcEntity = null;
        List<SrcBlockConf> resultBalanceSrcBlocks = new ArrayList<>();
        //新余额表取数BlockConf
        List<SrcBlockConf> resultBalSrcBlocks = new ArrayList<>() ;
        boolean showdetail = reportParam.isShowdetail();
        boolean showdetailUnBlockCol = false;

        // Routing: cal_balance is used without detail in old mode, cal_balance_subentity with
        // detail in old mode, and cal_bal in new mode whatever the detail setting. cal_costrecord
        // is used without detail and cal_costrecord_subentity with detail. For example, with
        // detail on in old mode only the two subentity blocks are kept.
        for(SrcBlockConf blockConf : blockCollector){
            srcEntity = blockConf.getSrcEntity();
            if("cal_balance".equals(srcEntity) && !showdetail && !reportParam.isNewBalanceFlag()){
                setCalBalanceBlockConf(resultBalanceSrcBlocks,blockConf,ctx);
            }else if("cal_balance_subentity".equals(srcEntity) && showdetail && !reportParam.isNewBalanceFlag()){
                setCalBalanceSubEntityBlockConf(resultBalanceSrcBlocks,blockConf,ctx);
            }else if("cal_bal".equals(srcEntity) && reportParam.isNewBalanceFlag()){
                // 需要补充余额表中字段作为分组字段
                NewReportDataHelper.addNewBalDimCols(ctx,blockConf,reportParam);
                // The new-balance dimension columns must be added to the context before the block
                // is copied, so the copy carries the added mappings.
                setCalBalBlockConf(ctx, resultBalSrcBlocks, blockConf,showdetail);
            }else if("cal_costrecord".equals(srcEntity) && !showdetail){
                setCalCostRecordBlockConf(resultBalanceSrcBlocks, resultBalSrcBlocks, blockConf,ctx,showdetail);
            }else if("cal_costrecord_subentity".equals(srcEntity) && showdetail){
                setCalCostRecordBlockConf(resultBalanceSrcBlocks, resultBalSrcBlocks, blockConf,ctx,showdetail);
                // Records that an entry-level cost record block was seen; detail mode cannot build
                // its receipt and issue rows without one.
                showdetailUnBlockCol = true;
            }
        }
        /*
        显示明细的情况下，必须有分录的成本记录块
         */
        if(showdetail && !showdetailUnBlockCol){
            throw new KDBizException(ResManager.loadKDString("开启“按分项结转明细查看报表”时，报表数据源配置中缺失部分数据块，请重新配置。","StockGatherSumReportHandle_0","fi-cal-report", new Object[0]));
        }
        // Cost record blocks were added to both result lists, so whichever list is chosen here
        // contains the balance block for its mode plus the same receipt and issue blocks.
        if(reportParam.isNewBalanceFlag()){
            ctx.getReportConf().setSrcBlockConf(resultBalSrcBlocks);
        }else{
            ctx.getReportConf().setSrcBlockConf(resultBalanceSrcBlocks);
        }
    }

    /**
     * Copies the old summary balance block's defaults, column maps, entity and type into a fresh
     * block, then adds the period filter, the user's common filter and a balance transform.
     */
    private void setCalBalanceBlockConf(List<SrcBlockConf> resultBalanceSrcBlocks, SrcBlockConf blockConf, ReportDataCtx ctx) {
        SrcBlockConf beginblockConf = new SrcBlockConf();
        beginblockConf.setDefVals(blockConf.getDefVals());
        beginblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        beginblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        beginblockConf.setSrcEntity(blockConf.getSrcEntity());
        beginblockConf.setType(blockConf.getType());
        //增加字段过滤条件
        beginblockConf.setUserFs(reportParam.getCommonFilter());
        // Keeps balance rows whose validity span overlaps the query range. For example, with start
        // period 3 and end period 5, a row starting at period 2 with endperiod 4 passes because 2
        // <= 5 and 4 > 3, while a row with endperiod 3 fails because 3 > 3 is false.
        QFilter q = new QFilter("period", "<=", reportParam.getEndPeriodNumber());
        q.and(new QFilter("endperiod", ">", reportParam.getStartPeriodNumber()));
        // Adds the shared balance filters from the parameter to the same QFilter before it is
        // stored as the block's data filter.
        BplatReportUtil.getCommonQFilter(reportParam, q, "cal_balance");
        beginblockConf.setDataFs(q);
        // The transform list comes from the new block, so the balance transform is added only when
        // the framework supplies a list and not to the original block.
        List<IDataXTransform> dataXTransforms = beginblockConf.getDataTransform();
        if (dataXTransforms != null) {
            dataXTransforms.add(new ChangeBalanceDataDataXTransform(ctx, reportParam.isShowdetail(),reportParam.getPeriodNumberList()
                    , reportParam.isCostsubelementHasTotal(),reportParam.getCostaccountIdSysMap(),reportParam.getQtyFieldKeySet(),reportParam.getAmtFieldKeySet()));
        }
        beginblockConf.setAllowNotMatch(true);
        resultBalanceSrcBlocks.add(beginblockConf);
    }

    /**
     * Same build as the summary balance block, for the entry-level balance entity used in detail
     * mode; the shared filter helper is still called with the cal_balance key.
     */
    private void setCalBalanceSubEntityBlockConf(List<SrcBlockConf> resultBalanceSrcBlocks, SrcBlockConf blockConf, ReportDataCtx ctx) {
        SrcBlockConf beginblockConf = new SrcBlockConf();
        beginblockConf.setDefVals(blockConf.getDefVals());
        beginblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        beginblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        beginblockConf.setSrcEntity(blockConf.getSrcEntity());
        beginblockConf.setType(blockConf.getType());
        //增加字段过滤条件
        beginblockConf.setUserFs(reportParam.getCommonFilter());
        QFilter q = new QFilter("period", "<=", reportParam.getEndPeriodNumber());
        q.and(new QFilter("endperiod", ">", reportParam.getStartPeriodNumber()));
        BplatReportUtil.getCommonQFilter(reportParam, q, "cal_balance");
        beginblockConf.setDataFs(q);
        List<IDataXTransform> dataXTransforms = beginblockConf.getDataTransform();
        if (dataXTransforms != null) {
            dataXTransforms.add(new ChangeBalanceDataDataXTransform(ctx, reportParam.isShowdetail(),reportParam.getPeriodNumberList()
                    , reportParam.isCostsubelementHasTotal(),reportParam.getCostaccountIdSysMap(),reportParam.getQtyFieldKeySet(),reportParam.getAmtFieldKeySet()));
        }
        beginblockConf.setAllowNotMatch(true);
        resultBalanceSrcBlocks.add(beginblockConf);
    }

    /**
     * 新增余额表取数BlockConf
     * @param ctx ctx
     * @param resultBalSrcBlocks 取数BlockConf
     * @param blockConf old
     * @param showdetail 是否按分项显示
     */
    private void setCalBalBlockConf(ReportDataCtx ctx, List<SrcBlockConf> resultBalSrcBlocks, SrcBlockConf blockConf,boolean showdetail) {
        // New-balance version of the balance block. It passes the cal_bal key to the filter
        // helper, and its transform also receives the price set and the all-fields set so it can
        // handle price columns.
        SrcBlockConf beginblockConf = new SrcBlockConf();
        beginblockConf.setDefVals(blockConf.getDefVals());
        beginblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        beginblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        beginblockConf.setSrcEntity(blockConf.getSrcEntity());
        beginblockConf.setType(blockConf.getType());
        //增加字段过滤条件
        beginblockConf.setUserFs(reportParam.getCommonFilter());
        QFilter q = new QFilter("period", "<=", reportParam.getEndPeriodNumber());
        q.and(new QFilter("endperiod", ">", reportParam.getStartPeriodNumber()));
        BplatReportUtil.getCommonQFilter(reportParam, q, "cal_bal");
        beginblockConf.setDataFs(q);
        List<IDataXTransform> dataXTransforms = beginblockConf.getDataTransform();
        if (dataXTransforms != null) {
            dataXTransforms.add(new ChangeBalDataDataXTransform(ctx, reportParam.getPeriodNumberList(),showdetail
                    , reportParam.isCostsubelementHasTotal(),reportParam.getCostaccountIdSysMap(),reportParam.getQtyFieldKeySet(),reportParam.getAmtFieldKeySet(),reportParam.getPriceFieldKeySet(),reportParam.getAllQtyAmtPriceFieldKeySet()));
        }
        beginblockConf.setAllowNotMatch(true);
        resultBalSrcBlocks.add(beginblockConf);
    }

    /**
     * Builds receipt and issue blocks from a cost record block, plus two optional earlier-period
     * blocks. When mulnojoinsumrange is empty, no block is built and cost records add nothing to
     * the report.
     */
    private void setCalCostRecordBlockConf(List<SrcBlockConf> resultBalanceSrcBlocks, List<SrcBlockConf> resultBalSrcBlocks, SrcBlockConf blockConf, ReportDataCtx ctx, boolean showdetail) {
        /*
         * 处理字段映射关系，增加相关字段
         */
        if(showdetail){
            // In detail mode the configuration code is mapped to the entry-level field, so detail
            // rows can be split by it.
            Map<String,String> srcColMap = blockConf.getRepoColSrcColMap();
            /*分录块增加配置号字段的映射关系*/
            srcColMap.put("configuredcode","configuredcode");
            blockConf.setRepoColSrcColMap(srcColMap);
            Map<String,String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
            repoColFullSrcColMap.put("configuredcode","entry.configuredcode");
            blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
        }
        // 增加分录行id字段的映射关系
        Map<String,String> srcColMap = blockConf.getRepoColSrcColMap();
        srcColMap.put("entryid","entryid");
        blockConf.setRepoColSrcColMap(srcColMap);
        Map<String,String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
        repoColFullSrcColMap.put("entryid","entry.id");
        blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

        String mulnojoinsumrange = reportParam.getMulnojoinsumrange();
        if (StringUtils.isNotEmpty(mulnojoinsumrange)) {
            Set<String> transtypeSet = new HashSet<>(16);
            // Transfer types come from letters in the range string: a range containing A and B
            // gives {A, B}, and a range with neither gives an empty set, which turns off the
            // transfer branches below.
            if (mulnojoinsumrange.contains("A")) {
                transtypeSet.add("A");
            }
            if (mulnojoinsumrange.contains("B")) {
                transtypeSet.add("B");
            }
            SrcBlockConf inblockConf = new SrcBlockConf();
            inblockConf.setDefVals(blockConf.getDefVals());
            inblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
            inblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
            inblockConf.setSrcEntity(blockConf.getSrcEntity());
            inblockConf.setType(blockConf.getType());
            inblockConf.setUserFs(reportParam.getCommonFilter());
            // Conditions shared by the receipt and issue blocks: booked within the query date
            // range, main bills only, not initial bills, status C, plus the parameter-driven cost
            // record filters.
            QFilter commonFilter = new QFilter("bookdate", ">=", reportParam.getFilter_startDate());
            commonFilter.and("bookdate", "<=", reportParam.getFilter_endDate());
            commonFilter.and("issplitcreate","=",false); //只查主单
            commonFilter.and("isinitbill","=",false);
            commonFilter.and("billstatus","=","C");
            BplatReportUtil.getCostRecordQFilter(reportParam, commonFilter, "cal_costrecord");
            // Placeholder only; it is replaced by the combined filter further down.
            QFilter commonInFilter = QFilter.of("1 = 1", new Object[0]);
            QFilter commonInFilter1 = QFilter.of("1 = 1", new Object[0]);
            Set<Long> mulnosumbiztypeIdSet = reportParam.getMulnosumbiztypeIdSet();
            // Transfer receipt branch: IN cost records of the transfer bill entities with the
            // chosen transfer types, narrowed by business type when any are chosen. Without
            // transfer types the branch becomes the always-false 1 <> 1, so it adds no rows when
            // OR-ed with the other branches.
            if (!transtypeSet.isEmpty()) {
                commonInFilter1.and("calbilltype", "=", "IN");
                if (mulnosumbiztypeIdSet != null && mulnosumbiztypeIdSet.size() > 0) {
                    commonInFilter1.and("biztype", "in", mulnosumbiztypeIdSet);
                }
                commonInFilter1.and("bizentityobject", "in", BplatReportUtil.getTransBizentityobjectSet());
                commonInFilter1.and("transtype", "in", transtypeSet);
            } else {
                commonInFilter1 = QFilter.of("1 <> 1", new Object[0]);
            }
            //其他出入库单
            QFilter commonInFilter2 = QFilter.of("1 = 1", new Object[0]);
            // The second branch covers other inbound and outbound bill entities derived from the
            // range string; an empty or null set disables it with 1 <> 1.
            Set<String> mulbizbillstrSet = BplatReportUtil.getOtherBizentityobjectSet(mulnojoinsumrange, false);
            if (mulbizbillstrSet != null && mulbizbillstrSet.size() > 0) {
                commonInFilter2.and("calbilltype", "=", "IN");
                if (mulnosumbiztypeIdSet != null && mulnosumbiztypeIdSet.size() > 0) {
                    commonInFilter2.and("biztype", "in", mulnosumbiztypeIdSet);
                }
                commonInFilter2.and("bizentityobject", "in", mulbizbillstrSet);
            } else {
                commonInFilter2 = QFilter.of("1 <> 1", new Object[0]);
            }
            //销售出库单产生的收入
            Set<String> saleoutBizentityobjectSet = BplatReportUtil.getSaleOutBizentityObjectSet(mulnojoinsumrange);
            Set<Long> mulsaleoutnosumbiztypeIdSet = reportParam.getMulsaleoutnosumbiztypeIdSet();
            QFilter commonInFilter3 = QFilter.of("1 = 1", new Object[0]);
            // This invscheme set is declared outside the receipt branch and reused by the issue
            // branch, so ids added here are still present when the issue filter is built.
            Set<Long> invschemeSet = new HashSet<>(16);
            // For sale-out records, each chosen business type id adds its paired invscheme id. For
            // example, choosing only the first id keeps only the first invscheme; with no business
            // type chosen, both business types and both invschemes are applied.
            if (saleoutBizentityobjectSet != null && saleoutBizentityobjectSet.size() > 0) {
                commonInFilter3.and("calbilltype", "=", "IN");
                if (mulsaleoutnosumbiztypeIdSet != null && mulsaleoutnosumbiztypeIdSet.size() > 0) {
                    commonInFilter3.and("biztype", "in", mulsaleoutnosumbiztypeIdSet);
                    if (mulsaleoutnosumbiztypeIdSet.contains(688860294365375488L)) {
                        invschemeSet.add(688857787480045568L);
                    }
                    if (mulsaleoutnosumbiztypeIdSet.contains(688861035985431552L)) {
                        invschemeSet.add(688859375443539968L);
                    }
                    commonInFilter3.and("invscheme", "in", invschemeSet);
                } else {
                    // The defaulted set is assigned back to the variable, so the issue branch
                    // below sees a non-empty set and takes its first path with both ids.
                    mulsaleoutnosumbiztypeIdSet = new HashSet<>(16);
                    mulsaleoutnosumbiztypeIdSet.add(688860294365375488L);
                    mulsaleoutnosumbiztypeIdSet.add(688861035985431552L);

                    commonInFilter3.and("biztype", "in", mulsaleoutnosumbiztypeIdSet);
                    invschemeSet.add(688857787480045568L);
                    invschemeSet.add(688859375443539968L);
                    commonInFilter3.and("invscheme", "in", invschemeSet);
                }
                commonInFilter3.and("bizentityobject", "=", "im_saloutbill");
            } else {
                commonInFilter3 = QFilter.of("1 <> 1", new Object[0]);
            }
            // The three branches are combined with or and then the shared date and status
            // conditions are added with and, so a record must match one branch and all shared
            // conditions.
            commonInFilter = commonInFilter1.or(commonInFilter2).or(commonInFilter3).and(commonFilter);
            inblockConf.setDataFs(commonInFilter);
            List<IDataXTransform> dataXTransformsIn = inblockConf.getDataTransform();
            if (dataXTransformsIn != null) {
                // The receipt transform is told the detail setting, the subtotal flag and the
                // quantity and amount key sets, so it can place these rows into the receipt
                // columns.
                dataXTransformsIn.add(new InConNoinDataxTransform(ctx, reportParam.isShowdetail()
                        ,reportParam.isCostsubelementHasTotal(),reportParam.getQtyFieldKeySet(),reportParam.getAmtFieldKeySet()));
            }
            inblockConf.setAllowNotMatch(true);
            // The same block object goes into both result lists; modifyBlocks keeps only one list,
            // so each block is used once.
            resultBalSrcBlocks.add(inblockConf);
            resultBalanceSrcBlocks.add(inblockConf);

            // The issue block mirrors the receipt block, with OUT in place of IN in each branch
            // and the issue transform attached.
            SrcBlockConf outblockConf = new SrcBlockConf();
            outblockConf.setDefVals(blockConf.getDefVals());
            outblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
            outblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
            outblockConf.setSrcEntity(blockConf.getSrcEntity());
            outblockConf.setType(blockConf.getType());
            outblockConf.setUserFs(reportParam.getCommonFilter());
            QFilter commonOutFilter = QFilter.of("1 = 1", new Object[0]);
            //调拨单
            QFilter commonOutFilter1 = QFilter.of("1 = 1", new Object[0]);
            if (!transtypeSet.isEmpty()) {
                commonOutFilter1.and("calbilltype", "=", "OUT");
                if (mulnosumbiztypeIdSet != null && mulnosumbiztypeIdSet.size() > 0) {
                    commonOutFilter1.and("biztype", "in", mulnosumbiztypeIdSet);
                }
                commonOutFilter1.and("bizentityobject", "in", BplatReportUtil.getTransBizentityobjectSet());
                commonOutFilter1.and("transtype", "in", transtypeSet);
            } else {
                commonOutFilter1 = QFilter.of("1 <> 1", new Object[0]);
            }
            //其他出入库单
            QFilter commonOutFilter2 = QFilter.of("1 = 1", new Object[0]);
            if (mulbizbillstrSet != null && mulbizbillstrSet.size() > 0) {
                commonOutFilter2.and("calbilltype", "=", "OUT");
                if (mulnosumbiztypeIdSet != null && mulnosumbiztypeIdSet.size() > 0) {
                    commonOutFilter2.and("biztype", "in", mulnosumbiztypeIdSet);
                }
                commonOutFilter2.and("bizentityobject", "in", mulbizbillstrSet);
            } else {
                commonOutFilter2 = QFilter.of("1 <> 1", new Object[0]);
            }

            //销售出库单产生的发出
            QFilter commonOutFilter3 = QFilter.of("1 = 1", new Object[0]);
            if (saleoutBizentityobjectSet != null && saleoutBizentityobjectSet.size() > 0) {
                commonOutFilter3.and("calbilltype", "=", "OUT");
                if (mulsaleoutnosumbiztypeIdSet != null && mulsaleoutnosumbiztypeIdSet.size() > 0) {
                    commonOutFilter3.and("biztype", "in", mulsaleoutnosumbiztypeIdSet);
                    if (mulsaleoutnosumbiztypeIdSet.contains(688860294365375488L)) {
                        invschemeSet.add(688857787480045568L);
                    }
                    if (mulsaleoutnosumbiztypeIdSet.contains(688861035985431552L)) {
                        invschemeSet.add(688859375443539968L);
                    }
                    commonOutFilter3.and("invscheme", "in", invschemeSet);
                } else {
                    mulsaleoutnosumbiztypeIdSet = new HashSet<>(16);
                    mulsaleoutnosumbiztypeIdSet.add(688860294365375488L);
                    mulsaleoutnosumbiztypeIdSet.add(688861035985431552L);

                    commonOutFilter3.and("biztype", "in", mulsaleoutnosumbiztypeIdSet);
                    invschemeSet.add(688857787480045568L);
                    invschemeSet.add(688859375443539968L);
                    commonOutFilter3.and("invscheme", "in", invschemeSet);
                }
                commonOutFilter3.and("bizentityobject", "=", "im_saloutbill");
            } else {
                commonOutFilter3 = QFilter.of("1 <> 1", new Object[0]);
            }

            commonOutFilter = commonOutFilter1.or(commonOutFilter2).or(commonOutFilter3).and(commonFilter);
            outblockConf.setDataFs(commonOutFilter);
            List<IDataXTransform> dataXTransformsOut = outblockConf.getDataTransform();
            if (dataXTransformsOut != null) {
                dataXTransformsOut.add(new OutConNoinDataxTransform(ctx, showdetail
                        ,reportParam.isCostsubelementHasTotal(),reportParam.getQtyFieldKeySet(),reportParam.getAmtFieldKeySet()));
            }
            outblockConf.setAllowNotMatch(true);
            resultBalSrcBlocks.add(outblockConf);
            resultBalanceSrcBlocks.add(outblockConf);

            //过去时间的收发存期间的收入
            boolean mulbeginconoutnoindata = reportParam.isMulbeginconoutnoindata();
            if(mulbeginconoutnoindata && (mulnojoinsumrange.contains("A") || mulnojoinsumrange.contains("B"))) {
                SrcBlockConf beginInblockConf = new SrcBlockConf();
                beginInblockConf.setDefVals(blockConf.getDefVals());
                beginInblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                beginInblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                beginInblockConf.setSrcEntity(blockConf.getSrcEntity());
                beginInblockConf.setType(blockConf.getType());
                beginInblockConf.setUserFs(reportParam.getCommonFilter());
                // Selects transfer records booked before the parameter's end-start date, so their
                // receipts can be moved into the opening balance instead of the current period.
                QFilter commonBeginInFilter = new QFilter("bookdate", "<", reportParam.getFilter_endStartDate());
                commonBeginInFilter.and("issplitcreate","=",false); //只查主单
                commonBeginInFilter.and("isinitbill","=",false);
                commonBeginInFilter.and("billstatus","=","C");
                // The three transfer bill entities are fixed here instead of coming from the
                // shared helper set used by the current-period branches.
                Set<String> bizbillstrSet = new HashSet<>(16);
                bizbillstrSet.add("im_transdirbill");
                bizbillstrSet.add("im_transoutbill");
                bizbillstrSet.add("im_transinbill");
                commonBeginInFilter.and("bizentityobject","in",bizbillstrSet);
                commonBeginInFilter.and("calbilltype","=","IN");
                if (mulnosumbiztypeIdSet != null && mulnosumbiztypeIdSet.size() > 0) {
                    commonBeginInFilter.and("biztype", "in", mulnosumbiztypeIdSet);
                }
                if (!transtypeSet.isEmpty()) {
                    commonBeginInFilter.and("transtype", "in", transtypeSet);
                }
                BplatReportUtil.getCostRecordQFilter(reportParam, commonBeginInFilter, "cal_costrecord");
                beginInblockConf.setDataFs(commonBeginInFilter);
                List<IDataXTransform> dataXTransformsBeginIn = beginInblockConf.getDataTransform();
                if (dataXTransformsBeginIn != null) {
                    // The earlier-period transforms take the whole parameter object, unlike the
                    // current-period ones, which take individual key sets.
                    dataXTransformsBeginIn.add(new BeginInConNoinDataxTransform(reportParam, ctx));
                }
                beginInblockConf.setAllowNotMatch(true);
                resultBalSrcBlocks.add(beginInblockConf);
                resultBalanceSrcBlocks.add(beginInblockConf);

                SrcBlockConf beginOutblockConf = new SrcBlockConf();
                beginOutblockConf.setDefVals(blockConf.getDefVals());
                beginOutblockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
                beginOutblockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
                beginOutblockConf.setSrcEntity(blockConf.getSrcEntity());
                beginOutblockConf.setType(blockConf.getType());
                beginOutblockConf.setUserFs(reportParam.getCommonFilter());
                QFilter commonBeginOutFilter = new QFilter("bookdate", "<", reportParam.getFilter_endStartDate());
                commonBeginOutFilter.and("issplitcreate","=",false); //只查主单
                commonBeginOutFilter.and("isinitbill","=",false);
                commonBeginOutFilter.and("billstatus","=","C");
                // Re-adding these entities does not change the set; the issue filter uses the same
                // set object as the receipt filter.
                bizbillstrSet.add("im_transdirbill");
                bizbillstrSet.add("im_transoutbill");
                bizbillstrSet.add("im_transinbill");
                commonBeginOutFilter.and("bizentityobject","in",bizbillstrSet);
                commonBeginOutFilter.and("calbilltype","=","OUT");
                if (mulnosumbiztypeIdSet != null && mulnosumbiztypeIdSet.size() > 0) {
                    commonBeginOutFilter.and("biztype", "in", mulnosumbiztypeIdSet);
                }
                if (!transtypeSet.isEmpty()) {
                    commonBeginOutFilter.and("transtype", "in", transtypeSet);
                }
                BplatReportUtil.getCostRecordQFilter(reportParam, commonBeginOutFilter, "cal_costrecord");
                beginOutblockConf.setDataFs(commonBeginOutFilter);
                List<IDataXTransform> dataXTransformsBeginOut = beginOutblockConf.getDataTransform();
                if (dataXTransformsBeginOut != null) {
                    dataXTransformsBeginOut.add(new BeginOutConNoinDataxTransform(reportParam, ctx));
                }
                beginOutblockConf.setAllowNotMatch(true);
                resultBalSrcBlocks.add(beginOutblockConf);
                resultBalanceSrcBlocks.add(beginOutblockConf);
            }

        }
    }

    /**
     * 全部维度数据处理后，处理现有数据
     * 增加物料分类维度
     */
    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        //对数据默认增加物料分类编码的拆分
        transCollector.add(new AddMaterialGroupDataxTransform(ctx));
    }

    /**
     * 修改分组字段与统计方案
     * 通过配置增加分组与汇总字段
     */
    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        //参与取数的字段不全是参与分组与汇总的字段
        ctx.getShowKeyCols().clear();
        // Show keys are cleared and rebuilt because fetching needed more columns than grouping
        // should use; only the fixed keys, detail keys, group and the parameter's column list
        // remain.
        ctx.getShowKeyCols().add("baseunit");
        ctx.getShowKeyCols().add("currency");
        ctx.getShowKeyCols().add("year");
        ctx.getShowKeyCols().add("month");
        ctx.getShowKeyCols().add("qtyprecision");
        ctx.getShowKeyCols().add("periodnumber");

        boolean showdetail = reportParam.isShowdetail();
        // In detail mode rows are also grouped by cost element and sub-element, with their
        // numbers, so each split row stays separate.
        if(showdetail){
            ctx.getShowKeyCols().add("costelement");
            ctx.getShowKeyCols().add("costsubelement");
            ctx.getShowKeyCols().add("costelementnum");
            ctx.getShowKeyCols().add("costsubelementnum");
        }
        //物料分类
        boolean notShowMaterialGroup = reportParam.isNotShowMaterialGroup();
            boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
            if (!notShowMaterialGroup && !hasMaterialGroup) {
                ctx.getShowKeyCols().add("group");
            }
        //根据参数解析添加分组字段
        String[] colsStrs = reportParam.getColsStr().split(",");
        // The comma-separated column list from the parameter is split and blank entries are
        // skipped; for example material,,warehouse adds two keys.
        for (String col : colsStrs) {
            if (!StringUtils.isEmpty(col)) {
                ctx.getShowKeyCols().add(col);
            }
        }
            //如果显示所有者，则默认增加所有者类型即可。
            if(BplatReportUtil.hasGroupByName(ctx.getShowKeyCols(),"owner")){
                // owner type is added again after the rebuild, because the clear above removed the
                // one added in setupCtx.
                ctx.getShowKeyCols().add("ownertype");
            }

        // The group plan groups by the rebuilt show keys and sums the show quantity columns.
        ctx.setGroupPlans((new GroupPlan(ctx.getShowKeyCols(), ctx.getShowQtyCols())));
    }

    /**
     * Registers transforms that run on grouped rows, before result shaping.
     */
    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        //非按期间分组时按数量、金额过滤
        boolean isGroupByPeriod = reportParam.isGroupByPeriod();
        // Quantity and amount filtering happens here only without period grouping; with period
        // grouping transformResult filters after regrouping by period.
        if(!isGroupByPeriod) {
            transCollector.add(new QtyAmountFilterDataxTransform(reportParam, ctx));
        }
        //通过配置增加单价
        transCollector.add(new ChangeFiledPriceDataxTransform(reportParam.getQtyFieldKeySet(),reportParam.getAmtFieldKeySet(),reportParam.getPriceFieldKeySet()));

    }

    /**
     * 执行数据转换，
     * 处理物料分类，分类汇总行和统计行，删除参数指定列
     */

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        // Registers result transforms in a fixed order: period regrouping, subtotal rows,
        // sum-row-only filter, column removal, then text conversion and the total count.
        Set<String> sumKeyColsSet = ctx.getSumKeyCols();
        boolean isGroupByPeriod = reportParam.isGroupByPeriod();
        // Rows are regrouped by period first, so that the period-aware quantity and amount filter
        // sees the regrouped rows.
        if(isGroupByPeriod){
            transCollector.add(new GroupByPeriodDataxTransform(reportParam,ctx));
            transCollector.add(new QtyAmountFilterGroupByPeriodDataTransform(reportParam,ctx));
        }
        // 只有存在物料分类并且分类之后没有其他分类才需要进行分类汇总
        boolean hasMaterialGroup = reportParam.isHasMaterialGroup();
        // Only one subtotal style is used. Material-group subtotals apply when group is shown and
        // no other grouping flag follows it; otherwise sum-key subtotals apply when there are sum
        // keys; otherwise only a total row is added. This matches costsubelementHasTotal in
        // setupCtx.
        if (hasMaterialGroup && !BplatReportUtil.hasMaterialGroupOtherFlag(ctx.getShowKeyCols())) {
            transCollector.add(new AddMaterialGroupInfoDataxTransform(reportParam));
            transCollector.add(new AddMaterialGroupTotalDataxTransform(reportParam,ctx));
        }  else if( sumKeyColsSet!=null && sumKeyColsSet.size()>0){
            /* 增加分组汇总信息列 */
            transCollector.add(new UnionGroupRowDataxTransform(reportParam,ctx));
        } else{
            /* 增加合计列 */
            transCollector.add(new OrderSumKeyEmptyDataxTransform(reportParam,ctx));

        }

        //开启仅显示合计行时，仅保留合计行
        boolean onlyShowSumRow = reportParam.isOnlyShowSumRow();
        // Registered after the subtotal transforms, so the total rows already exist when only sum
        // rows are kept.
        if(onlyShowSumRow){
            transCollector.add(new OnlyShowSumRowDataTransform());
        }
        //字段删除
        transCollector.add(new DeleteFieldDataTransform(ctx,reportParam));

        //添加字符转换方法
        if(!ctx.getSumKeyCols().isEmpty()){
            // linetype is converted to text only when subtotal rows can exist, that is when sum
            // keys were chosen.
            transCollector.add(new ToCharFieldDataTransform("linetype"));
        }
        if(!isGroupByPeriod) {
            // With period grouping the period number column comes from the period transform, so it
            // is converted to text only when the report is not grouped by period.
            transCollector.add(new ToCharFieldDataTransform("periodnumber"));
        }
        transCollector.add(new ToCalTotalDataCountDataTransform(reportParam,"calorg"));
        reportParam.closeMaterialCategory();

    }

    /**
     * 增加固定过滤条件
     */
    private List<QFilter> getFixedFilter() {
        // Builds the single fixed filter from the parameter through the shared helper, with the
        // two flags true and false.
        List<QFilter> fs = new ArrayList<>();
        // 基本过滤条件
        fs.add(BplatReportUtil.getFilter(reportParam, true, false));
        return fs;
    }

    /**
     * 在此方法修改展示字段
     */
    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        // Builds the displayed columns: optional material-group level columns, then the plain
        // columns in order, then four header groups for the begin, receipt, issue and end columns.
        boolean noShowZero = reportParam.isNoShowZero();
        // One number column and one name column are added for each material-group level. For
        // example, a hierarchy level of 2 adds mgid1, mgname1, mgid2 and mgname2; they carry no
        // period marker, so they are kept as plain columns.
        if(reportParam.isHasMaterialGroup() && !BplatReportUtil.hasMaterialGroupOtherFlag(ctx.getShowKeyCols())){
            int hierarchylevel = reportParam.getHierarchylevel();
            for(int i =1;i<=hierarchylevel;i++){

                ReportColumn materialGroupId = new ReportColumn();
                // The level number fills the %1$s slot of the localized caption.
                String msg = String.format(ResManager.loadKDString("%1$s级物料分类编码", "StockGatherRptQueryPlugin_50", "fi-cal-report", new Object[0]), i);
                LocaleString locale_materialGroupNum = new LocaleString(msg);
                materialGroupId.setCaption(locale_materialGroupNum);
                materialGroupId.setWidth(width);
                materialGroupId.setFieldKey("mgid"+i);
                materialGroupId.setFieldType("basedata");
                materialGroupId.setEntityId("bd_materialgroup");
                materialGroupId.setDisplayProp("number");

                // The name column is a base-data property column reading the name of the matching
                // mgid column, so both must share the level suffix.
                ReportColumn materialGroupName = ReportColumn.createBaseDataPropColumn("mgname"+i,"mgid"+i, "name");
                String msg1 = String.format(ResManager.loadKDString("%1$s级物料分类名称", "StockGatherRptQueryPlugin_51", "fi-cal-report", new Object[0]), i);
                LocaleString locale_materialGroupName = new LocaleString(msg1);
                materialGroupName.setCaption(locale_materialGroupName);
                materialGroupName.setWidth(width);
                cols.add(materialGroupId);
                cols.add(materialGroupName);



            }
        }

        Set<String> qtyFieldKeySet = reportParam.getQtyFieldKeySet();
        Set<String> amtFieldKeySet = reportParam.getAmtFieldKeySet();
        Set<String> priceFieldKeySet = reportParam.getPriceFieldKeySet();
        List<AbstractReportColumn> reslutcols = new ArrayList<>(cols.size());
        List<AbstractReportColumn> periodbegincols = new ArrayList<>();
        List<AbstractReportColumn> periodincols = new ArrayList<>();
        List<AbstractReportColumn> periodOutcols = new ArrayList<>();
        List<AbstractReportColumn> periodEndcols = new ArrayList<>();
        // Each column is either kept as a plain column or sorted into one of four period buckets
        // by the marker its field key contains.
        for (AbstractReportColumn col : cols) {
            ReportColumn reportCol = (ReportColumn) col;
            String fieldKey = reportCol.getFieldKey();

            // Material number and model columns get the cached localized captions in place of
            // their configured ones.
            if("material_ref_number".equals(fieldKey)){
                reportCol.setCaption(locale_materialNo);
            }
            if("material_ref_modelnum".equals(fieldKey)){
                reportCol.setCaption(locale_materialModel);
            }

            // 组成多表头
            if(!fieldKey.contains("periodbegin") && !fieldKey.contains("periodin")
                    && !fieldKey.contains("periodout")
                    && !fieldKey.contains("periodend")){
                reslutcols.add(reportCol);
                continue;
            }

            // Period columns follow the parameter's setting for hiding zero scale values and never
            // show plain zeros.
            reportCol.setNoDisplayScaleZero(noShowZero);
            reportCol.setZeroShow(false);

            //设置二级表头的单位、货币
            if (qtyFieldKeySet != null && qtyFieldKeySet.contains(fieldKey)) {
                reportCol.setFieldType("qty");
                reportCol.setMeasureUnitField("baseunit");
            } else if (priceFieldKeySet != null && priceFieldKeySet.contains(fieldKey)) {
                reportCol.setFieldType("price");
                reportCol.setCurrencyField("currency");
            } else if (amtFieldKeySet != null && amtFieldKeySet.contains(fieldKey)) {
                reportCol.setFieldType("amount");
                reportCol.setCurrencyField("currency");
            }

            // Keys are checked in the order begin, in, out; any other period column, meaning one
            // with periodend, goes to the end bucket.
            if(fieldKey.contains("periodbegin")){
                periodbegincols.add(reportCol);
            }else if(fieldKey.contains("periodin")){
                periodincols.add(reportCol);
            }else if(fieldKey.contains("periodout")){
                periodOutcols.add(reportCol);
            }else {
                periodEndcols.add(reportCol);
            }

        }
        // Each group header gets a localized caption and a fixed key, and its bucket's columns are
        // attached as children, which gives a two-level header.
        ReportColumnGroup begingroupCol = new ReportColumnGroup();
        begingroupCol.setCaption(locale_periodBegin);
        begingroupCol.setFieldKey("periodbegin");
        cols.add(begingroupCol);
        for(AbstractReportColumn beginCol : periodbegincols){
            begingroupCol.getChildren().add(beginCol);
        }
        // The result order is all plain columns, then the begin, receipt, issue and end groups.
        reslutcols.add(begingroupCol);

        ReportColumnGroup ingroupCol = new ReportColumnGroup();
        ingroupCol.setCaption(locale_periodIn);
        ingroupCol.setFieldKey("periodin");
        cols.add(ingroupCol);
        for(AbstractReportColumn inCol : periodincols){
            ingroupCol.getChildren().add(inCol);
        }
        reslutcols.add(ingroupCol);

        ReportColumnGroup outgroupCol = new ReportColumnGroup();
        outgroupCol.setCaption(locale_periodOut);
        outgroupCol.setFieldKey("periodout");
        cols.add(outgroupCol);

        for(AbstractReportColumn outCol : periodOutcols){
            outgroupCol.getChildren().add(outCol);
        }
        reslutcols.add(outgroupCol);

        ReportColumnGroup endgroupCol = new ReportColumnGroup();
        endgroupCol.setCaption(locale_periodEnd);
        endgroupCol.setFieldKey("periodend");
        cols.add(endgroupCol);
        //设置分组二级表头
        for(AbstractReportColumn endCol : periodEndcols){
            endgroupCol.getChildren().add(endCol);
        }
        reslutcols.add(endgroupCol);
        return reslutcols;
    }

    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        // Adds every big-table column of calculation type A, B or C, the parameter's other balance
        // dimensions and configuredcode to the column filter, so all of them are fetched.
        Set<String> allKeyColsA = ReportUtil.filterBigtableCols(ctx.getReportConf(), (BigTableColConf colConf) -> "A".equals(colConf.getCalType()));
        Set<String> allKeyColsB = ReportUtil.filterBigtableCols(ctx.getReportConf(), (BigTableColConf colConf) -> "B".equals(colConf.getCalType()));
        Set<String> allKeyColsC = ReportUtil.filterBigtableCols(ctx.getReportConf(), (BigTableColConf colConf) -> "C".equals(colConf.getCalType()));
        repoColFilter.addAll(allKeyColsA);
        repoColFilter.addAll(allKeyColsB);
        repoColFilter.addAll(allKeyColsC);
        repoColFilter.addAll(reportParam.getOtherBalDims());
        repoColFilter.add("configuredcode");
    }
}
