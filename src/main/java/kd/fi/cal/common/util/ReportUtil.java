/*
 * Shared event logic for costing report filter forms. The F7 handlers narrow picker lists by the
 * chosen calculation organisations, material groups or profit centre groups, and the change
 * handlers clear fields that depend on the changed one. The visibility helpers show only the owner
 * field that matches the owner type. Group filters match long numbers, so a group can cover its
 * subgroups. The handlers read the form's current data each time and rely on field keys such as
 * mulcalorg, mulmaterial and materialto existing on the form.
 */
package kd.fi.cal.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.profitcenter.ProfitCenterCommomHelper;

/**
 * 核算报表工具类
 */
public class ReportUtil {

    /**
     * 物料分组过滤：按分组长编码匹配所选分组，onlySelf 为 false 时包含其下级分组。
     * 分组可以是多选基础资料行（fbasedataid）或分组本身。
     */
    public static QFilter getGroupFilter(DynamicObjectCollection groups, boolean onlySelf, String longNumberField) {
        // Conditions for all groups are joined with OR; an empty collection, or one whose rows are
        // all null, gives null.
        QFilter filter = null;
        for (DynamicObject row : groups) {
            DynamicObject group = row.containsProperty("fbasedataid") ? row.getDynamicObject("fbasedataid") : row;
            if (group == null) {
                continue;
            }
            String longNumber = group.getString("longnumber");
            QFilter groupFilter = new QFilter(longNumberField, "=", longNumber);
            if (!onlySelf) {
                // The pattern longNumber!% matches any long number that starts with the group's
                // followed by '!': 01!02 matches for 01, but 012 does not.
                groupFilter.or(new QFilter(longNumberField, "like", longNumber + "!%"));
            }
            // The first group starts the filter and later ones are ORed onto it.
            filter = filter == null ? groupFilter : filter.or(groupFilter);
        }
        return filter;
    }

