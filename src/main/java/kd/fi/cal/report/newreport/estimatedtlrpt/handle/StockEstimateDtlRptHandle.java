/*
 * Reshapes the source blocks, columns and transforms of the stock estimate detail report
 * (现存量暂估明细表) on the report framework's data-handle hooks. setupCtx reads the report parameter into
 * the rptParam field and derives its final grouping fields. modifyBlocks replaces each cost-record
 * block with nine filtered copies, and each adjustment-type block with three. Every copy carries a
 * flag transform naming its slice. The later hooks add post-union and result transforms and adjust
 * the displayed columns. Every hook after setupCtx dereferences rptParam, so setupCtx must run
 * first.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.handle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptHelper;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.FinalDataOrderTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.transform.AddMaterialGroupTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.transform.AddSumRowDataxTransfrom;
import kd.fi.cal.report.newreport.estimatedtlrpt.transform.AllBolckDataXTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.transform.BeforePeriodAndInitDataxTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.transform.CalPriceDataXTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.transform.PeriodNotWFDataxTransform;

/**
 * 现存量暂估明细表
 */
public class StockEstimateDtlRptHandle implements IReportDataHandle {

    /**
     * Assigned only in setupCtx; it stays null until then, and every later hook relies on it.
     */
    private EstimateDtlRptParam rptParam;

