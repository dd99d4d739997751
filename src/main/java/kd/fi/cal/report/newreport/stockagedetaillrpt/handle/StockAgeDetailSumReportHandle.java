/*
 * Sets up the report for the report framework. setupCtx stores the report parameter and picks the
 * key and quantity columns. modifyBlocks narrows the source blocks with filters.
 * transFormAfterGroup adds the grouping transform, and buildShowColumn hides internal columns.
 * Each later callback reads the parameter stored by setupCtx, so that must run first. Only
 * cost-record sub-entity and initial-bill blocks get filters; all blocks get the billid mapping.
 */
package kd.fi.cal.report.newreport.stockagedetaillrpt.handle;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.report.newreport.stockagedetaillrpt.StockAgeDetailBplatReportUtil;
import kd.fi.cal.report.newreport.stockagedetaillrpt.StockAgeDetailReportBplatParam;
import kd.fi.cal.report.newreport.stockagedetaillrpt.dataxtransform.DealGroupInterDaysDataxTransform;
import kd.fi.cal.report.newreport.stockagedetaillrpt.dataxtransform.NoStatisticalFilterDataxTransform;

public class StockAgeDetailSumReportHandle implements IReportDataHandle {

    /**
     * Read once per handle from common settings. Cost records of these business types are
     * excluded, and the same set is passed to the no-statistics transform.
     */
    private Set<Long> notUpdBalBizType = CommonSettingHelper.getNotUpdBalBizType();
    private static final String COSTRECORD = "costrecord";
    private static final String INITBILL = "initbill";
    private StockAgeDetailReportBplatParam reportParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        reportParam= (StockAgeDetailReportBplatParam) ctx.getParam(StockAgeDetailReportBplatParam.class.getName());
        // Columns whose calculation type is "A" become key columns and those of type "B" quantity
        // columns; the cast expects every column setting to be a BigTableColConf.
        Set<String> keyCols = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "A".equals(((BigTableColConf) colConf).getCalType()));
        ctx.setShowKeyCols(keyCols);
        Set<String> qtyCols = ReportUtil.filterBigtableCols(ctx.getReportConf(), colConf -> "B".equals(((BigTableColConf) colConf).getCalType()));
        ctx.setShowQtyCols(qtyCols);
        ctx.setShowBlockEntity(false);
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        String srcEntity=null;
        for (SrcBlockConf blockConf : blockCollector) {
            srcEntity = blockConf.getSrcEntity();
            Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
            // Both maps are fetched, extended and set back. billid maps to billid in the short map
            // and to the source id in the full map, so each row carries its bill id.
            srcColMap.put("billid", "billid");
            blockConf.setRepoColSrcColMap(srcColMap);
            Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
            repoColFullSrcColMap.put("billid", "id");
            blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
            if("cal_costrecord_subentity".equals(srcEntity)){
                QFilter commonFilter = StockAgeDetailBplatReportUtil.buildCommonFilter(COSTRECORD, reportParam);
                // Split-created and initial-bill cost records are dropped, along with the business
                // types in notUpdBalBizType.
                commonFilter.and("issplitcreate", "=", Boolean.FALSE);
                commonFilter.and("isinitbill", "=", Boolean.FALSE);
                commonFilter.and("biztype","not in", notUpdBalBizType);
                commonFilter.and("entry.invtype.isforwardamount","=", Boolean.TRUE);//业务类型对应的存货的核算库存属性为：参与库存移动平均金额
                QFilter billStatusf = new QFilter("billstatus", "=", "C");//只取C已核算的单据
                commonFilter.and(billStatusf);
                // Keeps inbound records with positive base quantity and outbound records with
                // negative base quantity; an OUT record of -5 passes, while an OUT record of 5 is
                // dropped.
                QFilter billTypeFilter = QFilter.of("calbilltype = 'IN' and entry.baseqty > 0");
                billTypeFilter.or(QFilter.of("calbilltype = 'OUT' and entry.baseqty < 0"));
                // The date range applies to whatever source field the block maps to bookdate. Each
                // bound is added only when set, so a null start or end leaves that side open.
                String ageField=(String) blockConf.getRepoColFullSrcColMap().get("bookdate");
                if(reportParam.getMulstartdate()!=null){
                    commonFilter.and(ageField,">=", DateUtils.getDateYearMonthDay(reportParam.getMulstartdate()));
                }
                if(reportParam.getMulenddate()!=null){
                    commonFilter.and(ageField,"<=", DateUtils.getDayEndTime(reportParam.getMulenddate()));
                }
                commonFilter.and(billTypeFilter);
                List<IDataXTransform> dataXTransforms = blockConf.getDataTransform();
                // The no-statistics transform is added only when the block already has a transform
                // list.
                if(null!=dataXTransforms){
                    dataXTransforms.add(new NoStatisticalFilterDataxTransform(reportParam,notUpdBalBizType, ctx));
                }
                // The common filter is ANDed into any existing block filter; if the block had
                // none, it becomes the filter.
                QFilter unUniondataFs=blockConf.getDataFs();
                if(unUniondataFs != null){
                    unUniondataFs.and(commonFilter);
                }else{
                    unUniondataFs=commonFilter;
                }
                blockConf.setDataFs(unUniondataFs);
                blockConf.setAllowNotMatch(true);
            }else if("cal_initbill".equals(srcEntity)){
                QFilter dataFs=blockConf.getDataFs();
                QFilter commonFilter = StockAgeDetailBplatReportUtil.buildCommonFilter(INITBILL, reportParam);
                String ageField=(String) blockConf.getRepoColFullSrcColMap().get("bookdate");
                if(reportParam.getMulstartdate()!=null){
                    commonFilter.and(ageField,">=", DateUtils.getDateYearMonthDay(reportParam.getMulstartdate()));
                }
                if(reportParam.getMulenddate()!=null){
                    commonFilter.and(ageField,"<=", DateUtils.getDayEndTime(reportParam.getMulenddate()));
                }
                QFilter billStatusf=new QFilter("billstatus","=","C");//只取C已核算的单据
                commonFilter.and(billStatusf);
                if(dataFs!=null){
                    dataFs.and(commonFilter);
                    blockConf.setDataFs(dataFs);
                }else{
                    blockConf.setDataFs(commonFilter);
                }
                blockConf.setAllowNotMatch(true);
            }
        }
    }


    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector,  ReportDataCtx ctx) {
        // Runs after grouping with the same parameter and context; it is the step that assigns age
        // labels and balances.
        transCollector.add(new DealGroupInterDaysDataxTransform(reportParam, ctx));
    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols,  ReportDataCtx ctx) {
        // The list is changed in place and returned, and entries that are not ReportColumn
        // instances are left untouched.
        boolean showAgeGroup=reportParam.isShowAgeGroup();
        for (AbstractReportColumn col : cols){
            if(col instanceof ReportColumn) {
                ReportColumn column=(ReportColumn) col;
                // Only one of agedays and agegroup stays visible: agegroup when showAgeGroup is
                // on, and agedays otherwise.
                if(showAgeGroup&&"agedays".equals(column.getFieldKey())){
                    column.setHide(true);
                }
                if(!showAgeGroup&&"agegroup".equals(column.getFieldKey())){
                    column.setHide(true);
                }
                //单据、业务类型、出入库标识等内部列隐藏
                if("billid".equals(column.getFieldKey())||"bizentityobject".equals(column.getFieldKey())||
                        "biztype".equals(column.getFieldKey())||"bizbillentryid".equals(column.getFieldKey())||"calbilltype".equals(column.getFieldKey())||
                "calrange".equals(column.getFieldKey())){
                    column.setHide(true);
                }

            }
        }
        return cols;
    }

}
