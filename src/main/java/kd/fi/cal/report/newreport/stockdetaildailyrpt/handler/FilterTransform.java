/*
 * Removes whole groups of rows that contain only opening ("period") and subtotal ("period_all")
 * rows. When the query has a bill number or bill types, it groups by billNoDataLegalFilterGroup.
 * When the hide-zero-movement option is on, it groups again by calBalanceGroup. Both passes use
 * the same reduce, so a group survives only if at least one of its rows is a bill row.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyReportUtils;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;

/**
 * 按单据编号或单据类型查询时，没有单据的物料期间不显示期初和小计；勾选不显示发生额为零的行时，没有收发的物料不显示
 */
public class FilterTransform implements IDataXTransform {

    private StockDetailDailyRptParam param;
    private String[] calBalanceGroup;
    private String[] billNoDataLegalFilterGroup;

    public FilterTransform(StockDetailDailyRptParam param, String[] calBalanceGroup, String[] billNoDataLegalFilterGroup, ReportDataCtx ctx) {
        this.param = param;
        this.calBalanceGroup = calBalanceGroup;
        this.billNoDataLegalFilterGroup = billNoDataLegalFilterGroup;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        DynamicObjectCollection billtypes = param.getBilltypes();
        // The bill filter turns on when the bill number is not blank or when bill types are
        // non-null and non-empty; && binds tighter than ||, so either condition is enough.
        boolean billFilter = !StringUtils.isBlank(param.getBillno()) || billtypes != null && !billtypes.isEmpty();
        if (billFilter) {
            srcData = srcData.groupBy(billNoDataLegalFilterGroup).reduceGroup(keepGroupWithBill(srcData.getRowMeta()));
        }
        if (param.isNoshowzeroinout()) {
            // When both options apply, this pass runs after the bill pass and sees only the groups
            // that survived it.
            srcData = srcData.groupBy(calBalanceGroup).reduceGroup(keepGroupWithBill(srcData.getRowMeta()));
        }
        return srcData;
    }

    /**
     * 组内有收发记录（期初余额行、小计行以外的行）时整组保留，否则整组去掉
     */
    private static GroupReduceFunction keepGroupWithBill(RowMeta rowMeta) {
        // The row meta is captured from the caller and returned as the result meta, since rows
        // pass through unchanged.
        return new GroupReduceFunction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void reduce(Iterable<RowX> rows, Collector collector) {
                // Rows are buffered because the keep-or-drop decision is known only after the last
                // row of the group.
                List<RowX> groupRows = new ArrayList<>();
                boolean hasBill = false;
                for (RowX row : rows) {
                    Object bizEntityObject = StockDetailDailyReportUtils.getRowValue(row, rowMeta, "bizentityobject");
                    // A null bizentityobject matches neither marker, so that row counts as a bill
                    // row.
                    hasBill = hasBill || !"period".equals(bizEntityObject) && !"period_all".equals(bizEntityObject);
                    groupRows.add(row);
                }
                // For example, a group of one period row and one period_all row is dropped; add
                // one bill row and all three rows are emitted.
                if (hasBill) {
                    for (RowX row : groupRows) {
                        collector.collect(row);
                    }
                }
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        };
    }
}
