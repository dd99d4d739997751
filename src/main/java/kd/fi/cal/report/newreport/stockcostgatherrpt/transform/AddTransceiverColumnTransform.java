/*
 * Adds a zero-filled quantity and amount column pair for every receive key (as "rec" + key) and
 * every send key (as "sed" + key) in the report parameters. It registers those column names on the
 * context and then maps the rows through AddTransceiverColumnMapFunction to fill them. When there
 * are no keys, the data is returned unchanged.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt.transform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;
import kd.fi.cal.report.newreport.stockcostgatherrpt.function.AddTransceiverColumnMapFunction;

/**
 * 每个收发类型（及特殊单据）加一对数量、金额列，按行的收发类型分配收发数据，新列参与汇总
 */
public class AddTransceiverColumnTransform implements IDataXTransform {

    private ReportDataCtx ctx;
    private StockCostGatherRptParam reportParam;

    public AddTransceiverColumnTransform(ReportDataCtx ctx) {
        this.ctx = ctx;
        this.reportParam = (StockCostGatherRptParam) ctx.getParam(StockCostGatherRptParam.class.getName());
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        List<Field> fields = new ArrayList<>(16);
        for (String key : this.reportParam.getRecs().keySet()) {
            addColumns(fields, "rec" + key);
        }
        for (String key : this.reportParam.getSends().keySet()) {
            addColumns(fields, "sed" + key);
        }
        if (fields.isEmpty()) {
            return srcData;
        }
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = BigDecimal.ZERO;
            // Each new column name is added to the context's show-quantity column list, amount
            // columns included.
            this.ctx.getShowQtyCols().add(fields.get(i).getName());
        }
        // The new columns start at zero, so a row whose type matches no key still holds numbers
        // rather than nulls.
        srcData = srcData.addFields(fields.toArray(new Field[0]), values);
        // The map function is built on the row meta returned by addFields, so it can find the new
        // columns by index.
        return srcData.map(new AddTransceiverColumnMapFunction(srcData.getRowMeta(), this.reportParam));
    }

    /**
     * For example, the prefix "rec01" yields rec01_qty and rec01_amount, which fit the rec/sed and
     * _qty/_amount patterns that the other transforms in this report match on.
     */
    private void addColumns(List<Field> fields, String prefix) {
        fields.add(new Field(prefix + "_qty", DataType.BigDecimalType));
        fields.add(new Field(prefix + "_amount", DataType.BigDecimalType));
    }
}
