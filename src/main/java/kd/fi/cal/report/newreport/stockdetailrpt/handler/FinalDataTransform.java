/*
 * Shapes the final rows of the stock detail report. It drops the columns listed for deletion, adds
 * an empty "linetype" column and runs every row through FinalDataPriceMapFunc with a set of line
 * kinds to colour. When detail display is on, it applies FinalDataDetailQtyMapFunc. When only sum
 * rows are wanted, it reduces the whole dataset at once with OnlyShowSumReduceFunc.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.FinalDataDetailQtyMapFunc;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.FinalDataPriceMapFunc;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.OnlyShowSumReduceFunc;

public class FinalDataTransform implements IDataXTransform {
    private StockDetailRptParam param;
    private List<String> waitForDelete;

    public FinalDataTransform(StockDetailRptParam param,List<String> waitForDelete){
        this.param = param;
        this.waitForDelete = waitForDelete;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Fields are removed first so that the metadata given to every later function no longer
        // lists them.
        srcData = srcData.removeFields(waitForDelete.toArray(new String[0]));
        Set<String> color = new HashSet<String>(16); // 需要标色的
        color.add("period_all");
        color.add("period");
        color.add("year_final");
        color.add("total");
        color.add("year_total");
        color.add("period_all_detail");



        List<Field> fields = new ArrayList<>(16);
        List<Object> values = new ArrayList<>(16);

        fields.add(new Field("linetype", DataType.StringType));
        values.add(null);

        srcData = srcData.addFields(fields.toArray(new Field[0]), values.toArray());
        // This set differs from the colour set only in leaving out "year_final".
        Set<String> ignore = Stream.of("period", "period_all", "year_total", "total", "period_all_detail").collect(Collectors.toSet());
        srcData = srcData.map(new FinalDataPriceMapFunc(srcData.getRowMeta(),color,param.getPeriodInOutFieldKeySet(),param.getPeriodEndFieldKeySet()));
        if(param.isShowDetail()){
            srcData = srcData.map(new FinalDataDetailQtyMapFunc(srcData.getRowMeta(),ignore,param.getPeriodInOutFieldKeySet(),param.getPeriodEndFieldKeySet()));
        }
        if(param.isOnlyshowsumrow()){
            // No grouping precedes this reduce, so all rows form one group.
            srcData = srcData.reduceGroup(new OnlyShowSumReduceFunc(srcData.getRowMeta()));
        }
        return srcData;
    }

}
