/*
 * Re-aggregates the estimate summary so that earlier-period outbound and estimate rows carry their
 * matching earlier-period write-off figures. The input is split by blockflag into three disjoint
 * sets. The first two sets are grouped by the report's sum fields, left-joined on those fields,
 * and zero-filled where no write-off matched. After BeforePeriodMapFunction runs on the joined
 * rows, the remaining rows are unioned in, and everything is grouped and summed again by the same
 * keys.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.transform;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algox.DataSetX;
import kd.bos.algox.JoinDataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptHelper;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;
import kd.fi.cal.report.newreport.estimatesumrpt.function.BeforePeriodMapFunction;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.NullToZeroMapFunction;

/**
 * 期前出库数据左关联期前核销数据后，与其余数据合并汇总
 */
public class BeforePeriodDataxTransform implements IDataXTransform {

    private EstimateSumRptParam rptParam;

    /**
     * These measures are taken from the write-off side of the join, and they are also the columns
     * zero-filled after it.
     */
    private static String[] rightFileds = new String[]{
            "periodwriteoffqty", "periodwriteoffamount",
            "periodnotwriteoffqty", "periodnotwriteoffamount",
            "beforeperiodqty", "beforeperiodamount",
            "initqty", "initamount"
    };

    public BeforePeriodDataxTransform(EstimateSumRptParam reportParam) {
        this.rptParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        //期前出库及期前暂估数据
        DataSetX beforePDOutSetX = srcData.filter("blockflag = 'beforePDOut' or blockflag = 'estimate_before'");
        //期前核销数据
        DataSetX beforePDWFSetX = srcData.filter("blockflag = 'beforePDWF'");
        //其余数据，最后合并汇总
        DataSetX otherDataSet = srcData.filter("blockflag != 'beforePDOut' and blockflag != 'beforePDWF'" +
                " and blockflag != 'estimate_before'");

        List<String> leftFiledsList = new ArrayList<>(16);
        //先分组汇总，不能重复关联
        beforePDOutSetX = groupSumDataSetX(beforePDOutSetX);
        beforePDWFSetX = groupSumDataSetX(beforePDWFSetX);
        JoinDataSetX joinDataSetX = beforePDOutSetX.leftJoin(beforePDWFSetX);
        for (String sumField : EstimateSumRptHelper.getSumFields(rptParam)) {
            joinDataSetX.on(sumField, sumField);
            leftFiledsList.add(sumField);
        }
        // Only inbound quantity and amount come from the left side; every other measure comes from
        // the write-off side.
        leftFiledsList.add("periodinqty");
        leftFiledsList.add("periodinamount");
        String[] leftFileds = leftFiledsList.toArray(new String[0]);
        DataSetX dataSetX = joinDataSetX.select(leftFileds, rightFileds);

        // Left rows with no matching write-off get nulls in the right-side columns; those nulls
        // become zero here, before the sums.
        dataSetX = dataSetX.map(new NullToZeroMapFunction(dataSetX.getRowMeta(),rightFileds));
        dataSetX = dataSetX.map(new BeforePeriodMapFunction(dataSetX.getRowMeta()));
        // otherDataSet is projected onto the joined schema by field name so that the union lines
        // up column for column.
        dataSetX = dataSetX.union(otherDataSet.select(dataSetX.getRowMeta().getFieldNames()));
        return groupSumDataSetX(dataSetX);
    }

    private DataSetX groupSumDataSetX(DataSetX dataSetX) {
        return dataSetX.groupBy(EstimateSumRptHelper.getSumFields(rptParam))
                .sum("periodinqty")
                .sum("periodinamount")
                .sum("periodwriteoffqty")
                .sum("periodwriteoffamount")
                .sum("periodnotwriteoffqty")
                .sum("periodnotwriteoffamount")
                .sum("beforeperiodqty")
                .sum("beforeperiodamount")
                .sum("initqty")
                .sum("initamount");
    }
}
