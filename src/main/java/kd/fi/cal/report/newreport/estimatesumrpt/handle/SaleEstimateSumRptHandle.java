/*
 * Configures the sales estimate summary report through the report framework's data callbacks.
 * setupCtx must run first, since it clears the context's sum keys and reads the
 * EstimateSumRptParam that the other callbacks use. modifyBlocks replaces the source blocks with
 * seven filtered copies of the cost record block, each tagged in a blockflagValue column, and
 * handleBigtableCols keeps that column along with the other A, B and C columns. After the blocks
 * are unioned, a fixed chain of transforms merges, enriches, totals and prices the rows, and
 * buildShowColumn shapes the columns the user sees.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.handle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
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
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptHelper;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.AddMaterialGroupTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.AddSumRowDataXTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.AfterUnionDataxTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.BeforePeriodDataxTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.transform.CalPriceDataXTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.DoOrderDataSetTransfrom;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.EndqtyZeronoShowDataxTransfrom;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.SaleSumAllBolckDataXTransform;

public class SaleEstimateSumRptHandle implements IReportDataHandle {

    /**
     * Set in setupCtx and read by every later callback; null until setupCtx has run.
     */
    private EstimateSumRptParam rptParam;


    @Override
    public void setupCtx(ReportDataCtx ctx) {
        ctx.setSumKeyCols(null);
        ctx.setSumKeyCols4Count(null);
        this.rptParam =
                (EstimateSumRptParam) ctx.getParam(EstimateSumRptParam.class.getName());


    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {

        String srcEntity = null;
        List<SrcBlockConf> resultBlocks = new ArrayList<>(16);
        List<BigTableColConf> fieldList = ctx.getReportConf().getBigTableColConf();
        // Declares blockflagValue as a string column of calculation type C, so handleBigtableCols
        // keeps it and each block can fill it with its tag.
        BigTableColConf conf = new BigTableColConf();
        conf.setCol("blockflagValue");
        conf.setCalType("C");
        conf.setDataType(DataType.StringType);
        fieldList.add(conf);
        // Only cal_costrecord_subentity blocks yield output; because resultBlocks replaces the
        // block list at the end, blocks for any other entity are dropped.
        for (SrcBlockConf blockConf : blockCollector) {
            srcEntity = blockConf.getSrcEntity();
            if ("cal_costrecord_subentity".equals(srcEntity)) {
                // Adds materialgroup to the source block's own maps, so every copy made below
                // inherits the mapping to entry.material.group.
                Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
                srcColMap.put("materialgroup", "materialgroup");
                blockConf.setRepoColSrcColMap(srcColMap);
                Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                repoColFullSrcColMap.put("materialgroup", "entry.material.group");
                blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                // Each derived filter is built from its own copy of the base filter, so the
                // conditions for one block are not added to another's.
                QFilter baseQ = EstimateSumRptHelper.getBaseFilter(rptParam, true, true);
                QFilter periodOutQ = EstimateSumRptHelper.getPeriodOutFilter(baseQ.copy(), rptParam);
                QFilter periodWFQ = EstimateSumRptHelper.getPeriodWFFilter(baseQ.copy(), rptParam,
                        "S");
                QFilter beforePeriodOutQ =
                        EstimateSumRptHelper.getBeforePeriodOutFilter(baseQ.copy(), rptParam, false);
                QFilter beforePeriodOutWFEndZeroQ =
                        EstimateSumRptHelper.getBeforePeriodOutFilter(baseQ.copy(),
                                rptParam, true);

                QFilter beforePeriodWFQ =
                        EstimateSumRptHelper.getBeforePeriodWFFilter(baseQ.copy(), rptParam, false, "S");

                QFilter beforePeriodWFEndZeroQ =
                        EstimateSumRptHelper.getBeforePeriodWFFilter(baseQ.copy(),
                                rptParam, true, "S");
                QFilter initQ = EstimateSumRptHelper.getInitFilter(baseQ.copy(), rptParam);

                // Seven blocks result; the two beforePDOut blocks and the two beforePDWF blocks
                // share a tag and differ only in the boolean passed to the filter helper.
                addBlockConf(periodOutQ, "periodOut", blockConf, resultBlocks, ctx);
                addBlockConf(periodWFQ, "periodWF", blockConf, resultBlocks, ctx);
                addBlockConf(beforePeriodOutQ, "beforePDOut", blockConf, resultBlocks, ctx);
                addBlockConf(beforePeriodOutWFEndZeroQ, "beforePDOut", blockConf, resultBlocks,
                        ctx);
                addBlockConf(beforePeriodWFQ, "beforePDWF", blockConf, resultBlocks, ctx);
                addBlockConf(beforePeriodWFEndZeroQ, "beforePDWF", blockConf, resultBlocks, ctx);
                addBlockConf(initQ, "periodInit", blockConf, resultBlocks, ctx);
            }
        }
        ctx.getReportConf().setSrcBlockConf(resultBlocks);
    }

    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {

        // Collects report columns by calculation type A, B and C; type C includes the
        // blockflagValue column added in modifyBlocks.
        Set<String> allKeyColsA =
                ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "A".equals(colConf.getCalType()));
        Set<String> allKeyColsB =
                ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "B".equals(colConf.getCalType()));
        Set<String> allKeyColsC =
                ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "C".equals(colConf.getCalType()));
        repoColFilter.addAll(allKeyColsA);
        repoColFilter.addAll(allKeyColsB);
        repoColFilter.addAll(allKeyColsC);
    }


    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {

        // AddSumRowDataXTransform is listed before CalPriceDataXTransform, so when the list is
        // applied in order, the subtotal rows already exist when prices are calculated.
        transCollector.add(new SaleSumAllBolckDataXTransform(rptParam));
        transCollector.add(new AddMaterialGroupTransform(rptParam, ctx));
        transCollector.add(new BeforePeriodDataxTransform(rptParam));
        transCollector.add(new AfterUnionDataxTransform(rptParam, ctx));

        boolean groupbyperiod = rptParam.isGroupbyperiod();
        // The zero-end-quantity filter on periodendqty is added only when rows are not grouped by
        // period.
        if (!groupbyperiod) {
            transCollector.add(new EndqtyZeronoShowDataxTransfrom(rptParam.isEndqtyzeronoshow(),
                    "periodendqty"));
        }
        transCollector.add(new AddSumRowDataXTransform(rptParam));
        transCollector.add(new CalPriceDataXTransform(rptParam));
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {

        transCollector.add(new DoOrderDataSetTransfrom(rptParam, ctx));
    }

    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        ctx.setGroupPlans(null);
    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols,
            ReportDataCtx ctx) {

        List<AbstractReportColumn> resultcols = new ArrayList<>(16);

        // Only ReportColumn entries are kept; a column of any other type is dropped from the
        // result.
        for (AbstractReportColumn col : cols) {
            if (col instanceof ReportColumn) {
                ReportColumn rptCol = (ReportColumn) col;
                if (rptCol.getFieldKey().equals("material")) {
                    rptCol.setHyperlink(true);
                }
                resultcols.add(col);
                boolean groupbyperiod = rptParam.isGroupbyperiod();
                // 将按期间汇总选项放在期间列的后面，只在该选项为true下才展示
                if (rptCol.getFieldKey().equals("period") && groupbyperiod) {

                    // Called right after period is added, so the periodnumber column lands
                    // directly behind it.
                    EstimateSumRptHelper.createPeriodnumberColumn(resultcols);
                }
            }
        }

        // Material group, decimal and hidden columns are appended after the copied report columns.
        EstimateSumRptHelper.createMatGoupColumns(rptParam, resultcols);

        EstimateSumRptHelper.createDecimalColumns(resultcols, true);

        // 隐藏多余字段
        EstimateSumRptHelper.createHideColumns(rptParam, resultcols);

        return resultcols;
    }


    /**
     * Builds one block from the source block's settings and the given filter, tagged with
     * blockFlag.
     */
    private void addBlockConf(QFilter q, String blockFlag, SrcBlockConf blockConf,
            List<SrcBlockConf> resultBlocks, ReportDataCtx ctx) {

        SrcBlockConf srcBlockConf = new SrcBlockConf();
        srcBlockConf.setDefVals(blockConf.getDefVals());
        srcBlockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
        srcBlockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
        srcBlockConf.setSrcEntity(blockConf.getSrcEntity());
        srcBlockConf.setType(blockConf.getType());
        srcBlockConf.setDataFs(blockConf.getDataFs());
        srcBlockConf.setUserFs(blockConf.getUserFs());

        // q is combined through and with the source block's own data filter, and q then becomes
        // the new block's data filter.
        QFilter uniondataFs = srcBlockConf.getDataFs();
        if (uniondataFs != null) {
            q.and(uniondataFs);
        }

        srcBlockConf.setDataFs(q);
        // Copied into a new map so the tag does not land in the map shared with the source block
        // and the other copies; without it every block would carry the last tag written.
        Map<String, String> repoColSrcColMap = new HashMap<>(srcBlockConf.getRepoColFullSrcColMap());
        // Stored as a quoted literal, e.g. periodOut becomes 'periodOut', so the column holds the
        // tag itself rather than a source field.
        repoColSrcColMap.put("blockflagValue", String.format("'%s'", blockFlag));
        srcBlockConf.setRepoColFullSrcColMap(repoColSrcColMap);

        srcBlockConf.setAllowNotMatch(true);

        resultBlocks.add(srcBlockConf);
    }

}
