/*
 * Builds the stock cost summary report parameter from the filter form and turns it into query
 * filters. buildRptParam copies the form selections and splits the chosen transceiver types and
 * special bills into receipt and issue column maps. getFilter then reads the built parameter back
 * to make the fixed QFilter. The remaining helpers look up a period and test whether the grouping
 * columns go beyond the material columns.
 */
package kd.fi.cal.report.newreport.stockcostgatherrpt;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 库存汇总表（特殊表样）查询工具
 */
public class StockCostGatherQueryHelper {

    /**
     * Transceiver codes: receipt, issue, and both. They also form the suffix of special-bill
     * column keys.
     */
    private static final String REC = "0";
    private static final String SED = "1";
    private static final String BOTH = "2";

    /**
     * 由过滤界面的数据构建报表参数
     */
    public static StockCostGatherRptParam buildRptParam(DynamicObject dataEntity, String colsStr, ReportQueryParam queryParam) {
        // Fields are filled in order from the form. setOwnertype must run before
        // initMaterialCategoryHelper, because that call reads the owner type back from the
        // parameter.
        StockCostGatherRptParam param = new StockCostGatherRptParam();
        // The cost account selection is used twice, for the id set and for the material category
        // helper.
        DynamicObjectCollection costaccounts = dataEntity.getDynamicObjectCollection("mulcostaccount");
        param.setCostaccountIdSet(getIds(costaccounts));
        param.setCalorgIdSet(getIds(dataEntity.getDynamicObjectCollection("mulcalorg")));
        param.setStartdate(dataEntity.getDate("startdate"));
        param.setEnddate(dataEntity.getDate("enddate"));
        // The balance model flag and the list of business types that do not update balances come
        // from global settings, not from the form.
        param.setNewBalance(CalBalanceModelHelper.isNewBalance());
        param.setNotUpdBalBizTypes(CommonSettingHelper.getNotUpdBalBizType());
        DynamicObjectCollection owners = dataEntity.getDynamicObjectCollection("mulowner");
        param.setOwnerFrom(owners);
        // The owner type is set to bos_org only when owners are selected. A null type makes
        // getFilter skip the owner conditions.
        param.setOwnertype(owners == null || owners.isEmpty() ? null : "bos_org");
        param.setStorageOrg(dataEntity.getDynamicObjectCollection("mulstorageorg"));
        param.setWarehouse(dataEntity.getDynamicObjectCollection("mulwarehouse"));
        param.setLocation(dataEntity.getDynamicObjectCollection("mullocation"));
        param.setMaterialFrom(dataEntity.getDynamicObjectCollection("mulmaterial"));
        param.setMaterialTo(dataEntity.getDynamicObject("materialto"));
        DynamicObject materialgroupstandard = dataEntity.getDynamicObject("materialgroupstandard");
        DynamicObjectCollection mulmaterialgroup = dataEntity.getDynamicObjectCollection("mulmaterialgroup");
        param.setMaterialgroupstandard(materialgroupstandard);
        param.setMulmaterialgroup(mulmaterialgroup);
        // True only when neither a group standard nor any material group is chosen.
        param.setNotShowMaterialGroup(materialgroupstandard == null && (mulmaterialgroup == null || mulmaterialgroup.isEmpty()));
        param.setNoShowZeroInOut(dataEntity.getBoolean("noshowzeroinout"));
        param.setOnlyShowSumRow(dataEntity.getBoolean("onlyshowsumrow"));
        param.setTopSumRow(dataEntity.getBoolean("topsumrow"));
        param.setShowTotalQty(dataEntity.getBoolean("showtotalqty"));
        param.setDisPlayIn(dataEntity.getBoolean("displayin"));
        param.setDisPlayOut(dataEntity.getBoolean("displayout"));
        DynamicObjectCollection mulmatcategory = dataEntity.getDynamicObjectCollection("mulmatcategory");
        param.setMatcategory(mulmatcategory);
        // Receives the category selection, the column string, the cost accounts and the
        // already-set owner type and owners.
        param.initMaterialCategoryHelper(mulmatcategory, colsStr, costaccounts, param.getOwnertype(), owners);
        // 收发类型：收（0）的类型进收入列，发（1）的进发出列，收发（2）的两边都有
        DynamicObjectCollection receivers = dataEntity.getDynamicObjectCollection("showreceiver");
        param.setShowReceiver(receivers);
        // Every selected transceiver type id goes into this set, whatever its direction.
        Set<Long> recSedTypes = new HashSet<>(16);
        // LinkedHashMap keeps the selection order for the generated columns. Keys are the type id
        // as a string and values are its name.
        Map<String, String> recs = new LinkedHashMap<>(16);
        Map<String, String> sends = new LinkedHashMap<>(16);
        if (receivers != null) {
            for (DynamicObject row : receivers) {
                DynamicObject receiver = row.getDynamicObject("fbasedataid");
                recSedTypes.add(receiver.getLong("id"));
                String transceiver = receiver.getString("transceiver");
                String name = receiver.getString("name");
                // A type with code 2 lands in both maps, so it gets a receipt column and an issue
                // column.
                if (REC.equals(transceiver) || BOTH.equals(transceiver)) {
                    recs.put(receiver.getString("id"), name);
                }
                if (SED.equals(transceiver) || BOTH.equals(transceiver)) {
                    sends.put(receiver.getString("id"), name);
                }
            }
        }
        // 特殊单据：多选值如 ",costadjustbillrec,adjustbillsed,"，列键为单据实体加收发标识
        Set<String> recSpBills = new HashSet<>(16);
        // Entity names of special bills shown on the issue side. recSpBills holds those on the
        // receipt side.
        Set<String> sedSpBills = new HashSet<>(16);
        // The value may start and end with commas. Splitting drops the trailing empty parts but
        // keeps a leading empty one.
        String showspecialbill = dataEntity.getString("showspecialbill");
        if (StringUtils.isNotEmpty(showspecialbill)) {
            for (String item : showspecialbill.split(",")) {
                // Items of three characters or fewer, including the empty leading item, cannot
                // hold a bill name plus suffix and are skipped.
                if (item.length() <= 3) {
                    continue;
                }
                // Example: costadjustbillrec gives bill costadjustbill and entity
                // cal_costadjustbill, with receipt column key cal_costadjustbill0. adjustbillsed
                // gives entity im_adjustbill and issue key im_adjustbill1.
                String bill = item.substring(0, item.length() - 3);
                String entity = ("costadjustbill".equals(bill) || "stdcostdiffbill".equals(bill) ? "cal_" : "im_") + bill;
                // An item ending in neither rec nor sed is ignored.
                if (item.endsWith("rec")) {
                    recSpBills.add(entity);
                    recs.put(entity + REC, getSpBillName(bill));
                } else if (item.endsWith("sed")) {
                    sedSpBills.add(entity);
                    sends.put(entity + SED, getSpBillName(bill));
                }
            }
        }
        param.setRecSedTypes(recSedTypes);
        param.setRecs(recs);
        param.setSends(sends);
        param.setRecSpBills(recSpBills);
        param.setSedSpBills(sedSpBills);
        return param;
    }

