/*
 * Looks up the material-to-group details of a fixed grouping standard and writes each row's group
 * into materialgroup. The lookup is limited to the parameter's material id set when that set is
 * non-empty. No row is ever dropped, and rows whose material has no group keep their existing
 * materialgroup value.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.handler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailUtils;

/**
 * 按默认物料分组标准给每行填物料分组
 */
public class AddMaterialGroupTransform implements IDataXTransform {

    private StockDetailRptParam param;

    public AddMaterialGroupTransform(ReportDataCtx ctx, StockDetailRptParam param) {
        this.param = param;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // This fixed standard id is always used here; the transform offers no way to choose
        // another standard.
        QFilter q = new QFilter("standard", "=", 730148448254487552L);//默认物料分组标准Id
        Set<Long> materialIds = param.getMaterialIdContainer();
        // A null or empty material set means no material restriction, so every detail of the
        // standard is loaded.
        if (materialIds != null && !materialIds.isEmpty()) {
            q.and("material", "in", materialIds);
        }
        // Maps material id to group id, and the last detail returned wins when a material appears
        // twice. Both this map and the row meta are captured by the map function below.
        final Map<Long, Long> materialGroup = new HashMap<>(16);
        for (DynamicObject detail : QueryServiceHelper.query("bd_materialgroupdetail", "material,group", q.toArray())) {
            materialGroup.put(detail.getLong("material"), detail.getLong("group"));
        }
        final RowMeta rowMeta = srcData.getRowMeta();
        return srcData.map(new MapFunction<RowX, RowX>() {
            private static final long serialVersionUID = 1L;

            @Override
            public RowX map(RowX rowX) {
                Object material = StockDetailUtils.getRowValue(rowX, rowMeta, "material");
                // Material values are parsed from their string form, so a non-numeric material
                // throws NumberFormatException.
                Long group = material == null ? null : materialGroup.get(Long.valueOf(material.toString()));
                // An unmatched material leaves the field as it was, so a prior 0 or null stays in
                // place.
                if (group != null) {
                    StockDetailUtils.setRowValue(rowX, rowMeta, "materialgroup", group);
                }
                return rowX;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
    }
}
