/*
 * Shared helpers for the simplified reports. They read the export-cache switch, add balance-model
 * dimensions that the report scheme does not configure, and read the row total stored in the
 * report parameter. addNewBalDimCols writes the same set both into the source block's column maps
 * and into CalBaseRptParam.
 */
package kd.fi.cal.report.newreport.base;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * @Description 精简新报表公用方法
 */
public class NewReportDataHelper {

    /**
     * 是否开启导出缓存数据
     */
    public static boolean checkExportQueryData() {
        // Reads the switch from the accounting database parameters.
        Boolean isExportQueryData = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.NEWREPORT_EXPORT_QUERYDATA);
        return isExportQueryData;
    }

 
    /**
     * 增加新纬度字段
     *
     * @param ctx
     * @param blockConf
     * @param baseRptParam 存放其他纬度字段的报表参数
     */
    public static Set<String> addNewBalDimCols(ReportDataCtx ctx, SrcBlockConf blockConf, CalBaseRptParam baseRptParam) {
        // 存放其他纬度字段
        Set<String> otherBalDims = new HashSet<>(16);

        // 获得核算模型维度字段
        Set<String> newBalDimFields = CalBalanceModelHelper.getDimField();

        // 报表方案A类配置的字段
        Set<String> allKeyColsA =
            ReportUtil.filterBigtableCols(ctx.getReportConf(), (BigTableColConf colConf) -> "A".equals(colConf.getCalType()));
        // 报表方案B类配置的字段
        Set<String> allKeyColsB =
            ReportUtil.filterBigtableCols(ctx.getReportConf(), (BigTableColConf colConf) -> "B".equals(colConf.getCalType()));
        // 报表方案C类配置的字段
        Set<String> allKeyColsC =
            ReportUtil.filterBigtableCols(ctx.getReportConf(), (BigTableColConf colConf) -> "C".equals(colConf.getCalType()));

        // A dimension is kept only if none of the A, B or C column groups lists it. For example,
        // model dimensions {lot, project} with lot configured as a B column leave {project}.
        for (String dim : newBalDimFields) {
            // 步骤一，分别过滤A、B、C已配置字段后，得到剩余字段
            if (!allKeyColsA.contains(dim) && !allKeyColsB.contains(dim) && !allKeyColsC.contains(dim)) {
                otherBalDims.add(dim);
            }
        }

        // 获取报表字段：报表字段与源单字段 map
        Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
        // 获取报表字段：报表字段与源单全字段map
        Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();

        if (!otherBalDims.isEmpty()) {
            for (String dim : otherBalDims) {
                // 步骤二：把上一步骤得到的字段添加到报表中
                srcColMap.put(dim, dim);
                repoColFullSrcColMap.put(dim, dim);
            }
        }

        blockConf.setRepoColSrcColMap(srcColMap);
        blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

        // 存放到报表参数里
        baseRptParam.setOtherBalDims(otherBalDims);

        return otherBalDims;
    }

    public static int getDataTotalCount(Object paramObj) {
        int dataTotalCount = 0;
        if (paramObj != null) {
            // paramObj must be a CalBaseRptParam, or the cast throws ClassCastException. A null
            // paramObj gives 0.
            CalBaseRptParam reportParamparam = (CalBaseRptParam)paramObj;
            if (reportParamparam != null) {
                dataTotalCount = reportParamparam.getDataTotalCount();
            }
        }
        return dataTotalCount;
    }

}
