/*
 * Maps each cost record row into the report's period columns. calbilltype decides whether the base
 * quantity and cost land in the receipt or the issue columns. The account type decides whether
 * standard or actual cost supplies both the amount and the unit price. It also copies auditdate to
 * audittime and fills month from period, and returns the row meta unchanged.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyReportUtils;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;

/**
 * 核算成本记录：按收发类型把基本数量和成本写入本期收入或本期发出字段
 */
public class CostRecordMapFunc extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public CostRecordMapFunc(RowMeta rowMeta, StockDetailDailyRptParam param) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX row) {
        Object calBillType = StockDetailDailyReportUtils.getRowValue(row, rowMeta, "calbilltype");
        // Standard-cost accounts read standardcost and unitstandardcost. Any other account type,
        // including a missing one, reads the actual-cost fields.
        boolean standard = AccountTypeEnum.STANDARDCOST.getValue().equals(StockDetailDailyReportUtils.getRowValue(row, rowMeta, "accounttype"));
        BigDecimal baseqty = StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row, rowMeta, "baseqty");
        BigDecimal amount = StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row, rowMeta, standard ? "standardcost" : "actualcost");
        // A calbilltype other than IN or OUT, including null, zeroes all six receipt and issue
        // columns, while unit price, audit time and month are still filled.
        boolean in = "IN".equals(calBillType);
        boolean out = "OUT".equals(calBillType);
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "periodinqty", in ? baseqty : BigDecimal.ZERO);
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "periodinamount", in ? amount : BigDecimal.ZERO);
        // The bak fields receive the same receipt quantity and amount as periodinqty and
        // periodinamount.
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "periodinqtybak", in ? baseqty : BigDecimal.ZERO);
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "periodinamountbak", in ? amount : BigDecimal.ZERO);
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "periodoutqty", out ? baseqty : BigDecimal.ZERO);
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "periodoutamount", out ? amount : BigDecimal.ZERO);
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "unitprice",
                StockDetailDailyReportUtils.getBigDecimalDefaultOrValue(row, rowMeta, standard ? "unitstandardcost" : "unitactualcost"));
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "audittime", StockDetailDailyReportUtils.getRowValue(row, rowMeta, "auditdate"));
        Object period = StockDetailDailyReportUtils.getRowValue(row, rowMeta, "period");
        // month is period parsed as an int, for example "3" gives 3, and 0 when period is absent.
        // A non-integer period string throws NumberFormatException.
        StockDetailDailyReportUtils.setRowValue(row, rowMeta, "month", period == null ? 0 : Integer.parseInt(period.toString()));
        return row;
    }
}
