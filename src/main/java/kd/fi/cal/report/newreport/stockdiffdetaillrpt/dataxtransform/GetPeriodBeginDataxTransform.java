/*
 * Builds the period-begin lines for the stock difference detail report and appends them to the
 * detail data set. doTransform first tags the incoming rows with fixed ordering, month and
 * linetype fields. It then reads opening balances from one of two balance tables and collects
 * every calorg/costaccount/material/year/month/baseunit key seen in either source. Those keys are
 * joined back to the detail rows, reduced per period by DiffDetailBeforePeriodGroupFunction and
 * deduplicated. The result is joined to the summed balances to pick up opening quantity and costs,
 * then reshaped to the detail schema and unioned onto it.
 */
package kd.fi.cal.report.newreport.stockdiffdetaillrpt.dataxtransform;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailBplatReportUtil;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.StockDiffDetailReportParam;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.function.DetailChangeYearAndMonthMapFuction;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.function.DiffDetailBeforePeriodGroupFunction;
import kd.fi.cal.report.newreport.stockdiffdetaillrpt.function.PeriodinAmountBakMapFuction;

/**
 * 获取上期期初的明细数据集并进行一个转换，以便与当期的明细单据进行合并
 */
public class GetPeriodBeginDataxTransform implements IDataXTransform {

    private ReportDataCtx ctx;
    private StockDiffDetailReportParam reportparam;

    public GetPeriodBeginDataxTransform(ReportDataCtx ctx, StockDiffDetailReportParam reportparam) {
        this.ctx = ctx;
        this.reportparam = reportparam;
    }

