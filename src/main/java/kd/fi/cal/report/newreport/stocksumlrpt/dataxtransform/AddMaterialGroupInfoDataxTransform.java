/*
 * Adds material-group columns and group subtotal rows to the stock summary data set. doTransform
 * first collects the materials present in the input. It then reads each material's group long
 * number and every group number and id under the chosen grouping standard. For each hierarchy
 * level it splits the long number on "!" and looks up that level's group id, giving one column per
 * level named mgid1 to mgidN, which are left-joined onto every row. For each level, rows with a
 * nonzero id there are summed per period and group path and unioned back as subtotal rows with
 * material 0, and getMaterialGroupSelects zeroes their deeper level columns.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.dataxtransform;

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
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;

/**
 * @Descriptiion: 添加物料分组信息
 */
public class AddMaterialGroupInfoDataxTransform implements IDataTransform {
    /**
     * Prefix of the per-level group id columns; level i becomes this prefix plus i, for example
     * mgid1 and mgid2.
     */
    private String mgIdField = "mgid";
    /**
     * Names of the level columns built so far, in level order; doTransform appends one per level
     * and reuses the list for the level joins, the final join, the grouping and the sort.
     */
    private List<String> fieldList = new ArrayList<>(16);
    private StockGatherSumReportParam reportParam;
    /**
     * Measure column keys taken from the report parameter; any of them may be null, and every loop
     * over them skips a null set.
     */
    private Set<String> qtyFieldKeySet;
    private Set<String> amtFieldKeySet;
    private Set<String> priceFieldKeySet;

    public AddMaterialGroupInfoDataxTransform(StockGatherSumReportParam reportParam) {
        this.reportParam = reportParam;
        this.qtyFieldKeySet = reportParam.getQtyFieldKeySet();
        this.amtFieldKeySet = reportParam.getAmtFieldKeySet();
        this.priceFieldKeySet = reportParam.getPriceFieldKeySet();
    }


