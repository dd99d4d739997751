/*
 * Keeps only the materials in the chosen material groups, attaches each material's group id at
 * every summary level, or does both. Either step is enough to run the transform. The method builds
 * an in-memory data set that maps each material to mgid1..mgidN, taking the levels from the group
 * detail long numbers. It then joins that set to the source on the material. The list of mgid
 * field names is always stored in the report parameter, so DoOrderDataSetTransfrom can later order
 * by the same fields.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.transform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptParam;

/**
 * 物料分类：选了物料分类时只保留这些分类的物料；按物料分类小计时添加各级分类 mgid1..mgidN（N 为汇总级次）
 */
public class AddMaterialGroupTransform implements IDataXTransform {

    private EstimateSumRptParam rptParam;
    private ReportDataCtx ctx;

    public AddMaterialGroupTransform(EstimateSumRptParam reportParam, ReportDataCtx ctx) {
        this.rptParam = reportParam;
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        DynamicObjectCollection groups = rptParam.getMulmaterialgroup();
        boolean filterGroup = groups != null && !groups.isEmpty();
        boolean showGroup = rptParam.isIsshowsubrow4MatGroup();
        List<String> mgFields = new ArrayList<>(8);
        // The loop runs only when group subtotals are shown. A level below 1 counts as 1, so a
        // level of 3 gives mgid1, mgid2 and mgid3, and a level of 0 gives mgid1.
        for (int i = 1; showGroup && i <= Math.max(1, rptParam.getLevel()); i++) {
            mgFields.add("mgid" + i);
        }
        // This is set before the early return, so later steps see an empty list when group
        // subtotals are off.
        rptParam.setMgFieldList(mgFields);
        if (!filterGroup && !showGroup) {
            return srcData;
        }
        // A null filter is passed as no condition at the query below, so every group detail row is
        // read.
        QFilter q = kd.fi.cal.report.newreport.estimatedtlrpt.transform.AddMaterialGroupTransform
                .getGroupDetailFilter(rptParam.getMaterialgroupstandard(), groups);
        Map<String, Long> groupIdByNumber = new HashMap<>(16);
        // Every material group is loaded once so that each segment of a detail's long number can
        // be resolved to an id in memory.
        for (Row row : QueryServiceHelper.queryDataSet(getClass().getName(), "bd_materialgroup", "id,number", null, null)) {
            groupIdByNumber.put(row.getString("number"), row.getLong("id"));
        }
        List<Field> fields = new ArrayList<>(8);
        fields.add(new Field("groupmaterial", DataType.LongType));
        for (String mgField : mgFields) {
            fields.add(new Field(mgField, DataType.LongType));
        }
        DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(new RowMeta(fields.toArray(new Field[0])));
        Set<Long> materials = new HashSet<>(16);
        try (DataSet details = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_materialgroupdetail",
                "material,group.longnumber", q == null ? null : q.toArray(), null)) {
            for (Row row : details) {
                // A material found in more than one group detail keeps only the first row read;
                // later rows are skipped so the join cannot multiply source rows.
                if (!materials.add(row.getLong("material"))) {
                    continue;
                }
                // Segment i-1 of the "!"-separated long number gives level i. For example, "A!B"
                // gives mgid1 from A and mgid2 from B.
                String[] longNumbers = String.valueOf(row.getString("group.longnumber")).split("!");
                Object[] values = new Object[fields.size()];
                values[0] = row.getLong("material");
                for (int i = 1; i < values.length; i++) {
                    // Levels deeper than the long number, and segments with no matching group
                    // number, become 0. With a level of 3 and "A!B", mgid3 is 0.
                    Long groupId = i <= longNumbers.length ? groupIdByNumber.get(longNumbers[i - 1]) : null;
                    values[i] = groupId == null ? 0L : groupId;
                }
                builder.append(values);
            }
        }
        DataSetX groupSetX = ctx.getCurrentJob().fromInput(builder.build());
        String[] srcFields = srcData.getRowMeta().getFieldNames();
        // The inner join drops rows whose material is outside the chosen groups. When only
        // subtotals are wanted, the left join keeps every row and leaves the mgids empty where
        // there is no match. The select keeps the source fields and the mgids, and drops
        // groupmaterial.
        return (filterGroup ? srcData.join(groupSetX) : srcData.leftJoin(groupSetX)).on("material", "groupmaterial")
                .select(srcFields, mgFields.toArray(new String[0]));
    }
}
