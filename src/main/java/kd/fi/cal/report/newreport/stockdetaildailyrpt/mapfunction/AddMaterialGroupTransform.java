/*
 * Looks up the material-to-group details of one grouping standard and writes each row's group id
 * into materialgroup. The standard comes from the parameter, or a fixed id when none is set. When
 * groups are chosen, the lookup is narrowed to those groups, and rows whose material found no
 * match are dropped after the map step. Rows keep the source layout throughout.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyReportUtils;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.StockDetailDailyRptParam;

/**
 * 按物料分组标准给每行写入物料所属分组；选了物料分组时只保留这些分组的物料
 */
public class AddMaterialGroupTransform implements IDataXTransform {

    private StockDetailDailyRptParam param;

    public AddMaterialGroupTransform(StockDetailDailyRptParam param, ReportDataCtx ctx) {
        this.param = param;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // This fixed standard id applies only when the parameter carries no grouping standard; a
        // chosen standard replaces it with its primary key.
        Object standardId = 730148448254487552L;//默认物料分组标准Id
        DynamicObject materialgroupstandard = param.getMaterialgroupstandard();
        if (materialgroupstandard != null) {
            standardId = materialgroupstandard.getPkValue();
        }
        QFilter detailFilter = new QFilter("standard", "=", standardId);
        DynamicObjectCollection mulmaterialgroup = param.getMulmaterialgroup();
        boolean groupChosen = mulmaterialgroup != null && !mulmaterialgroup.isEmpty();
        if (groupChosen) {
            // The chosen groups are matched on group.longnumber, so materials outside them never
            // enter the lookup map.
            detailFilter.and(ReportUtil.getGroupFilter(mulmaterialgroup, false, "group.longnumber"));
        }
        // Maps material id to group id. If one material has several details under the standard,
        // the last row returned by the query wins.
        Map<Long, Long> materialGroups = new HashMap<>(16);
        for (DynamicObject detail : QueryServiceHelper.query("bd_materialgroupdetail", "material,group",
                new QFilter[]{detailFilter})) {
            materialGroups.put(detail.getLong("material"), detail.getLong("group"));
        }
        RowMeta rowMeta = srcData.getRowMeta();
        srcData = srcData.map(new MapFunction<RowX, RowX>() {
            private static final long serialVersionUID = 1L;

            @Override
            public RowX map(RowX row) {
                Object material = StockDetailDailyReportUtils.getRowValue(row, rowMeta, "material");
                // Material values are parsed from their string form, so a non-numeric material
                // throws NumberFormatException.
                Long group = material == null ? null : materialGroups.get(Long.parseLong(material.toString()));
                // A missing material or an unmatched one gets 0 instead of null. For example, a
                // material absent from the map is written as 0 and is then removed by the filter
                // below when groups were chosen.
                StockDetailDailyReportUtils.setRowValue(row, rowMeta, "materialgroup", group == null ? 0L : group);
                return row;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
        // 选了物料分组时，不在所选分组（含下级）里的物料不显示
        if (groupChosen) {
            srcData = srcData.filter("materialgroup <> 0");
        }
        return srcData;
    }
}
