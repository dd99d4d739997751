/*
 * Removes the rows whose quantities are all zero and sorts the rest by their key columns. Any
 * non-decimal field counts as a key column. When show detail is on, the source bill columns are
 * moved to the front of the sort.
 */
package kd.fi.cal.report.newreport.invaccountrpt.transform;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.invaccountrpt.InvAccountRptParam;

/**
 * Leaves out the rows whose quantities are all zero and orders the rest by their key columns
 * (every column that is not a decimal); with show detail the source bill entry comes first.
 */
public class ResultDataTransform implements IDataTransform {

    private InvAccountRptParam rptParam;

    public ResultDataTransform(InvAccountRptParam rptParam) {
        this.rptParam = rptParam;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        List<String> keyCols = new ArrayList<>(16);
        List<String> qtyConditions = new ArrayList<>(16);
        for (Field field : srcData.getRowMeta().getFields()) {
            // Each decimal column adds a "<> 0" condition, and the conditions are joined with
            // "or". A row survives if any one quantity is non-zero.
            if (field.getDataType() instanceof BigDecimalType) {
                qtyConditions.add(field.getName() + " <> 0");
            } else {
                keyCols.add(field.getName());
            }
        }
        // Without decimal columns no filter is applied, because an empty condition string would
        // not be a valid expression.
        if (!qtyConditions.isEmpty()) {
            srcData = srcData.filter(String.join(" or ", qtyConditions));
        }
        if (rptParam.isShowdetail()) {
            List<String> billCols = new ArrayList<>(16);
            for (String col : new String[] {"bizentityobject", "bizbillentryid"}) {
                // remove returns true only when the column exists, so a missing bill column is
                // never added to the sort. The order stays bizentityobject, then bizbillentryid.
                if (keyCols.remove(col)) {
                    billCols.add(col);
                }
            }
            keyCols.addAll(0, billCols);
        }
        if (!keyCols.isEmpty()) {
            srcData = srcData.orderBy(keyCols.toArray(new String[0]));
        }
        return srcData;
    }
}
