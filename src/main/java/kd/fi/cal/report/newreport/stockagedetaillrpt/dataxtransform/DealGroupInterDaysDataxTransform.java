/*
 * Tags each stock row with its material group and then reduces the rows twice, keyed by material,
 * or by cost account when only sum rows are shown. doTransform queries bd_materialgroupdetail,
 * filtered by the chosen group standard, the optional single material and the selected groups, and
 * joins the result to the source rows on material. Every row then gets a linetype column set to
 * "0" and is sorted by bookdate descending. The rows go first through
 * DealGroupInterDaysMapFunction, which takes the age settings and totals, and then through
 * AgeCombineTotalReduceFunc. The constructor copies the age settings from the parameter, so the
 * parameter must be complete before the transform is built.
 */
package kd.fi.cal.report.newreport.stockagedetaillrpt.dataxtransform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.stockagedetaillrpt.StockAgeDetailReportBplatParam;
import kd.fi.cal.report.newreport.stockagedetaillrpt.function.AgeCombineTotalReduceFunc;
import kd.fi.cal.report.newreport.stockagedetaillrpt.function.DealGroupInterDaysMapFunction;

public class DealGroupInterDaysDataxTransform implements IDataXTransform {
    /**
     * These four values are copied once in the constructor, so later changes to reportParam do not
     * reach them; the totals, by contrast, are read from reportParam inside doTransform.
     */
    private boolean showAgeGroup;
    private BigDecimal rangeAmountPrice;
    private String agedays;
    private String agegroup;
    private StockAgeDetailReportBplatParam reportParam;
    private ReportDataCtx ctx;

    public DealGroupInterDaysDataxTransform(StockAgeDetailReportBplatParam reportParam, ReportDataCtx ctx) {
        this.showAgeGroup = reportParam.isShowAgeGroup();
        this.rangeAmountPrice = reportParam.getRangeAmountPrice();
        this.agedays = reportParam.getAgedays();
        this.agegroup = reportParam.getAgegroup();
        this.ctx = ctx;
        this.reportParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {


        DynamicObject materialgroupstandard = this.reportParam.getMaterialgroupstandard();
        // This fixed key is the standard used when the report has no group standard selected, so
        // the standard filter is applied in either case.
        Object pkValue = 730148448254487552L;
        if (materialgroupstandard != null) pkValue  = materialgroupstandard.getPkValue();

        QFilter classqf = new QFilter("standard", "=", pkValue);
        // A material id is present only when the form was opened with a serialized parameter that
        // carried one, and then the detail query is narrowed to that single material.
        if (this.reportParam.getMaterialId() != null) {
            classqf.and("material.id","=",this.reportParam.getMaterialId());
        }
        DynamicObjectCollection materialgroup = this.reportParam.getMulmaterialgroup();
        if (materialgroup != null && materialgroup.size() > 0) {
            // The selected groups are matched on group.longnumber through ReportUtil; an empty or
            // null selection adds no group restriction.
            classqf.and(ReportUtil.getGroupFilter(materialgroup, false, "group.longnumber"));
        }

        OrmInput costInfobillIO = new OrmInput(this.getClass().getName()//当前插件名称
                , "bd_materialgroupdetail"//实体名称
                , "standard,group as materialgroup,group.number as groupnumber,material,material.number as materialnumber"//查询字段
                , new QFilter[]{
                        classqf
                });
        DataSetX classifiedMaterialDataSet = this.ctx.getCurrentJob()
                .fromInput(costInfobillIO);
        // Every source column is kept and only materialgroup is added from the detail side, so the
        // row meta after the join is the source meta plus that one field.
        String[] leftField = srcData.getRowMeta().getFieldNames();
        DataSetX resultDataSet = srcData.join(classifiedMaterialDataSet).on("material", "material")
                .select(leftField, new String[]{"materialgroup"});

        // The materialgroup sort is requested only when material class summing is on; the bookdate
        // sort below is applied after it.
        if (this.reportParam.isMaterialClassSum()) {
            resultDataSet = resultDataSet.orderBy(new String[]{"materialgroup desc"});
        }

        // build having tail xday fields and values
        List<Field> hasMoreXDayfields = new ArrayList(16);
        List<Object> hasMoreXDayvalues = new ArrayList(16);
        hasMoreXDayfields.add(new Field("linetype",DataType.StringType));
        hasMoreXDayvalues.add("0");
        resultDataSet = resultDataSet.addFields(hasMoreXDayfields.toArray(new Field[0]), hasMoreXDayvalues.toArray());
        resultDataSet = resultDataSet.orderBy(new String[]{"bookdate desc"});
        // The grouping key must match the row granularity: example, with onlyShowSumRow on, all
        // materials of one cost account fall into one group instead of one group per material.
        if (this.reportParam.isOnlyShowSumRow()) {
            resultDataSet = resultDataSet.groupBy(new String[]{"costaccount"}).reduceGroup(
                    new DealGroupInterDaysMapFunction(resultDataSet.getRowMeta(),
                            this.showAgeGroup, this.rangeAmountPrice, this.agedays, this.agegroup,this.reportParam.getTotalAmount(),this.reportParam.getTotalqty()));
        }
        else {
            resultDataSet = resultDataSet.groupBy(new String[]{"material"}).reduceGroup(
                    new DealGroupInterDaysMapFunction(resultDataSet.getRowMeta(),
                            this.showAgeGroup, this.rangeAmountPrice, this.agedays, this.agegroup,this.reportParam.getTotalAmount(),this.reportParam.getTotalqty()));
        }

        // This second pass uses the row meta of the first pass's output and the same grouping key
        // as that pass, so each group here corresponds to one group produced above.
        if (this.reportParam.isOnlyShowSumRow()) {
            resultDataSet = resultDataSet.groupBy(new String[]{"costaccount"}).reduceGroup(
                    new AgeCombineTotalReduceFunc(resultDataSet.getRowMeta()));
        }
        else {
            resultDataSet = resultDataSet.groupBy(new String[]{"material"}).reduceGroup(
                    new AgeCombineTotalReduceFunc(resultDataSet.getRowMeta()));
        }

        return resultDataSet;
    }
}
