/*
 * Sends one block of report source rows to the row mapper that matches its block flag, as a
 * DataSetX transform. The flag and the report parameters given at construction go to the chosen
 * map function, together with the source row meta. A flag that matches no branch leaves the data
 * unchanged.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.transform;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.BeforePeriodOutMapFunction;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.BeforePeriodWFMapFunction;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.InitRecordMapFunction;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.PeriodOutMapFunction;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.PeriodWFMapFunction;

public class AllBolckDataXTransform implements IDataXTransform {

    
    /**
     * Report parameters handed unchanged to every map function built in doTransform.
     */
    private EstimateDtlRptParam rptParam;
    /**
     * Block name tested in doTransform; it is also passed into the map function, so one function
     * class can serve several blocks.
     */
    private String blockFlag;
    public AllBolckDataXTransform(EstimateDtlRptParam reportParam,String blockFlag,ReportDataCtx ctx) {
        this.rptParam = reportParam;
        this.blockFlag = blockFlag;
    }
    
    @Override
    public DataSetX doTransform(DataSetX srcData) {
        RowMeta rowMeta = srcData.getRowMeta();
        // Several flags share a mapper: periodOut and periodNotWF use PeriodOutMapFunction, while
        // periodWF, periodSonWF, adjustbill and estimate_current use PeriodWFMapFunction.
        if("periodOut".equals(blockFlag)){
            srcData = srcData.map(new PeriodOutMapFunction(rowMeta,rptParam,blockFlag));
        }else if("periodWF".equals(blockFlag)){
           srcData = srcData.map(new PeriodWFMapFunction(rowMeta,rptParam,blockFlag));
        }else if("periodNotWF".equals(blockFlag)){
            srcData = srcData.map(new PeriodOutMapFunction(rowMeta,rptParam,blockFlag));
        }else if("periodSonWF".equals(blockFlag)){
            srcData = srcData.map(new PeriodWFMapFunction(rowMeta,rptParam,blockFlag));
        }else if("beforePDOut".equals(blockFlag) || "estimate_before".equals(blockFlag)){
            srcData = srcData.map(new BeforePeriodOutMapFunction(rowMeta,rptParam,blockFlag));
        }else if("beforePDWF".equals(blockFlag)){
            srcData = srcData.map(new BeforePeriodWFMapFunction(rowMeta,rptParam,blockFlag));
        }else if("periodInit".equals(blockFlag)){
            srcData = srcData.map(new InitRecordMapFunction(rowMeta,rptParam,blockFlag));
        }else if("adjustbill".equals(blockFlag) || "estimate_current".equals(blockFlag)){
            srcData = srcData.map(new PeriodWFMapFunction(rowMeta,rptParam,blockFlag));
        }
        // An unknown or null flag reaches this point with the source untouched, because equals on
        // a constant returns false for null.
        return srcData;
    }
  
}
