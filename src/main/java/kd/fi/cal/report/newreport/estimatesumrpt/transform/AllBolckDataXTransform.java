/*
 * Picks the row mapping function for one report data block by its block flag and applies it to the
 * incoming distributed dataset. Before choosing, it checks the row schema. Only when both the
 * processcost and bizentityobject columns exist does it turn on process handling and load the
 * outsourced-receipt business type ids from the common setting. That flag and the id set go to the
 * outbound, write-off and init mappers, while the three estimate blocks get only the schema, the
 * parameters and the flag.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.transform;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.InitRecordMapFunction;
import kd.fi.cal.report.newreport.estimatesumrpt.function.PeriodEstimateMapFunction;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.PeriodOutMapFunction;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.PeriodWFMapFunction;

/**
 * 按数据块标识选择对应的映射函数
 */
public class AllBolckDataXTransform implements IDataXTransform {

    private EstimateSumRptParam rptParam;
    private String blockFlag;

    public AllBolckDataXTransform(EstimateSumRptParam reportParam, String blockFlag) {
        this.rptParam = reportParam;
        this.blockFlag = blockFlag;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {

        RowMeta rowMeta = srcData.getRowMeta();
        boolean isDealProcess = false;
        Set<String> omInObjectSet = new HashSet<>(16);
        Set<String> fields = new HashSet<>(Arrays.asList(rowMeta.getFieldNames()));
        // The setting is read only when the schema carries both columns; otherwise isDealProcess
        // stays false and omInObjectSet stays empty but is still passed on.
        if (fields.contains("processcost") && fields.contains("bizentityobject")) {
            isDealProcess = true;
            //收集设置中的委外入库业务类型
            DynamicObject setting = CommonSettingHelper.getSettingObj();
            DynamicObjectCollection ominBizobjects = setting.getDynamicObjectCollection("ominbiztype");
            for (DynamicObject bizobject : ominBizobjects) {
                // Each entry's fbasedataid primary key is cast to String, so the set holds the
                // business type ids as strings.
                omInObjectSet.add((String) bizobject.getDynamicObject("fbasedataid").getPkValue());
            }
        }

        if ("periodOut".equals(blockFlag)) {
            srcData = srcData.map(new PeriodOutMapFunction(rowMeta, rptParam, blockFlag, isDealProcess, omInObjectSet));
        } else if ("periodWF".equals(blockFlag)) {
            srcData = srcData.map(new PeriodWFMapFunction(rowMeta, rptParam, blockFlag, isDealProcess, omInObjectSet));
        } else if ("beforePDOut".equals(blockFlag)) {
            // Earlier-period outbound rows reuse the current-period outbound mapper class, and
            // blockFlag is passed along with them; the same pattern applies to write-off and
            // adjustment blocks.
            srcData = srcData.map(new PeriodOutMapFunction(rowMeta, rptParam, blockFlag, isDealProcess, omInObjectSet));
        } else if ("beforePDWF".equals(blockFlag)) {
            srcData = srcData.map(new PeriodWFMapFunction(rowMeta, rptParam, blockFlag, isDealProcess, omInObjectSet));
        } else if ("periodInit".equals(blockFlag)) {
            srcData = srcData.map(new InitRecordMapFunction(rowMeta, rptParam, blockFlag, isDealProcess, omInObjectSet));
        } else if ("adjustbill".equals(blockFlag)) {
            srcData = srcData.map(new PeriodWFMapFunction(rowMeta, rptParam, blockFlag, isDealProcess, omInObjectSet));
        }else if ("estimate_in_current".equals(blockFlag) || "estimate_in_before".equals(blockFlag) || "estimate_before".equals(blockFlag)) {
            // A flag that matches no branch falls through, and the dataset is returned without any
            // mapping.
            srcData = srcData.map(new PeriodEstimateMapFunction(rowMeta, rptParam, blockFlag));
        }
        return srcData;
    }
}