    /**
     * Sort keys handed to FinalDataOrderTransform; only "beginrow" carries an explicit direction
     * (desc).
     */
    private static final String[] order = { "calorg", "costaccount", "material", "sumrow", "period", "beginrow desc",
            "periodsumrow", "bookdate", "auditdate", "billno", "entryid" };

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        // Clears the summary key columns and the count summary key columns before the parameter is
        // read.
        ctx.setSumKeyCols(null);
        ctx.setSumKeyCols(null);
        ctx.setSumKeyCols4Count(null);
        // The parameter is looked up under its class name; a value of another type stored there
        // makes this cast throw ClassCastException.
        rptParam = (EstimateDtlRptParam) ctx.getParam(EstimateDtlRptParam.class.getName());
        // Big-table columns whose calc type is "A" become the leading grouping fields.
        Set<String> dimFieldSet = ReportUtil.filterBigtableCols(ctx.getReportConf(),
            (BigTableColConf col) -> "A".equals(col.getCalType()));
        StringBuilder fieldBuild = new StringBuilder();
        for (String dimField : dimFieldSet) {
            fieldBuild.append(dimField);
            fieldBuild.append(',');
        }
        // The loop leaves a comma after the last field, which is trimmed here; for example, calorg
        // and material give "calorg,material".
        String finalGroupFields = CommonUtils.trimComma(fieldBuild.toString());
        // "group" is appended only when material-group display is not suppressed, so that example
        // becomes "calorg,material,group,entryid".
        if (!rptParam.isNotShowMaterialGroup()) {
            finalGroupFields += ",group";
        }
        // entryid is always appended last, whatever the other flags say.
        finalGroupFields += ",entryid";
        rptParam.setFinalGroupFields(finalGroupFields);
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {

        String srcEntity = null;
        // This list replaces the whole block configuration at the end. Blocks matching neither
        // branch are never added to it, and neither are adjustment blocks when adjust bills are
        // excluded, so those blocks drop out.
        List<SrcBlockConf> resultBlocks = new ArrayList<>(16);
        for (SrcBlockConf blockConf : blockCollector) {
            // 添加调整单源头单据
            srcEntity = blockConf.getSrcEntity();
            // Runs for every block before the entity check; it acts on cost-adjust blocks only.
            setMoreBlockField(srcEntity, blockConf);
            if ("cal_costrecord_subentity".equals(srcEntity)) {
                // Each slice filter below starts from its own copy of baseQ, so conditions added
                // for one slice never leak into another.
                QFilter baseQ = EstimateDtlRptHelper.getBaseFilter(rptParam, true, false);
                QFilter periodInQ = EstimateDtlRptHelper.getPeriodInFilter(baseQ.copy(), rptParam);
                QFilter periodWFQ = EstimateDtlRptHelper.getPeriodWFFilter(baseQ.copy(), rptParam, "I");
                QFilter periodNotWFQ = EstimateDtlRptHelper.getPeriodNotWFFilter(baseQ.copy(), rptParam, "I");
                QFilter periodSonWFWFQ = EstimateDtlRptHelper.getPeriodSonWFFilter(baseQ.copy(), rptParam, "I");
                QFilter beforePeriodInAQ = EstimateDtlRptHelper.getBeforePeriodInAFilter(baseQ.copy(), rptParam);
                QFilter beforePeriodInBQ = EstimateDtlRptHelper.getBeforePeriodInBFilter(baseQ.copy(), rptParam);
                QFilter beforePeriodWFAQ = EstimateDtlRptHelper.getBeforePeriodWFAFilter(baseQ.copy(), rptParam, "I");
                QFilter beforePeriodWFBQ = EstimateDtlRptHelper.getBeforePeriodWFBFilter(baseQ.copy(), rptParam, "I");
                QFilter initQ = EstimateDtlRptHelper.getInitFilter(baseQ.copy(), rptParam);

                Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
                // Maps entryid to entry.id and billid to id. Each map is fetched, changed and set
                // back on the block, so the copies made below inherit these mappings.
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

                // Nine blocks are emitted per cost-record block. The A and B variants of each
                // before-period filter share one flag, either "beforePDOut" or "beforePDWF".
                addBlockConf(periodInQ, "periodOut", blockConf, resultBlocks, ctx);
                addBlockConf(periodWFQ, "periodWF", blockConf, resultBlocks, ctx);
                addBlockConf(periodNotWFQ, "periodNotWF", blockConf, resultBlocks, ctx);
                addBlockConf(periodSonWFWFQ, "periodSonWF", blockConf, resultBlocks, ctx);
                addBlockConf(beforePeriodInAQ, "beforePDOut", blockConf, resultBlocks, ctx);
                addBlockConf(beforePeriodInBQ, "beforePDOut", blockConf, resultBlocks, ctx);
                addBlockConf(beforePeriodWFAQ, "beforePDWF", blockConf, resultBlocks, ctx);
                addBlockConf(beforePeriodWFBQ, "beforePDWF", blockConf, resultBlocks, ctx);
                addBlockConf(initQ, "periodInit", blockConf, resultBlocks, ctx);

            } else if (("cal_costadjust_subentity".equals(srcEntity)
                    || "cal_stdcostdiffbill".equals(srcEntity)) && rptParam.iscontainadjustbill()) {
                // 检查供应商字段，
                Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                // For cost-adjust blocks this overwrites the "supplier" full mapping that
                // setMoreBlockField set to the same value; for standard cost difference bills it
                // is the only supplier mapping.
                repoColFullSrcColMap.put("supplier", "custsupplier");
                repoColFullSrcColMap.put("suppliernum", "custsupplier.number");
                blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                // The adjustment filter uses base-filter flags false,false, whereas cost records
                // use true,false.
                QFilter adjustQ = EstimateDtlRptHelper.getBaseFilter(rptParam, false, false);
                // Only cost-adjust entries get the standard-cost exclusion; standard cost
                // difference bills keep the filter unchanged.
                if ("cal_costadjust_subentity".equals(srcEntity)) {
                    // 调整单增加核算类型字段后,需卡控计划价单据不处理
                    adjustQ.and("entryentity.accounttype", "<>", AccountTypeEnum.STANDARDCOST.getValue());
                }
                addBlockConf(adjustQ, "adjustbill", blockConf, resultBlocks, ctx);
                // The estimate filter built with false feeds the "estimate_before" block, and the
                // one built with true at the next step feeds "estimate_current".
                QFilter beginestimateQ = EstimateDtlRptHelper.getEstimateQfilker(rptParam, false);
                if ("cal_costadjust_subentity".equals(srcEntity)) {
                    // 调整单增加核算类型字段后,需卡控计划价单据不处理
                    beginestimateQ.and("entryentity.accounttype", "<>", AccountTypeEnum.STANDARDCOST.getValue());
                }
                addBlockConf(beginestimateQ, "estimate_before", blockConf, resultBlocks, ctx);
                beginestimateQ = EstimateDtlRptHelper.getEstimateQfilker(rptParam, true);
                if ("cal_costadjust_subentity".equals(srcEntity)) {
                    // 调整单增加核算类型字段后,需卡控计划价单据不处理
                    beginestimateQ.and("entryentity.accounttype", "<>", AccountTypeEnum.STANDARDCOST.getValue());
                }
                addBlockConf(beginestimateQ, "estimate_current", blockConf, resultBlocks, ctx);
            }
        }
        // Installs the rebuilt block list in place of the original one.
        ctx.getReportConf().setSrcBlockConf(resultBlocks);

    }

    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {

        // Calc types A, B and C are all added to the column filter, so every column in these three
        // classes is kept.
        Set<String> allKeyColsA = ReportUtil.filterBigtableCols(ctx.getReportConf(),
            (BigTableColConf col) -> "A".equals(col.getCalType()));
        Set<String> allKeyColsB = ReportUtil.filterBigtableCols(ctx.getReportConf(),
            (BigTableColConf col) -> "B".equals(col.getCalType()));
        Set<String> allKeyColsC = ReportUtil.filterBigtableCols(ctx.getReportConf(),
            (BigTableColConf col) -> "C".equals(col.getCalType()));
        repoColFilter.addAll(allKeyColsA);
        repoColFilter.addAll(allKeyColsB);
        repoColFilter.addAll(allKeyColsC);
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // The five post-union transforms are appended in this sequence, all sharing the same
        // rptParam and context.
        transCollector.add(new AddMaterialGroupTransform(rptParam, ctx));
        transCollector.add(new PeriodNotWFDataxTransform(rptParam, ctx));
        transCollector.add(new BeforePeriodAndInitDataxTransform(rptParam, ctx));
        transCollector.add(new AddSumRowDataxTransfrom(rptParam, ctx));
        transCollector.add(new CalPriceDataXTransform(rptParam, ctx));
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        // Final rows are sorted by the order keys above.
        transCollector.add(new FinalDataOrderTransform(order));
        // closeMaterialCategory is called after the sort transform has been registered.
        rptParam.closeMaterialCategory();
    }

    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        // Group plans are cleared, so no grouping plan is applied before data is grouped.
        ctx.setGroupPlans(null);

    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        // Only ReportColumn instances are checked; any other column type passes through unchanged.
        for (AbstractReportColumn col : cols) {
            if (col instanceof ReportColumn) {
                ReportColumn rptCol = (ReportColumn) col;
                if (rptCol.getFieldKey().equals("billno")) {
                    rptCol.setHyperlink(true);// 单据编号需要添加超链接
                }
            }
        }
        // Helper calls add decimal and hidden columns to the same list that is returned.
        EstimateDtlRptHelper.createDecimalColumns(cols, false);
        EstimateDtlRptHelper.createHideColumns(cols);
        return cols;
    }

    /**
     * Creates one slice of a source block by taking over the source's entity, type, maps, default
     * values and user filter, then applying the slice filter q.
     */
    private void addBlockConf(QFilter q, String blockFlag, SrcBlockConf blockConf, List<SrcBlockConf> resultBlocks,
            ReportDataCtx ctx) {
        SrcBlockConf srcBlockConf = new SrcBlockConf();
        srcBlockConf.setDefVals(blockConf.getDefVals());
        srcBlockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        srcBlockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        srcBlockConf.setSrcEntity(blockConf.getSrcEntity());
        srcBlockConf.setType(blockConf.getType());
        srcBlockConf.setDataFs(blockConf.getDataFs());
        // The user filter is the source block's own; the data filter below becomes q combined with
        // the source block's data filter.
        srcBlockConf.setUserFs(blockConf.getUserFs());
        // This reads back the data filter just taken from the source. When it exists, it is ANDed
        // into q, which is changed in place; the block's data filter then becomes, for example,
        // periodInQ AND the source filter.
        QFilter uniondataFs = srcBlockConf.getDataFs();
        if (uniondataFs != null) {
            q.and(uniondataFs);
        }
        srcBlockConf.setDataFs(q);
        // The flag transform is added only when the block already has a transform list; with a
        // null list, no flag transform is attached.
        List<IDataXTransform> periodOutTransForm = srcBlockConf.getDataTransform();
        if (periodOutTransForm != null) {
            periodOutTransForm.add(new AllBolckDataXTransform(rptParam, blockFlag, ctx));
        }
        // Allows rows that find no match, so a slice may yield rows that find no match.
        srcBlockConf.setAllowNotMatch(true);
        resultBlocks.add(srcBlockConf);
    }

    /**
     * Adds the supplier mappings only for cost-adjust entities; other entities are left untouched.
     */
    private void setMoreBlockField(String entityNum, SrcBlockConf blockConf) {
        // 单据类型：仅调整单使用,需要使用客户/供应商
        String adjustSupplierName = "custsupplier";
        if ("cal_costadjust_subentity".equals(entityNum)) {
            Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
            srcColMap.put("supplier", "supplier");
            blockConf.setRepoColSrcColMap(srcColMap);
            Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
            repoColFullSrcColMap.put("supplier", adjustSupplierName);
            blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
        }
    }

}
