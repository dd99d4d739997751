/*
 * Supplies the hooks that shape the stock estimate summary report. setupCtx clears the sum-key
 * settings and caches the report parameter that every later hook reads, so it has to run first.
 * modifyBlocks rebuilds the source block list: each cost-record block becomes five filtered
 * copies, and each adjustment or standard-cost-difference block becomes four copies when
 * adjustment bills are included. Blocks of any other entity are left out. After the blocks are
 * unioned, a fixed chain adds material groups, prior-period handling, subtotal and total rows and
 * unit prices; the result is then sorted, and buildShowColumn shapes the visible columns.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.handle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptHelper;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.AddMaterialGroupTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.AddSumRowDataXTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.AfterUnionDataxTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.AllBolckDataXTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.BeforePeriodDataxTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.transform.CalPriceDataXTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.DoOrderDataSetTransfrom;
import kd.fi.cal.report.newreport.estimatesumrpt.transform.EndqtyZeronoShowDataxTransfrom;

/**
 *  库存数及金额汇总表(暂估)
 */
public class StockEstimateSumRptHandle implements IReportDataHandle {

	/**
	 * Report parameter taken from the context in setupCtx; it is null until then, and every other
	 * hook dereferences it.
	 */
	private EstimateSumRptParam rptParam;
	
