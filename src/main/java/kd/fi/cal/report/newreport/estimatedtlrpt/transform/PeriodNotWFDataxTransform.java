/*
 * Reduces the not-written-off quantity and amount of each periodNotWF row by the write-offs
 * recorded against the same entry in the periodWF and periodSonWF blocks. Write-offs are summed
 * per entryid and left-joined to the periodNotWF rows, then subtracted where present. The adjusted
 * rows replace the originals by union with all other rows.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.transform;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;

/**
 * 期间未核销：未全部核销的分录减去其在查询范围内已核销的数量金额
 */
public class PeriodNotWFDataxTransform implements IDataXTransform {

    public PeriodNotWFDataxTransform(EstimateDtlRptParam reportParam, ReportDataCtx ctx) {
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Grouping by entryid first leaves one join row per entry, so a periodNotWF row is never
        // duplicated. Example: write-offs of 3 and 2 on one entry against a not-written-off 10
        // leave 5.
        DataSetX wfSetX = srcData.filter("blockflag = 'periodWF' or blockflag = 'periodSonWF'")
                .select("entryid", "periodwriteoffqty as wfqty", "periodwriteoffamount as wfamount")
                .groupBy("entryid").sum("wfqty").sum("wfamount");
        String[] fields = srcData.getRowMeta().getFieldNames();
        DataSetX notWFSetX = srcData.filter("blockflag = 'periodNotWF'").leftJoin(wfSetX)
                .on("entryid", "entryid").select(fields, new String[]{"wfqty", "wfamount"});
        List<String> selects = new ArrayList<>(fields.length);
        for (String field : fields) {
            if ("periodnotwriteoffqty".equals(field) || "periodnotwriteoffamount".equals(field)) {
                String wfField = field.endsWith("qty") ? "wfqty" : "wfamount";
                selects.add("case when " + wfField + " is null then " + field + " else " + field + " - " + wfField
                        + " end as " + field);
            } else {
                selects.add(field);
            }
        }
        notWFSetX = notWFSetX.select(selects.toArray(new String[0]));
        // The select above restores the original field list without wfqty and wfamount, so both
        // sides of the union match.
        return srcData.filter("blockflag != 'periodNotWF'").union(notWFSetX);
    }
}
