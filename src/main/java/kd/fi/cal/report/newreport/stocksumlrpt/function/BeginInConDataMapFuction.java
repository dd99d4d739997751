/*
 * Moves each row's receipt values, in place, into its opening and closing fields. For every field
 * that starts with periodin and does not contain price, the value (null read as zero) is negated
 * and written to the periodbegin and periodend fields of the same suffix, and the periodin field
 * is cleared. The subclass for issues passes negate false, so its values keep their sign. Finally
 * periodnumber is rebuilt from year and month.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 过去期间不参与汇总的收入：数量金额从期初和期末中减去，收入字段清零，并计算期间号
 **/
public class BeginInConDataMapFuction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    private boolean negate;

    public BeginInConDataMapFuction(RowMeta rowMeta) {
        this(rowMeta, true);
    }

    protected BeginInConDataMapFuction(RowMeta rowMeta, boolean negate) {
        this.rowMeta = rowMeta;
        this.negate = negate;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX rowX) {
        for (String key : rowMeta.getFieldNames()) {
            if (key.startsWith("periodin") && !key.contains("price")) {
                int inIndex = rowMeta.getFieldIndex(key);
                BigDecimal inVal = rowX.getBigDecimal(inIndex);
                if (inVal == null) {
                    inVal = BigDecimal.ZERO;
                }
                if (negate) {
                    inVal = inVal.negate();
                }
                rowX.set(inIndex, BigDecimal.ZERO);
                // Overwrites the opening and closing values rather than adding to them, and both
                // fields must exist. Example: periodinqty 5 gives periodbeginqty -5, periodendqty
                // -5 and periodinqty 0.
                rowX.set(rowMeta.getFieldIndex(key.replace("periodin", "periodbegin")), inVal);
                rowX.set(rowMeta.getFieldIndex(key.replace("periodin", "periodend")), inVal);
            }
        }
        int periodnumberIndex = rowMeta.getFieldIndex("periodnumber");
        // Year 2024 with month 3 gives 202403.
        rowX.set(periodnumberIndex, rowX.getInteger(rowMeta.getFieldIndex("year")) * 100 + rowX.getInteger(rowMeta.getFieldIndex("month")));
        return rowX;
    }
}
