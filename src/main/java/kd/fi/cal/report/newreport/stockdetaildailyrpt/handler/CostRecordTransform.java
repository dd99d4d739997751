/*
 * Shapes cost record rows for the daily stock detail report. It may first drop rows with
 * NoInOutCostRecordFilterFunction, then appends nine constant-valued columns and maps each row
 * with CostRecordMapFunc. Only rows with a non-zero in or out quantity or amount are returned. The
 * param given to the constructor drives both the filter and the mapping, so it must be filled in
 * before doTransform runs.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction.CostRecordMapFunc;
import kd.fi.cal.report.newreport.stockdetailrpt.mapfunction.NoInOutCostRecordFilterFunction;

public class CostRecordTransform implements IDataXTransform{

    private StockDetailDailyRptParam param;

    public CostRecordTransform(ReportDataCtx ctx, StockDetailDailyRptParam param) {
        this.param = param;
    }
    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The pre-filter runs only for a non-empty mulnojoinsumrange, and it receives
        // mulnosumbiztypeIdSet alongside it.
        String mulnojoinsumrange = param.getMulnojoinsumrange();
        if (StringUtils.isNotEmpty(mulnojoinsumrange))  {
            srcData = srcData.filter(new NoInOutCostRecordFilterFunction(srcData.getRowMeta(), param.getMulnosumbiztypeIdSet(), param.getMulnojoinsumrange()));
        }

        // The fields and values lists are paired by index in addFields, so a column added here
        // needs its default added at the same position below.
        List<Field> fields = new ArrayList<>(16);
        List<Object> values = new ArrayList<>(16);
        fields.add(new Field("unitprice", DataType.BigDecimalType));
        fields.add(new Field("bizentityobject", DataType.StringType));
        fields.add(new Field("priorityorder_first", DataType.StringType));
        fields.add(new Field("srcobject", DataType.StringType));
        fields.add(new Field("audittime", DataType.DateType));

        fields.add(new Field("month", DataType.IntegerType));
        fields.add(new Field("periodinamountbak", DataType.BigDecimalType));
        fields.add(new Field("periodinqtybak", DataType.BigDecimalType));

        //成本记录默认赋值年份为空
        fields.add(new Field("yearshow", DataType.StringType));

        //分录为空的数据占位
        //unitprice,bizentityobject,priorityorder,srcobject

        values.add(BigDecimal.ZERO);
        // Every row gets these constants, so bizentityobject reads "cal_costrecord_subentity" and
        // srcobject reads "costrecord" unless CostRecordMapFunc replaces them.
        values.add("cal_costrecord_subentity");
        values.add("1");
        values.add("costrecord");

        // audittime starts as null.
        values.add(null);

        // month and the two bak columns start at 0.
        values.add(0);
        values.add(BigDecimal.ZERO);
        values.add(BigDecimal.ZERO);

        values.add("");
        srcData = srcData.addFields(fields.toArray(new Field[0]), values.toArray());
        //补充部分必要字段
        DataSetX costRecord = srcData.map(new CostRecordMapFunc(srcData.getRowMeta(),param));
        // Keeps a row if any of the four values is non-zero, e.g. periodinqty 0, periodinamount 0,
        // periodoutqty 5 is kept, while all zeros is dropped.
        costRecord = costRecord.filter("periodinqty <> 0 or periodinamount <> 0 or periodoutqty <> 0 or periodoutamount <> 0");
        return costRecord;
    }
}