	@Override
	public void setupCtx(ReportDataCtx ctx) {
		ctx.setSumKeyCols(null);
		ctx.setSumKeyCols4Count(null);
		rptParam = (EstimateSumRptParam)ctx.getParam(EstimateSumRptParam.class.getName());
	}
	//设置各块取数信息
	@Override
	public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
		String srcEntity = null;
		// The configured blocks are replaced, not extended: only the copies collected here are
		// written back at the end, so a template whose entity matches no branch produces no block
		// at all.
		List<SrcBlockConf> resultBlocks = new ArrayList<>(16);
		for (SrcBlockConf blockConf : blockCollector) {
			srcEntity = blockConf.getSrcEntity();
			// Runs before any copy is made, so the supplier mapping added to the template's column
			// maps is handed on to every copy built from that template.
			setMoreBlockField(srcEntity,blockConf);
			if ("cal_costrecord_subentity".equals(srcEntity)) {
				//核算成本记录：按本期、前期、期初分别取数
				QFilter baseQ = EstimateSumRptHelper.getBaseFilter(rptParam,true,false);
				// Each derived filter starts from its own copy of the base filter, so changes made
				// while building or combining one of them do not reach the others.
				QFilter periodInQ = EstimateSumRptHelper.getPeriodInFilter(baseQ.copy(),rptParam);
				QFilter periodWFQ = EstimateSumRptHelper.getPeriodWFFilter(baseQ.copy(),rptParam,"I");
				QFilter beforePeriodInQ = EstimateSumRptHelper.getBeforePeriodInFilter(baseQ.copy(),rptParam);
				QFilter beforePeriodWFQ = EstimateSumRptHelper.getBeforePeriodWFFilter(baseQ.copy(),rptParam,"I");
				QFilter initQ = EstimateSumRptHelper.getInitFilter(baseQ.copy(),rptParam);
				// The flag string tags which query a copy came from; addBlockConf hands it to
				// AllBolckDataXTransform for that block.
				addBlockConf(periodInQ,"periodOut",blockConf,resultBlocks,ctx);
				addBlockConf(periodWFQ,"periodWF",blockConf,resultBlocks,ctx);
				addBlockConf(beforePeriodInQ,"beforePDOut",blockConf,resultBlocks,ctx);
				addBlockConf(beforePeriodWFQ,"beforePDWF",blockConf,resultBlocks,ctx);
				addBlockConf(initQ,"periodInit",blockConf,resultBlocks,ctx);
			} else if (("cal_costadjust_subentity".equals(srcEntity) || "cal_stdcostdiffbill".equals(srcEntity)) && rptParam.Iscontainadjustbill())  {
				//调整单
				QFilter adjustQ = EstimateSumRptHelper.getBaseFilter(rptParam,false,false);
				addBlockConf(adjustQ,"adjustbill",blockConf,resultBlocks,ctx);
				//本期暂估
				QFilter currentEstimateQ = EstimateSumRptHelper.getEstimateQfilker(rptParam,true,false);
				addBlockConf(currentEstimateQ,"estimate_in_current",blockConf,resultBlocks,ctx);
				//前期暂估
				QFilter estimateQ = EstimateSumRptHelper.getEstimateQfilker(rptParam,false,false);
				addBlockConf(estimateQ,"estimate_in_before",blockConf,resultBlocks,ctx);
				//期初暂估
				QFilter beginestimateQ = EstimateSumRptHelper.getEstimateQfilker(rptParam,false,true);
				addBlockConf(beginestimateQ,"estimate_before",blockConf,resultBlocks,ctx);
			}
		}
		ctx.getReportConf().setSrcBlockConf(resultBlocks);
	}
	//收集计算类型为 A、B、C 的大表列
	@Override
	public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
		// Every column config is cast to BigTableColConf, so the report configuration must hold
		// only that type; columns of all three calculation types end up in the same filter set.
		Set<String> allKeyColsA  = ReportUtil.filterBigtableCols(ctx.getReportConf(),colConf -> "A".equals(((BigTableColConf)colConf).getCalType()));
		Set<String> allKeyColsB  = ReportUtil.filterBigtableCols(ctx.getReportConf(),colConf -> "B".equals(((BigTableColConf)colConf).getCalType()));
		Set<String> allKeyColsC  = ReportUtil.filterBigtableCols(ctx.getReportConf(),colConf -> "C".equals(((BigTableColConf)colConf).getCalType()));
		repoColFilter.addAll(allKeyColsA);
		repoColFilter.addAll(allKeyColsB);
		repoColFilter.addAll(allKeyColsC);
	}
	/**
	 * Transforms are collected in this sequence: material grouping, prior-period handling, union
	 * post-processing, the optional zero-quantity filter, sum rows, then pricing. If the list is
	 * applied in sequence, the rows priced include the subtotal and total rows.
	 */
	@Override
	public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		//增加物料分组
		transCollector.add(new AddMaterialGroupTransform(rptParam, ctx));
		//处理前期间
		transCollector.add(new BeforePeriodDataxTransform(rptParam));
		//合并后处理
		transCollector.add(new AfterUnionDataxTransform(rptParam,ctx));
		// The zero end-quantity filter is added here only without period grouping; with period
		// grouping, AddSumRowDataXTransform filters on periodendqty itself after it regroups the
		// rows.
		boolean groupbyperiod = rptParam.isGroupbyperiod();
		if(!groupbyperiod){
			//不按期间分组时，过滤期末数量为0的行
			transCollector.add(new EndqtyZeronoShowDataxTransfrom(rptParam.isEndqtyzeronoshow(),"periodendqty"));
		}
		//添加小计、合计行
		transCollector.add(new AddSumRowDataXTransform(rptParam));
		//计算单价
		transCollector.add(new CalPriceDataXTransform(rptParam));
	}	
	//对计算结果排序
	@Override
	public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
		transCollector.add(new DoOrderDataSetTransfrom(rptParam,ctx));
	}
	@Override
	public void beforeGroupData(ReportDataCtx ctx) {
		// Clears any configured group plans; summary rows are built by the groupBy calls inside
		// AddSumRowDataXTransform instead.
		ctx.setGroupPlans(null);
	}
	//定义报表列头
	@Override
	public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
		// Columns that are not ReportColumn instances are skipped and so are absent from the
		// returned list.
		List<AbstractReportColumn> resultcols = new ArrayList<>(16);
		for (AbstractReportColumn col : cols) {
			if (!(col instanceof ReportColumn)) {
				continue;
			}
			ReportColumn rptCol = (ReportColumn) col;
			if(rptCol.getFieldKey().equals("material")){
				//物料列设置超链接
				rptCol.setHyperlink(true);
			}
			resultcols.add(col);
			boolean groupbyperiod = rptParam.isGroupbyperiod();
			// With period grouping, the period-number column is requested right after the period
			// column has been added to the result list.
			if(rptCol.getFieldKey().equals("period") && groupbyperiod){
				EstimateSumRptHelper.createPeriodnumberColumn(resultcols);
			}
		}
		//物料分组列
		EstimateSumRptHelper.createMatGoupColumns(rptParam,resultcols);
		//创建小数点列
		EstimateSumRptHelper.createDecimalColumns(resultcols,false);
		//创建隐藏列
		EstimateSumRptHelper.createHideColumns(rptParam,resultcols);
		return resultcols;
	}
	//创建取数信息
	private void addBlockConf(QFilter q, String blockFlag, SrcBlockConf blockConf, List<SrcBlockConf> resultBlocks, ReportDataCtx ctx) {
		// Copies the template's defaults, column maps, entity, type and both filters into a fresh
		// block, then narrows that block with q.
		SrcBlockConf srcBlockConf = new SrcBlockConf();
		srcBlockConf.setDefVals(blockConf.getDefVals());
		srcBlockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
		srcBlockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
		srcBlockConf.setSrcEntity(blockConf.getSrcEntity());
		srcBlockConf.setType(blockConf.getType());
		srcBlockConf.setDataFs(blockConf.getDataFs());
		srcBlockConf.setUserFs(blockConf.getUserFs());
		// The template's data filter is ANDed into q before q becomes the new data filter, so the
		// template's restriction still applies to every copy.
		QFilter uniondataFs = srcBlockConf.getDataFs();
		if (uniondataFs != null) {
			q.and(uniondataFs);
		}
		srcBlockConf.setDataFs(q);
		//区分不同的查询
		List<IDataXTransform> periodOutTransForm = srcBlockConf.getDataTransform();
		// The tagging transform is appended only when the new block already has a transform list;
		// with none, the copy carries no block flag.
		if (periodOutTransForm != null) {
			periodOutTransForm.add(new AllBolckDataXTransform(rptParam,blockFlag));
		}
		//允许数据未匹配上内置任何一个分组
		srcBlockConf.setAllowNotMatch(true);
		resultBlocks.add(srcBlockConf);
	}
	private void setMoreBlockField(String entityNum, SrcBlockConf blockConf) {
		// Only for adjustment and standard-cost-difference entities: maps the report's supplier
		// column to supplier in the short map and to custsupplier in the full map. Both maps must
		// already exist, since put is called on them directly.
		String adjustSupplierName = "custsupplier";
		if ("cal_costadjust_subentity".equals(entityNum) || "cal_stdcostdiffbill".equals(entityNum)) {
			Map<String, String> srcColMap =  blockConf.getRepoColSrcColMap();
			srcColMap.put("supplier", "supplier");
			blockConf.setRepoColSrcColMap(srcColMap);
			Map<String, String> repoColFullSrcColMap =  blockConf.getRepoColFullSrcColMap();
			repoColFullSrcColMap.put("supplier",adjustSupplierName);
			blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
		}
	}
}
