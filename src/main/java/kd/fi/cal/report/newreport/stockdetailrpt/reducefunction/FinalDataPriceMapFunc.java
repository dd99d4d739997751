/*
 * Derives unit prices from amount and quantity on the in/out and period-end fields, then tidies
 * the display columns. For each listed key containing qty, the price is amount divided by quantity
 * to 10 decimal places, rounded half up. For periodinprice and periodoutprice it takes the row's
 * unitprice instead, when both that and the quantity are non-zero. The _copy suffix is then
 * removed from bizentityobject, cost-element values are copied to their sort columns, and summary
 * rows get a linetype from their billtypename marker.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.reducefunction;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * 最终数据处理单价类字段和额外的字段
 * 1、本期出入字段和期末字段按金额/数量计算单价
 * 2、去掉bizentityobject的_copy后缀，处理成本要素排序字段
 * 3、期初、期末、小计、合计、年合计等行设置行类型并清空单据类型名称
 */
public class FinalDataPriceMapFunc extends MapFunction {
    private RowMeta rowMeta;
    /**
     * Object names that mark summary rows. It must not be null, because map always calls contains
     * on it.
     */
    private Set<String> color;

    private Set<String> periodInOutFieldKeySet;
    private Set<String> periodEndFieldKeySet;

    public FinalDataPriceMapFunc(RowMeta rowMeta, Set<String> color, Set<String> periodInOutFieldKeySet, Set<String> periodEndFieldKeySet) {
        this.rowMeta = rowMeta;
        this.color = color;
        this.periodInOutFieldKeySet = periodInOutFieldKeySet;
        this.periodEndFieldKeySet = periodEndFieldKeySet;
    }


