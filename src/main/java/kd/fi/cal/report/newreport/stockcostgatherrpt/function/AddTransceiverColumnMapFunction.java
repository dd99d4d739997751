/*
 * Copies each row's receive and send quantity and amount into the report's dynamic per-column
 * fields, and changes the row in place. The receive-column keys come from the parameter's
 * getRecs() and the send-column keys from getSends(). A row is matched to a column key through its
 * entity id plus its receive/send flag, or through its tstype id. Cost adjustment and standard
 * cost difference rows are routed differently depending on isShowadjustdiffamout(). The
 * constructor gathers the field-name set and recSedTypes once, and map reads them for every row.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt.function;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;

@SuppressWarnings("rawtypes")
public class AddTransceiverColumnMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    /**
     * Rows from these four entities skip any receive column whose entity is in neither the receive
     * nor the send special-bill list of the parameter.
     */
    private static final List<String> SPBILLS = Arrays.asList("im_adjustbill", "im_assembbill", "im_locationtransfer", "im_disassemblebill");

    private RowMeta rowMeta;
    private StockCostGatherRptParam reportParam;
    /**
     * Receive/send type ids taken once from the parameter; it may be null, so every lookup checks
     * for that first.
     */
    private Set<Long> recSedTypes = null;
    /**
     * Non-empty field names of rowMeta, used so the adjustment branches write an amount only into
     * a column that exists.
     */
    private Set<String> fieldNamesSet = null;

    public AddTransceiverColumnMapFunction(RowMeta rowMeta, StockCostGatherRptParam reportParam) {
        this.rowMeta = rowMeta;
        this.reportParam = reportParam;
        recSedTypes = reportParam.getRecSedTypes();
        fieldNamesSet = new HashSet<>(16);
        for (String fieldName : rowMeta.getFieldNames()) {
            if (!StringUtils.isEmpty(fieldName)) {
                fieldNamesSet.add(fieldName);
            }
        }

    }

    @Override
    public RowX map(RowX rowX) {
        //收发类型
        Map<String, String> recs = reportParam.getRecs();
        Map<String, String> sends = reportParam.getSends();
        //数据来源标识
        String entityid = rowX.getString(rowMeta.getFieldIndex("entityid"));
        //收发标识
        String recorsed = rowX.getString(rowMeta.getFieldIndex("recorsed"));
        //收发类型id
        String tstype = rowX.getString(rowMeta.getFieldIndex("tstype"));
        //收数量、金额
        BigDecimal rec_qty = rowX.getBigDecimal(rowMeta.getFieldIndex("rec_qty"));
        BigDecimal rec_amount = rowX.getBigDecimal(rowMeta.getFieldIndex("rec_amount"));
        //发数量、金额
        BigDecimal sed_qty = rowX.getBigDecimal(rowMeta.getFieldIndex("sed_qty"));
        BigDecimal sed_amount = rowX.getBigDecimal(rowMeta.getFieldIndex("sed_amount"));
        //收发标识为空时，根据计算单据类型推出收发标识
        String biztype = rowX.getString(rowMeta.getFieldIndex("calbilltype"));
        // When recorsed is empty, a calbilltype of IN or A means receive ("0") and OUT or B means
        // send ("1"); any other calbilltype leaves the flag empty.
        if (StringUtils.isEmpty(recorsed) && (!StringUtils.isEmpty(biztype))) {
            if ("IN".equals(biztype) || "A".equals(biztype)) {
                recorsed = "0";
            }
            if ("OUT".equals(biztype) || "B".equals(biztype)) {
                recorsed = "1";
            }
        }
        // Entity plus flag, e.g. "cal_costadjustbill" and "0" give "cal_costadjustbill0", which is
        // the same form as a column key.
        String concat = entityid + recorsed;
        Long tstypeId = 0L;
        // A missing tstype leaves the id at 0; a non-numeric one makes Long.parseLong throw
        // NumberFormatException.
        if (!StringUtils.isEmpty(tstype)) {
            tstypeId = Long.parseLong(tstype);
        }
        boolean showadjustdiffamout = reportParam.isShowadjustdiffamout();
        // Each key of recs names the field pair rec<key>_qty and rec<key>_amount, and one row can
        // be written into several keys.
        for (String column : recs.keySet()) {
            //收列名
            String recQty = "rec" + column + "_qty";
            String recAmount = "rec" + column + "_amount";
            //去掉末尾的收发标识，得到单据实体
            String spEntity = column.substring(0, column.length() - 1);
            boolean isRecSp = reportParam.getRecSpBills().contains(spEntity);
            boolean isSedSp = reportParam.getSedSpBills().contains(spEntity);
            boolean isNotSpRecSedType = !isRecSp && !isSedSp;
            if (SPBILLS.contains(entityid) && isNotSpRecSedType) {
                continue;
            }
            //成本调整单：按是否显示调整差额分配金额列
            if ("cal_costadjustbill".equals(entityid) || "cal_costadjust_subentity".equals(entityid)) {
                // When the flag is on, a receive adjustment row goes to the adjustment column if
                // it has no tstype, or else to the column of its tstype if that id is in
                // recSedTypes. Only the amount is written, and the same value is written again on
                // each key. Rows of cal_costadjust_subentity build a different concat, so they
                // pass on to the general rule.
                if (showadjustdiffamout) {
                    if ("cal_costadjustbill0".equals(concat)) {
                        //无收发类型时计入调整单列，否则计入对应收发类型列
                        if (StringUtils.isEmpty(tstype) && "cal_costadjustbill0".equals(column)) {
                            if (fieldNamesSet.contains(recAmount)) {
                                rowX.set(rowMeta.getFieldIndex(recAmount), rec_amount);
                            }
                        } else if (recSedTypes != null && recSedTypes.contains(tstypeId)) {
                            recAmount = "rec" + tstype + "_amount";
                            if (fieldNamesSet.contains(recAmount)) {
                                rowX.set(rowMeta.getFieldIndex(recAmount), rec_amount);
                            }
                        }
                        continue;
                    }
                } else if ("cal_costadjustbill0".equals(column) && "cal_costadjustbill0".equals(concat)) {
                    if (fieldNamesSet.contains(recAmount)) {
                        rowX.set(rowMeta.getFieldIndex(recAmount), rec_amount);
                    }
                    continue;
                }
            }
            //标准成本差异单逻辑
            if ("cal_stdcostdiffbill".equals(entityid)) {
                // When the flag is off, every key is skipped except cal_stdcostdiffbill0, which
                // takes rec_amount, so these rows never reach the general rule in this loop.
                if (!showadjustdiffamout) {
                    if (fieldNamesSet.contains(recAmount) && "cal_stdcostdiffbill0".equals(column)) {
                        rowX.set(rowMeta.getFieldIndex(recAmount), rec_amount);
                    }
                    continue;
                } else {
                    // This uses the same routing as the adjustment bill above, keyed on the
                    // standard cost difference concat.
                    if ("cal_stdcostdiffbill0".equals(concat)) {
                        if (StringUtils.isEmpty(tstype) && "cal_stdcostdiffbill0".equals(column)) {
                            if (fieldNamesSet.contains(recAmount)) {
                                rowX.set(rowMeta.getFieldIndex(recAmount), rec_amount);
                            }
                        } else if (recSedTypes != null && recSedTypes.contains(tstypeId)) {
                            recAmount = "rec" + tstype + "_amount";
                            if (fieldNamesSet.contains(recAmount)) {
                                rowX.set(rowMeta.getFieldIndex(recAmount), rec_amount);
                            }
                        }
                        continue;
                    }
                }
            }
            // A key equal to the concat or to the tstype string gets both quantity and amount,
            // with no fieldNamesSet check. Example: tstype "123" fills rec123_qty and
            // rec123_amount.
            if (!"cal_costadjustbill0".equals(concat) && !"cal_stdcostdiffbill0".equals(concat)
                    && (column.equals(concat) || column.equals(tstype))) {
                rowX.set(rowMeta.getFieldIndex(recQty), rec_qty);
                rowX.set(rowMeta.getFieldIndex(recAmount), rec_amount);
            }
        }
        // Send columns follow the receive loop with sed names and flag "1", but the SPBILLS filter
        // is not applied.
        for (String column : sends.keySet()) {
            String sedQty = "sed" + column + "_qty";
            String sedAmount = "sed" + column + "_amount";
            if ("cal_costadjustbill".equals(entityid) || "cal_costadjust_subentity".equals(entityid)) {
                // When the flag is off, adjustment rows write sed_amount only into the
                // cal_costadjustbill1 column and never reach the general rule.
                if (!showadjustdiffamout) {
                    if (fieldNamesSet.contains(sedAmount) && "cal_costadjustbill1".equals(column)) {
                        rowX.set(rowMeta.getFieldIndex(sedAmount), sed_amount);
                    }
                    continue;
                } else if ("cal_costadjustbill1".equals(concat)) {
                    //无收发类型时计入调整单列，否则计入对应收发类型列
                    if (StringUtils.isEmpty(tstype) && "cal_costadjustbill1".equals(column)) {
                        if (fieldNamesSet.contains(sedAmount)) {
                            rowX.set(rowMeta.getFieldIndex(sedAmount), sed_amount);
                        }
                    } else if (recSedTypes != null && recSedTypes.contains(tstypeId)) {
                        sedAmount = "sed" + tstype + "_amount";
                        if (fieldNamesSet.contains(sedAmount)) {
                            rowX.set(rowMeta.getFieldIndex(sedAmount), sed_amount);
                        }
                    }
                    continue;
                }
            }
            if ("cal_stdcostdiffbill".equals(entityid)) {
                if (!showadjustdiffamout) {
                    if (fieldNamesSet.contains(sedAmount) && "cal_stdcostdiffbill1".equals(column)) {
                        rowX.set(rowMeta.getFieldIndex(sedAmount), sed_amount);
                    }
                    continue;
                } else if ("cal_stdcostdiffbill1".equals(concat)) {
                    if (StringUtils.isEmpty(tstype) && "cal_stdcostdiffbill1".equals(column)) {
                        if (fieldNamesSet.contains(sedAmount)) {
                            rowX.set(rowMeta.getFieldIndex(sedAmount), sed_amount);
                        }
                    } else if (recSedTypes != null && recSedTypes.contains(tstypeId)) {
                        sedAmount = "sed" + tstype + "_amount";
                        if (fieldNamesSet.contains(sedAmount)) {
                            rowX.set(rowMeta.getFieldIndex(sedAmount), sed_amount);
                        }
                    }
                    continue;
                }
            }
            // Adjustment and difference rows flagged as send never get a quantity written here.
            if (!"cal_costadjustbill1".equals(concat) && !"cal_stdcostdiffbill1".equals(concat)
                    && (column.equals(concat) || column.equals(tstype))) {
                rowX.set(rowMeta.getFieldIndex(sedQty), sed_qty);
                rowX.set(rowMeta.getFieldIndex(sedAmount), sed_amount);
            }
        }
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
