/*
 * Appends a material group id for each hierarchy level to the cost rows and adds one subtotal row
 * per group per level. Only detail rows (linetype '0') are kept. The material group paths are read
 * under the chosen group standard. The requested level is clamped to the deepest path found and
 * written back to the report parameter, together with the new mgid1..mgidN field names. Per-level
 * id tables are chained on material and left-joined onto the detail rows, then grouped sums for
 * each level are unioned in and the result is sorted by the group keys.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt.transform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stockcostgatherrpt.StockCostGatherRptParam;

/**
 * 根据层级将物料分组放入到数据中
 */
public class AddMaterialGroupByLevelDataTransform implements IDataTransform {

    /**存入到数据集中的字段名的前面部分 + 层级(1)*/
    private String mgIdField = "mgid";

    /**需要增加的字段列表 mgid1 mgid2 mgid3****/
    private List<String> fieldList = new ArrayList<>(16);

    /**
     * Shared with later transforms: doTransform reads the level and group standard from it and
     * writes back the clamped level and the added field names.
     */
    private StockCostGatherRptParam reportParam;

    public AddMaterialGroupByLevelDataTransform(StockCostGatherRptParam stockCostGatherRptParam) {
        this.reportParam = stockCostGatherRptParam;
    }

    @Override
    public DataSet doTransform(DataSet dataSet) {
        Set<String> fieldNameSet = new HashSet<>(16);
        for (String field : dataSet.getRowMeta().getFieldNames()) {
            if (StringUtils.isEmpty(field)) {
                continue;
            }
            fieldNameSet.add(field);
        }
        // Rows with any other linetype are discarded before the group rows are built, and the
        // column itself is dropped.
        if (fieldNameSet.contains("linetype")) {
            dataSet = dataSet.filter("linetype = '0'");
            dataSet = dataSet.removeFields("linetype");
        }
        // 层级
        int hierarchylevel = this.reportParam.getHierarchylevel();
        String splitSign = "!";
        String groupFields = "costaccount,calorg";
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        StringBuilder fieldSelectSb = new StringBuilder();
        Set<String> fieldQtyAmountSet = new HashSet<>(16);
        // selectstr keeps the input column order but blanks the material-specific columns, so
        // grouped rows carry material 0, currencyid 0 and null texts; qty, amount and price
        // columns are collected for summing.
        for (String field : fieldNames) {
            if (StringUtils.isEmpty(field)) {
                continue;
            }
            if ("group".equals(field)) {
                fieldSelectSb.append("null as group");
                fieldSelectSb.append(",");
            } else if ("materialnum".equals(field)) {
                fieldSelectSb.append("null as materialnum");
                fieldSelectSb.append(",");
            } else if ("materialmodel".equals(field)) {
                fieldSelectSb.append("null as materialmodel");
                fieldSelectSb.append(",");
            } else if ("material".equals(field)) {
                fieldSelectSb.append("0 as material");
                fieldSelectSb.append(",");
            } else if ("currencyid".equals(field)) {
                fieldSelectSb.append("0 as currencyid");
                fieldSelectSb.append(",");
            } else {
                fieldSelectSb.append(field);
                fieldSelectSb.append(",");
            }
            if (field.contains("_qty") || field.contains("_amount") || field.contains("_price")) {
                fieldQtyAmountSet.add(field);
            }
        }
        // Drops the trailing comma; with no named fields the builder is empty and this substring
        // throws.
        String selectstr = fieldSelectSb.substring(0, fieldSelectSb.length() - 1);
        Set<Long> materialSet = new HashSet<>(1024);
        for (Row row : dataSet.copy()) {
            materialSet.add(row.getLong("material"));
        }
        // 物料分组标准 根据物料id 与 当前物料组
        Object pkValue = 730148448254487552L;
        // 物料分组标准
        DynamicObject materialgroupstandard = this.reportParam.getMaterialgroupstandard();
        // Without a chosen standard, the fixed default id above is used for both queries.
        if (materialgroupstandard != null) {
            pkValue = materialgroupstandard.getPkValue();
        }
        QFilter q = new QFilter("standard", "=", pkValue);
        q.and("material", "in", materialSet);
        Map<String, Long> mgMap = new HashMap<>(1024);
        try (DataSet mgdDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "bd_materialgroupdetail", "material,group.number,group.longnumber", q.toArray(), null);
             DataSet mgAllDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                     "bd_materialgroup", "id,number", new QFilter("standard", "=", pkValue).toArray(), null);) {
            // Maps each group number under the standard to its id; the segments of
            // group.longnumber are numbers, so they are resolved through this map.
            for (Row row : mgAllDataSet) {
                mgMap.put(row.getString("number"), row.getLong("id"));
            }
            DataSet finalMgDataSet = null;
            int maxLevel = 0;
            // Finds the deepest group path among the queried materials. For example,
            // "01!0102!010203" split on "!" gives 3 levels. Materials with no group under the
            // standard get 0 at every level, like a group that is not found in mgMap.
            Set<Long> ungroupedMaterials = new HashSet<>(materialSet);
            for (Row row : mgdDataSet.copy()) {
                String[] longNums = row.getString("group.longnumber").split(splitSign);
                maxLevel = Math.max(maxLevel, longNums.length);
                ungroupedMaterials.remove(row.getLong("material"));
            }
            // A level of 0, a negative level or one deeper than any path means all levels; for
            // example, a request of 5 with 3-segment paths gives 3. If no material has a group,
            // maxLevel and the level stay 0 and no mgid field is added.
            if (hierarchylevel > maxLevel || hierarchylevel <= 0) {
                hierarchylevel = maxLevel;
            }
            this.reportParam.setHierarchylevel(hierarchylevel);
            // Builds one two-column table per level, mapping materialid to that level's group id.
            // Every material gets a row at every level: grouped ones from the detail query,
            // ungrouped ones with 0.
            for (int i = 1;i <= hierarchylevel; i++) {
                String fieldName = this.mgIdField + i;
                RowMeta rowMeta = new RowMeta(new Field[]{new Field("materialid", DateType.LongType), new Field(fieldName, DateType.LongType)});
                DataSetBuilder mgDataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
                for (Row row : mgdDataSet.copy()) {
                    long materialId = row.getLong("material");
                    String[] longNums = row.getString("group.longnumber").split(splitSign);
                    String mgNumber = "";
                    // For path 01!0102 at level 3 there is no segment, so the empty number is
                    // looked up; any number absent from mgMap gives 0.
                    if (longNums.length >= i) {
                        mgNumber = longNums[i - 1];
                    }
                    Long mgId = mgMap.get(mgNumber);
                    mgDataSetBuilder.append(new Object[]{materialId, mgId != null ? mgId.longValue() : 0L});
                }
                for (Long materialId : ungroupedMaterials) {
                    mgDataSetBuilder.append(new Object[]{materialId, 0L});
                }
                DataSet mgDataSet = mgDataSetBuilder.build();
                if (finalMgDataSet == null) {
                    finalMgDataSet = mgDataSet;
                } else {
                    // At this point fieldList holds only the earlier levels' names, so the join
                    // keeps those and adds materialid and the current level. The name is appended
                    // to fieldList only after the join.
                    finalMgDataSet = finalMgDataSet.join(mgDataSet).on("materialid", "materialid")
                            .select(this.fieldList.toArray(new String[0]), new String[]{"materialid", fieldName})
                            .finish();
                }
                this.fieldList.add(fieldName);
            }
            // Stored before the null check, so an empty list is published when no level was built.
            this.reportParam.setFieldList(fieldList);
            if (finalMgDataSet != null) {
                // The left join keeps every input row and appends mgid1..mgidN from the chained
                // table.
                dataSet = dataSet.leftJoin(finalMgDataSet).on("material", "materialid").select(dataSet.getRowMeta().getFieldNames(), this.fieldList.toArray(new String[0])).finish();
                // For rows with equal group keys, the final sort on all group fields and material
                // desc puts a subtotal (material 0) after materials with positive ids.
                List<DataSet> mgList = new ArrayList<>(fieldList.size());
                for (int i = 0; i < fieldList.size(); i++) {
                    // groupFields grows by one level each pass: costaccount,calorg,mgid1, then
                    // ...,mgid2. Rows whose id at the current level is 0 are left out, so
                    // materials without a group at that depth yield no subtotal row.
                    groupFields = groupFields + "," + this.fieldList.get(i);
                    GroupbyDataSet groupbyDataSet = dataSet.copy().where(this.fieldList.get(i) + " <> 0")
                            .groupBy(groupFields.split(","));
                    for (String field : fieldQtyAmountSet) {
                        if (StringUtils.isEmpty(field)) {
                            continue;
                        }
                        groupbyDataSet = groupbyDataSet.sum(field);
                    }
                    // qtyprecision is aggregated with max and baseunit through maxP on
                    // qtyprecision.
                    groupbyDataSet = groupbyDataSet
                            .max("qtyprecision")
                            .maxP("qtyprecision", "baseunit");
                    DataSet mgDataSet = groupbyDataSet.finish();
                    // Deeper levels are filled with 0. With 3 levels, pass i=0 calls
                    // getMaterialGroupSelects(1,3) and yields ,mgid1,0L as mgid2,0L as mgid3.
                    mgDataSet = mgDataSet.select(selectstr + getMaterialGroupSelects(i + 1, hierarchylevel));
                    mgList.add(mgDataSet);
                }
                // 合并物料分组数据集
                dataSet = dataSet.union(mgList.toArray(new DataSet[0])).orderBy((groupFields + ",material desc").split(","));
            }
        }
        return dataSet;
    }

    /**
     * Returns a select suffix that keeps mgid1..mgid(i) and sets mgid(i+1)..mgid(level) to 0L;
     * when i equals level, only kept fields are listed.
     */
    private String getMaterialGroupSelects(int i, int level) {
        StringBuilder select = new StringBuilder();
        for (int j = 1; j <= i; j++) {
            select.append(",").append(this.mgIdField).append(j);
        }
        for (int j = i + 1; j <= level; j++) {
            select.append(",").append("0L as ").append( this.mgIdField).append(j);
        }
        return select.toString();
    }
}
