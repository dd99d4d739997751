/*
 * Drives the inventory account report through the report framework's callbacks. It reads the
 * report parameter from the context, rebuilds the source blocks with the report's filters, adds
 * transforms after the union and on the result, and adjusts the shown columns. setupCtx has to run
 * before the others because each of them reads rptParam. modifyBlocks fills invBlockConf, which is
 * later handed to the bill transform, and otherBalDims, which handleBigtableCols adds to the
 * column filter; both depend on modifyBlocks having run.
 */
package kd.fi.cal.report.newreport.invaccountrpt.handle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.util.ReportUtil;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.report.newreport.invaccountrpt.InvAccountRptHelper;
import kd.fi.cal.report.newreport.invaccountrpt.InvAccountRptParam;
import kd.fi.cal.report.newreport.invaccountrpt.transform.AddInvBillDataXTransform;
import kd.fi.cal.report.newreport.invaccountrpt.transform.CalBalDataXTransform;
import kd.fi.cal.report.newreport.invaccountrpt.transform.CalDiffQtyDataXTransform;
import kd.fi.cal.report.newreport.invaccountrpt.transform.ResultDataTransform;

public class InvAccountRptHandle implements IReportDataHandle {

	private InvAccountRptParam rptParam;

	/**
	 * The balance model switch and its dimension fields are read once per handler instance, and
	 * they decide between the cal_balance block and the cal_bal block.
	 */
	private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
	private Set<String> newBalDimFields = CalBalanceModelHelper.getDimField();
	/**
	 * Holds the new balance model's dimensions that are not key columns of calculation type A, B
	 * or C. It is filled by addNewBalDimCols and shared with CalBalDataXTransform.
	 */
	private Set<String> otherBalDims = new HashSet<>(16);

	private SrcBlockConf invBlockConf = null;
	
	
	@Override
	public void setupCtx(ReportDataCtx ctx) {
		rptParam = (InvAccountRptParam) ctx.getParam(InvAccountRptParam.class.getName());
	}
	