    @Override
    public DataSet doTransform(DataSet dataSet) {
        // Requested group depth; it is clamped further down to the deepest long number actually
        // found.
        int hierarchylevel = reportParam.getHierarchylevel();
        String splitSign = "!";
        String groupFields = "costaccount,calorg,periodnumber,year,month";
        // select lists the detail row columns after the join. select1 lists the subtotal row
        // columns, where group, material and currency are forced to null or 0 so subtotal rows
        // carry material 0.
        String select = "costaccount,calorg,year,month,periodnumber,group,material,baseunit,qtyprecision,currency";
        StringBuilder selectSb = new StringBuilder(select);
        StringBuilder select1Sb = new StringBuilder("costaccount,calorg,year,month,periodnumber,null as group,0 as material,baseunit,qtyprecision,0 as currency");
        if (qtyFieldKeySet != null) {
            for (String fieldKey : qtyFieldKeySet) {
                selectSb.append(",").append(fieldKey);
                select1Sb.append(",").append(fieldKey);
            }
        }
        if (amtFieldKeySet != null) {
            for (String fieldKey : amtFieldKeySet) {
                selectSb.append(",").append(fieldKey);
                select1Sb.append(",").append(fieldKey);
            }
        }
        if (priceFieldKeySet != null) {
            for (String fieldKey : priceFieldKeySet) {
                // Every occurrence of "price" in the key is replaced, so a price column is
                // recomputed from its amount and quantity columns through getPriceSelect. For
                // example, "endprice" would use "endamount" and "endqty".
                String amtKey = fieldKey.replace("price", "amount");
                String qtyKey = fieldKey.replace("price", "qty");
                selectSb.append(",").append(BplatReportUtil.getPriceSelect(amtKey, qtyKey)).append(" as ").append(fieldKey);
                select1Sb.append(",").append(BplatReportUtil.getPriceSelect(amtKey, qtyKey)).append(" as ").append(fieldKey);
            }
        }
        select = selectSb.toString();
        String select1 = select1Sb.toString();

        //解析物料分组关系
        Set<Long> materialSet = new HashSet<>(1024);
        // A copy is iterated so the input data set itself stays readable for the join further
        // down.
        for (Row row : dataSet.copy()) {
            materialSet.add(row.getLong("material"));
        }
        // Grouping standard id used when the parameter carries no standard.
        Object pkValue = 730148448254487552L;//默认物料分组标准Id
        DynamicObject materialgroupstandard = reportParam.getMaterialgroupstandard();
        if (materialgroupstandard != null) {
            pkValue = materialgroupstandard.getPkValue();
        }
        QFilter q = new QFilter("standard", "=", pkValue);
        q.and("material", "in", materialSet);
        Map<String, Long> mgMap = new HashMap<>(1024);

        // mgdDataSet holds each listed material's group long number; mgAllDataSet maps every group
        // number of the standard to its id. Both close when the block ends.
        try (DataSet mgdDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialgroupdetail", "material,group.number,group.longnumber", q.toArray(), null);
             DataSet mgAllDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialgroup", "id,number", new QFilter("standard", "=",pkValue).toArray(), null)) {
            for (Row row : mgAllDataSet) {
                mgMap.put(row.getString("number"), row.getLong("id"));
            }
            DataSet finalMgDataSet = null;
            int maxLevel = 0;
            // Materials with no group under the standard get 0 at every level, like an unmatched
            // number below.
            Set<Long> ungroupedMaterials = new HashSet<>(materialSet);
            // First pass over a copy: the longest long number sets maxLevel, and every material
            // with a detail row leaves the ungrouped set.
            for (Row row : mgdDataSet.copy()) {
                String[] longNums = row.getString("group.longnumber").split(splitSign);
                maxLevel = Math.max(maxLevel, longNums.length);
                ungroupedMaterials.remove(row.getLong("material"));
            }
            // A depth of 0 or less, or one deeper than any group, falls back to maxLevel; asking
            // for 5 when the deepest long number has 3 segments gives 3.
            if (hierarchylevel > maxLevel || hierarchylevel <= 0) {
                hierarchylevel = maxLevel;
            }
            // The clamped depth is written back to the shared parameter, so later readers of
            // getHierarchylevel see the depth actually built.
            reportParam.setHierarchylevel(hierarchylevel);
            for (int i = 1; i <= hierarchylevel; i++) {
                String fieldName = mgIdField + i;
                //找不到对应分组时取0
                RowMeta rowMeta = new RowMeta(new Field[]{new Field("materialid", DateType.LongType), new Field(fieldName, DateType.LongType)});
                DataSetBuilder mgDataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
                for (Row row : mgdDataSet.copy()) {
                    long materialId = row.getLong("material");
                    // Segment i-1 of the long number is the ancestor group number at level i; for
                    // "01!0102", level 1 looks up "01" and level 2 "0102". A long number shorter
                    // than i leaves mgNumber empty, and any number missing from mgMap gives 0.
                    String[] longNums = row.getString("group.longnumber").split(splitSign);
                    String mgNumber = "";
                    if (longNums.length >= i) {
                        mgNumber = longNums[i - 1];
                    }
                    Long mgId = mgMap.get(mgNumber);
                    mgDataSetBuilder.append(new Object[]{materialId, mgId != null ? mgId.longValue() : 0L});
                }
                // Materials without a group still get a row at each level, with id 0, so the level
                // joins keep them.
                for (Long materialId : ungroupedMaterials) {
                    mgDataSetBuilder.append(new Object[]{materialId, 0L});
                }
                DataSet mgDataSet = mgDataSetBuilder.build();
                // Level 1 starts the chain; each later level is joined on materialid, keeping the
                // earlier level columns from fieldList and adding the new one.
                if (finalMgDataSet == null) {
                    finalMgDataSet = mgDataSet;
                } else {
                    finalMgDataSet = finalMgDataSet.join(mgDataSet).on("materialid", "materialid").select(fieldList.toArray(new String[0]), new String[]{"materialid", fieldName}).finish();
                }
                fieldList.add(fieldName);
            }
            if (finalMgDataSet != null) {
                // Attaches the level columns to every input row; the left join keeps rows whose
                // material has no built row.
                dataSet = dataSet.leftJoin(finalMgDataSet).on("material", "materialid").select(select.split(","), fieldList.toArray(new String[0])).finish();
                List<DataSet> mgList = new ArrayList<>(fieldList.size());
                // groupFields grows with each pass. Level 1 groups by mgid1, level 2 by
                // mgid1,mgid2, and so on. The final sort uses the full list, the deeper levels
                // descending.
                String orderFields = groupFields;
                for (int i = 0; i < fieldList.size(); i++) {
                    groupFields += ("," + fieldList.get(i));
                    orderFields += ("," + fieldList.get(i) + (i == 0 ? "" : " desc"));
                    // Only rows that belong to a group at this level are subtotalled; rows whose
                    // id is 0 at this level are skipped.
                    DataSet mgDataSet = dataSet.copy().where(fieldList.get(i) + " <> 0");
                    GroupbyDataSet mgGrouper = mgDataSet.groupBy(groupFields.split(","));
                    if (qtyFieldKeySet != null) {
                        for (String fieldKey : qtyFieldKeySet) {
                            mgGrouper = mgGrouper.sum(fieldKey);
                        }
                    }
                    if (amtFieldKeySet != null) {
                        for (String fieldKey : amtFieldKeySet) {
                            mgGrouper = mgGrouper.sum(fieldKey);
                        }
                    }
                    // Quantities and amounts are summed; qtyprecision takes the maximum, and
                    // baseunit is taken from the row holding that maximum.
                    mgDataSet = mgGrouper.max("qtyprecision").maxP("qtyprecision", "baseunit").finish();
                    // The subtotal at level i+1 keeps mgid1 to mgid(i+1) and zeroes the deeper
                    // ones; with 3 levels, the level-1 pass yields mgid1, 0L as mgid2, 0L as
                    // mgid3. Price columns are recomputed from the summed amounts and quantities.
                    mgDataSet = mgDataSet.select(select1 + getMaterialGroupSelects(i + 1, hierarchylevel));
                    mgList.add(mgDataSet);
                }
                // Within equal period and group keys, material desc puts the material-0 subtotal
                // row after its details, and the deeper levels descending put a subtotal, whose
                // deeper levels are 0, after the rows of its subgroups.
                dataSet = dataSet.union(mgList.toArray(new DataSet[0])).orderBy((orderFields + ",material desc").split(","));
            }
        }


        return dataSet;
    }

    /**
     * Builds the trailing group-column part of a subtotal select, keeping the first i level
     * columns and setting the rest up to level to 0L. With i = 2 and level = 3 it returns
     * ",mgid1,mgid2,0L as mgid3"; when i equals level, no zero columns are added.
     */
    private String getMaterialGroupSelects(int i, int level) {
        StringBuilder select = new StringBuilder();
        for (int j = 1; j <= i; j++) {
            select.append(",").append(this.mgIdField).append(j);
        }
        for (int j = i + 1; j <= level; j++) {
            select.append(",").append("0L as ").append(this.mgIdField).append(j);
        }
        return select.toString();
    }
}
