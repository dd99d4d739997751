/*
 * Collapses balance rows that share the same key columns into one row per key using
 * CalBalGroupFunction. The key is made of the columns of calculation type A plus the extra balance
 * dimensions.
 */
package kd.fi.cal.report.newreport.invaccountrpt.transform;

import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.report.newreport.invaccountrpt.function.CalBalGroupFunction;

public class CalBalDataXTransform implements IDataXTransform {


    private ReportDataCtx ctx;
    private Set<String> otherBalDims;

    public CalBalDataXTransform(ReportDataCtx ctx, Set<String> otherBalDims) {
        this.ctx = ctx;
        this.otherBalDims = otherBalDims;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        Set<String> allKeyCols = ReportUtil.filterBigtableCols(this.ctx.getReportConf(),
                colConf -> "A".equals(((BigTableColConf) colConf).getCalType()));
        // The extra dimensions join the key, so rows that differ in them stay apart.
        for (String dim : otherBalDims) {
            allKeyCols.add(dim);
        }
        // The data compression parameter decides whether the group function sums a key's begin
        // quantities or keeps the largest one.
        boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        srcData = srcData.groupBy(allKeyCols.toArray(new String[0]))
                .reduceGroup(new CalBalGroupFunction(srcData.getRowMeta(),balCompress));
        return srcData;
    }

}
