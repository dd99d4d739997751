/*
 * Splits the sales estimate rows by their block flag and runs AllBolckDataXTransform separately
 * for each flag. The five results are then unioned back into one data set. Rows whose flag is not
 * in the list are dropped.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.transform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumConsts;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

/**
 * 销售暂估：合并后按各行的块标识（blockflagValue）分别处理
 */
public class SaleSumAllBolckDataXTransform implements IDataXTransform {

    /**
     * The first flag's result is the base that the others are unioned onto, so every block
     * transform must yield the same row layout.
     */
    private static final String[] BLOCK_FLAGS = {EstimateSumConsts.BLOCK_PERIOD_OUT, EstimateSumConsts.BLOCK_PERIOD_WF,
            EstimateSumConsts.BLOCK_BEFORE_PD_OUT, EstimateSumConsts.BLOCK_BEFORE_PD_WF, EstimateSumConsts.BLOCK_PERIOD_INIT};

    private EstimateSumRptParam rptParam;

    public SaleSumAllBolckDataXTransform(EstimateSumRptParam reportParam) {
        this.rptParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        DataSetX[] parts = new DataSetX[BLOCK_FLAGS.length];
        for (int i = 0; i < BLOCK_FLAGS.length; i++) {
            parts[i] = new AllBolckDataXTransform(rptParam, BLOCK_FLAGS[i])
                    .doTransform(srcData.filter("blockflagValue = '" + BLOCK_FLAGS[i] + "'"));
        }
        // The results after the first are copied into a separate array because union takes them as
        // its argument.
        DataSetX[] others = new DataSetX[parts.length - 1];
        System.arraycopy(parts, 1, others, 0, others.length);
        return parts[0].union(others);
    }
}
