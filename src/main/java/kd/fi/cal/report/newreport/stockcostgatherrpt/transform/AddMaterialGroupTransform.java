/*
 * Attaches each row's material group from bd_materialgroupdetail under the chosen grouping
 * standard. When groups are selected, it keeps only materials that fall in those groups. The data
 * is returned untouched when it has no group column and no groups are selected. Otherwise any
 * existing group column is dropped, the detail rows are joined on material, and group is rebuilt
 * from the joined mgroup.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt.transform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;

/**
 * 按物料分组标准带出物料分组；选了物料分组时只保留这些分组（含下级）的物料
 */
public class AddMaterialGroupTransform implements IDataXTransform {

    private ReportDataCtx ctx;
    private StockCostGatherRptParam reportParam;

    public AddMaterialGroupTransform(ReportDataCtx ctx) {
        this.ctx = ctx;
        this.reportParam = (StockCostGatherRptParam) ctx.getParam(StockCostGatherRptParam.class.getName());
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        List<String> fields = new ArrayList<>(Arrays.asList(srcData.getRowMeta().getFieldNames()));
        DynamicObjectCollection mulmaterialgroup = this.reportParam.getMulmaterialgroup();
        // Selected groups switch the join below from a left join to an inner join, and the inner
        // join is what drops materials outside those groups.
        boolean filterGroup = mulmaterialgroup != null && !mulmaterialgroup.isEmpty();
        if (!fields.contains("group") && !filterGroup) {
            return srcData;
        }
        // This fixed id is used as the standard whenever the parameter carries no grouping
        // standard.
        Object standard = 730148448254487552L;
        DynamicObject materialgroupstandard = this.reportParam.getMaterialgroupstandard();
        if (materialgroupstandard != null) {
            standard = materialgroupstandard.getPkValue();
        }
        QFilter filter = new QFilter("standard", "=", standard);
        if (filterGroup) {
            // The group condition is built by ReportUtil on group.longnumber and narrows the
            // detail rows before the join.
            filter.and(ReportUtil.getGroupFilter(mulmaterialgroup, false, "group.longnumber"));
        }
        DataSetX groupDetail = this.ctx.getCurrentJob().fromInput(new OrmInput(this.getClass().getName(),
                "bd_materialgroupdetail", "material as mgmaterial,group as mgroup", new QFilter[] {filter}));
        // The source group column is removed so that the joined mgroup is the only source, and no
        // duplicate group column appears.
        fields.remove("group");
        DataSetX left = srcData.select(fields.toArray(new String[0]));
        // A material that has several detail rows under the standard produces one output row per
        // group.
        DataSetX joined = (filterGroup ? left.join(groupDetail) : left.leftJoin(groupDetail)).on("material", "mgmaterial")
                .select(fields.toArray(new String[0]), new String[] {"mgroup"});
        // Materials left unmatched by the left join get group 0 instead of null.
        fields.add("case when mgroup = null then 0L else mgroup end as group");
        fields.remove("mgroup");
        return joined.select(fields.toArray(new String[0]));
    }
}
