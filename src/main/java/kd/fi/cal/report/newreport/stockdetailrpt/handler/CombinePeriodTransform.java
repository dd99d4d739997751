/*
 * Merges the stock detail rows of each period, then fills in the begin and end figures. It reads
 * the report parameter from the context and adds zeroed ordering columns. When the multi-begin
 * option is set with range A or B, it reduces the begin-in and begin-out cost record rows
 * separately before uniting them with the rest. Detail rows then pass through CostElementMapFunc,
 * each caller group goes to CombinePeriodReduceFunc, and a final grouping by organisation, cost
 * account and material goes to StartEndPeriodEmptyReduceFunc.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.formplugin.StockDetailNewRptFormPlugin;
import kd.fi.cal.report.newreport.stockdetailrpt.mapfunction.CostElementMapFunc;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.CombinePeriodReduceFunc;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.DetailBeginConDataReduceFuction;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.StartEndPeriodEmptyReduceFunc;

/**
* @see 合并期间数据并处理期初期末
*/
public class CombinePeriodTransform implements IDataXTransform {

    private StockDetailRptParam param;
    private String[] group;
    private String[] order;

    public CombinePeriodTransform(String[] group, String[] order, ReportDataCtx ctx){
        // The parameter is looked up in the context under the form plugin's class name.
        this.param = (StockDetailRptParam) ctx.getParam(StockDetailNewRptFormPlugin.class.getName());
        this.group = group;
        this.order = order;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Both reducers below receive this list of two field names.
        List<String> ignore = Stream.of("balance", "initbalance").collect(Collectors.toList());

        List<Field> fields = new ArrayList<>(16);
        List<Object> values = new ArrayList<>(16);
        fields.add(new Field("orderline", DataType.LongType));
        values.add(0L);


        boolean showDetail = param.isShowDetail();
        if (showDetail) {
            fields.add(new Field("costelement_order", DataType.LongType));
            values.add(0L);
        }
        if (showDetail) {
            fields.add(new Field("costsubelement_order", DataType.LongType));
            values.add(0L);
        }
        // The ordering columns are added before any map or reduce, so the row metadata each
        // function is built with already contains them; every row starts with 0 in each.
        srcData = srcData.addFields(fields.toArray(new Field[0]), values.toArray());

        //S+A/S+B走逻辑
        boolean mulbeginconoutnoindata = param.isMulbeginconoutnoindata();
        String mulnojoinsumrange = param.getMulnojoinsumrange();
        // For example, a range of "A,B" or "B" with the flag set enters this branch, while "S"
        // alone or an empty range does not.
        if(StringUtils.isNotEmpty(mulnojoinsumrange)&&mulbeginconoutnoindata&&(mulnojoinsumrange.contains("A")||mulnojoinsumrange.contains("B"))){
            //非S+非A/B正常单据
            DataSetX nomalsrcData = srcData.filter("entryid != null");
            //S开始余额
            DataSetX startsrcData = srcData.filter("entryid = null and bizentityobject !='cal_costrecord_begin_in' and bizentityobject !='cal_costrecord_begin_out'");
            //B开始余额
            DataSetX costrecordInData = srcData.filter("bizentityobject ='cal_costrecord_begin_in'");
            // The begin-in rows are reduced as one whole set rather than per group, with metadata
            // taken from the filtered set.
            costrecordInData = costrecordInData.reduceGroup(new DetailBeginConDataReduceFuction(costrecordInData.getRowMeta(),param));
            //A开始余额
            DataSetX costrecordOutData = srcData.filter("bizentityobject ='cal_costrecord_begin_out'");
            costrecordOutData = costrecordOutData.reduceGroup(new DetailBeginConDataReduceFuction(costrecordOutData.getRowMeta(),param));
            //A+B+S
            DataSetX costrecordAllData = costrecordInData.union(costrecordOutData).union(startsrcData);
            //非S+非A/B正常单据+A/B/S开始余额
            srcData = nomalsrcData.union(costrecordAllData);
        }

        if (showDetail){
            srcData = srcData.map(new CostElementMapFunc(srcData.getRowMeta()));
        }
        // Each function reads the row metadata after the preceding map, so columns added by
        // CostElementMapFunc are visible to the reducer.
        srcData = srcData.groupBy(group).reduceGroup(new CombinePeriodReduceFunc(srcData.getRowMeta(),order,param,ignore,param.getPeriodInOutFieldKeySet(),param.getPeriodInQtyBakPeriodInAmountBakSet(),param.getPeriodBeginFieldKeySet(),param.getPeriodEndFieldKeySet()));
        //按组织、成本账簿、物料分组
        srcData = srcData.groupBy(new String[]{"calorg","costaccount","material"}).reduceGroup(new StartEndPeriodEmptyReduceFunc(srcData.getRowMeta(),param.getPeriodNumber(),ignore,param.getPeriodInOutFieldKeySet(),param.getPeriodInQtyBakPeriodInAmountBakSet(),param.getPeriodBeginFieldKeySet()));
        return srcData;
    }
}
