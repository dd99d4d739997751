/*
 * Attaches a material group to every source row by joining it with bd_materialgroupdetail on
 * material. The join uses the chosen grouping standard, or a fixed default id when none is chosen.
 * When groups are selected, the lookup is narrowed to them through a longnumber filter from
 * ReportUtil and the join becomes inner, which drops materials outside those groups. Otherwise a
 * left join keeps every row and leaves group empty where no match exists. Each matching detail row
 * yields one output row.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.input.OrmInput;
import kd.bos.algo.JoinType;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

/**
 * 按物料分组标准取物料的分组（group）；选择了物料分组时只保留这些分组（含下级）的物料
 */
public class AddMaterialGroupDataxTransform implements IDataXTransform {

    private ReportDataCtx ctx;

    public AddMaterialGroupDataxTransform(ReportDataCtx ctx) {
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        StockGatherSumReportParam reportParam = (StockGatherSumReportParam) ctx.getParam(StockGatherSumReportParam.class.getName());
        Object pkValue = 730148448254487552L;//默认物料分组标准Id
        DynamicObject materialgroupstandard = reportParam.getMaterialgroupstandard();
        if (materialgroupstandard != null) {
            pkValue = materialgroupstandard.getPkValue();
        }
        QFilter q = new QFilter("standard", "=", pkValue);
        DynamicObjectCollection mulmaterialgroup = reportParam.getMulmaterialgroup();
        boolean groupFilter = mulmaterialgroup != null && !mulmaterialgroup.isEmpty();
        if (groupFilter) {
            q.and(ReportUtil.getGroupFilter(mulmaterialgroup, false, "group.longnumber"));
        }
        // Detail rows are read through the current job, with material aliased as groupmaterial so
        // it does not clash with the source column.
        DataSetX groupDataSet = ctx.getCurrentJob().fromInput(new OrmInput(this.getClass().getName(),
                "bd_materialgroupdetail", "material as groupmaterial,group", new QFilter[]{q}));
        List<String> leftFields = new ArrayList<>();
        // Any existing group column is left out, so the joined group replaces it instead of
        // duplicating the name.
        for (String field : srcData.getRowMeta().getFieldNames()) {
            if (!"group".equals(field)) {
                leftFields.add(field);
            }
        }
        // 未选物料分组时，没有分组的物料也保留
        return srcData.join(groupDataSet, groupFilter ? JoinType.INNER : JoinType.LEFT).on("material", "groupmaterial")
                .select(leftFields.toArray(new String[0]), new String[]{"group"});
    }
}
