/*
 * An IDataTransform that counts countField over the source rows, stores the count in the report
 * parameter, and returns the source unchanged. The count runs on a copy, so the returned data set
 * can still be read by the next step.
 */
package kd.fi.cal.report.newreport.base;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

public class ToCalTotalDataCountDataTransform implements IDataTransform {

    private CalBaseRptParam reportParam;
    private String countField;

    public ToCalTotalDataCountDataTransform(CalBaseRptParam reportParam, String countField) {
        this.reportParam = reportParam;
        this.countField = countField;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        int dataTotalCount = srcData.copy().count(countField, false);
        reportParam.setDataTotalCount(dataTotalCount);
        return srcData;
    }

}