    /**
     * Returns the localized label for a special bill. Any bill not listed, including an unknown
     * name, gets the StockCostGatherQueryHelper_5 label.
     */
    private static String getSpBillName(String bill) {
        switch (bill) {
            case "costadjustbill":
                return ResManager.loadKDString("成本调整单", "StockCostGatherQueryHelper_0", "fi-cal-report", new Object[0]);
            case "stdcostdiffbill":
                return ResManager.loadKDString("标准成本差异单", "StockCostGatherQueryHelper_1", "fi-cal-report", new Object[0]);
            case "adjustbill":
                return ResManager.loadKDString("库存调整单", "StockCostGatherQueryHelper_2", "fi-cal-report", new Object[0]);
            case "assembbill":
                return ResManager.loadKDString("组装单", "StockCostGatherQueryHelper_3", "fi-cal-report", new Object[0]);
            case "locationtransfer":
                return ResManager.loadKDString("移库单", "StockCostGatherQueryHelper_4", "fi-cal-report", new Object[0]);
            default:
                return ResManager.loadKDString("拆卸单", "StockCostGatherQueryHelper_5", "fi-cal-report", new Object[0]);
        }
    }

    /**
     * A null collection gives an empty set. Each row contributes the id of its fbasedataid, and
     * duplicates collapse.
     */
    private static Set<Long> getIds(DynamicObjectCollection rows) {
        Set<Long> ids = new HashSet<>(16);
        if (rows != null) {
            for (DynamicObject row : rows) {
                ids.add(row.getDynamicObject("fbasedataid").getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 报表固定过滤条件（报表字段）：成本账簿、核算组织、货主、库存组织、仓库、库位、物料范围、物料分类，
     * balanceHeadFilter 为 true 时再加上表头过滤
     */
    public static QFilter getFilter(StockCostGatherRptParam reportParam, boolean balanceHeadFilter) {
        // Cost account and calendar organization conditions are always added, even when the sets
        // are empty.
        QFilter q = new QFilter("costaccount", "in", reportParam.getCostaccountIdSet());
        q.and("calorg", "in", reportParam.getCalorgIdSet());
        // The owner type and owner ids are added only when buildRptParam set a type, that is, when
        // owners were selected.
        if (StringUtils.isNotEmpty(reportParam.getOwnertype())) {
            q.and("ownertype", "=", reportParam.getOwnertype());
            q.and("owner", "in", getIds(reportParam.getOwnerFrom()));
        }
        andIn(q, "storageorgunit", reportParam.getStorageOrg());
        andIn(q, "warehouse", reportParam.getWarehouse());
        andIn(q, "location", reportParam.getLocation());
        // The profit center comes from the base parameter class and is not filled in by
        // buildRptParam.
        andIn(q, "profitcenter", reportParam.getProfitcenter());
        DynamicObjectCollection materialFrom = reportParam.getMaterialFrom();
        // Two or more selected materials become an exact id list. A single material is instead the
        // lower bound of a number range.
        if (materialFrom != null && materialFrom.size() > 1) {
            q.and("material", "in", getIds(materialFrom));
        } else if (materialFrom != null && materialFrom.size() == 1) {
            q.and("material.number", ">=", materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
        }
        // Example: a single material A100 with A200 as the end material keeps numbers from A100 to
        // A200 inclusive, compared as strings.
        if (reportParam.getMaterialTo() != null) {
            q.and("material.number", "<=", reportParam.getMaterialTo().getString("number"));
        }
        Set<Long> categoryMaterials = reportParam.getMaterialByMaterialCategory();
        // A non-null set is applied even when empty. Null means no category restriction.
        if (categoryMaterials != null) {
            q.and("material", "in", categoryMaterials);
        }
        List<QFilter> headFilters = reportParam.getBalanceHeadFilters();
        // Head filters are ANDed only when the caller asks for them and the list is non-null.
        if (balanceHeadFilter && headFilters != null) {
            for (QFilter headFilter : headFilters) {
                q.and(headFilter);
            }
        }
        return q;
    }

    /**
     * Adds an id-list condition only for a non-empty selection, so an empty selection leaves the
     * field unrestricted.
     */
    private static void andIn(QFilter q, String field, DynamicObjectCollection rows) {
        if (rows != null && !rows.isEmpty()) {
            q.and(field, "in", getIds(rows));
        }
    }

    /**
     * 成本账簿期间类型下日期所在的非调整期间，没有时为 null
     */
    public static DynamicObject getYearPeriodByDate(long costaccountId, Date date) {
        // PeriodHelper takes the date first and the cost account second.
        return PeriodHelper.getPeriodByDate(date, costaccountId);
    }

    /**
     * 分组中是否有物料及其默认带出列（单位、币别、编码、规格、精度、物料分组）以外的维度
     */
    public static boolean hasMaterialGroupOtherFlag(Set<String> showKeyCols) {
        // Returns true on the first key outside the fixed list. An empty set gives false, and
        // {material, warehouse} gives true.
        for (String showKey : showKeyCols) {
            if (!"costaccount".equals(showKey) && !"calorg".equals(showKey) && !"material".equals(showKey)
                    && !"baseunit".equals(showKey) && !"currencyid".equals(showKey) && !"materialnum".equals(showKey)
                    && !"materialmodel".equals(showKey) && !"qtyprecision".equals(showKey) && !"group".equals(showKey)) {
                return true;
            }
        }
        return false;
    }
}