    /**
     * 物料 F7：按所选核算组织（calOrgKey）控制使用组织，按所选物料分组限定物料；
     * 物料“至”在只选了一个物料“从”时从其编码起选
     */
    public static void beforeF7Select4NewMulmaterial(IDataModel model, BeforeF7SelectEvent e, String calOrgKey) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // Use organisations come from the chosen calculation organisations; setUseOrgs handles the
        // case where none are chosen.
        setUseOrgs(showParameter, getIds(model.getDataEntity(true).getDynamicObjectCollection(calOrgKey)));
        DynamicObjectCollection materialGroups = model.getDataEntity(true).getDynamicObjectCollection("mulmaterialgroup");
        if (materialGroups != null && !materialGroups.isEmpty()) {
            Set<Long> materialIds = new HashSet<>(16);
            // Materials come from the group detail rows, and the id filter is added to the
            // picker's existing filters.
            for (DynamicObject detail : QueryServiceHelper.query("bd_materialgroupdetail", "material",
                new QFilter[] {new QFilter("group", "in", getIds(materialGroups))})) {
                materialIds.add(detail.getLong("material"));
            }
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", materialIds));
        }
        DynamicObjectCollection materials = model.getDataEntity(true).getDynamicObjectCollection("mulmaterial");
        // Only the materialto picker is narrowed, and only when exactly one material is chosen:
        // choosing M010 makes the list start at number M010.
        if ("materialto".equals(e.getProperty().getName()) && materials != null && materials.size() == 1) {
            showParameter.getListFilterParameter().getQFilters()
                .add(new QFilter("number", ">=", materials.get(0).getDynamicObject("fbasedataid").getString("number")));
        }
    }

    /**
     * 物料 F7：按所选核算组织（mulcalorg）控制使用组织
     */
    public static void beforeF7Select4Mulmaterial(IDataModel model, BeforeF7SelectEvent e) {
        setUseOrgs((ListShowParameter) e.getFormShowParameter(),
            getIds(model.getDataEntity(true).getDynamicObjectCollection("mulcalorg")));
    }

    /**
     * 跟踪号 F7：已审核的跟踪号，按所选核算组织控制使用组织
     */
    public static void beforeF7Select4MulTrackNum(BeforeF7SelectEvent e, IDataModel model) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // setFilter replaces the primary list filter with the status C condition.
        showParameter.getListFilterParameter().setFilter(new QFilter("status", "=", "C"));
        setUseOrgs(showParameter, getIds(model.getDataEntity(true).getDynamicObjectCollection("mulcalorg")));
    }

    /**
     * 利润中心 F7：选了利润中心分组时只列其下的利润中心，按所选核算组织控制使用组织
     */
    public static void beforeF7Select4NewMulProfitcenter(IDataModel model, BeforeF7SelectEvent e, String groupKey,
        String calOrgKey) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObjectCollection groups = model.getDataEntity(true).getDynamicObjectCollection(groupKey);
        if (groups != null && !groups.isEmpty()) {
            // setFilter replaces the primary list filter; groups that hold no profit centres give
            // an empty id set.
            showParameter.getListFilterParameter()
                .setFilter(new QFilter("id", "in", ProfitCenterCommomHelper.getProfitcenterByProfitcenterGroup(groups, true)));
        }
        setUseOrgs(showParameter, getIds(model.getDataEntity(true).getDynamicObjectCollection(calOrgKey)));
    }

    /**
     * 清空利润中心与利润中心分组
     */
    public static void clearProfitCenterOrGroup(IDataModel model) {
        model.setValue("mulprofitcenter", null);
        model.setValue("mulprofitcentergroup", null);
    }

    /**
     * 所选仓库分组及其下级分组（bd_warehousegroup 长编码）
     */
    public static Set<Long> getWarehsGroupSet(FilterInfo filterInfo) {
        Set<Long> groupIds = new HashSet<>(16);
        DynamicObjectCollection groups = filterInfo.getDynamicObjectCollection("mulwarehsgroup");
        if (groups == null || groups.isEmpty()) {
            return groupIds;
        }
        // Subgroups are included because onlySelf is false.
        for (DynamicObject group : QueryServiceHelper.query("bd_warehousegroup", "id",
            new QFilter[] {getGroupFilter(groups, false, "longnumber")})) {
            groupIds.add(group.getLong("id"));
        }
        return groupIds;
    }

    /**
     * 物料分组标准改变：清空物料分组及其限定的物料
     */
    public static void materialGroupStdChanged(IDataModel model) {
        model.setValue("mulmaterialgroup", null);
        // Clearing the groups also clears the materials, since both depend on the group standard.
        materialGroupChanged(model);
    }

    /**
     * 物料分组改变：清空物料（物料按分组选）
     */
    public static void materialGroupChanged(IDataModel model) {
        model.setValue("mulmaterial", null);
        model.setValue("materialto", null);
    }

    /**
     * 物料改变：选了多个物料时不能再选物料“至”
     */
    public static void mulMaterialChanged(IDataModel model, IFormView view) {
        DynamicObjectCollection materials = model.getDataEntity(true).getDynamicObjectCollection("mulmaterial");
        // With more than one material the range end is cleared and locked; with zero or one it is
        // enabled again.
        if (materials != null && materials.size() > 1) {
            model.setValue("materialto", null);
            view.setEnable(Boolean.FALSE, "materialto");
        } else {
            view.setEnable(Boolean.TRUE, "materialto");
        }
    }

    /**
     * 货主类型改变：清空货主，按类型显示货主字段
     */
    public static void ownertypeChanged(IDataModel model, IFormView view) {
        model.setValue("mulowner", null);
        model.setValue("mulsupplierownerfrom", null);
        model.setValue("mulcustomerownerfrom", null);
        // After a type change the field is shown without checking the calculation organisation;
        // setOwnerVisible applies that check.
        setOwnerFieldVisible(view, (String) model.getValue("ownertypehead"), true);
    }

    /**
     * 货主字段可见性：按货主类型（空为组织）显示对应的货主字段；未选核算组织（calOrgKey）时都不显示
     */
    public static void setOwnerVisible(IDataModel model, IFormView view, String calOrgKey) {
        DynamicObjectCollection calOrgs = model.getDataEntity(true).getDynamicObjectCollection(calOrgKey);
        // All three owner fields stay hidden until a calculation organisation is chosen.
        setOwnerFieldVisible(view, (String) model.getValue("ownertypehead"), calOrgs != null && !calOrgs.isEmpty());
    }

    /**
     * 仓库分组改变：清空仓库与仓位
     */
    public static void warehsgroupChanged(IDataModel model) {
        model.setValue("mulwarehouse", null);
        model.setValue("mullocation", null);
    }

    private static void setOwnerFieldVisible(IFormView view, String ownerType, boolean visible) {
        // A null or empty type counts as organisation; any unlisted type hides all three fields.
        String type = ownerType == null || ownerType.isEmpty() ? "bos_org" : ownerType;
        view.setVisible(visible && "bos_org".equals(type), "mulowner");
        view.setVisible(visible && "bd_supplier".equals(type), "mulsupplierownerfrom");
        view.setVisible(visible && "bd_customer".equals(type), "mulcustomerownerfrom");
    }

    private static void setUseOrgs(ListShowParameter showParameter, List<Long> orgIds) {
        Map<String, Object> params = new HashMap<>(2);
        // An empty organisation list sets isShowAllNoOrg instead of passing an empty useOrgs list.
        if (orgIds.isEmpty()) {
            params.put("isShowAllNoOrg", "true");
        } else {
            params.put("useOrgs", orgIds);
        }
        // putAll adds to the existing custom parameters and removes no key that was already set.
        showParameter.getCustomParams().putAll(params);
    }

    private static List<Long> getIds(DynamicObjectCollection rows) {
        List<Long> ids = new ArrayList<>(16);
        if (rows != null) {
            for (DynamicObject row : rows) {
                // Rows may be multi-select entries or base data themselves; null data is skipped
                // and ids are read as long.
                DynamicObject info = row.containsProperty("fbasedataid") ? row.getDynamicObject("fbasedataid") : row;
                if (info != null) {
                    ids.add(info.getLong("id"));
                }
            }
        }
        return ids;
    }
}