	@Override
	public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
		// Keeps every big table column whose calculation type is A, B or C, plus the extra balance
		// dimensions, so that they pass the column filter.
		Set<String> allKeyColsA = ReportUtil.filterBigtableCols(ctx.getReportConf(),
				colConf -> "A".equals(((BigTableColConf) colConf).getCalType()));
		Set<String> allKeyColsB = ReportUtil.filterBigtableCols(ctx.getReportConf(),
				colConf -> "B".equals(((BigTableColConf) colConf).getCalType()));
		Set<String> allKeyColsC = ReportUtil.filterBigtableCols(ctx.getReportConf(),
				colConf -> "C".equals(((BigTableColConf) colConf).getCalType()));
		repoColFilter.addAll(allKeyColsA);
		repoColFilter.addAll(allKeyColsB);
		repoColFilter.addAll(allKeyColsC);
		if (!otherBalDims.isEmpty()) {
			for (String dim : otherBalDims) {
				repoColFilter.add(dim);
			}
		}
	}

	@Override
	public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
		String srcEntity = null;
		// Only blocks that match a branch below are copied into this list, which then replaces the
		// configured blocks. Any other source entity, or a balance block while detail is shown, is
		// dropped.
		List<SrcBlockConf> resultBlocks = new ArrayList<>(16);
		List<QFilter> recordQs = InvAccountRptHelper.getRecordQFilter(rptParam);
		QFilter balanceQ = InvAccountRptHelper.getBalanceQFilter(rptParam);
		QFilter invCalBalanceQ = InvAccountRptHelper.getInvCalBalanceQ(rptParam);
		for (SrcBlockConf blockConf : blockCollector) {
			srcEntity = blockConf.getSrcEntity();
			if ("im_cal_periodbalance".equals(srcEntity)) {
				// Captured even when detail is shown and the block itself is dropped, because the
				// bill transform still needs its column map.
				invBlockConf = blockConf;
			}
			if ("cal_costrecord_subentity".equals(srcEntity) && !rptParam.isIsinit()) {
				for (QFilter recordQ : recordQs) {
					// One block is made per record filter, and each copy gives that block its own
					// filter for addBlockConf to extend.
					addBlockConf(recordQ.copy(), null, blockConf, resultBlocks);
				}
			} else if ("cal_balance".equals(srcEntity) && !isNewBalance && !rptParam.isShowdetail()) {
				addBlockConf(balanceQ, null, blockConf, resultBlocks);
			} else  if ("cal_bal".equals(srcEntity) && isNewBalance && !rptParam.isShowdetail()) {
				// Registers the extra dimensions before the block is copied, so the copy picks up
				// the widened column maps.
				addNewBalDimCols(ctx, blockConf);
				addBlockConf(balanceQ, new CalBalDataXTransform(ctx,otherBalDims), blockConf, resultBlocks);
			} else if ("im_cal_periodbalance".equals(srcEntity) && !rptParam.isShowdetail()) {
				addBlockConf(invCalBalanceQ, null, blockConf, resultBlocks);
			}
		}
		ctx.getReportConf().setSrcBlockConf(resultBlocks);
	}

	@Override
	public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		if (!rptParam.isIsinit()) {
			transCollector.add(new AddInvBillDataXTransform(rptParam, ctx, invBlockConf));
		}
		transCollector.add(new CalDiffQtyDataXTransform(rptParam, ctx));
	}

	@Override
	public void beforeGroupData(ReportDataCtx ctx) {
		ctx.setGroupPlans(null);
	}

	@Override
	public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
		transCollector.add(new ResultDataTransform(rptParam));
	}

	@Override
	public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
		InvAccountRptHelper.createHideColumns(cols, rptParam);
		InvAccountRptHelper.createDecimalColumns(cols,rptParam);
		return cols;
	}
	
	/**
	 * Builds a new block that reuses the given block's defaults, column maps, entity and type,
	 * with q as its filter after the given block's own data filter is ANDed in. The transform is
	 * added only when the new block has a transform list, and unmatched rows are allowed.
	 */
	private void addBlockConf(QFilter q, IDataXTransform transForm, SrcBlockConf blockConf, List<SrcBlockConf> resultBlocks) {
		SrcBlockConf srcBlockConf = new SrcBlockConf();
		srcBlockConf.setDefVals(blockConf.getDefVals());
		srcBlockConf.setRepoColFullSrcColMap(blockConf.getRepoColFullSrcColMap());
		srcBlockConf.setRepoColSrcColMap(blockConf.getRepoColSrcColMap());
		srcBlockConf.setSrcEntity(blockConf.getSrcEntity());
		srcBlockConf.setType(blockConf.getType());
		QFilter uniondataFs = blockConf.getDataFs();
		if (uniondataFs != null) {
			q.and(uniondataFs);
		}
		srcBlockConf.setDataFs(q);
		List<IDataXTransform> dataTransForm = srcBlockConf.getDataTransform();
		if (dataTransForm != null && transForm != null) {
			dataTransForm.add(transForm);
		}
		srcBlockConf.setAllowNotMatch(true);
		resultBlocks.add(srcBlockConf);
	}

	/**
	 * Adds to otherBalDims each new balance dimension that is not an A, B or C key column, and
	 * maps it to the same-named source column in both of the block's column maps. Because
	 * otherBalDims is a set, repeated calls add no duplicates.
	 */
	private void addNewBalDimCols(ReportDataCtx ctx, SrcBlockConf blockConf) {
		Set<String> allKeyColsA = ReportUtil.filterBigtableCols(ctx.getReportConf(),
				colConf -> "A".equals(((BigTableColConf) colConf).getCalType()));
		Set<String> allKeyColsB = ReportUtil.filterBigtableCols(ctx.getReportConf(),
				colConf -> "B".equals(((BigTableColConf) colConf).getCalType()));
		Set<String> allKeyColsC = ReportUtil.filterBigtableCols(ctx.getReportConf(),
				colConf -> "C".equals(((BigTableColConf) colConf).getCalType()));
		for (String dim : newBalDimFields) {
			if (!allKeyColsA.contains(dim) && !allKeyColsB.contains(dim)&& !allKeyColsC.contains(dim)) {
				otherBalDims.add(dim);
			}
		}
		Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
		Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
		if (!otherBalDims.isEmpty()) {
			for (String dim : otherBalDims) {
				srcColMap.put(dim, dim);
				repoColFullSrcColMap.put(dim, dim);
			}
		}
		blockConf.setRepoColSrcColMap(srcColMap);
		blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);
	}

}
