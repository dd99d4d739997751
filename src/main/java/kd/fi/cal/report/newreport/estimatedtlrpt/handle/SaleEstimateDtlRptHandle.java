/*
 * Builds the data pipeline for an estimate detail report. setupCtx must run first, because it
 * stores the report parameter in rptParam and sets its final group fields, and every later step
 * reads that parameter. modifyBlocks replaces each cal_costrecord_subentity source block with
 * eleven filtered copies, each tagged with a block flag. The union of those blocks then passes
 * through a chain of row transforms, and the result is sorted by the fixed order keys.
 * buildShowColumn finishes by making bill numbers hyperlinks and adding decimal and hidden
 * columns.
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

public class SaleEstimateDtlRptHandle implements IReportDataHandle {

    /**
     * Null until setupCtx assigns it; modifyBlocks, addBlockConf and every registered transform
     * read this same instance.
     */
    private EstimateDtlRptParam rptParam;

    /**
     * Sort keys handed to FinalDataOrderTransform; an entry may carry a direction suffix, as
     * "beginrow desc" does.
     */
    private static final String[] order = {"calorg", "costaccount", "material", "sumrow", "period", "beginrow desc", "periodsumrow",
            "bookdate", "auditdate", "billno", "entryid"};

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        ctx.setSumKeyCols(null);
        ctx.setSumKeyCols(null);
        ctx.setSumKeyCols4Count(null);

        // The parameter is looked up by its class name. If nothing is stored under that key, the
        // call to rptParam.isNotShowMaterialGroup() below throws a NullPointerException.
        this.rptParam = (EstimateDtlRptParam)ctx.getParam(EstimateDtlRptParam.class.getName());

        // Dimension fields are the big-table columns whose calType is "A"; their order follows the
        // iteration order of the returned set.
        Set<String> dimFieldSet = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf ->
                "A".equals(((BigTableColConf)colConf).getCalType())
        );

        StringBuilder fieldBuild = new StringBuilder();
        for (String dimField : dimFieldSet) {
            fieldBuild.append(dimField);
            fieldBuild.append(',');
        }
        // The loop leaves a trailing comma, which is passed to trimComma. For dimension fields
        // calorg and material, "calorg,material," becomes "calorg,material"; with the material
        // group shown the final value is "calorg,material,group,entryid".
        String finalGroupFields = CommonUtils.trimComma(fieldBuild.toString());
        // The name is negated, so ",group" is appended only when isNotShowMaterialGroup() returns
        // false.
        if(!rptParam.isNotShowMaterialGroup()){
            finalGroupFields = finalGroupFields + ",group";
        }
        // entryid is appended in every case, so it always ends the group field list.
        finalGroupFields = finalGroupFields + ",entryid";
        rptParam.setFinalGroupFields(finalGroupFields);
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        String srcEntity = null;
        // Only blocks built below are collected here, so a block from any other source entity does
        // not appear in the list set at the end.
        List<SrcBlockConf> resultBlocks = new ArrayList<>(16);
        // 替换块
        for (SrcBlockConf blockConf : blockCollector) {
            srcEntity = blockConf.getSrcEntity();
            if ("cal_costrecord_subentity".equals(srcEntity)) {
                // 获取所有范围
                QFilter baseQ = EstimateDtlRptHelper.getBaseFilter(rptParam, true, true);
                QFilter periodOutQ = EstimateDtlRptHelper.getPeriodOutFilter(baseQ.copy(), rptParam);
                QFilter periodWFQ = EstimateDtlRptHelper.getPeriodWFFilter(baseQ.copy(), rptParam, "S");
                QFilter periodNotWFQ = EstimateDtlRptHelper.getPeriodNotWFFilter(baseQ.copy(), rptParam, false, "S");
                // The boolean true variant of each filter pair goes into a block under the same
                // flag as its false partner, so the flag transform cannot tell the two apart.
                QFilter periodNotWFZeroQ = EstimateDtlRptHelper.getPeriodNotWFFilter(baseQ.copy(), rptParam, true, "S");
                QFilter periodSonWFWFQ = EstimateDtlRptHelper.getPeriodSonWFFilter(baseQ.copy(), rptParam, false, "S");
                QFilter periodSonWFWFZeroQ = EstimateDtlRptHelper.getPeriodSonWFFilter(baseQ.copy(), rptParam, true, "S");
                QFilter beforePeriodOutAQ = EstimateDtlRptHelper.getBeforePeriodOutAFilter(baseQ.copy(), rptParam, false);
                QFilter beforePeriodOutAZeroQ = EstimateDtlRptHelper.getBeforePeriodOutAFilter(baseQ.copy(), rptParam, true);
                QFilter beforePeriodWFAQ = EstimateDtlRptHelper.getBeforePeriodWFAFilter(baseQ.copy(), rptParam, false, "S");
                QFilter beforePeriodWFAZeroQ = EstimateDtlRptHelper.getBeforePeriodWFAFilter(baseQ.copy(), rptParam, true, "S");
                QFilter initQ = EstimateDtlRptHelper.getInitFilter(baseQ.copy(), rptParam);

                // The entryid and billid mappings are added to the original block before it is
                // split, so all eleven copies take them over. In full-property form, entryid maps
                // to entry.id and billid maps to id.
                Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
                srcColMap.put("entryid", "entryid"); // 源字段映射
                blockConf.setRepoColSrcColMap(srcColMap);
                Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                repoColFullSrcColMap.put("entryid", "entry.id"); // 源字段映射fullprop
                blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                srcColMap = blockConf.getRepoColSrcColMap();
                srcColMap.put("billid", "billid"); // 源字段映射
                blockConf.setRepoColSrcColMap(srcColMap);
                repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                repoColFullSrcColMap.put("billid", "id"); // 源字段映射fullprop
                blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                // Eleven blocks are added under seven distinct flags. periodNotWF, periodSonWF,
                // beforePDOut and beforePDWF each label two blocks.
                addBlockConf(periodOutQ, "periodOut", blockConf, resultBlocks, ctx);
                addBlockConf(periodWFQ, "periodWF", blockConf, resultBlocks, ctx);
                addBlockConf(periodNotWFQ, "periodNotWF", blockConf, resultBlocks, ctx);
                addBlockConf(periodNotWFZeroQ, "periodNotWF", blockConf, resultBlocks, ctx);
                addBlockConf(periodSonWFWFQ, "periodSonWF", blockConf, resultBlocks, ctx);
                addBlockConf(periodSonWFWFZeroQ, "periodSonWF", blockConf, resultBlocks, ctx);
                addBlockConf(beforePeriodOutAQ, "beforePDOut", blockConf, resultBlocks, ctx);
                addBlockConf(beforePeriodOutAZeroQ, "beforePDOut", blockConf, resultBlocks, ctx);
                addBlockConf(beforePeriodWFAQ, "beforePDWF", blockConf, resultBlocks, ctx);
                addBlockConf(beforePeriodWFAZeroQ, "beforePDWF", blockConf, resultBlocks, ctx);
                addBlockConf(initQ, "periodInit", blockConf, resultBlocks, ctx);
            }
        }
        // The whole configured block list is replaced by the split blocks.
        ctx.getReportConf().setSrcBlockConf(resultBlocks);
    }

    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        Set<String> allKeyColsA = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf ->
                "A".equals(((BigTableColConf)colConf).getCalType())
        );
        Set<String> allKeyColsB = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf ->
                "B".equals(((BigTableColConf)colConf).getCalType())
        );
        Set<String> allKeyColsC = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf ->
                "C".equals(((BigTableColConf)colConf).getCalType())
        );
        // repoColFilter gains the columns whose calType is A, B or C; columns of any other calType
        // are not added here.
        repoColFilter.addAll(allKeyColsA);
        repoColFilter.addAll(allKeyColsB);
        repoColFilter.addAll(allKeyColsC);
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // All five transforms share the same rptParam and ctx. They are registered in a fixed
        // order, starting with the material group transform and ending with the price calculation.
        transCollector.add(new AddMaterialGroupTransform(rptParam, ctx));
        transCollector.add(new PeriodNotWFDataxTransform(rptParam, ctx));
        transCollector.add(new BeforePeriodAndInitDataxTransform(rptParam, ctx));
        transCollector.add(new AddSumRowDataxTransfrom(rptParam, ctx));
        transCollector.add(new CalPriceDataXTransform(rptParam, ctx));
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        // The final ordering transform is registered before closeMaterialCategory() is called on
        // the shared parameter.
        transCollector.add(new FinalDataOrderTransform(order));
        rptParam.closeMaterialCategory();
    }

    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        // Clearing the group plans leaves no framework group plan for the grouping step.
        ctx.setGroupPlans(null);
    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        for (AbstractReportColumn col : cols) {
            // Columns that are not ReportColumn instances are not looked into. A ReportColumn
            // whose field key is null would throw a NullPointerException in the equals call.
            if (col instanceof ReportColumn) {
                ReportColumn rptCol = (ReportColumn)col;
                if(rptCol.getFieldKey().equals("billno")){
                    rptCol.setHyperlink(true);
                }
            }
        }
        // The list is modified in place and returned after the decimal and hidden columns are
        // added.
        EstimateDtlRptHelper.createDecimalColumns(cols, true);
        EstimateDtlRptHelper.createHideColumns(cols);
        return cols;
    }

    /**
     * 复制源块，附加过滤条件和块标识后加入结果块列表
     */
    private void addBlockConf(QFilter q, String blockFlag, SrcBlockConf blockConf, List<SrcBlockConf> resultBlocks, ReportDataCtx ctx) {
        // 分割块
        SrcBlockConf srcBlockConf = new SrcBlockConf();
        // The new block takes its properties over one by one from the source block. The data
        // filter is replaced below.
        srcBlockConf.setDefVals(blockConf.getDefVals()); // 默认值
        srcBlockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap()); // 源数据对象属性名称和报表字段名称的映射
        srcBlockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap()); // 源数据对象属性名称和报表字段名称的映射
        srcBlockConf.setSrcEntity(blockConf.getSrcEntity());// 源实体
        srcBlockConf.setType(blockConf.getType()); // 源块数据类型
        srcBlockConf.setDataFs(blockConf.getDataFs()); // 数据过滤条件
        srcBlockConf.setUserFs(blockConf.getUserFs());

        // The source block's own data filter is ANDed into q, so each copy applies both its range
        // condition and the original filter.
        QFilter uniondataFs = srcBlockConf.getDataFs();
        if (uniondataFs != null) {
            q.and(uniondataFs);
        }

        srcBlockConf.setDataFs(q);

        // The flag transform is attached only when the block already has a transform list; a null
        // list leaves that copy without its block flag.
        List<IDataXTransform> dataTransform = srcBlockConf.getDataTransform();
        if (dataTransform != null) {
            dataTransform.add(new AllBolckDataXTransform(rptParam, blockFlag, ctx));
        }

        srcBlockConf.setAllowNotMatch(true);
        resultBlocks.add(srcBlockConf);
    }
}
