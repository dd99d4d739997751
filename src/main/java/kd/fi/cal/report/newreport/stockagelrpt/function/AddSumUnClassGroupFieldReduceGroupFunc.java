/*
 * Reduces one group of stock-age rows by passing every input row through unchanged and then adding
 * one summary row built from them. While it iterates, it adds up the group's quantity and amount.
 * It takes baseqty and amount when age groups are shown, and interrangeqty and interrangeamount
 * otherwise. With age groups shown it also sums each rangeNqty and rangeNamount column into a map
 * keyed by field name. The summary row copies costaccount, calorg and currency from the last row
 * seen, blanks the displayed key columns by property type, writes the totals and carries "2" in
 * orderinex and linetype.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;

public class AddSumUnClassGroupFieldReduceGroupFunc  extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Layout shared by the input rows and the summary row; every field index, including those
     * written on the summary row, is looked up here by name.
     */
    private RowMeta rowMeta;
    private StockAgeReportBplatParam reportParam;
    /**
     * Read once in the constructor, so this instance always sums the same pair of columns,
     * whatever happens to the parameter object later.
     */
    private boolean showAgeGroup;

    public AddSumUnClassGroupFieldReduceGroupFunc(RowMeta rowMeta, StockAgeReportBplatParam reportParam){
        this.rowMeta = rowMeta;
        this.reportParam = reportParam;
        this.showAgeGroup = reportParam.isShowAgeGroup();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> iterator = iterable.iterator();
        // These hold the last row's values, because each iteration overwrites them; for an empty
        // group they stay at 0 in the summary row.
        Long costaccount = 0L;
        Long calorg = 0L;
        Long currency = 0L;
        BigDecimal toatalbaseqty = BigDecimal.ZERO;
        BigDecimal toatalamount = BigDecimal.ZERO;

        //存放年龄分组的金额和数量
        Map<String, BigDecimal> qtyAmountMap = new HashMap<>(16);

        // Each row is both added to the totals and handed straight to the collector, so the output
        // is the group's rows followed by a single summary row.
        while (iterator.hasNext()) {
            RowX row = iterator.next();
            int costaccountIndex = rowMeta.getFieldIndex("costaccount");
            costaccount = row.getLong(costaccountIndex);

            int calorgIndex = rowMeta.getFieldIndex("calorg");
            calorg = row.getLong(calorgIndex);

            int baseqtyIndex = 0;
            int amountIndex = 0;
            // The same choice of columns is made again when the totals are written, and the two
            // places must stay in step.
            if (showAgeGroup){
                baseqtyIndex = rowMeta.getFieldIndex("baseqty");
                amountIndex = rowMeta.getFieldIndex("amount");
            }else{
                baseqtyIndex = rowMeta.getFieldIndex("interrangeqty");
                amountIndex = rowMeta.getFieldIndex("interrangeamount");
            }

            BigDecimal baseqty = row.getBigDecimal(baseqtyIndex);
            // A null quantity or amount counts as zero, so a blank cell does not break the running
            // sum.
            if (null == baseqty){
                baseqty = BigDecimal.ZERO;
            }
            toatalbaseqty = toatalbaseqty.add(baseqty);

            BigDecimal amount = row.getBigDecimal(amountIndex);
            if (null == amount){
                amount = BigDecimal.ZERO;
            }
            toatalamount = toatalamount.add(amount);

            int currencyIndex = rowMeta.getFieldIndex("currency");
            currency = row.getLong(currencyIndex);

            //汇总年龄分组字段金额及数量
            if (showAgeGroup){
                // There is one range per interval entry. With three entries the loop reads
                // range0qty/range0amount through range2qty/range2amount, and the row meta must
                // contain each of these fields.
                String[] intervalDays = reportParam.getIntervalDays();
                for(int i = 0; i < intervalDays.length; i ++){
                    String prefixField = "range" + i;
                    //汇总年龄分组数量
                    String qtyField = prefixField + "qty";
                    int qtyFieldIndex = rowMeta.getFieldIndex(qtyField);
                    //数量
                    BigDecimal qtyFieldnumber = row.getBigDecimal(qtyFieldIndex);
                    if(null == qtyFieldnumber){
                        qtyFieldnumber = BigDecimal.ZERO;
                    }
                    BigDecimal mapqty = qtyAmountMap.get(qtyField);
                    // The first row seeds the entry with its own value and later rows add to it;
                    // after rows carrying 5 and 3 in range0qty, the map holds 8.
                    if(null == mapqty){
                        mapqty = qtyFieldnumber;
                        qtyAmountMap.put(qtyField,mapqty);
                    }else{
                        mapqty = mapqty.add(qtyFieldnumber);
                        qtyAmountMap.put(qtyField,mapqty);
                    }

                    //汇总年龄分组金额
                    String amountField = prefixField + "amount";
                    int amountFieldIndex = rowMeta.getFieldIndex(amountField);
                    //金额
                    BigDecimal amountFieldNumber = row.getBigDecimal(amountFieldIndex);
                    if (null == amountFieldNumber){
                        amountFieldNumber = BigDecimal.ZERO;
                    }
                    BigDecimal mapamount = qtyAmountMap.get(amountField);
                    if(null == mapamount){
                        mapamount = amountFieldNumber;
                        qtyAmountMap.put(amountField,mapamount);
                    }else{
                        mapamount = mapamount.add(amountFieldNumber);
                        qtyAmountMap.put(amountField,mapamount);
                    }
                }
            }

            collector.collect(row);
        }

        RowX newRow = new RowX(rowMeta.getFieldCount());

        // showKeyCols itself is used for the hasGroupByName checks below. The copy tracks which
        // displayed columns still need a value: each column set explicitly is removed from it, so
        // the generic loop further down does not overwrite it.
        Set<String> showKeyCols =  reportParam.getShowKeyColsSet();
        Set<String> showSumRowKeyCols = new HashSet<>(16);
        showSumRowKeyCols.addAll(showKeyCols);

        int costaccountIndex = rowMeta.getFieldIndex("costaccount");
        newRow.set(costaccountIndex,costaccount);
        int calorgIndex = rowMeta.getFieldIndex("calorg");
        newRow.set(calorgIndex,calorg);
        showSumRowKeyCols.remove("costaccount");
        showSumRowKeyCols.remove("calorg");

        int materialIndex = rowMeta.getFieldIndex("material");
        // Material and base unit are zeroed on every summary row, whether or not they are in
        // showKeyCols.
        newRow.set(materialIndex,0L);
        showSumRowKeyCols.remove("material");
        showSumRowKeyCols.remove("materialnumber");


        int baseunitIndex = rowMeta.getFieldIndex("baseunit");
        newRow.set(baseunitIndex,0L);
        showSumRowKeyCols.remove("baseunit");
        if (StockAgeReportUtil.hasGroupByName(showKeyCols,"owner")){
            int ownerIndex = rowMeta.getFieldIndex("owner");
            newRow.set(ownerIndex,0L);
            showSumRowKeyCols.remove("owner");

            int ownertypeIndex = rowMeta.getFieldIndex("ownertype");
            // Owner type gets a single space, the same placeholder used below for text columns,
            // rather than 0L.
            newRow.set(ownertypeIndex," ");
            showSumRowKeyCols.remove("ownertype");
        }
        if (StockAgeReportUtil.hasGroupByName(showKeyCols,"storageorg")){
            int storageorgIndex = rowMeta.getFieldIndex("storageorg");
            newRow.set(storageorgIndex,0L);
            showSumRowKeyCols.remove("storageorg");
        }
        // The location hierarchy is blanked from the shown level upward. A shown group also zeroes
        // storageorg, a shown warehouse also zeroes group and storageorg, and a shown location
        // zeroes all three as well as itself. The inner guards only skip columns that an earlier
        // branch has already set.
        if (StockAgeReportUtil.hasGroupByName(showKeyCols,"group")) {
            if(!StockAgeReportUtil.hasGroupByName(showKeyCols,"storageorg")){
                int storageorgIndex = rowMeta.getFieldIndex("storageorg");
                newRow.set(storageorgIndex,0L);
                showSumRowKeyCols.remove("storageorg");
            }

            int groupIndex = rowMeta.getFieldIndex("group");
            newRow.set(groupIndex,0L);
            showSumRowKeyCols.remove("group");
        }
        if (StockAgeReportUtil.hasGroupByName(showKeyCols,"warehouse")){
            if(!StockAgeReportUtil.hasGroupByName(showKeyCols,"storageorg") && !StockAgeReportUtil.hasGroupByName(showKeyCols,"group")){
                int storageorgIndex = rowMeta.getFieldIndex("storageorg");
                newRow.set(storageorgIndex,0L);
                showSumRowKeyCols.remove("storageorg");
            }
            if(!StockAgeReportUtil.hasGroupByName(showKeyCols,"group")){
                int groupIndex = rowMeta.getFieldIndex("group");
                newRow.set(groupIndex,0L);
                showSumRowKeyCols.remove("group");
            }

            int warehouseIndex = rowMeta.getFieldIndex("warehouse");
            newRow.set(warehouseIndex,0L);
            showSumRowKeyCols.remove("warehouse");
        }
        // Example: with only location displayed, none of the earlier branches ran, so this block
        // sets storageorg, group, warehouse and location all to 0L.
        if (StockAgeReportUtil.hasGroupByName(showKeyCols,"location")){
            if(!StockAgeReportUtil.hasGroupByName(showKeyCols,"storageorg") && !StockAgeReportUtil.hasGroupByName(showKeyCols,"group") && !StockAgeReportUtil.hasGroupByName(showKeyCols,"warehouse")){
                int storageorgIndex = rowMeta.getFieldIndex("storageorg");
                newRow.set(storageorgIndex,0L);
                showSumRowKeyCols.remove("storageorg");
            }
            if(!StockAgeReportUtil.hasGroupByName(showKeyCols,"group") && !StockAgeReportUtil.hasGroupByName(showKeyCols,"warehouse")){
                int groupIndex = rowMeta.getFieldIndex("group");
                newRow.set(groupIndex,0L);
                showSumRowKeyCols.remove("group");
            }
            if(!StockAgeReportUtil.hasGroupByName(showKeyCols,"warehouse")){
                int warehouseIndex = rowMeta.getFieldIndex("warehouse");
                newRow.set(warehouseIndex,0L);
                showSumRowKeyCols.remove("warehouse");
            }

            int locationIndex = rowMeta.getFieldIndex("location");
            newRow.set(locationIndex,0L);
            showSumRowKeyCols.remove("location");
        }
        if (StockAgeReportUtil.hasGroupByName(showKeyCols,"assist")){
            int assistIndex = rowMeta.getFieldIndex("assist");
            newRow.set(assistIndex,0L);
            showSumRowKeyCols.remove("assist");
        }

        // This must pick the same pair of columns as the loop did, otherwise the totals would land
        // in columns that were not summed.
        int baseqtyIndex = 0;
        int amountIndex = 0;
        if (showAgeGroup){
            baseqtyIndex = rowMeta.getFieldIndex("baseqty");
            amountIndex = rowMeta.getFieldIndex("amount");
        }else {
            baseqtyIndex = rowMeta.getFieldIndex("interrangeqty");
            amountIndex = rowMeta.getFieldIndex("interrangeamount");
        }

        newRow.set(baseqtyIndex,toatalbaseqty);
        newRow.set(amountIndex,toatalamount);
        if (showAgeGroup){
            showSumRowKeyCols.remove("baseqty");
            showSumRowKeyCols.remove("amount");
        }else{
            showSumRowKeyCols.remove("interrangeqty");
            showSumRowKeyCols.remove("interrangeamount");
        }

        int currencyIndex = rowMeta.getFieldIndex("currency");
        newRow.set(currencyIndex,currency);
        showSumRowKeyCols.remove("currency");

        int materialmodelIndex = rowMeta.getFieldIndex("materialmodel");
        newRow.set(materialmodelIndex," ");
        showSumRowKeyCols.remove("materialmodel");

        int amtprecisionIndex = rowMeta.getFieldIndex("amtprecision");
        newRow.set(amtprecisionIndex,0);
        showSumRowKeyCols.remove("amtprecision");

        // Any displayed column not handled above gets a placeholder by its property type: 0L for
        // base data, a single space for text, and null for other known properties. A column with
        // no entry in the property map gets 0L.
        if (showSumRowKeyCols != null && showSumRowKeyCols.size() > 0){
            Map<String, IDataEntityProperty> dataTypeMap = reportParam.getDataEntityPropertyMap();
            for (String showKeyCol : showSumRowKeyCols){
                IDataEntityProperty dataProperty = dataTypeMap.get(showKeyCol);
                int showKeyColIndex = rowMeta.getFieldIndex(showKeyCol);
                if (dataProperty != null){
                    if (dataProperty instanceof BasedataProp){
                        newRow.set(showKeyColIndex,0L);
                    }else if(dataProperty instanceof TextProp){
                        newRow.set(showKeyColIndex," ");
                    }else{
                        newRow.set(showKeyColIndex,null);
                    }
                }else{
                    newRow.set(showKeyColIndex,0L);
                }
            }
        }

        //汇总年龄分组数量及金额
        if (showAgeGroup){
            // Writes each range's summed quantity and amount. When the group had no rows, the map
            // is empty and these cells receive null.
            for(int i = 0; i < reportParam.getIntervalDays().length; i ++ ){
                String prefixField = "range" + i;
                String qtyField = prefixField + "qty";
                String amountField = prefixField + "amount";
                int qtyFieldIndex = rowMeta.getFieldIndex(qtyField);
                newRow.set(qtyFieldIndex,qtyAmountMap.get(qtyField));
                int amountFieldIndex = rowMeta.getFieldIndex(amountField);
                newRow.set(amountFieldIndex,qtyAmountMap.get(amountField));
            }
        }

        // orderinex and linetype are written only on the summary row, with "2" in both; the input
        // rows keep whatever these columns already held.
        int orderinexIndex = rowMeta.getFieldIndex("orderinex");
        newRow.set(orderinexIndex,"2");

        int linetypeIndex = rowMeta.getFieldIndex("linetype");
        newRow.set(linetypeIndex,"2");

        // The summary row is collected last, after every input row of the group.
        collector.collect(newRow);
    }
}