    @Override
    public DataSetX doTransform(DataSetX src) {

        // Every source row gets the constant values ordercol_second 1, month 0 and linetype 0.
        List<Field> newfields = new ArrayList<>(16);
        List<Object> fieldsValues = new ArrayList<>(16);
        /*增量字段初始化*/
        newfields.add(new Field("ordercol_second",DataType.IntegerType));
        fieldsValues.add(1);
        newfields.add(new Field("month",DataType.IntegerType));
        fieldsValues.add(0);
        newfields.add(new Field("linetype",DataType.IntegerType));
        fieldsValues.add(0);
        src = src.addFields(newfields.toArray(new Field[newfields.size()]),fieldsValues.toArray());


        DataSetX balancedataSet = null;
        String selectfields = "year,month,calorg,costaccount,material,periodbeginqty,periodbeginactualcost,periodbegincostdiff,beginstandardcost,currency,baseunit";
        // The flag picks the balance source: cal_bal with aliased field names, or cal_balance,
        // whose fields already match selectfields.
        boolean isNewBalance=reportparam.isNewBalanceFlag();
        if (isNewBalance){
            String moreFields = ",year,month,calorg,baseqty as periodbeginqty,actualcost as periodbeginactualcost" +
                    ",costdiff as periodbegincostdiff,standardcost as beginstandardcost,currency,baseunit";
            String select = CalBalanceModelHelper.getDimFields(true)+moreFields;
            // These are the grouping keys that fold together cal_bal rows sharing the dimension
            // fields, year, month, calorg, currency and baseunit.
            String[] groupSelect = (CalBalanceModelHelper.getDimFields(false)+",year,month,calorg,currency,baseunit").split(",");
            OrmInput balinput=new OrmInput(this.getClass().getName(),"cal_bal",select,new QFilter[]{StockDiffDetailBplatReportUtil.getPeriodBeginBalFilter(reportparam,ctx)});
            balancedataSet = ctx.getCurrentJob().fromInput(balinput);
            boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
            // With the compression parameter on, the quantities of folded rows are added;
            // otherwise the largest quantity is kept. The three cost amounts are summed in both
            // cases.
            if (balCompress) {
                balancedataSet=balancedataSet.groupBy(groupSelect).sum("periodbeginqty").sum("periodbeginactualcost")
                        .sum("periodbegincostdiff").sum("beginstandardcost");
            }else{
                balancedataSet=balancedataSet.groupBy(groupSelect).max("periodbeginqty").sum("periodbeginactualcost")
                        .sum("periodbegincostdiff").sum("beginstandardcost");
            }
            // Projecting to selectfields means later steps see the same columns whichever branch
            // ran.
            balancedataSet=balancedataSet.select(selectfields.split(","));
        }else {
            OrmInput balanceinput=new OrmInput(this.getClass().getName(),"cal_balance",selectfields, new QFilter[]{StockDiffDetailBplatReportUtil.getPeriodBeginBalFilter(reportparam,ctx)});
            balancedataSet = ctx.getCurrentJob().fromInput(balanceinput);
        }

        /*获取没有数据的期初*/
        DataSetX zeroPeriodBeginDataSet = src.groupBy(new String[]{"calorg","costaccount","material","year","month","baseunit"})
                .max("currency");
        zeroPeriodBeginDataSet = zeroPeriodBeginDataSet
                .union(balancedataSet.groupBy(new String[]{"calorg","costaccount","material","year","month","baseunit"})
                        .max("currency"));
        // The left join keeps every key and projects the result back to the detail layout that the
        // group function expects.
        zeroPeriodBeginDataSet = zeroPeriodBeginDataSet.leftJoin(src).on("calorg","calorg").on("costaccount","costaccount")
                .on("material","material").on("year","year").on("month","month").on("baseunit","baseunit")
                .on("currency","currency")
                 .select(src.getRowMeta().getFieldNames());
        zeroPeriodBeginDataSet = zeroPeriodBeginDataSet.groupBy(new String[]{"calorg","costaccount","material","year","period","baseunit","currency"})
                .reduceGroup(new DiffDetailBeforePeriodGroupFunction(src.getRowMeta(),reportparam));
        // Groups on every column except linetype and keeps the highest linetype, so rows that
        // differ only in linetype collapse into one.
        String[] fields = zeroPeriodBeginDataSet.getRowMeta().getFieldNames();
        StringBuilder sb = new StringBuilder();
        for (String field:fields){
            if ("linetype".equals(field)){
                continue;
            }
            sb.append(field);
            sb.append(",");
        }
        // Drops the trailing comma left by the loop.
        String ssStr = sb.substring(0, sb.length() - 1);
        zeroPeriodBeginDataSet = zeroPeriodBeginDataSet.groupBy(ssStr.split(",")).max("linetype");

        zeroPeriodBeginDataSet = zeroPeriodBeginDataSet.map(new DetailChangeYearAndMonthMapFuction(zeroPeriodBeginDataSet.getRowMeta()));

        // Balances are summed again per year, month, calorg, costaccount and material, dropping
        // currency and baseunit from the key so the join below matches at most one balance row per
        // line.
        balancedataSet=balancedataSet.groupBy(new String[]{"year","month","calorg","costaccount","material"})
                .sum("periodbeginqty")
                .sum("periodbeginactualcost")
                .sum("periodbegincostdiff")
                .sum("beginstandardcost");

        // Appends the four opening amounts; lines without a matching balance row get no values for
        // them.
        zeroPeriodBeginDataSet = zeroPeriodBeginDataSet.leftJoin(balancedataSet).on("year","year")
                .on("month","month").on("calorg","calorg").on("costaccount","costaccount").on("material","material")
                .select(zeroPeriodBeginDataSet.getRowMeta().getFieldNames(),new String[]{"periodbeginqty","periodbeginactualcost","periodbegincostdiff","beginstandardcost"});
        zeroPeriodBeginDataSet = zeroPeriodBeginDataSet.map( new PeriodinAmountBakMapFuction(zeroPeriodBeginDataSet.getRowMeta(),reportparam));

        // Reorders the columns to the detail layout and drops the extra balance fields, so the
        // union lines up column for column.
        zeroPeriodBeginDataSet = zeroPeriodBeginDataSet.select(src.getRowMeta().getFieldNames());
        src = src.union(zeroPeriodBeginDataSet);
        return src;

    }
}
