/*
 * Aggregates period-begin balance rows in two grouping passes. First it groups on the balance
 * model's dimension fields plus a fixed list of calendar, organisation, unit, currency and
 * material columns, summing the begin actual cost and aggregating the configured begin fields.
 * Then it regroups on the caller's keys and hands each group to CalBalReduceFunc together with the
 * period. A database parameter decides whether begin quantities within a group take the maximum or
 * the sum.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.report.newreport.stockdetailrpt.reducefunction.CalBalReduceFunc;

public class CalBalTransform implements IDataXTransform {

    private Integer period;
    private String[] group;
    private Set<String> periodBeginFieldKeySet;

    public CalBalTransform(Integer period, String[] group,Set<String> periodBeginFieldKeySet){
        this.period = period;
        this.group = group;
        this.periodBeginFieldKeySet = periodBeginFieldKeySet;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // The fixed columns are appended after the model's dimension fields, so the split below
        // yields every dimension plus these ten keys as one grouping list.
        String dimFields = CalBalanceModelHelper.getDimFields(false)
            .concat(",")
            .concat("year")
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

        // With compression off, a key such as "periodbeginqty" takes the maximum while
        // "periodbeginamount" is summed; with compression on, both are summed. In the uncompressed
        // branch the qty test runs first, so a key containing both "qty" and "amount" takes the
        // maximum.
        boolean balCompress  = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        if(!balCompress){
            srcData = srcData.groupBy(fixGroup.toArray(new String[fixGroup.size()])).sum("periodbeginactualcost");
            if(periodBeginFieldKeySet!= null){
                for(String str :periodBeginFieldKeySet){
                    //作为维度参与分组，不需要聚合;价格字段不需要聚合
                    if(str.contains("price")||"periodbeginactualcost".equals(str)){
                        continue;
                    }
                    if(str.contains("qty")){
                        srcData = srcData.max(str);
                    }else  if (str.contains("amount")){
                        srcData = srcData.sum(str);
                    }
                }
            }
        }else{
            srcData = srcData.groupBy(fixGroup.toArray(new String[fixGroup.size()])).sum("periodbeginactualcost");
            if(periodBeginFieldKeySet!= null){
                for(String str :periodBeginFieldKeySet){
                    //作为维度参与分组，不需要聚合;价格字段不需要聚合
                    if(str.contains("price")||"periodbeginactualcost".equals(str)){
                        continue;
                    }
                    if(str.contains("qty")||str.contains("amount")){
                        srcData = srcData.sum(str);
                    }
                }
            }
        }
        // The reducer is built from the row metadata after the aggregation above, so it sees the
        // columns that grouping produced.
        srcData = srcData.groupBy(group).reduceGroup(new CalBalReduceFunc(srcData.getRowMeta(),period));
        return srcData;
    }
}
