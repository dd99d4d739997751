/*
 * Prepares period-end balance rows for the stock detail report. When detail display is on, rows
 * are first collapsed on the balance model's dimension fields, read through getDimField, plus
 * fixed account, organisation, unit, currency, material and calendar columns; end actual cost,
 * begin and end quantities, begin amounts and the extra end-cost fields are aggregated in that
 * pass. In every case the result is then regrouped on the caller's keys and reduced by
 * CalBalanceReduceFunc with the target period.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bos.entity.balance.BizDataType;
import kd.bos.servicehelper.balance.BalanceServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.CalBalanceReduceFunc;

public class CalBalanceTransform implements IDataXTransform {

    private Integer period;
    private String[] group;
    private StockDetailRptParam param;
    private Set<String> periodBeginFieldKeySet;
    private Set<String> periodEndFieldKeySet;
    private Set<String> periodEndActualCostSet;

    public CalBalanceTransform(Integer period, String[] group, StockDetailRptParam param, ReportDataCtx ctx, Set<String> periodBeginFieldKeySet, Set<String> periodEndFieldKeySet, Set<String> periodEndActualCostSet){
        this.period = period;
        this.group = group;
        this.param = param;
        this.periodBeginFieldKeySet = periodBeginFieldKeySet;
        this.periodEndFieldKeySet = periodEndFieldKeySet;
        this.periodEndActualCostSet = periodEndActualCostSet;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Without detail display the first aggregation is skipped and the raw rows go straight to
        // the final grouping.
        if(param.isShowDetail()){
            String dimFields = getDimField()
                    .concat(",")
                    .concat("year")
                    .concat(",")
                    .concat("costaccount")
                    .concat(",")
                    .concat("calorg")
                    .concat(",")
                    .concat("baseunit")
                    .concat(",")
                    .concat("currency")
                    .concat(",")
                    .concat("materialmodelnum")
                    .concat(",")
                    .concat("materialgroup")
                    .concat(",")
                    .concat("yearshow")
                    .concat(",")
                    .concat("month")
                    .concat(",")
                    .concat("period")
                    .concat(",")
                    .concat("bizentityobject");
            String[] groupSelectField = dimFields.split(",");
            List<String> fixGroup = new ArrayList<String>(Arrays.asList(groupSelectField));
            srcData = srcData.groupBy(fixGroup.toArray(new String[fixGroup.size()])).sum("periodendactualcost");
            // In this loop only end keys containing "qty" receive an aggregation, and it is the
            // maximum.
            if(periodEndFieldKeySet!= null){
                for(String str :periodEndFieldKeySet){
                    //作为维度参与分组，不需要聚合;价格字段不需要聚合
                    if(str.contains("price")||"periodendactualcost".equals(str)){
                        continue;
                    }
                    if(str.contains("qty")){
                        srcData = srcData.max(str);
                    }
                }
            }
            // Unlike the end loop, begin keys containing "actualcost" are summed too. For example,
            // "periodbeginqty" takes the maximum, while "periodbeginactualcost" and
            // "periodbeginamount" are summed.
            if(periodBeginFieldKeySet!= null){
                for(String str :periodBeginFieldKeySet){
                    //价格字段不需要聚合
                    if(str.contains("price")){
                        continue;
                    }
                    if(str.contains("qty")){
                        srcData = srcData.max(str);
                    }else if (str.contains("amount") || str.contains("actualcost")){
                        srcData = srcData.sum(str);
                    }
                }
            }
            // Every remaining key in this set is summed regardless of its name, except price keys
            // and "periodendactualcost", which the grouping step already sums.
            if(periodEndActualCostSet != null){
                for(String str : periodEndActualCostSet){
                    if(str.contains("price")||"periodendactualcost".equals(str)){
                        continue;
                    }
                    srcData = srcData.sum(str);
                }
            }
        }

        srcData = srcData.groupBy(group).reduceGroup(new CalBalanceReduceFunc(srcData.getRowMeta(),period));
        return srcData;
    }
    /**
     * Joins the dimension field names of the "cal_balancemodel" balance model with commas, in the
     * set's iteration order; fields material and lot give "material,lot".
     */
    public static String getDimField(){
        Set<BizDataType> bizDataTypeSet =new HashSet<>();
        bizDataTypeSet.add(BizDataType.DIM);
        Map<BizDataType, Set<String>> fieldMap = BalanceServiceHelper.loadBizData("cal_balancemodel", bizDataTypeSet);
        Set<String> dimFieldSet = fieldMap.get(BizDataType.DIM);
        StringBuilder sb = new StringBuilder();
        for(String s : dimFieldSet){
            sb.append(s).append(",");
        }
        // The trailing comma is dropped only when the buffer holds more than one character, so an
        // empty set yields an empty string.
        return sb.length()>1?sb.substring(0,sb.length()-1):sb.toString();
    }

}
