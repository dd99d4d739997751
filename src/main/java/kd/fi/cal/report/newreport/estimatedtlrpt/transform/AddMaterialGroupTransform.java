/*
 * Attaches a material group id to every row as the column group. It queries material group details
 * for the chosen standard and, if given, the chosen groups, builds a small material-to-group data
 * set, and joins it on material. When groups are selected the join is inner, which drops materials
 * outside them. Otherwise a left join keeps every row, with a null group where no detail exists.
 * When groups are hidden and none are selected, the input passes through unchanged.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.transform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;

/**
 * 添加物料分类（group）：取物料分类标准下物料所属分类，选了物料分类时只保留这些分类的物料
 */
public class AddMaterialGroupTransform implements IDataXTransform {

    private EstimateDtlRptParam rptParam;
    private ReportDataCtx ctx;

    public AddMaterialGroupTransform(EstimateDtlRptParam reportParam, ReportDataCtx ctx) {
        this.rptParam = reportParam;
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        DynamicObjectCollection groups = rptParam.getMulmaterialgroup();
        boolean filterGroup = groups != null && !groups.isEmpty();
        // A group selection forces the join even when the group column is not shown, because it is
        // also the row filter.
        if (rptParam.isNotShowMaterialGroup() && !filterGroup) {
            return srcData;
        }
        QFilter q = getGroupDetailFilter(rptParam.getMaterialgroupstandard(), groups);
        RowMeta groupMeta = new RowMeta(new Field[]{new Field("groupmaterial", DataType.LongType),
                new Field("materialgroup", DataType.LongType)});
        DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(groupMeta);
        // Only the first detail seen for each material is kept, so a material listed under several
        // groups gets whichever group the query returns first, and the join cannot multiply report
        // rows.
        Set<Long> materials = new HashSet<>(16);
        try (DataSet details = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_materialgroupdetail",
                "material,group", q == null ? null : q.toArray(), null)) {
            for (Row row : details) {
                if (materials.add(row.getLong("material"))) {
                    builder.append(new Object[]{row.getLong("material"), row.getLong("group")});
                }
            }
        }
        List<String> fields = new ArrayList<>(Arrays.asList(srcData.getRowMeta().getFieldNames()));
        // Any existing group column is dropped before the join and re-added from materialgroup, so
        // the output has exactly one group column, placed last.
        fields.remove("group");
        // The locally built data set is turned into an input of the current job so that it can be
        // joined with the source data set.
        DataSetX groupSetX = ctx.getCurrentJob().fromInput(builder.build());
        DataSetX dataSetX = (filterGroup ? srcData.join(groupSetX) : srcData.leftJoin(groupSetX))
                .on("material", "groupmaterial")
                .select(fields.toArray(new String[0]), new String[]{"materialgroup"});
        fields.add("materialgroup as group");
        return dataSetX.select(fields.toArray(new String[0]));
    }

    /**
     * 物料分类明细的过滤条件：分类标准，及所选的物料分类；都没有时为 null
     */
    public static QFilter getGroupDetailFilter(DynamicObject standard, DynamicObjectCollection groups) {
        QFilter q = null;
        if (standard != null) {
            q = new QFilter("standard", "=", standard.getPkValue());
        }
        if (groups != null && !groups.isEmpty()) {
            Set<Object> groupIds = new HashSet<>(16);
            for (DynamicObject group : groups) {
                // Each selected entry holds its group under fbasedataid, and that group's primary
                // key goes into the in condition. Example: a standard with id 3 and groups 7 and 9
                // give standard = 3 and group in (7, 9).
                groupIds.add(group.getDynamicObject("fbasedataid").getPkValue());
            }
            QFilter groupQ = new QFilter("group", "in", groupIds);
            q = q == null ? groupQ : q.and(groupQ);
        }
        return q;
    }
}