    @Override
    public RowX map(RowX rowX) {
        // Read once, before any field of the row is rewritten, and used as the preferred price for
        // both in/out price fields.
        BigDecimal unitprice = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, "unitprice");
        String bizEntityObject = StockDetailUtils.getStringDefaultOrValue(rowX, rowMeta, "bizentityobject");
        // A key is priced only if both its amount and price siblings exist, so a qty key without
        // either sibling is left as it is.
        Set<String> rowMetaFieldSet = new HashSet<>(Arrays.asList(rowMeta.getFieldNames()));
        if (periodInOutFieldKeySet != null) {
            for (String fieldKey : periodInOutFieldKeySet) {
                if (!fieldKey.contains("qty")) {
                    continue;
                }
                String amountKey = fieldKey.replace("qty", "amount");
                String priceKey = fieldKey.replace("qty", "price");
                if (!rowMetaFieldSet.contains(amountKey) || !rowMetaFieldSet.contains(priceKey)) {
                    continue;
                }
                BigDecimal qty = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, fieldKey);
                BigDecimal amount = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, amountKey);
                // Example: amount 100 and qty 3 give 33.3333333333. A zero quantity gives price 0,
                // which avoids division by zero.
                BigDecimal price = BigDecimal.ZERO.compareTo(qty) == 0 ? BigDecimal.ZERO : amount.divide(qty, 10, RoundingMode.HALF_UP);
                //本期入出单价：数量和核算单价都不为0时取核算单价，否则取金额/数量计算的非0单价
                if (("periodinprice".equals(priceKey) || "periodoutprice".equals(priceKey))
                        && BigDecimal.ZERO.compareTo(qty) != 0 && BigDecimal.ZERO.compareTo(unitprice) != 0) {
                    // Example: periodoutqty 4 with unitprice 12.5 sets periodoutprice to 12.5,
                    // even when amount divided by quantity would differ.
                    StockDetailUtils.setRowValue(rowX, rowMeta, priceKey, unitprice);
                } else if (BigDecimal.ZERO.compareTo(price) != 0) {
                    // When the computed price is zero, the existing price value is kept rather
                    // than overwritten.
                    StockDetailUtils.setRowValue(rowX, rowMeta, priceKey, price);
                }
            }
        }

        if (periodEndFieldKeySet != null) {
            for (String fieldKey : periodEndFieldKeySet) {
                if (!fieldKey.contains("qty")) {
                    continue;
                }
                String amountKey = fieldKey.replace("qty", "amount");
                String priceKey = fieldKey.replace("qty", "price");
                if (!rowMetaFieldSet.contains(amountKey) || !rowMetaFieldSet.contains(priceKey)) {
                    continue;
                }
                BigDecimal qty = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, fieldKey);
                BigDecimal amount = StockDetailUtils.getBigDecimalDefaultOrValue(rowX, rowMeta, amountKey);
                // Unlike the in/out loop, an end price is always written: zero when the quantity
                // is zero, otherwise the computed quotient.
                BigDecimal price = BigDecimal.ZERO.compareTo(qty) == 0 ? BigDecimal.ZERO : amount.divide(qty, 10, RoundingMode.HALF_UP);
                //期末字段：数量为0时单价置0
                if (BigDecimal.ZERO.compareTo(qty) == 0) {
                    StockDetailUtils.setRowValue(rowX, rowMeta, priceKey, BigDecimal.ZERO);
                } else {
                    StockDetailUtils.setRowValue(rowX, rowMeta, priceKey, price);
                }

            }
        }

        //需要把bizEntityObject处理掉_copy
        bizEntityObject = bizEntityObject.replaceAll("_copy", "");
        // Every "_copy" in the name is removed. The pattern has no regex metacharacters, so it
        // matches as plain text.
        StockDetailUtils.setRowValue(rowX, rowMeta, "bizentityobject", bizEntityObject);
        //其他字段处理
        //成本要素，成本子要素排序处理下
        Set<String> allFields = Arrays.stream(rowMeta.getFieldNames()).collect(Collectors.toSet());
        if (allFields.contains("costelement") && allFields.contains("costelement_order")) {
            // The order columns are copied before the periodEndName case below zeroes costelement,
            // so the sort value keeps the original element.
            StockDetailUtils.setRowValue(rowX, rowMeta, "costelement_order", StockDetailUtils.getRowValue(rowX, rowMeta, "costelement"));
        }
        if (allFields.contains("costsubelement") && allFields.contains("costsubelement_order")) {
            StockDetailUtils.setRowValue(rowX, rowMeta, "costsubelement_order", StockDetailUtils.getRowValue(rowX, rowMeta, "costsubelement"));
        }
        // The stripped name is tested, so a name that differed from a color entry only by "_copy"
        // now matches it.
        if (color.contains(bizEntityObject) ||
                bizEntityObject.startsWith("period_all_detail_")) {
            String billtypename = StockDetailUtils.getStringDefaultOrValue(rowX, rowMeta, "billtypename");

            if (!StringUtils.isEmpty(billtypename)) {
                // Each known marker maps to a linetype from 1 to 5 and the marker is cleared. An
                // unknown name leaves both fields as they were.
                switch (billtypename) {
                    case "startPeriodName":
                        StockDetailUtils.setRowValue(rowX, rowMeta, "linetype", "1");
                        StockDetailUtils.setRowValue(rowX, rowMeta, "billtypename", "");
                        break;
                    case "periodEndName":
                        StockDetailUtils.setRowValue(rowX, rowMeta, "linetype", "2");
                        StockDetailUtils.setRowValue(rowX, rowMeta, "billtypename", "");

                        if (allFields.contains("costelement") && allFields.contains("costelement_order")) {
                            if (bizEntityObject.startsWith("period_all_detail_")) {
                                // Only period_all_detail_ rows have their displayed elements
                                // zeroed on period-end lines. Rows matched through color keep
                                // them.
                                StockDetailUtils.setRowValue(rowX, rowMeta, "costelement", 0);
                            }
                        }
                        if (allFields.contains("costsubelement") && allFields.contains("costsubelement_order")) {
                            if (bizEntityObject.startsWith("period_all_detail_")) {
                                StockDetailUtils.setRowValue(rowX, rowMeta, "costsubelement", 0);
                            }
                        }
                        break;
                    case "periodTotalName":
                        StockDetailUtils.setRowValue(rowX, rowMeta, "linetype", "3");
                        StockDetailUtils.setRowValue(rowX, rowMeta, "billtypename", "");
                        break;
                    case "totalName":
                        StockDetailUtils.setRowValue(rowX, rowMeta, "linetype", "4");
                        StockDetailUtils.setRowValue(rowX, rowMeta, "billtypename", "");
                        break;
                    case "yearTotalName":
                        StockDetailUtils.setRowValue(rowX, rowMeta, "linetype", "5");
                        StockDetailUtils.setRowValue(rowX, rowMeta, "billtypename", "");

                        break;
                    default:
                        break;
                }
            }
        }
        // The row is changed in place and the schema is not altered, so the constructor's meta
        // stays the result schema.
        return rowX;
    }


    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

}
