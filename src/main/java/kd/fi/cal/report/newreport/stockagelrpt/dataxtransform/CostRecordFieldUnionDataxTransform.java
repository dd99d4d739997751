/*
 * Fills in a standard price for each cost record row from material standard cost entries. Rows are
 * first mapped by CostRecordFieldUnionMapFunction. When
 * StockAgeReportUtil.isAllContainDifferFalseCalOrg returns true, the rows are returned after that
 * map alone. Otherwise the code reads cost types assigned to the selected accounts and orgs, and
 * approved cost entries effective at the report end date. It sums those entries per effective date
 * and reduces them per storage org, material, cost type and key column. Multi-factory rows also
 * join on storage org, the others only on material and key column, and both halves are reunited
 * and priced by StandardpriceMapFunction.
 */
package kd.fi.cal.report.newreport.stockagelrpt.dataxtransform;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JoinDataSetX;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportUtil;
import kd.fi.cal.report.newreport.stockagelrpt.function.CostInfoGroupReduceFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.CostRecordFieldUnionMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.SetMulFactoryFlagMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.StandardCostPriceMapFunction;
import kd.fi.cal.report.newreport.stockagelrpt.function.StandardpriceMapFunction;

public class CostRecordFieldUnionDataxTransform implements IDataXTransform {

	private StockAgeReportBplatParam reportParam;

	/**
	 * Supplies the current job used to read the cost type and material cost data as extra inputs.
	 */
	private ReportDataCtx ctx;

	public CostRecordFieldUnionDataxTransform(StockAgeReportBplatParam reportParam, ReportDataCtx ctx) {
		this.ctx = ctx;
		this.reportParam = reportParam;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		srcData = srcData.map(new CostRecordFieldUnionMapFunction(srcData.getRowMeta(), reportParam));
		boolean isAllContainDifferFalseCalOrg = StockAgeReportUtil.isAllContainDifferFalseCalOrg(reportParam);
		//只排除全部为不参与差异分析组织的数据
		if(!isAllContainDifferFalseCalOrg){
			List<Field> materialstandkeycolfields = new ArrayList<>(16);
			List<Object> materialstandkeycolvalues = new ArrayList<>(16);
			// Every row starts with materialstandkeycol "1", which is later matched against the
			// keycol of cost entries; the map below receives the widened row meta.
			materialstandkeycolfields.add(new Field("materialstandkeycol", DataType.StringType));
			materialstandkeycolvalues.add("1");
			srcData = srcData.addFields(materialstandkeycolfields.toArray(new Field[0]), materialstandkeycolvalues.toArray());
			srcData = srcData.map(new StandardCostPriceMapFunction(srcData.getRowMeta(), reportParam));
			QFilter orgFilter = new QFilter("costaccount", "in", reportParam.getCostaccountIdSet());
			orgFilter.and("calorg", "in", reportParam.getCalOrgIdSet());
			// Cost type assignments need bizstatus 1 and must be valid at the end date: effective
			// on or before it and invalid only after it.
			QFilter baseFilter = new QFilter("bizstatus", "=", "1");
			QFilter timeFilter = new QFilter("effectdate", "<=", reportParam.getEndDate());
			timeFilter.and("invaliddate", ">", reportParam.getEndDate());
			OrmInput input = new OrmInput(this.getClass().getName(), "cal_bd_costtypeorg",
					"storageorgunit.id as storageorgunit,costtype.id as costtype", new QFilter[] {orgFilter, baseFilter, timeFilter});
			DataSetX costtypeData = ctx.getCurrentJob().fromInput(input);
			// Cost entries must be enabled, have status C and an effective range that covers the
			// end date inclusively on both ends.
			QFilter q = new QFilter("enable", "=", '1');
			q.and("effectdate", "<=", reportParam.getEndDate());
			q.and("expdate", ">=", reportParam.getEndDate());
			// With no balance cost type ids, entries of every cost type are kept.
			if (reportParam.getBalanceCostTypeIds() != null && reportParam.getBalanceCostTypeIds().size() > 0) {
				q.and("costtype", "in", reportParam.getBalanceCostTypeIds());
			}
			q.and("status", "=", "C");
			String field =  "costtype.id as costtype,keycol,effectdate,material.id as material,entryentity.standardcost as standardprice,entryentity.element as element,entryentity.subelement as subelement";
			OrmInput matcostInput = new OrmInput(this.getClass().getName(), "cad_matcostinfo", field, q.toArray());
			DataSetX matcostData = ctx.getCurrentJob().fromInput(matcostInput);
			// The left join followed by the not-null filter keeps only entries whose cost type is
			// assigned to a storage org, with one copy per assigned storage org.
			JoinDataSetX joinDataSetx = matcostData.leftJoin(costtypeData).on("costtype", "costtype");
			matcostData = joinDataSetx.select(matcostData.getRowMeta().getFieldNames(), new String[] {"storageorgunit"}).filter("storageorgunit is not null");
			matcostData = matcostData.groupBy(new String[] {"storageorgunit", "material", "effectdate", "costtype", "keycol"}).sum("standardprice");
			matcostData = matcostData.groupBy(new String[] {"storageorgunit", "material", "costtype","keycol"}).reduceGroup(new CostInfoGroupReduceFunction(matcostData.getRowMeta()));
			//构建是否多工厂核算的字段
			List<Field> fields = new ArrayList<>(16);
			List<Object> values = new ArrayList<>(16);
			// Defaults to 0; SetMulFactoryFlagMapFunction sets the final value.
			fields.add(new Field("multifactoryaccount", DataType.IntegerType));
			values.add(0);
			srcData = srcData.addFields(fields.toArray(new Field[0]), values.toArray());
			srcData = srcData.map(new SetMulFactoryFlagMapFunction(srcData.getRowMeta(), reportParam));
			//分组获取多工厂核算和不多工厂核算的数据
			DataSetX mulFactoryDataSetX = srcData.filter("multifactoryaccount = 1");
			DataSetX unMulFactoryDataSetX = srcData.filter("multifactoryaccount = 0");
			// Multi-factory rows match on key column, material and storage org, so each storage
			// org gets its own price; rows with no match get a null standardprice from the left
			// join.
			mulFactoryDataSetX = mulFactoryDataSetX.leftJoin(matcostData).on("materialstandkeycol", "keycol").on("material", "material").on("storageorg", "storageorgunit").
					select(mulFactoryDataSetX.getRowMeta().getFieldNames(),"standardprice".split(","));
			// Without the storage org key, cost entries are first collapsed across storage orgs so a
			// source row matches one entry per cost type.
			DataSetX unMulMatcostData = matcostData.groupBy(new String[] {"material", "costtype", "keycol"}).max("standardprice");
			unMulFactoryDataSetX = unMulFactoryDataSetX.leftJoin(unMulMatcostData).on("materialstandkeycol", "keycol").on("material", "material")
					.select(unMulFactoryDataSetX.getRowMeta().getFieldNames(), new String[] {"standardprice"});
			// Both halves carry the same columns, the original fields plus standardprice, so they
			// can be unioned.
			srcData = mulFactoryDataSetX.union(unMulFactoryDataSetX);
			// Runs once every row holds its joined standardprice.
			srcData = srcData.map(new StandardpriceMapFunction(srcData.getRowMeta(), reportParam));
		}
		return srcData;
	}

}
