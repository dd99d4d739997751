/*
 * Form plugin behind a stock summary report's query panel: it keeps the filter fields consistent,
 * validates them and hands a packed query parameter to the report data side. F7 (selection popup)
 * filters and property-change handlers cascade clears and defaults from mulcalorg to cost
 * accounts, periods, storage organisations, warehouses and locations. They also normalise the
 * showkeycols grouping and sumkeycols summary-basis strings. verifyQuery checks the panel, then
 * buildStockGatherSumReportParam copies every filter into a StockGatherSumReportParam kept in the
 * query's custom parameters under that class name, where resetDataCount reads it back. Clicking a
 * material cell opens the detail report narrowed to that row, and the print button re-runs the
 * query asynchronously and opens a PDF download.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.report.AbstractReportModel;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.PrintHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.ReportUtil;
import kd.fi.cal.report.newreport.base.CalAuxptyFilterHelper;
import kd.fi.cal.report.newreport.base.NewReportDataHelper;
import kd.fi.cal.report.newreport.base.RptColMapConfUpgradeUtil;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;
import kd.fi.cal.report.newreport.stocksumlrpt.BplatReportUtil;
import kd.fi.cal.report.newreport.stocksumlrpt.StockGatherSumReportParam;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Registers itself as the BeforeF7SelectListener, so every field listed in registerListener is
 * routed to beforeF7Select. The only instance state is isNewBalance, read once when the plugin is
 * created and later copied into the query parameter. Everything else lives in the form model, the
 * view's query parameter or the report cache.
 */
@SuppressWarnings("all")
public class StockGatherReportBplatForm extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(StockGatherReportBplatForm.class);
    /**
     * 是否使用新余额表
     */
    protected boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
    /**
     * 允许在表头过滤的列
     */
    private final static List<String> HEAD_FIELD_LIST = Arrays.asList(new String[]{"material_ref_number", "material", "material_ref_modelnum", "costelementnum", "costelement", "costsubelementnum", "costsubelement"});

    /**
     * Dispatches on the property name of the F7 being opened; each branch narrows the popup by
     * setting or adding a QFilter or custom parameters on its ListShowParameter. Keys with no
     * branch leave the list unfiltered. The material field and its upper bound materialto share
     * one handler, as do startperiod and endperiod.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("mulcalorg".equals(key)) {
            // 核算组织
            beforeF7Select4Calorg(e);
        } else if ("mulcostaccount".equals(key)) {
            // 成本账簿
            beforeF7Select4CostAccount(e);
        } else if ("mulcalrange".equals(key)) {
            // 核算范围
            beforeF7Select4MulCalrange(e);
        } else if ("mulstorageorg".equals(key)) {
            // 库存组织
            beforeF7Select4Storageorg(e);
        } else if ("mulwarehouse".equals(key)) {
            // 仓库
            beforeF7Select4Warehouse(e, getModel());
        } else if ("mullocation".equals(key)) {
            // 仓位
            beforeF7Select4Location(e);
        } else if ("mulmaterial".equals(key) || "materialto".equals(key)) {
            // 物料
            ReportUtil.beforeF7Select4NewMulmaterial(this.getModel(), e, "mulcalorg");
        } else if ("mulowner".equals(key)) {
            // 货主
            beforeF7Select4Mulcalorgowner(e);
        } else if ("materialgroupstandard".equals(key)) {
            beforeMaterialgroupstandard(e);
        } else if ("mulmaterialgroup".equals(key)) {
            beforeF7SelectMaterialGroup(e);
        } else if ("startperiod".equals(key) || "endperiod".equals(key)) {
            // 期间
            beforeF7Select4Period(e);
        } else if ("multracknum".equals(key)) {
            // 跟踪号
            ReportUtil.beforeF7Select4MulTrackNum(e, getModel());
        } else if ("mulnosumbiztype".equals(key)) {
            // The business type list depends on the current mulnojoinsumrange value, which is why
            // propertyChanged empties mulnosumbiztype and disables it whenever the range becomes
            // empty.
            String mulnojoinsumrangeStr = (String) getModel().getValue("mulnojoinsumrange");
            BplatReportUtil.beforeF7SelectMulnosumbiztype(e, mulnojoinsumrangeStr);
        } else if ("auxproperty".equals(key)) {
            // 辅助属性
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            CalAuxptyFilterHelper.beforeAuxProperty(showParameter);
        } else if ("auxdetailbd".equals(key)) {
            // 辅助属性明细
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            CalAuxptyFilterHelper.beforeAuxpropertydetail(showParameter, getView());
        } else if ("mulsubelementfilter".equals(key)) {
            // The mulsubelementfilter list is limited to rows whose syncflag equals "1", replacing
            // any existing list filter.
            QFilter q = new QFilter("syncflag", "=", "1");
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(q);
        } else if ("mulprofitcenter".equals(key)) {// 利润中心
            // The profit centre helper is given the names of the profit centre group field and the
            // organisation field it depends on.
            ReportUtil.beforeF7Select4NewMulProfitcenter(this.getModel(), e, "mulprofitcentergroup", "mulcalorg");
        }
    }

    /**
     * Restricts the period list using one cost account's period filter. It throws a business
     * exception when no mulcostaccount is chosen or when none of the chosen accounts has a current
     * period. With several accounts, the one whose current period has the smallest id is used, and
     * the filter PeriodHelper builds for it is applied. A null filter is reported as the same
     * unopened-period error.
     */
    private void beforeF7Select4Period(BeforeF7SelectEvent e) {
        DynamicObjectCollection costaccountList = (DynamicObjectCollection) getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        Set<Long> periodIdSet = new HashSet<>();
        Map<Long, DynamicObject> periodCostAccountMap = new HashMap<>(16);
        if (costaccountList == null || costaccountList.size() == 0) {
            // 请选择”成本账簿“。
            String errorMsg = ResManager.loadKDString("请选择”成本账簿“。", "StockGatherReportBplatForm_3", "fi-cal-report", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        for (DynamicObject costaccount : costaccountList) {
            // getCurrentPeriod may give null for an account; such accounts are skipped, and only
            // the others feed the id set and the map.
            DynamicObject startPeriod = PeriodHelper.getCurrentPeriod(costaccount.getDynamicObject("fbasedataid").getLong("id"));
            // 成本账簿当前期间
            if (startPeriod != null) {
                periodIdSet.add(startPeriod.getLong("id"));
                // Keyed by period id so the minimum chosen below can be traced back to its
                // account; if two accounts share a current period, the later one overwrites the
                // entry.
                periodCostAccountMap.put(startPeriod.getLong("id"), costaccount.getDynamicObject("fbasedataid"));
            }
        }
        if (periodIdSet.size() == 0) {
            // 成本账簿未启用核算期间。
            String errorMsg = ResManager.loadKDString("成本账簿未启用核算期间。", "StockGatherRptFormPlugin_11", "fi-cal-report", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        Long periodId = Collections.min(periodIdSet);
        QFilter q = PeriodHelper.getCostAccountNextPeriodQf(periodCostAccountMap.get(periodId));
        if (q == null) {
            // 成本账簿未启用核算期间。
            String errorMsg = ResManager.loadKDString("成本账簿未启用核算期间。", "StockGatherRptFormPlugin_11", "fi-cal-report", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        formShowParameter.getListFilterParameter().setFilter(q);
    }

    /**
     * Limits the material group list to status C groups that the bd service getGroupByOrgs allows
     * for the chosen mulcalorg organisations under the selected group standard. Without a chosen
     * standard the fixed default id is used, the same id changedShowKeyCols writes into
     * materialgroupstandard when grouping by group.
     */
    private void beforeF7SelectMaterialGroup(BeforeF7SelectEvent e) {
        // 按主数据组织过滤
        QFilter qFilter = new QFilter("status", "=", "C");

        DynamicObject materialgroupstandard = (DynamicObject) this.getModel().getValue("materialgroupstandard");
        long matgroupstandardId = 730148448254487552L;
        if (materialgroupstandard != null) {
            matgroupstandardId = materialgroupstandard.getLong("id");
        }

        DynamicObjectCollection calOrgList = (DynamicObjectCollection) this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("mulcalorg");
        List<Long> orgIds = new ArrayList<>(1);
        for (DynamicObject calOrg : calOrgList) {
            orgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
        }

        QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
                "IMasterDataStandardService", "getGroupByOrgs",
                new Object[]{"bd_material", orgIds, matgroupstandardId, Boolean.FALSE});

        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        Map<String, Object> params = new HashMap<>(1);
        // With no organisation the list receives isShowAllNoOrg; otherwise useOrgs carries the
        // organisation ids. The combined filter is added to the list's existing QFilters rather
        // than replacing them.
        if (orgIds.isEmpty()) {
            params.put("isShowAllNoOrg", "true");
            formShowParameter.setCustomParams(params);
        } else {
            // 设置orgIds给F7列表使用
            params.put("useOrgs", orgIds);
            formShowParameter.setCustomParams(params);
        }
        formShowParameter.getListFilterParameter().getQFilters().add(qFilter.and(serviceResponse));
    }

    /**
     * Offers only the group standards the bd service reports for each chosen organisation, merged
     * into one id set. With no mulcalorg chosen it returns early and the standard list is left
     * unfiltered.
     */
    private void beforeMaterialgroupstandard(BeforeF7SelectEvent e) {
        DynamicObjectCollection calOrgList = (DynamicObjectCollection) this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("mulcalorg");
        if (calOrgList == null || calOrgList.size() == 0) {
            return;
        }
        Set<Long> materialIdSet = new HashSet<>();
        for (DynamicObject calOrg : calOrgList) {
            // getGroupStandard is called once per organisation with that organisation's primary
            // key, and the results are unioned.
            Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd",
                    "IMasterDataStandardService", "getGroupStandard",
                    new Object[]{"bd_material", calOrg.getDynamicObject("fbasedataid").getPkValue(), Boolean.TRUE});
            materialIdSet.addAll(ids);
        }
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", materialIdSet));
    }

    /**
     * Builds the owner list from the owners AccountingSysHelper reports for each chosen cost
     * account, de-duplicated in a set. An empty mulcostaccount or an empty combined owner set both
     * stop the popup with a KDBizException instead of opening an unfiltered list.
     */
    private void beforeF7Select4Mulcalorgowner(BeforeF7SelectEvent e) {
        DynamicObjectCollection costaccountList = (DynamicObjectCollection) getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        if (costaccountList == null || costaccountList.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请填写成本账簿。", "ReportUtil_0", "fi-cal-common", new Object[0]));
        }
        Set<Long> ownerIdSet = new HashSet<>();
        for (DynamicObject costaccount : costaccountList) {
            Long[] ownerIsArray = AccountingSysHelper.getOwners(costaccount.getDynamicObject("fbasedataid").getLong("id"));
            if (ownerIsArray != null && ownerIsArray.length > 0) {
                for (Long id : ownerIsArray) {
                    ownerIdSet.add(id);
                }
            }
        }
        if (ownerIdSet.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("成本账簿的核算体系中未设置记账范围。", "ReportUtil_1", "fi-cal-common", new Object[0]));
        }

        QFilter q = new QFilter("id", "in", ownerIdSet);
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(q);
    }

    /**
     * Warehouse candidates are the union, over each chosen organisation, of what ReportF7Helper
     * returns for the selected storage organisations; with no match the filter stays at id = -1.
     * When warehouse groups are chosen, each group plus every group whose longnumber starts with
     * its longnumber is collected (longnumber "01" also brings in "01.02"). q.and then adds the
     * condition that the warehouse group be among those ids.
     */
    private void beforeF7Select4Warehouse(BeforeF7SelectEvent e, IDataModel model) {
        DynamicObjectCollection storageOrgs = (DynamicObjectCollection) model.getValue("mulstorageorg");
        DynamicObjectCollection calOrgList = (DynamicObjectCollection) getModel().getDataEntity(true)
                .getDynamicObjectCollection("mulcalorg");
        QFilter q = new QFilter("id", "=", -1L);
        Set<Object> warehouseIdSet = new HashSet<Object>();
        for (DynamicObject calOrg : calOrgList) {
            Set<Object> set = ReportF7Helper.beforeF7Warehouse(storageOrgs, calOrg.getDynamicObject("fbasedataid"));
            warehouseIdSet.addAll(set);
        }
        if (warehouseIdSet.size() > 0) {
            q = new QFilter("id", "in", warehouseIdSet);
        }
        // 仓库分组
        DynamicObjectCollection mulwarehsgroup = (DynamicObjectCollection) model.getValue("mulwarehsgroup");
        // No warehouse group chosen: the organisation-based filter alone is applied and the method
        // ends here.
        if (CommonUtils.isNull4List(mulwarehsgroup)) {
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(q);
            return;
        }
        Set<Long> warehsgroupIds = new HashSet<>(16);
        for (DynamicObject warehsgroup : mulwarehsgroup) {
            QFilter warehsGroupF = QFilter.of("1!=1");
            DynamicObject warehsgroupDyn = (DynamicObject) warehsgroup.getDynamicObject("fbasedataid");
            warehsgroupIds.add(warehsgroupDyn.getLong("id"));
            warehsGroupF.or("longnumber", "like", warehsgroupDyn.getString("longnumber") + "%");
            DynamicObjectCollection warehsGroupColl = QueryServiceHelper.query("bd_warehousegroup", "id",
                    new QFilter[]{warehsGroupF});
            for (DynamicObject warehsGroup : warehsGroupColl) {
                warehsgroupIds.add(warehsGroup.getLong("id"));
            }
        }
        if (!warehsgroupIds.isEmpty()) {
            q.and("group", "in", warehsgroupIds);
        }
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        formShowParameter.getListFilterParameter().setFilter(q);
    }

    /**
     * Locations are offered only for the chosen warehouses, expanded through
     * SCMHelper.getAllLocationIDs. With no warehouse chosen the id = -1 filter stays, so a
     * warehouse must be picked before locations appear.
     */
    private void beforeF7Select4Location(BeforeF7SelectEvent e) {
        DynamicObjectCollection warehouses = (DynamicObjectCollection) getModel().getValue("mulwarehouse");
        // 仓位构建子遍历
        QFilter q = new QFilter("id", "=", -1L);
        if ((warehouses != null) && (warehouses.size() > 0)) {
            Set<Long> set = new HashSet<>(16);
            for (DynamicObject info : warehouses) {
                set.add(info.getDynamicObject("fbasedataid").getLong("id"));
            }
            q = new QFilter("id", "in", SCMHelper.getAllLocationIDs(set.toArray()));
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(q);
    }

    /**
     * Storage organisations come from OrgHelper for each chosen mulcalorg and are merged. With
     * none chosen the id = -1 filter is left in place.
     */
    private void beforeF7Select4Storageorg(BeforeF7SelectEvent e) {
        DynamicObjectCollection calOrgList = (DynamicObjectCollection) getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        QFilter q = new QFilter("id", "=", -1L);
        if ((calOrgList != null) && (calOrgList.size() > 0)) {
            Set<Long> storageOrgSet = new HashSet<>();
            for (DynamicObject calOrg : calOrgList) {
                Long calOrgId = calOrg.getDynamicObject("fbasedataid").getLong("id");
                List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrgId);
                storageOrgSet.addAll(list);
            }
            q = new QFilter("id", "in", storageOrgSet);
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(q);
    }

    /**
     * Calculation ranges are matched on their costaccount field against the chosen cost accounts.
     * Without a cost account the id = -1 filter is kept.
     */
    private void beforeF7Select4MulCalrange(BeforeF7SelectEvent e) {
        DynamicObjectCollection costaccounts = (DynamicObjectCollection) this.getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        QFilter q = new QFilter("id", "=", -1L);
        if ((costaccounts != null) && (costaccounts.size() > 0)) {
            Set<Long> costaccountIdSet = new HashSet<>();
            for (DynamicObject costaccount : costaccounts) {
                costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
            }
            q = new QFilter("costaccount", "in", costaccountIdSet);
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(q);
    }

    /**
     * Cost accounts are matched on their calorg field against the chosen organisations. With none
     * chosen id = -1 is kept, so an organisation must be picked first.
     */
    private void beforeF7Select4CostAccount(BeforeF7SelectEvent e) {
        DynamicObjectCollection calOrgList = (DynamicObjectCollection) getModel().getDataEntity(true).getDynamicObjectCollection("mulcalorg");
        QFilter q = new QFilter("id", "=", -1L);
        if ((calOrgList != null) && (calOrgList.size() > 0)) {
            Set<Long> calOrgIds = new HashSet<>();
            for (DynamicObject calOrg : calOrgList) {
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            q = new QFilter("calorg", "in", calOrgIds);
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(q);
    }

    /**
     * Offers only organisations on which the current user holds the given permission item for this
     * report form. A null permission list sets no filter at all, so the popup keeps its default
     * list.
     */
    private void beforeF7Select4Calorg(BeforeF7SelectEvent e) {
        Long userId = UserServiceHelper.getCurrentUserId();
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_stock_gather_newrpt", "47150e89000000ac");
        if (list != null) {
            QFilter q = new QFilter("id", "in", list);
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(q);
        }

    }

    /**
     * 注册监听事件
     */
    @Override
    public void registerListener(EventObject e) {
        // Registers the toolbar click handler, the F7 handler for each filterable basedata field
        // named below, the auxiliary detail callback, and a hyperlink listener on the report grid.
        // Any field name containing "material" triggers the drill-down, so columns such as
        // material_ref_number open the detail report too.
        super.registerListener(e);
        addItemClickListeners(new String[]{"toolbarap"});
        addF7Listener(this, "mulcalorg", "mulcostaccount", "mulcalrange", "mulstorageorg", "mulwarehouse",
                "mullocation", "startperiod", "endperiod", "mulmaterial", "mulowner", "materialgroupstandard",
                "mulmaterialgroup", "materialto", "multracknum", "mulnosumbiztype",
                "auxproperty", "auxdetailbd", "mulsubelementfilter", "mulprofitcenter");
        //注册辅助属性明细弹框回传监听
        CalAuxptyFilterHelper.addAuxdetailbasebdRegister(this);

        ReportList report = (ReportList) this.getControl("reportlistap");
        // 表格物料列超链接点击事件，跳转至明细报表
        report.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                String key = evt.getFieldName();
                if (key != null && key.contains("material")) {
                    hyperLinkMaterialNameClick(evt);
                }
            }
        });
    }

    /**
     * Attaches the listener to each named control found on the form; names without a control are
     * skipped. Each control found is cast to BasedataEdit.
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        BasedataEdit f7 = null;
        for (int i = 0, len = f7Name.length; i < len; i++) {
            f7 = (BasedataEdit) getControl(f7Name[i]);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    /**
     * Reacts to a single field change by key. Only the first entry of the change set is read, and
     * its new value and row index are used only by the two auxiliary property branches. Several
     * branches write other fields through setValue, so the order of clears in the helper methods
     * matters.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        int rowIndex = valueSet[0].getRowIndex();
        if ("mulcostaccount".equals(key)) {
            this.costAccountChanged();
        } else if ("mulmaterial".equals(key)) {
            // 物料改变
            ReportUtil.mulMaterialChanged(this.getModel(), this.getView());
        } else if ("mulcalorg".equals(key)) {
            // 核算组织
            this.calOrgChanged();
            // A new organisation set invalidates any chosen profit centre or profit centre group,
            // so they are cleared after the cascade in calOrgChanged.
            ReportUtil.clearProfitCenterOrGroup(getModel());
        } else if ("mulstorageorg".equals(key)) {
            // 库存组织
            this.storageOrgChanged();
        } else if ("mulwarehouse".equals(key)) {
            // 仓库
            this.warehouseChanged();
        } else if ("startperiod".equals(key)) {
            // 开始期间
            this.startPeriodChanged();
        } else if ("endperiod".equals(key)) {
            // 结束期间
            this.endPeriodChanged();
        } else if ("ownertypehead".equals(key)) {
            // 货主类型
            ReportUtil.ownertypeChanged(getModel(), getView());
        } else if ("mulwarehsgroup".equals(key)) {
            // 仓库分组
            ReportUtil.warehsgroupChanged(getModel());
        } else if ("materialgroupstandard".equals(key)) {
            // 物料分组标准
            ReportUtil.materialGroupStdChanged(this.getModel());
        } else if ("mulmaterialgroup".equals(key)) {
            // 物料分组
            ReportUtil.materialGroupChanged(this.getModel());
        } else if ("showkeycols".equals(key)) {
            // 分组
            this.changedShowKeyCols();
            // The summary-basis choices are derived from the corrected grouping, so they have to
            // be rebuilt after changedShowKeyCols writes showkeycols back.
            this.setSumKeyCol();// 刷新汇总依据可选项
        } else if ("sumkeycols".equals(key)) {
            // 汇总依据
            this.changedSumKeyCols(e);
        } else if ("mulnojoinsumrange".equals(key)) {
            // 不参与汇总范围
            getModel().setValue("mulnosumbiztype", null);

            // The business type field is emptied first and then enabled only while a range is set,
            // since its F7 list depends on the range.
            String mulnojoinsumrangeStr = (String) getModel().getValue("mulnojoinsumrange");
            if (StringUtils.isEmpty(mulnojoinsumrangeStr)) {
                getView().setEnable(Boolean.FALSE, "mulnosumbiztype");
            } else {
                getView().setEnable(Boolean.TRUE, "mulnosumbiztype");
            }

            boolean mulbeginconoutnoindata = (boolean) getModel().getValue("mulbeginconoutnoindata");
            // When the range contains A or B and mulbeginconoutnoindata is on, the grouping is cut
            // back to calorg, costaccount and material. group and materialcategory are kept if
            // they were chosen, and storageorgunit only when the range lacks B. Example: grouping
            // "material,warehouse,group" with range "A" becomes
            // "calorg,costaccount,material,group".
            if (StringUtils.isNotEmpty(mulnojoinsumrangeStr) && mulbeginconoutnoindata && (mulnojoinsumrangeStr.contains("A") || mulnojoinsumrangeStr.contains("B"))) {
                String colsStrs = (String) getModel().getValue("showkeycols");
                if (StringUtils.isEmpty(colsStrs)) {
                    // An empty grouping is treated as the base three columns before the rule is
                    // applied.
                    colsStrs = "calorg,costaccount,material";
                }
                String[] colsStrArrs = colsStrs.split(",");
                Set<String> colsStrSet = new HashSet<>(16);
                for (String col : colsStrArrs) {
                    if (StringUtils.isEmpty(col)) {
                        continue;
                    }
                    colsStrSet.add(col);
                }
                String colsStr = "calorg,costaccount,material";
                if (colsStrSet.contains("group") && colsStrSet.contains("materialcategory")) {
                    colsStr = "calorg,costaccount,material,group,materialcategory";
                } else if (colsStrSet.contains("group") && (!colsStrSet.contains("materialcategory"))) {
                    colsStr = "calorg,costaccount,material,group";
                } else if ((!colsStrSet.contains("group")) && colsStrSet.contains("materialcategory")) {
                    colsStr = "calorg,costaccount,material,materialcategory";
                }
                if (!mulnojoinsumrangeStr.contains("B") && colsStrSet.contains("storageorgunit")) {
                    colsStr += ",storageorgunit";
                }
                getModel().setValue("showkeycols", colsStr);
            }
        } else if ("auxproperty".equals(key)) {
            //辅助属性编辑框改变事件
            CalAuxptyFilterHelper.handleAuxpropertyChangeEvent(newValue, rowIndex, this.getView());
        } else if ("auxdetailbasebd".equals(key)) {
            //辅助属性明细改变事件
            CalAuxptyFilterHelper.handleAuxdetailBdChagneEvent(newValue, rowIndex, this.getView().getModel());
        } else if ("showdetail".equals(key)) {
            // Turning showdetail on enables mulsubelementfilter only when no zero-row option and
            // no show condition is set. In any other state it leaves the field as it was. Turning
            // it off disables and empties the field.
            boolean showdetail = (boolean) getModel().getValue("showdetail");
            if (showdetail) {
                boolean showallzero = (boolean) getModel().getValue("showallzero");
                boolean noshowzeroinout = (boolean) getModel().getValue("noshowzeroinout");
                String amountshowcondition = (String) getModel().getValue("amountshowcondition");
                String qtyshowcondition = (String) getModel().getValue("qtyshowcondition");
                if ((!showallzero) && (!noshowzeroinout) &&
                        ((StringUtils.isEmpty(amountshowcondition)) &&
                                (StringUtils.isEmpty(qtyshowcondition)))) {
                    getView().setEnable(Boolean.TRUE, new String[]{"mulsubelementfilter"});
                }
            } else {
                getView().setEnable(Boolean.FALSE, new String[]{"mulsubelementfilter"});
                getModel().setValue("mulsubelementfilter", null);
            }
        } else if ("showallzero".equals(key)) {
            // The four display options below share one rule with showdetail, which
            // setMulSubelementFilter applies.
            setMulSubelementFilter();
        } else if ("noshowzeroinout".equals(key)) {
            setMulSubelementFilter();
        } else if ("amountshowcondition".equals(key)) {
            setMulSubelementFilter();
        } else if ("qtyshowcondition".equals(key)) {
            setMulSubelementFilter();
        }
    }

    /**
     * Recomputes whether mulsubelementfilter may be used, but only while showdetail is on. It is
     * enabled if showallzero and noshowzeroinout are both off and both show conditions are empty;
     * otherwise it is disabled and cleared. With showdetail off nothing changes here, because the
     * showdetail branch already disabled the field.
     */
    private void setMulSubelementFilter() {
        boolean showdetail = (boolean) getModel().getValue("showdetail");
        if (showdetail) {
            boolean showallzero = (boolean) getModel().getValue("showallzero");
            boolean noshowzeroinout = (boolean) getModel().getValue("noshowzeroinout");
            String amountshowcondition = (String) getModel().getValue("amountshowcondition");
            String qtyshowcondition = (String) getModel().getValue("qtyshowcondition");
            if ((!showallzero) && (!noshowzeroinout) &&
                    ((StringUtils.isEmpty(amountshowcondition)) &&
                            (StringUtils.isEmpty(qtyshowcondition)))) {
                getView().setEnable(Boolean.TRUE, new String[]{"mulsubelementfilter"});
            } else {
                getView().setEnable(Boolean.FALSE, new String[]{"mulsubelementfilter"});
                getModel().setValue("mulsubelementfilter", null);
            }
        }
    }

    //分组
    private void changedShowKeyCols() {
        // Normalises showkeycols: empty tokens are dropped, calorg, material and costaccount are
        // made present, and ownertype is removed when owner is absent. Each token is followed by a
        // comma, so the rebuilt string ends with one. hasCostMatCal only marks that something was
        // added. Any non-null marker or pairing change causes the corrected string to be written
        // back.
        String colsStr = (String) getModel().getValue("showkeycols");
        String hasCostMatCal = null;
        if (StringUtils.isEmpty(colsStr)) {
            // An empty grouping becomes the base three, and setting the marker forces this default
            // to be stored.
            colsStr = "calorg,costaccount,material";
            hasCostMatCal = "material";
        }
        boolean hasGroup = false;
        String[] colsStrs = colsStr.split(",");
        Set<String> colsStrSet = new HashSet<>(16);
        StringBuilder sb = new StringBuilder();
        for (String col : colsStrs) {
            if (StringUtils.isEmpty(col)) {
                continue;
            }
            if ("group".equals(col)) {
                hasGroup = true;
            }
            colsStrSet.add(col);
            sb.append(col);
            sb.append(",");
        }
        // Missing required columns are appended at the end. Example: "material,warehouse" becomes
        // "material,warehouse,calorg,costaccount," here. The warehouse pairing below then turns it
        // into "material,warehouse,storageorgunit,calorg,costaccount,".
        if ((!colsStrSet.contains("calorg"))) {
            sb.append("calorg");
            sb.append(",");
            hasCostMatCal = "calorg";
        }
        if ((!colsStrSet.contains("material"))) {
            sb.append("material");
            sb.append(",");
            hasCostMatCal = "material";
        }
        if ((!colsStrSet.contains("costaccount"))) {
            sb.append("costaccount");
            sb.append(",");
            hasCostMatCal = "costaccount";
        }
        colsStr = sb.toString();
        String ownerLessCol = null;
        // ownertype is only kept together with owner. Without owner, its token is blanked to a
        // single space rather than cut, and it is dropped from the set so the checks below ignore
        // it.
        if (((colsStrSet.contains("ownertype") && (!colsStrSet.contains("owner"))))) {
            colsStr = colsStr.replace("ownertype", " ");
            ownerLessCol = "ownertype";
            colsStrSet.remove("ownertype");
        }


        // Pairs dependent columns: warehouse gets storageorgunit, and location gets storageorgunit
        // and warehouse. Each later step runs only when the column it would add is still missing
        // from the string, so no column is inserted twice.
        String storageorgunit = checkCoupleItem(colsStr, "warehouse", "storageorgunit");
        if (storageorgunit != null) {
            colsStr = storageorgunit;
        }
        String storageorgunitT = checkCoupleItem(colsStr, "location", "storageorgunit");
        if (storageorgunitT != null && !colsStr.contains("storageorgunit")) {
            colsStr = storageorgunitT;
        }
        String warehouse = checkCoupleItem(colsStr, "location", "warehouse");
        if (warehouse != null && !colsStr.contains("warehouse")) {
            colsStr = warehouse;
        }
        // The value is written back only when a rule changed it, so an already valid grouping is
        // left untouched.
        if (storageorgunit != null || storageorgunitT != null || warehouse != null || hasCostMatCal != null || ownerLessCol != null) {
            getModel().setValue("showkeycols", colsStr);
        }

        // Grouping by material group needs a group standard; when none is set, the fixed default
        // id is filled in.
        if (hasGroup) {
            DynamicObject materialgroupstandard = (DynamicObject) this.getModel().getValue("materialgroupstandard");
            long matgroupstandardId = 730148448254487552L;
            if(null == materialgroupstandard) {
                this.getModel().setValue("materialgroupstandard", matgroupstandardId);
            }
        }
        // When group is a grouping key and BplatReportUtil.hasMaterialGroupOtherFlag is false, the
        // summary basis and showdetail are disabled and reset, and mulsubelementfilter is disabled
        // and cleared. The level field is shown in that case. Otherwise these controls are enabled
        // again and level is hidden.
        if (hasGroup && !BplatReportUtil.hasMaterialGroupOtherFlag(colsStrSet)) {
            this.getView().setEnable(Boolean.FALSE, "sumkeycols");
            getModel().setValue("sumkeycols", null);
            this.getView().setVisible(Boolean.TRUE, "level");
            this.getView().setEnable(Boolean.FALSE, "mulsubelementfilter");
            getModel().setValue("mulsubelementfilter", null);
            this.getView().setEnable(Boolean.FALSE, "showdetail");
            getModel().setValue("showdetail", Boolean.FALSE);
        } else {
            this.getView().setEnable(Boolean.TRUE, "sumkeycols");
            this.getView().setVisible(Boolean.FALSE, "level");
            this.getView().setEnable(Boolean.TRUE, "showdetail");
            this.getView().setEnable(Boolean.TRUE, "mulsubelementfilter");
        }


        /**
         * 不参与汇总范围设置，期初由收发汇总产生 =》 控制分组
         */
        String mulnojoinsumrangeStr = (String) getModel().getValue("mulnojoinsumrange");
        boolean mulbeginconoutnoindata = (boolean) getModel().getValue("mulbeginconoutnoindata");
        // Same range rule as in propertyChanged, applied after normalisation and to the normalised
        // set, so a blanked ownertype is not counted.
        if (StringUtils.isNotEmpty(mulnojoinsumrangeStr) && mulbeginconoutnoindata && (mulnojoinsumrangeStr.contains("A") || mulnojoinsumrangeStr.contains("B"))) {
            colsStr = "calorg,costaccount,material";
            if (colsStrSet.contains("group") && colsStrSet.contains("materialcategory")) {
                colsStr = "calorg,costaccount,material,group,materialcategory";
            } else if (colsStrSet.contains("group") && (!colsStrSet.contains("materialcategory"))) {
                colsStr = "calorg,costaccount,material,group";
            } else if ((!colsStrSet.contains("group")) && colsStrSet.contains("materialcategory")) {
                colsStr = "calorg,costaccount,material,materialcategory";
            }
            if (!mulnojoinsumrangeStr.contains("B") && colsStrSet.contains("storageorgunit")) {
                colsStr += ",storageorgunit";
            }
            getModel().setValue("showkeycols", colsStr);
        }
    }

    /**
     * Returns str with addVal inserted right after hasVal when hasVal is present and addVal is
     * not; otherwise it returns null. split drops trailing empty strings, and the result always
     * gets a trailing comma. Example: ("calorg,location,", "location", "warehouse") splits to
     * [calorg, location] and returns "calorg,location,warehouse,". If hasVal occurs twice, only
     * its last position is extended.
     */
    private String checkCoupleItem(String str, String hasVal, String addVal) {
        String[] items = str.split(",");
        int hasValIdx = -1;
        int addValIdx = -1;
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(hasVal)) {
                hasValIdx = i;
            } else if (items[i].equals(addVal)) {
                addValIdx = i;
            }
        }
        if (hasValIdx > -1 && addValIdx == -1) {
            items[hasValIdx] = hasVal + "," + addVal;
            return String.join(",", items) + ",";
        } else {
            return null;
        }
    }

    /**
     * 核算组织
     */
    private void calOrgChanged() {
        // 清空选择的库存组织
        this.getModel().setValue("mulstorageorg", null);
        // 清空选择的货主
        this.getModel().setValue("mulowner", null);
        // Storage organisation and owner are cleared first so they cannot point at organisations
        // outside the new set. With no organisation left, the cost accounts are cleared as well
        // and the method ends before ownertypehead is reset.
        DynamicObjectCollection calOrgList = (DynamicObjectCollection) this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("mulcalorg");
        if (calOrgList == null || calOrgList.size() == 0) {
            this.getModel().setValue("mulcostaccount", null);
            return;
        }
        Set<Long> calOrgIds = new HashSet<>();
        for (DynamicObject calOrg : calOrgList) {
            calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
        }

        // All cost accounts of the chosen organisations replace the current selection; if none are
        // found the field is cleared. The owner type is then reset to bos_org.
        Set<Long> costAccountIds = OrgHelper.getCostAccountIdsByCalOrg(calOrgIds);
        if (costAccountIds != null && costAccountIds.size() > 0) {
            this.getModel().setValue("mulcostaccount", costAccountIds.toArray());
        } else {
            this.getModel().setValue("mulcostaccount", null);
        }
        this.getModel().setValue("ownertypehead", "bos_org");
    }

    /**
     * 结束期间
     */
    private void endPeriodChanged() {
        // Periods are compared as year*100 + period number, which orders them across years: year 5
        // period 12 gives 512 and year 6 period 1 gives 601. If the new end lies before the start,
        // the start is moved onto the end period, so the pair never runs backwards.
        DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
        if (startPeriod != null && endPeriod != null) {
            int startPeriodNumber = (startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber"));
            int endPeriodNumber = (endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber"));
            if (startPeriodNumber > endPeriodNumber) {
                getModel().setValue("startperiod", endPeriod.getPkValue());
            }
        }
    }

    /**
     * 开始期间
     */
    private void startPeriodChanged() {
        // Mirror of the end-period handler: a start later than the end pulls the end period
        // forward onto the start.
        DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
        if (startPeriod != null && endPeriod != null) {
            int startPeriodNumber = (startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber"));
            int endPeriodNumber = (endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber"));
            if (startPeriodNumber > endPeriodNumber) {
                getModel().setValue("endperiod", startPeriod.getPkValue());
            }
        }
    }

    /**
     * 仓库改变清空仓位
     */
    private void warehouseChanged() {
        // Location choices depend on the chosen warehouses (see beforeF7Select4Location), so any
        // warehouse change clears them.
        getModel().setValue("mullocation", null);
    }

    /**
     * 库存组织改变清空仓库
     */
    private void storageOrgChanged() {
        // Warehouses are filtered by storage organisation, so they are cleared whenever it
        // changes.
        this.getModel().setValue("mulwarehouse", null);
    }

    /**
     * 成本账簿改变
     */
    private void costAccountChanged() {
        // Clears calculation range and all three owner fields, then derives the local currency and
        // the period range from the new accounts. With no account left, the currency and both
        // periods are cleared as well.
        DynamicObjectCollection costaccounts = (DynamicObjectCollection) getModel().getDataEntity(true).getDynamicObjectCollection("mulcostaccount");
        this.getModel().setValue("mulcalrange", null);
        this.getModel().setValue("mulowner", null);
        this.getModel().setValue("mulsupplierownerfrom", null);
        this.getModel().setValue("mulcustomerownerfrom", null);
        if (costaccounts == null || costaccounts.size() == 0) {
            getModel().setValue("localcurrency", null);
            //取消成本账簿，期间也要取消
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
            return;
        }
        //根据核算政策设置本位币
        Set<Object> calpolicyIdSet = new HashSet<>();
        Set<Long> costaccountIdSet = new HashSet<>();
        for (DynamicObject costaccount : costaccounts) {
            // Each account's calculation policy is collected for the currency lookup. Only the
            // first row the policy query returns sets localcurrency.
            calpolicyIdSet.add(costaccount.getDynamicObject("fbasedataid").getDynamicObject("calpolicy").getPkValue());
            costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
        }
        String fields2 = "id,currency";
        QFilter f3 = new QFilter("id", "in", calpolicyIdSet);
        DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", fields2, new QFilter[]{f3});
        this.getModel().setValue("localcurrency", coll.get(0).get("currency"));
        //根据成本账簿设置期间
        Map<Long, DynamicObject> periods = PeriodHelper.getCurrentPeriods(costaccountIdSet);
        Set<Long> periodIds = new HashSet<Long>();
        for (Long costAccountId : costaccountIdSet) {
            DynamicObject period = (DynamicObject) periods.get(costAccountId);
            if (period != null) {
                periodIds.add(period.getLong("id"));
            }
        }
        if(periodIds.isEmpty()){
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
            return;
        }
        // The start period becomes the smallest and the end period the largest id among the
        // accounts' current periods.
        Long maxid = Collections.max(periodIds);
        Long minid = Collections.min(periodIds);
        this.getModel().setValue("startperiod", periodIds.size() == 0 ? null : minid);
        this.getModel().setValue("endperiod", periodIds.size() == 0 ? null : maxid);
    }

    /**
     * Validates the panel before each query; every failure shows a tip and returns false, and an
     * empty showkeycols returns false without a tip. On success a fully built
     * StockGatherSumReportParam is stored in the query's custom parameters before the base check
     * runs.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection calOrgList = dataEntity.getDynamicObjectCollection("mulcalorg");
        DynamicObjectCollection costaccountList = dataEntity.getDynamicObjectCollection("mulcostaccount");
        DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
        DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");

        // 核算组织、成本账簿、开始、结束期间必录
        if (calOrgList == null || calOrgList.size() == 0 || costaccountList == null || costaccountList.size() == 0 || startPeriod == null || endPeriod == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("请检查必录项。", "StockGatherRptFormPlugin_0", "fi-cal-report", new Object[0]));
            return false;
        }
        String colsStr = (String) getModel().getValue("showkeycols");// 分组
        if (StringUtils.isEmpty(colsStr)) {
            return false;
        }

        Set<Long> costaccountIdSet = new HashSet<>();
        for (DynamicObject costaccount : costaccountList) {
            costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
        }

        Set<Object> calpolicyPeriodtype = new HashSet<>(16);
        Set<Object> calAccountcostTypes = new HashSet<>(16);
        //成本账簿期间类型必须一致
        DynamicObjectCollection costAccountInfoS = QueryServiceHelper.query("cal_bd_costaccount",
                "calpolicy.periodtype,calpolicy.currency,calpolicy.currency.amtprecision,calpolicy.calbycostelement,accountcosttype",
                new QFilter[]{new QFilter("id", "in", costaccountIdSet)});
        Long defaultCurrency = 0L;
        // Maps each amount precision to a currency having it, and the default currency is the one
        // with the highest precision. Example: currencies with precision 2 and 4 give the 4-place
        // currency. For equal precisions, the currency of the last row read wins.
        Map<Integer, Long> currencyAmtprecisionMap = new HashMap<>(16);
        Set<Integer> amtprecisionSet = new HashSet<>(16);
        Set<Boolean> uncalbycostelementSet = new HashSet<>(16);
        for (DynamicObject calpolicy : costAccountInfoS) {
            calpolicyPeriodtype.add(calpolicy.get("calpolicy.periodtype"));
            Long currencyId = calpolicy.getLong("calpolicy.currency");
            int amtprecision = calpolicy.getInt("calpolicy.currency.amtprecision");
            amtprecisionSet.add(amtprecision);
            currencyAmtprecisionMap.put(amtprecision, currencyId);
            boolean calbycostelement = calpolicy.getBoolean("calpolicy.calbycostelement");
            // Only false values are added, so a non-empty set means at least one account does not
            // calculate by cost element, which blocks showdetail.
            if(!calbycostelement) {
                uncalbycostelementSet.add(calbycostelement);
            }
            calAccountcostTypes.add(calpolicy.get("accountcosttype"));
        }

        boolean showdetail = dataEntity.getBoolean("showdetail");// 按分录属性结转明细
        if(showdetail && !uncalbycostelementSet.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("存在非分项的账簿，不允许开启按分项结转明细查看。", "StockGatherRptFormPlugin_12", "fi-cal-report", new Object[0]));
            return false;
        }

        if(!amtprecisionSet.isEmpty()) {
            int maxAmtprecision = Collections.max(amtprecisionSet);
            defaultCurrency = currencyAmtprecisionMap.get(maxAmtprecision);
        }
        // All accounts must share one period type and one account cost type; the builder computes
        // the period list from the first account's period type alone.
        if (calpolicyPeriodtype.size() > 1) {
            // 所选的期间类型不一致，不能同时选择。
            this.getView().showTipNotification(ResManager
                    .loadKDString("所选的期间类型不一致，不能同时选择。", "StockGatherRptFormPlugin_9", "fi-cal-report", new Object[0]));
            return false;
        }

        // 账簿类型必须一致
        if(calAccountcostTypes.size() > 1) {
            // 一次查询仅支持选择同一类型的成本账簿。
            this.getView().showTipNotification(ResManager
                    .loadKDString("一次查询仅支持选择同一类型的成本账簿。", "StockGatherRptFormPlugin_13", "fi-cal-report", new Object[0]));
            return false;
        }

        // Uses the same year*100 + number ordering as the period change handlers; an equal start
        // and end is accepted.
        int startPeriodNumber = startPeriod.getInt("periodyear") * 100 + startPeriod.getInt("periodnumber");
        int endPeriodNumber = (endPeriod.getInt("periodyear") * 100 + endPeriod.getInt("periodnumber"));
        if (endPeriodNumber < startPeriodNumber) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("结束期间必须大于等于开始期间。", "StockGatherRptFormPlugin_1", "fi-cal-report", new Object[0]));
            return false;
        }

        boolean showtotalflag = dataEntity.getBoolean("calshowtotal");// 流动汇总表
        boolean onlyshowsumrow = dataEntity.getBoolean("onlyshowsumrow");// 仅显示汇总行
        boolean topsumrow = dataEntity.getBoolean("topsumrow");// 汇总行置顶
        // The flow summary, sum-rows-only and sum-row-on-top options need a summary basis. If
        // sumkeycols holds no non-empty token and the grouping is not material-group-only, the
        // string ",material," is set both in the model and in the filter already attached to this
        // query.
        if (showtotalflag || onlyshowsumrow || topsumrow) {
            boolean noSumCols = true;
            String sumColsStr = (String) getModel().getValue("sumkeycols");// 汇总依据
            if (!StringUtils.isEmpty(sumColsStr)) {
                String[] sumColsStrs = sumColsStr.split(",");
                for (String sumCol : sumColsStrs) {
                    if(!StringUtils.isEmpty(sumCol)) {
                        noSumCols = false;
                        break;
                    }
                }
            }
            if (noSumCols && !this.hasMaterialGroupOtherFlag()) {//没有汇总依据  and  分组不含物料分组
                FilterInfo filter = queryParam.getFilter();
                this.getModel().setValue("sumkeycols", ",material,");
                filter.getFilterItem("sumkeycols").setValue(",material,");
            }
        }

        // The param is built only after validation, so the builder can rely on chosen accounts,
        // both periods and a single period type. The grid header filters are turned into balance
        // filters by BplatReportUtil and stored together with the default currency.
        StockGatherSumReportParam  stockGatherSumReportParam = buildStockGatherSumReportParam(dataEntity, costAccountInfoS, queryParam);
        // 表头过滤条件
        List<QFilter> headFilters = queryParam.getFilter().getHeadFilters();
        List<QFilter> balanceHeadFilters = BplatReportUtil.getBalanceHeadFilters(headFilters);
        stockGatherSumReportParam.setBalanceHeadFilters(balanceHeadFilters);
        stockGatherSumReportParam.setDefaultCurrency(defaultCurrency);
        // Stored under the class name; resetDataCount looks it up with the same key.
        this.getQueryParam().getCustomParam().put(StockGatherSumReportParam.class.getName(), stockGatherSumReportParam);
        return super.verifyQuery(queryParam);
    }

    /**
     * Copies panel values into a new StockGatherSumReportParam, resolving ids, dates and derived
     * sets along the way. Most values come from the passed data entity, but showkeycols,
     * mulnojoinsumrange and mulcalorg are read from the model.
     */
    private StockGatherSumReportParam buildStockGatherSumReportParam(DynamicObject dataEntity,
            DynamicObjectCollection costAccountInfoS, ReportQueryParam queryParam) {

        StockGatherSumReportParam  stockGatherSumReportParam = new StockGatherSumReportParam ();

        Set<Long> costaccountIdSet = new HashSet<>();
        DynamicObjectCollection costaccounts = (DynamicObjectCollection) dataEntity
                .getDynamicObjectCollection("mulcostaccount");
        for (DynamicObject costaccount : costaccounts) {
            costaccountIdSet.add(costaccount.getDynamicObject("fbasedataid").getLong("id"));
        }
        //1、成本账簿启用期间
        Map<Long, DynamicObject> costAccountStartPeriodMap = PeriodHelper.getStartPeriods(costaccountIdSet);
        stockGatherSumReportParam.setCostAccountStartPeriodMap(costAccountStartPeriodMap);

        stockGatherSumReportParam.setCostaccountIdSet(costaccountIdSet);
        //2、查询开始期间
        DynamicObject startperiod = dataEntity.getDynamicObject("startperiod");
        stockGatherSumReportParam.setStartPeriod(startperiod);
        //3、查询结束期间
        DynamicObject endperiod = dataEntity.getDynamicObject("endperiod");
        stockGatherSumReportParam.setEndPeriod(endperiod);
        //4、查询结束期间-结束日期
        Date filter_endDate = endperiod.getDate("enddate");
        stockGatherSumReportParam.setFilter_endDate(filter_endDate);
        //5、查询开始期间-开始日期
        Date filter_startDate = startperiod.getDate("begindate");
        stockGatherSumReportParam.setFilter_startDate(filter_startDate);
        // 查询结束期间-开始日期
        Date filter_endStartDate = endperiod.getDate("begindate");
        stockGatherSumReportParam.setFilter_endStartDate(filter_endStartDate);
        boolean isNewGoupModel = AcctGroupModelHelper.isNewGroupModel();//新分组模型
        stockGatherSumReportParam.setNewGoupModel(isNewGoupModel);
        //6、查询开始期间期间类型
        QFilter q = new QFilter("periodtype", "=", ((DynamicObject) costAccountInfoS.get(0)).get("calpolicy.periodtype"));
        q.and(new QFilter("isadjustperiod", "=", false));
        q.and("id", ">=", startperiod.getLong("id"));
        q.and("id", "<=", endperiod.getLong("id"));

        List<Integer> periodNumberList = new ArrayList<>(16);
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", "id,periodyear,periodnumber",
                new QFilter[]{q}, "periodyear asc,periodnumber asc");//查询结束期间也可能是调整期间，需要去掉
        for (DynamicObject info : coll) {
            int periodNumber = info.getInt("periodyear") * 100 + info.getInt("periodnumber");
            periodNumberList.add(periodNumber);
        }
        Integer startPeriodNumber = null;
        Integer endPeriodNumber = null;
        if (!periodNumberList.isEmpty()) {
            startPeriodNumber = Collections.min(periodNumberList);
            endPeriodNumber = Collections.max(periodNumberList);
        } else {
            startPeriodNumber = (startperiod.getInt("periodyear") * 100 + startperiod.getInt("periodnumber"));
            endPeriodNumber = (endperiod.getInt("periodyear") * 100 + endperiod.getInt("periodnumber"));
        }

        stockGatherSumReportParam.setStartPeriodNumber(startPeriodNumber);
        stockGatherSumReportParam.setEndPeriodNumber(endPeriodNumber);
        stockGatherSumReportParam.setPeriodNumberList(periodNumberList);
        //7、按期间汇总
        boolean isGroupByPeriod = dataEntity.getBoolean("groupbyperiod");// 按期间汇总
        stockGatherSumReportParam.setGroupByPeriod(isGroupByPeriod);
        //8、不显示收发都为0的记录
        boolean noShowZeroInOut = dataEntity.getBoolean("noshowzeroinout");// 不显示收发都为0的记录
        stockGatherSumReportParam.setNoShowZeroInOut(noShowZeroInOut);
        //9、显示期初、期末都为0的记录
        boolean showAllZero = dataEntity.getBoolean("showallzero");// 显示期初、期末都为0的记录
        stockGatherSumReportParam.setShowAllZero(showAllZero);
        //10、仅显示汇总行
        boolean onlyshowsumrow = dataEntity.getBoolean("onlyshowsumrow");// 仅显示汇总行
        stockGatherSumReportParam.setOnlyShowSumRow(onlyshowsumrow);

        boolean topsumrow = dataEntity.getBoolean("topsumrow");// 汇总行置顶
        stockGatherSumReportParam.setTopSumRow(topsumrow);
        //11、本位币
        Long currencyId = ((DynamicObject) dataEntity.getDynamicObject("localcurrency")).getLong("id");
        stockGatherSumReportParam.setCurrencyId(currencyId);
        //12、货主类型
        DynamicObjectCollection filter_ownerFrom = null;
        // ownertypehead selects which owner collection is passed: organisation, supplier or
        // customer owners. An empty or other type leaves ownerFrom null.
        String filter_ownertype = dataEntity.getString("ownertypehead");
        stockGatherSumReportParam.setOwnertype(filter_ownertype);
        if (StringUtils.isNotEmpty(filter_ownertype)) {
            if ("bos_org".equals(filter_ownertype)) {
                filter_ownerFrom = dataEntity.getDynamicObjectCollection("mulowner");
            } else if ("bd_supplier".equals(filter_ownertype)) {
                filter_ownerFrom = dataEntity.getDynamicObjectCollection("mulsupplierownerfrom");
            } else if ("bd_customer".equals(filter_ownertype)) {
                filter_ownerFrom = dataEntity.getDynamicObjectCollection("mulcustomerownerfrom");
            }
        }
        stockGatherSumReportParam.setOwnerFrom(filter_ownerFrom);
        //13、核算范围
        DynamicObjectCollection filter_mulcalrange =
                dataEntity.getDynamicObjectCollection("mulcalrange");
        stockGatherSumReportParam.setMulcalrange(filter_mulcalrange);
        //14、库存组织
        DynamicObjectCollection filter_storageOrg =
                dataEntity.getDynamicObjectCollection("mulstorageorg");
        stockGatherSumReportParam.setStorageOrg(filter_storageOrg);
        //15、仓库
        DynamicObjectCollection filter_warehouse =
                dataEntity.getDynamicObjectCollection("mulwarehouse");
        stockGatherSumReportParam.setWarehouse(filter_warehouse);
        //16、仓位
        DynamicObjectCollection filter_location =
                dataEntity.getDynamicObjectCollection("mullocation");
        stockGatherSumReportParam.setLocation(filter_location);
        //17、物料
        DynamicObjectCollection filter_materialFrom =
                dataEntity.getDynamicObjectCollection("mulmaterial");
        stockGatherSumReportParam.setMaterialFrom(filter_materialFrom);
        //18、物料至
        DynamicObject filter_materialTo = dataEntity.getDynamicObject("materialto");
        stockGatherSumReportParam.setMaterialTo(filter_materialTo);
        //19、数量显示条件
        String qtyShowCondition = dataEntity.getString("qtyshowcondition");// 显示条件
        stockGatherSumReportParam.setQtyShowCondition(qtyShowCondition);
        //20、金额显示条件
        String amountShowCondition = dataEntity.getString("amountshowcondition");// 显示条件
        stockGatherSumReportParam.setAmountShowCondition(amountShowCondition);
        //21、账存类型
        String filter_mulaccounttype = dataEntity.getString("mulaccounttype");
        stockGatherSumReportParam.setMulaccounttype(filter_mulaccounttype);
        //22、物料分组标准
        DynamicObject materialgroupstandard = dataEntity.getDynamicObject("materialgroupstandard");
        stockGatherSumReportParam.setMaterialgroupstandard(materialgroupstandard);
        //23、物料分组
        DynamicObjectCollection mulmaterialgroup = dataEntity.getDynamicObjectCollection("mulmaterialgroup");
        stockGatherSumReportParam.setMulmaterialgroup(mulmaterialgroup);
        //24、仓库分组
        DynamicObjectCollection mulwarehsgroup = dataEntity.getDynamicObjectCollection("mulwarehsgroup");
        stockGatherSumReportParam.setMulwarehsgroup(mulwarehsgroup);
        //25、物料分类
        DynamicObjectCollection mulmatcategory = dataEntity.getDynamicObjectCollection("mulmatcategory");
        stockGatherSumReportParam.setMatcategory(mulmatcategory);
        //26、只查询选择分组为空的
        boolean onlyqueryemptygroup = dataEntity.getBoolean("onlyqueryemptygroup");
        stockGatherSumReportParam.setOnlyqueryemptygroup(onlyqueryemptygroup);
        //27、分组没有物料分组标记
        boolean notShowMaterialGroup = materialgroupstandard == null && (mulmaterialgroup == null || mulmaterialgroup.size() < 1);
        stockGatherSumReportParam.setNotShowMaterialGroup(notShowMaterialGroup);
        //28、层次
        int hierarchylevel = dataEntity.getInt("level");
        stockGatherSumReportParam.setHierarchylevel(hierarchylevel);
        //29、分组
        String colsStr = (String) getModel().getValue("showkeycols");// 分组
        // Each non-empty grouping key is resolved to its property on cal_stock_std_col_repo.
        // Grouping by owner also adds ownertype, so the owner's type is queried alongside it.
        // verifyQuery has already rejected an empty showkeycols before this runs.
        String[] showKeyCols = colsStr.split(",");
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_stock_std_col_repo");
        Map<String, IDataEntityProperty> dataEntityPropertyMap = new HashMap<>();
        for (String showKeyCol : showKeyCols) {
            if (StringUtils.isEmpty(showKeyCol)) {
                continue;
            }
            IDataEntityProperty property = entityType.findProperty(showKeyCol);
            dataEntityPropertyMap.put(showKeyCol, property);
            if ("owner".equals(showKeyCol)) {// 货主才分组，组织类型一起查询出来
                dataEntityPropertyMap.put("ownertype", entityType.findProperty("ownertype"));
            }
        }
        boolean showdetail = dataEntity.getBoolean("showdetail");// 按分录属性结转明细
        stockGatherSumReportParam.setColsStr(colsStr);
        stockGatherSumReportParam.setDataEntityPropertyMap(dataEntityPropertyMap);

        stockGatherSumReportParam.setNewBalanceFlag(isNewBalance);

        // 使用组织集合
        DynamicObjectCollection calOrgList = (DynamicObjectCollection) this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("mulcalorg");
        // The organisation id set is only set when at least one mulcalorg is chosen; verifyQuery
        // guarantees that for normal queries.
        if ((calOrgList != null) && (calOrgList.size() > 0)) {
            Set<Long> calOrgIds = new HashSet<>();
            for (DynamicObject calOrg : calOrgList) {
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            stockGatherSumReportParam.setCalorgIdSet(calOrgIds);
        }

        // 流动汇总表
        boolean showtotalflag = dataEntity.getBoolean("calshowtotal");
        stockGatherSumReportParam.setShowtotalflag(showtotalflag);

        // 不参与汇总范围
        String mulnojoinsumrange = (String) getModel().getValue("mulnojoinsumrange");
        stockGatherSumReportParam.setMulnojoinsumrange(mulnojoinsumrange);

        // 不参与汇总业务类型
        Set<Long> mulnosumbiztypeIdSet = new HashSet<>();
        Set<Long> mulsaleoutnosumbiztypeIdSet = new HashSet<>();
        DynamicObjectCollection mulnosumbiztypes = dataEntity.getDynamicObjectCollection("mulnosumbiztype");
        // Chosen business types go into the no-sum set, and those whose number is 230 or 2301 also
        // go into mulsaleoutnosumbiztypeIdSet. With none chosen, BplatReportUtil supplies the full
        // set for the current range, and the second set stays empty.
        if (null != mulnosumbiztypes && !mulnosumbiztypes.isEmpty()) {
            for (DynamicObject mulnosumbiztype : mulnosumbiztypes) {
                mulnosumbiztypeIdSet.add(mulnosumbiztype.getDynamicObject("fbasedataid").getLong("id"));
                String number = mulnosumbiztype.getDynamicObject("fbasedataid").getString("number");
                if ("230".equals(number) || "2301".equals(number)) {
                    mulsaleoutnosumbiztypeIdSet.add(mulnosumbiztype.getDynamicObject("fbasedataid").getLong("id"));
                }
            }
        } else {
            mulnosumbiztypeIdSet = BplatReportUtil.getAllMulNosumBiztypes(mulnosumbiztypeIdSet, mulnojoinsumrange);
        }
        stockGatherSumReportParam.setMulnosumbiztypeIdSet(mulnosumbiztypeIdSet);
        stockGatherSumReportParam.setMulsaleoutnosumbiztypeIdSet(mulsaleoutnosumbiztypeIdSet);
        Set<String> mulbizbillstrSet = new HashSet<>();
        // The bill string set is filled in place by BplatReportUtil from the range string.
        BplatReportUtil.setMulNoSumBiztypeSet(mulnojoinsumrange, mulbizbillstrSet);
        stockGatherSumReportParam.setMulbizbillstrSet(mulbizbillstrSet);

        boolean mulbeginconoutnoindata = dataEntity.getBoolean("mulbeginconoutnoindata");
        stockGatherSumReportParam.setMulbeginconoutnoindata(mulbeginconoutnoindata);

        // Auxiliary property ids come from the auxiliary entry rows through CalAuxptyFilterHelper.
        List<Object> auxptyIds = CalAuxptyFilterHelper.getAuxptyIds(this.getView().getModel());
        stockGatherSumReportParam.setAuxptyIds(auxptyIds);

        boolean noShowZero = dataEntity.getBoolean("noshowzero");// 不显示期初期末数量金额都为0的存货
        stockGatherSumReportParam.setNoShowZero(noShowZero);
        stockGatherSumReportParam.setShowdetail(showdetail);

        DynamicObjectCollection costsubelements = dataEntity
                .getDynamicObjectCollection("mulsubelementfilter");// 查询过滤:成本要素分录
        Set<Long> costsubelementSet = new HashSet<>(16);
        // The chosen cost sub-elements are reduced to their ids; the set is empty when nothing is
        // chosen.
        for(DynamicObject costsubelement :costsubelements) {
            costsubelementSet.add(costsubelement.getDynamicObject("fbasedataid").getLong("id"));
        }
        stockGatherSumReportParam.setCostsubelementSet(costsubelementSet);

        // 查询账簿启用期间
        Map<Long, Integer> costaccountIdSysMap = new HashMap<>(16);
        // For each account, the start period recorded in cal_sysctrlentity is encoded as year*100
        // + number. Rows are ordered by start period, so an account with several entries keeps the
        // last one read.
        if(!costaccountIdSet.isEmpty()) {
            QFilter filter3 = new QFilter("entry.costaccount.id", // 账簿
                    "in", costaccountIdSet);
            String fields =
                    "entry.costaccount.id as costaccountId,entry.startperiod.periodyear as periodyear,entry.startperiod.periodnumber as periodnumber";
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_sysctrlentity", fields,
                    new QFilter[] {filter3}, "entry.startperiod");
            for (Row row : dataSet) {
                Long costaccountId = row.getLong("costaccountId");
                int periodNumber = row.getInteger("periodyear") * 100 + row.getInteger("periodnumber");
                costaccountIdSysMap.put(costaccountId, periodNumber);
            }
        }

        // 利润中心
        DynamicObjectCollection mulprofitcenter =
                dataEntity.getDynamicObjectCollection("mulprofitcenter");
        stockGatherSumReportParam.setProfitcenter(mulprofitcenter);

        DynamicObjectCollection mulprofitcentergroup =
                dataEntity.getDynamicObjectCollection("mulprofitcentergroup");
        stockGatherSumReportParam.setMulprofitcentergroup(mulprofitcentergroup);

        stockGatherSumReportParam.setCostaccountIdSysMap(costaccountIdSysMap);

        return stockGatherSumReportParam;
    }

    /**
     * 通过年份、月份获取会计期间
     */
    public DynamicObject getPeriodByYearMonth(long costAccountID, String selectField, int year, int month) {
        // Finds the bd_period with the given year and number under the period type of the
        // account's calculation policy. A null selectField selects id, name, number and both
        // dates. The drill-down calls this to turn a row's encoded period back into a period
        // object.
        QFilter filter = new QFilter("id", "=", costAccountID);
        String fields = "calpolicy,calpolicy.periodtype";
        DynamicObject value = QueryServiceHelper.queryOne("cal_bd_costaccount", fields, new QFilter[]{filter});
        if (selectField == null) {
            selectField = "id,name,number,beginDate,enddate";
        }
        QFilter f2 = new QFilter("periodyear", "=", year);
        QFilter f3 = new QFilter("periodnumber", "=", month);
        QFilter f4 = new QFilter("periodtype", "=", value.getLong("calpolicy.periodtype"));
        DynamicObject period = BusinessDataServiceHelper.loadSingle("bd_period", selectField, new QFilter[]{f2, f3, f4});
        return period;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills defaults on a new panel: the organisation derived from the user's current
        // organisation, and that organisation's cost account. costAccountChanged is then called
        // directly to derive currency and periods. A null or 0 organisation leaves both empty.
        // Owner visibility, filter grid columns, grouping, summary basis and auxiliary entry state
        // are set up afterwards.
        super.afterCreateNewData(e);
        Long userId = UserServiceHelper.getCurrentUserId();
        Long userOrgId = RequestContext.get().getOrgId();
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_stock_gather_newrpt");
        if (calOrgId == null || calOrgId == 0L) {
            // 用户登录的组织没有核算组织
        } else {
            Long[] ids = new Long[]{calOrgId};
            this.getModel().setValue("mulcalorg", ids);
            DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrgId);
            if (costAccount != null) {
                this.getModel().setValue("mulcostaccount", new Long[]{costAccount.getLong("id")});
                this.costAccountChanged();
            }
        }
        // 设置货主相关字段可见性
        ReportUtil.setOwnerVisible(this.getModel(), this.getView(), "mulcalorg");
        // Order matters: changedShowKeyCols may rewrite showkeycols, and setSumKeyCol builds the
        // summary basis choices from its result.
        this.resetFilterGrid();
        // 校正分组并刷新汇总依据可选项
        this.changedShowKeyCols();
        this.setSumKeyCol();
        CalAuxptyFilterHelper.setAuxEntryEnable(this.getView().getModel(), this.getView());
        // 控制按分录属性结转明细
        boolean showdetail = (boolean) getModel().getValue("showdetail");
        if(showdetail) {
            this.getView().setEnable(Boolean.TRUE, "mulsubelementfilter");
        } else {
            this.getView().setEnable(Boolean.FALSE, "mulsubelementfilter");
            getModel().setValue("mulsubelementfilter", null);
        }
        // Runs after the showdetail toggle, so the display options can disable mulsubelementfilter
        // again even when showdetail is on.
        this.setMulSubelementFilter();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // After data binding the grouping is normalised again, and the business type field is
        // enabled only while a range is set.
        this.changedShowKeyCols();// 分组
        /**
         * 不参与汇总范围设置
         */
        String mulnojoinsumrangeStr = (String) getModel().getValue("mulnojoinsumrange");
        if (StringUtils.isEmpty(mulnojoinsumrangeStr)) {
            getView().setEnable(Boolean.FALSE, "mulnosumbiztype");
        } else {
            getView().setEnable(Boolean.TRUE, "mulnosumbiztype");
        }

        boolean mulbeginconoutnoindata = (boolean) getModel().getValue("mulbeginconoutnoindata");
        // Unlike the change handler, this resets the grouping to exactly calorg, costaccount and
        // material, dropping group, materialcategory and storageorgunit as well.
        if (StringUtils.isNotEmpty(mulnojoinsumrangeStr) && mulbeginconoutnoindata &&
                (mulnojoinsumrangeStr.contains("A") || mulnojoinsumrangeStr.contains("B"))) {
            String colsStr = "calorg,costaccount,material";
            getModel().setValue("showkeycols", colsStr);
        }

        // 控制按分录属性结转明细
        boolean showdetail = (boolean) getModel().getValue("showdetail");
        if(showdetail) {
            this.getView().setEnable(Boolean.TRUE, "mulsubelementfilter");
        } else {
            this.getView().setEnable(Boolean.FALSE, "mulsubelementfilter");
            getModel().setValue("mulsubelementfilter", null);
        }
        this.setMulSubelementFilter();
    }

    /**
     * Rebuilds the summary basis combo from the grouping columns. It skips keys that are empty,
     * that are not properties of cal_stock_std_col_repo, and costaccount, calorg and ownertype.
     * material gets a localized label and the rest use the property display name. If nothing
     * qualifies, the existing items stay. Example: "calorg,costaccount,material,warehouse," yields
     * material and warehouse, if warehouse is such a property.
     */
    private void setSumKeyCol() {
        String colsStr = (String) getModel().getValue("showkeycols");// 分组
        List<ComboItem> propertyItems = new ArrayList<>(16);
        if (!StringUtils.isEmpty(colsStr)) {
            String[] colsStrs = colsStr.split(",");
            DataEntityPropertyCollection properties =
                    EntityMetadataCache.getDataEntityType("cal_stock_std_col_repo").getProperties();
            for (String col : colsStrs) {
                if (col.isEmpty()) {
                    continue;
                }
                if (!properties.containsKey(col)) {
                    continue;
                }

                if (("costaccount".equals(col)) || ("calorg".equals(col)) || ("ownertype".equals(col))) {
                    continue;
                }
                ComboItem item = null;
                if ("material".equals(col)) {
                    item = new ComboItem(new LocaleString(
                            ResManager.loadKDString("物料", "StockGatherReportBplatForm_11", "fi-cal-report", new Object[0])),
                            col);
                } else {
                    item = new ComboItem(((IDataEntityProperty) properties.get(col)).getDisplayName(), col);
                }
                propertyItems.add(item);
            }
        }
        if (propertyItems.size() > 0) {
            ComboEdit sumkeycols = (ComboEdit) this.getControl("sumkeycols");
            sumkeycols.setComboItems(propertyItems);
        }
    }

    /**
     * Turns on header filtering for the columns in HEAD_FIELD_LIST, the material, model number and
     * cost element columns; other columns keep the base class settings.
     */
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        for (SortAndFilterEvent event : allColumns) {
            String columnName = event.getColumnName();
            if (HEAD_FIELD_LIST.contains(columnName)) {
                event.setFilter(true);
            }
        }
    }

    /**
     * 重置漏斗过滤条件
     */
    private void resetFilterGrid() {
        // 取得所有过滤字段
        FilterGrid filterGrid = (FilterGrid) getView().getControl("commonfs");
        // Keeps only the funnel filter columns that pass both exclusion checks and writes the
        // shortened list back to the commonfs grid.
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
        String fieldName = null;
        for (Map<String, Object> info : filterColumns) {
            fieldName = (String) info.get("fieldName");
            if (this.filterGrid(fieldName) && this.filterGridForDetail(fieldName)) {
                cols.add(info);
            }
        }
        filterGrid.setFilterColumns(cols);
    }

    /**
     * 漏斗过滤中需去掉的物料、物料分类相关字段。
     */
    private boolean filterGridForDetail(String fieldName) {
        // Excludes fields by full name, the listed material and material category sub-fields;
        // returns true when the field may stay.
        Set<String> set = new HashSet<>();
        set.add("material.isuseauxpty");
        set.add("material.enablelot");
        set.add("material.group.fullname");
        set.add("material.group.longnumber");
        set.add("material.group.name");
        set.add("material.group.number");
        set.add("material.modelnum");
        set.add("materialcategory.number");
        set.add("materialcategory.longnumber");
        set.add("materialcategory.name");
        return !set.contains(fieldName);
    }

    /**
     * 漏斗过滤中需去掉的分组字段。
     */
    private boolean filterGrid(String fieldName) {
        // Excludes a field when the part before its first dot is in the set, so "warehouse" and
        // "warehouse.number" are both removed; returns false for such fields.
        String[] split = fieldName.split("\\.");
        Set<String> removedPros = new HashSet<>(16);
        removedPros.add("costaccount");
        removedPros.add("calorg");
        removedPros.add("owner");
        removedPros.add("ownertype");
        removedPros.add("storageorgunit");
        removedPros.add("warehouse");
        removedPros.add("location");
        removedPros.add("year");
        removedPros.add("month");
        removedPros.add("period");
        removedPros.add("endperiod");

        removedPros.add("baseunit");
        removedPros.add("currency");
        removedPros.add("qtyprecision");
        removedPros.add("calrange");
        removedPros.add("accounttype");
        removedPros.add("periodnumber");

        removedPros.add("group");
        removedPros.add("assist");
        removedPros.add("warehsgroup");
        removedPros.add("materialcategory");
        removedPros.add("tracknumber.description");
        removedPros.add("entryid");
        removedPros.add("mversion");
        removedPros.add("costelement");
        removedPros.add("costelementnum");
        removedPros.add("costsubelement");
        removedPros.add("costsubelementnum");
        //利润中心
        removedPros.add("profitcenter");
        if (removedPros.contains(split[0]))
            return false;
        return true;
    }

    /**
     * Opens the detail report for the clicked row. The current query filter is cloned and pinned
     * to the row's grouping values, material, cost account, organisation and period. Grouping
     * values the panel cannot express are passed as funnel condition rows inside a
     * StockDetailRptParam.
     */
    private void hyperLinkMaterialNameClick(HyperLinkClickEvent evt) {
        // 点击物料列，按当前行的分组值跳转至明细报表
        ReportQueryParam queryParam = new ReportQueryParam();
        FilterInfo filter = getView().getQueryParam().getFilter().clone();
        DynamicObject row = (DynamicObject) evt.getRowData();
        // 分组
        String colsStr = (String) getModel().getValue("showkeycols");
        String[] showKeyCols = colsStr.split(",");
        Set<String> showKeyColsSet = new HashSet<>(16);
        for (String showKeyCol : showKeyCols) {
            if (StringUtils.isEmpty(showKeyCol)) {
                continue;
            }
            showKeyColsSet.add(showKeyCol);
        }
        // The row's owner goes into the owner field matching its ownertype, and ownertypehead is
        // set to that type. Storage organisation, warehouse group, warehouse, location, category
        // and profit centre follow only when they are grouping columns.
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "owner")) {
            String ownerType = row.getString("ownertype");
            DynamicObject info = row.getDynamicObject("owner");
            if ("bos_org".equals(ownerType)) {
                filter.getFilterItem("mulowner").setValue(info);
            } else if ("bd_supplier".equals(ownerType)) {
                filter.getFilterItem("mulsupplierownerfrom").setValue(info);
            } else if ("bd_customer".equals(ownerType)) {
                filter.getFilterItem("mulcustomerownerfrom").setValue(info);
            }
            filter.getFilterItem("ownertypehead").setValue(ownerType);
        }
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "storageorgunit")) {
            filter.getFilterItem("mulstorageorg").setValue(row.getDynamicObject("storageorgunit"));
        }
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "warehsgroup")) {
            DynamicObject warehsgroup = row.getDynamicObject("warehsgroup");
            // A row without a warehouse group sets onlyqueryemptygroup instead of filtering on a
            // group.
            if(warehsgroup == null){
                filter.addFilterItem("onlyqueryemptygroup", true);
            }else{
                filter.getFilterItem("mulwarehsgroup").setValue(warehsgroup);
            }
        }
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "warehouse")) {
            filter.getFilterItem("mulwarehouse").setValue(row.getDynamicObject("warehouse"));
        }
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "location")) {
            // Location is set only when the row's location string is non-blank; otherwise the
            // cloned filter keeps its value.
            if (row.getString("location") != null && StringUtils.isNotEmpty(row.getString("location").trim())) {
                filter.getFilterItem("mullocation").setValue(row.getDynamicObject("location"));
            }
        }
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "materialcategory")) {
            filter.getFilterItem("mulmatcategory").setValue(row.getDynamicObject("materialcategory"));
        }

        //利润中心
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "profitcenter")) {
            filter.getFilterItem("mulprofitcenter").setValue(row.getDynamicObject("profitcenter"));
        }

        // 物料
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("bd_material");
        // The material is passed as a new bd_material object holding only the id. It is used both
        // as the single-item mulmaterial list and as materialto, so the range covers exactly one
        // material.
        info.set("id", row.getDynamicObject("material").get("id"));
        DynamicObjectCollection coll = new DynamicObjectCollection();
        coll.add(info);
        filter.getFilterItem("mulmaterial").setValue(coll);
        filter.getFilterItem("materialto").setValue(info);

        // Display options that would hide rows are cleared and ordertype A is added. Summary-only
        // items such as sumkeycols, showkeycols and calshowtotal are removed from the clone.
        filter.addFilterItem("ordertype", "A");
        filter.getFilterItem("qtyshowcondition").setValue(null);
        filter.getFilterItem("amountshowcondition").setValue(null);
        filter.getFilterItem("noshowzeroinout").setValue(Boolean.FALSE);
        filter.getFilterItem("onlyshowsumrow").setValue(Boolean.FALSE);
        filter.getFilterItem("topsumrow").setValue(Boolean.FALSE);
        filter.getFilterItems().remove(filter.getFilterItem("mulgrouptype"));
        filter.getFilterItems().remove(filter.getFilterItem("groupbyperiod"));
        filter.getFilterItems().remove(filter.getFilterItem("sumkeycols"));
        filter.getFilterItems().remove(filter.getFilterItem("showkeycols"));
        filter.getFilterItems().remove(filter.getFilterItem("calshowtotal"));
        filter.getFilterItems().remove(filter.getFilterItem("showqtycols"));
        filter.getFilterItems().remove(filter.getFilterItem("showtotalqty"));

        // 成本账簿
        DynamicObject costaccount = BusinessDataServiceHelper.newDynamicObject("cal_bd_costaccount");
        costaccount.set("id", row.getDynamicObject("costaccount").get("id"));
        DynamicObjectCollection costaccountcoll = new DynamicObjectCollection();
        costaccountcoll.add(costaccount);
        filter.getFilterItem("mulcostaccount").setValue(costaccountcoll);
        // 核算组织
        DynamicObject calOrg = BusinessDataServiceHelper.newDynamicObject("bos_org");
        calOrg.set("id", row.getDynamicObject("calorg").get("id"));
        DynamicObjectCollection calOrgcoll = new DynamicObjectCollection();
        calOrgcoll.add(calOrg);
        filter.getFilterItem("mulcalorg").setValue(calOrgcoll);

        // The period comes from the row's periodnumber. With groupbyperiod it holds "start-end",
        // each encoded as year*100 + number: "512-601" gives year 5 period 12 through year 6
        // period 1. Otherwise a single value like "512" sets start and end to the same period.
        // Periods are resolved under the row's cost account.
        boolean groupByPeriod = getView().getQueryParam().getFilter().getBoolean("groupbyperiod");
        Long costAccountId = row.getDynamicObject("costaccount").getLong("id");
        if (groupByPeriod) {
            String periodnumber = row.getString("periodnumber");
            int startYearNumber = Integer.parseInt(periodnumber.split("-")[0]);
            int endYearNumber = Integer.parseInt(periodnumber.split("-")[1]);

            DynamicObject startPeriod =
                    getPeriodByYearMonth(costAccountId, null, startYearNumber / 100, startYearNumber % 100);
            DynamicObject endPeriod = getPeriodByYearMonth(costAccountId, null, endYearNumber / 100, endYearNumber % 100);

            filter.getFilterItem("startperiod").setValue(startPeriod);
            filter.getFilterItem("endperiod").setValue(endPeriod);
        } else {
            int periodnumber = Integer.parseInt(row.getString("periodnumber"));
            DynamicObject period =
                    getPeriodByYearMonth(costAccountId, null, periodnumber / 100, periodnumber % 100);

            filter.getFilterItem("startperiod").setValue(period);
            filter.getFilterItem("endperiod").setValue(period);
        }

        // 带入不参与汇总范围等查询条件
        String mulnojoinsumrange = (String) getModel().getValue("mulnojoinsumrange");
        // The range is taken from the model; the other flags are set on the clone from the clone's
        // own values.
        filter.getFilterItem("mulnojoinsumrange").setValue(mulnojoinsumrange);
        boolean mulbeginconoutnoindata = (boolean) filter.getBoolean("mulbeginconoutnoindata");
        filter.getFilterItem("mulbeginconoutnoindata").setValue(mulbeginconoutnoindata);
        boolean noshowzero = (boolean) filter.getBoolean("noshowzero");// 不显示期初期末数量金额都为0的存货
        filter.getFilterItem("noshowzero").setValue(noshowzero);
        DynamicObjectCollection mulnosumbiztypes = filter.getDynamicObjectCollection("mulnosumbiztype");
        filter.getFilterItem("mulnosumbiztype").setValue(mulnosumbiztypes);

        boolean showdetail = filter.getBoolean("showdetail");//按分录属性结转明细
        filter.getFilterItem("showdetail").setValue(showdetail);
        DynamicObjectCollection mulsubelementfilter =
                filter.getDynamicObjectCollection("mulsubelementfilter");
        filter.getFilterItem("mulsubelementfilter").setValue(mulsubelementfilter);
        // With showdetail on, the row's cost sub-element replaces the sub-element filter so the
        // detail shows just that element.
        if(showdetail) {
            DynamicObject costsubelement = row.getDynamicObject("costsubelement");
            if(costsubelement != null) {
                filter.getFilterItem("mulsubelementfilter").setValue(costsubelement);
            }
        }
        queryParam.setFilter(filter);

        ReportShowParameter showParameter = new ReportShowParameter();
        FilterGrid grid = (FilterGrid) getControl("commonfs");
        // The condition is taken from the summary grid's current filter state and new rows are
        // appended to it. Existing field names are collected first so no field is added twice.
        FilterCondition condition = grid.getFilterGridState().getFilterCondition();
        Set<String> condition_exist_field = new HashSet<>();
        for (SimpleFilterRow simpleFilterRow : condition.getFilterRow()) {
            if (!StringUtils.isEmpty(simpleFilterRow.getFieldName())) {
                condition_exist_field.add(simpleFilterRow.getFieldName());
            }
        }

        MainEntityType type = MetadataServiceHelper.getDataEntityType(grid.getEntityNumber());
        // 构建过滤规则列表
        List<String> groupKeys = new ArrayList<>(showKeyColsSet);
        String chosenGroup = (String) getModel().getValue("showkeycols");
        List<String> needSendToDetail = Arrays.stream(chosenGroup.split(","))
                .filter(item -> !kd.bos.dataentity.utils.StringUtils.isEmpty(item)).collect(Collectors.toList());
        // 获取当前页面已有的控件key
        Set<String> pageQueryFields = new HashSet<>();
        // Controls in the fsap panel name fields the panel already filters, with a mul prefix
        // stripped, so mulwarehouse covers warehouse. Those keys, plus ownertype, group,
        // materialcategory and storageorgunit, are not sent as condition rows.
        Container container = (Container) getView().getControl("fsap");
        List<Control> items = container.getItems();
        for (Control item : items) {
            String key = item.getKey();
            if (!StringUtils.isEmpty(key) && key.startsWith("mul")) {
                pageQueryFields.add(key.substring(3));
                continue;
            }

            if (!StringUtils.isEmpty(key)) {
                pageQueryFields.add(key);
            }
        }
        needSendToDetail.removeAll(pageQueryFields);
        needSendToDetail.remove("ownertype");
        needSendToDetail.remove("group");
        needSendToDetail.remove("materialcategory");
        needSendToDetail.remove("storageorgunit");
        // Each remaining grouping key becomes an AND row (logic 0). Basedata fields compare on
        // .number, dates are formatted with the property's format, null values use an is-null
        // compare, and flex properties are skipped. Example: key x with a basedata value numbered
        // N becomes "x.number equal N".
        for (String needSend : needSendToDetail) {
            if (!groupKeys.contains(needSend)) {
                continue;
            }
            Object obj = row.get(needSend);
            SimpleFilterRow filterRow = new SimpleFilterRow();
            filterRow.setLogic("0");
            IDataEntityProperty pro = type.findProperty(needSend);
            if (pro instanceof FlexProp) {
                continue;
            }
            boolean isBaseData = pro instanceof BasedataProp;
            needSend = isBaseData ? needSend + ".number" : needSend;
            if (obj == null) {
                filterRow.setFieldName(needSend);
                filterRow.setCompareType(getIsNull(pro));
            } else {
                filterRow.setFieldName(needSend);
                filterRow.setCompareType(getEqual(pro));
                List<FilterValue> vals = new ArrayList<>(1);
                FilterValue fVal = new FilterValue();
                Object val = isBaseData ? ((DynamicObject) obj).getString("number") : obj;
                if (pro instanceof DateTimeProp && val instanceof Date) {
                    val = ((DateTimeProp) pro).getDateFormat().format((Date) val);
                }
                fVal.setValue(val);
                vals.add(fVal);
                filterRow.setValue(vals);
            }
            if (!condition_exist_field.contains(filterRow.getFieldName())) {
                condition.getFilterRow().add(filterRow);
            }
        }

        // 把筛选条件带入到明细报表
        StockDetailRptParam stockDetailRptParam = new StockDetailRptParam();
        stockDetailRptParam.setCondition(condition);
        // Grouping by assist passes only the row's auxiliary property id; otherwise the panel's
        // auxiliary filters are passed. The param travels as JSON in a custom parameter, and the
        // form opens in a new main tab.
        if (BplatReportUtil.hasGroupByName(showKeyColsSet, "assist")) {
            DynamicObject auxpty = row.getDynamicObject("assist");
            if(auxpty != null) {
                stockDetailRptParam.setAuxptyId(auxpty.getLong("id"));
            }
            stockDetailRptParam.setAuxptyInfos(null);
        } else {
            stockDetailRptParam.setAuxptyId(null);
            stockDetailRptParam.setAuxptyInfos(CalAuxptyFilterHelper.getAuxptyInfos(this.getModel()));
        }
        showParameter.setCustomParam(StockDetailRptParam.class.getName(),
                SerializationUtils.toJsonString(stockDetailRptParam));
        showParameter.setFormId("cal_stockdetailrpt_newrpt");
        showParameter.setQueryParam(queryParam);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    // 汇总依据
    private void changedSumKeyCols(PropertyChangedArgs e) {
        // Normalises sumkeycols like changedShowKeyCols, but without forcing calorg, material or
        // costaccount. Empty tokens are dropped and ownertype is blanked when owner is missing.
        // warehouse and location get their storageorgunit and warehouse pairs, and assist is
        // paired with material. The value is written back only when a rule changed it. Example:
        // "assist" becomes "assist,material,".
        String colsStr = (String) getModel().getValue("sumkeycols");// 汇总依据
        if (!StringUtils.isEmpty(colsStr)) {
            String ownerLessCol = null;
            String[] colsStrs = colsStr.split(",");
            Set<String> colsStrSet = new HashSet<>(16);
            StringBuilder sb = new StringBuilder();
            for (String col : colsStrs) {
                if (StringUtils.isEmpty(col)) {
                    continue;
                }
                colsStrSet.add(col);
                sb.append(col);
                sb.append(",");
            }
            colsStr = sb.toString();
            if (((colsStrSet.contains("ownertype") && (!colsStrSet.contains("owner"))))) {
                colsStr = colsStr.replace("ownertype", " ");
                ownerLessCol = "ownertype";
            }

            String storageorgunit = checkCoupleItem(colsStr, "warehouse", "storageorgunit");
            if (storageorgunit != null) {
                colsStr = storageorgunit;
            }
            String storageorgunitT = checkCoupleItem(colsStr, "location", "storageorgunit");
            if (storageorgunitT != null && !colsStr.contains("storageorgunit")) {
                colsStr = storageorgunitT;
            }
            String warehouse = checkCoupleItem(colsStr, "location", "warehouse");
            if (warehouse != null && !colsStr.contains("warehouse")) {
                colsStr = warehouse;
            }

            String material = checkCoupleItem(colsStr, "assist", "material");
            if (material != null && !colsStr.contains("material")) {
                colsStr = material;
            }

            if (storageorgunit != null || storageorgunitT != null || warehouse != null || ownerLessCol != null
                    || material != null) {
                getModel().setValue("sumkeycols", colsStr);
            }
        }
    }

    /** 分组含物料分组，且按物料分组标记判断无其他分组项时返回true */
    private boolean hasMaterialGroupOtherFlag() {
        // Reads showkeycols as changedShowKeyCols does, defaulting empty to the base three.
        // Returns true when group is a key and BplatReportUtil.hasMaterialGroupOtherFlag is false
        // for the set. verifyQuery uses it to skip the default material summary basis.
        String colsStr = (String) getModel().getValue("showkeycols");// 分组
        if (StringUtils.isEmpty(colsStr)) {
            colsStr = "calorg,costaccount,material";
        }
        boolean hasGroup = false;
        String[] colsStrs = colsStr.split(",");
        Set<String> colsStrSet = new HashSet<>(16);
        for (String col : colsStrs) {
            if (StringUtils.isEmpty(col)) {
                continue;
            }
            if ("group".equals(col)) {
                hasGroup = true;
            }
            colsStrSet.add(col);
        }
        //判断除去物料分组标记后，是否还有其他分组字段
        if (hasGroup && !BplatReportUtil.hasMaterialGroupOtherFlag(colsStrSet)) {
            return true;
        }
        return false;
    }

    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        // After model values are applied from a scheme, the summary basis combo is rebuilt from
        // the restored grouping.
        super.afterSetModelValue(scheme);
        this.setSumKeyCol();
    }

    /**
     * Picks the is-null compare type for the property kind: item class, item class type or the
     * general one. Used for condition rows whose grouping value is null.
     */
    private String getIsNull(IDataEntityProperty pro) {
        if (pro instanceof ItemClassProp) {
            return CompareTypeEnum.ITEMCLASSISNULL.getId();
        } else if (pro instanceof ItemClassTypeProp) {
            return CompareTypeEnum.COMBOBOXISNULL.getId();
        }
        return CompareTypeEnum.ISNULL.getId();

    }

    /**
     * Equality counterpart of getIsNull; item class type properties use the checkbox equal
     * compare.
     */
    private String getEqual(IDataEntityProperty pro) {
        if (pro instanceof ItemClassProp) {
            return CompareTypeEnum.ITEMCLASSEQUALS.getId();
        } else if (pro instanceof ItemClassTypeProp) {
            return CompareTypeEnum.CHECKBOXEQUAL.getId();
        }
        return CompareTypeEnum.EQUAL.getId();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // After any row is added, auxiliary entry enablement is recomputed by
        // CalAuxptyFilterHelper.
        super.afterAddRow(e);
        CalAuxptyFilterHelper.setAuxEntryEnable(this.getModel(), this.getView());
    }

    /**
     * Every click event goes to CalAuxptyFilterHelper, and super.click is not called.
     */
    @Override
    public void click(EventObject evt) {
        // 重置漏斗，辅助属性明细添加行
        CalAuxptyFilterHelper.click(evt, this, this.getView());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only printview is handled here; other toolbar items are left to the base class.
        super.itemClick(evt);
        String key = evt.getItemKey();
        if("printview".equals(key)) {
            this.printOperation();
        }
    }

    /**
     * Prints the whole report to PDF and opens the download link. It checks the user's permission
     * on each chosen organisation, re-runs the query asynchronously to get a report view, and
     * requires rows and a print template. Then it submits one report print task. Any exception is
     * logged and shown as a possible page timeout.
     */
    private void printOperation() {
        try {
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            String appInnerId = AppMetadataCache.getAppInfo("cal").getId();
            HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId,
                    this.getView().getEntityId(), "4730fc9e000000ac");
            boolean hasAll = rs.hasAllOrgPerm();
            List<Long> hasPermOrgs = rs.getHasPermOrgs();
            // 实例中的核算组织都要有权限
            if(this.getModel().getValue("mulcalorg") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空", "StockDetailRptFormPlugin_8", "fi-cal-report", new Object[0]));
                return;
            }
            Object calOrg = this.getModel().getValue("mulcalorg");
            DynamicObjectCollection calOrgs = (DynamicObjectCollection) calOrg;
            Set<Long> orgs = new HashSet<>();
            for (DynamicObject calOrgDynamic : calOrgs) {
                // A null entry is counted as organisation id 0.
                orgs.add(calOrgDynamic == null ? 0l
                        : ((DynamicObject) calOrgDynamic.getDynamicObject("fbasedataid")).getLong("id"));
            }
            // 实例中的核算组织都要有权限
            Set<Long> noPermOrgIds = new HashSet<>(16);
            for (Long id : orgs) {
                // Users with all-organisation permission, or a null permitted list, pass.
                // Otherwise the method returns at the first organisation outside the list without
                // showing a message.
                if (hasAll || hasPermOrgs == null) {
                    continue;
                }
                if (!hasPermOrgs.contains(id)) {
                    noPermOrgIds.add(id);
                    return;
                }
            }
            if (noPermOrgIds.size() > 0) {
                logger.info("print user has no permission==>{}", noPermOrgIds);
                return;
            }
            ReportView rptFormView = (ReportView) this.getExportAllView();
            if(rptFormView == null) {
                this.getView().showTipNotification(ResManager.loadKDString("没有需要打印的数据。", "StockDetailRptFormPlugin_3", "fi-cal-report", new Object[0]));
                return;
            }
            ReportListModel listModel = (ReportListModel) rptFormView.getReportList().getReportModel();
            int rowCount = listModel.getRowCount();
            if (rowCount <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("没有需要打印的数据。", "StockDetailRptFormPlugin_3", "fi-cal-report", new Object[0]));
                return;
            }
            String formId = "cal_stock_gather_newrpt";
            Object defaultTemplateId = PrintHelper.getDefaultTemplateId(formId);
            if (ObjectUtils.isEmpty(defaultTemplateId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请设置打印默认模板。", "StockDetailRptFormPlugin_7", "fi-cal-report", new Object[0]));
                return;
            }
            String printName = formId + "_printsetting";
            String curPrintPattern = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), printName);
            Map<String, String> printSetting = null;
            if (!StringUtils.isEmpty(curPrintPattern)) {
                printSetting = (Map) SerializationUtils.fromJsonString(curPrintPattern, Map.class);
            }
            if (defaultTemplateId == null && (printSetting == null || printSetting.isEmpty())) {
                this.getView().showTipNotification(ResManager.loadKDString("请设置打印模板", "StockDetailRptFormPlugin_4", "fi-cal-report", new Object[0]));
                return;
            }
            // The user's saved templateid setting wins. Without one, the form's default template
            // id is used. Example: a saved setting with templateid T prints with T even when a
            // default template exists.
            String templeteId = (printSetting == null || printSetting.isEmpty()
                    || StringUtils.isEmpty(printSetting.get("templateid"))) ? defaultTemplateId == null ? null : ((Object) defaultTemplateId).toString() : printSetting.get("templateid");
            if(StringUtils.isEmpty(templeteId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请设置打印模板", "StockDetailRptFormPlugin_4", "fi-cal-report", new Object[0]));
                return;
            }

            PrintWork work = new PrintWork();
            PrintTask task = new PrintTask();
            task.setTplId(templeteId);
            // The task targets the report list's page id with no primary keys and uses the report
            // print type.
            task.setPageId(listModel.getPageId());
            task.setFormId("cal_stock_gather_newrpt");
            task.setPrintType("report");
            task.setPkIds(null);

            work.setTaskList(Collections.singletonList(task));
            work.setPrintLang(RequestContext.get().getLang().getLangTag());
            work.setExpType("pdf");

            PrtAttach prtAttach = BosPrintServiceHelper.execPrint(work);
            // The download URL is the domain context URL plus the print download endpoint, filled
            // with the task id and the first attachment's id.
            String url = UrlService.getDomainContextUrl() + "/api/print/download.do?taskId=%s&attachId=%s";
            url = String.format(url, prtAttach.getTaskId(), ((PrtAttach.AttachDetail) prtAttach
                    .getAttachDetail().get(0)).getAttachId());
            this.getView().openUrl(url);
            return;
        } catch (Exception e) {
            logger.error("StockgatherRptFormPlugin printOperation", e);
            this.getView().showTipNotification(ResManager.loadKDString("界面可能超时了，请试着点下刷新按钮。", "StockDetailRptFormPlugin_6", "fi-cal-report", new Object[0]));
        }
    }

    /**
     * Submits the current query parameter to the reportlistap list as an asynchronous task and
     * returns that list's view; printOperation treats a null view as no data.
     */
    public IFormView getExportAllView() {
        ReportQueryParam queryParam = this.getQueryParam();
        ReportList reportList = (ReportList) this.getControl("reportlistap");
        this.asyncQuery(queryParam, reportList, null);
        return reportList.getView();
    }

    /**
     * Caches the query parameter under this page id, ties the report model to the same page id,
     * then submits the query asynchronously. materialIds is passed through as given;
     * getExportAllView passes null.
     */
    private void asyncQuery(ReportQueryParam queryParam, ReportList reportList, String materialIds) {
        IReportCache reportCache = ReportCacheManager.getInstance().getCache();
        reportCache.setReportQueryParam(this.getView().getPageId(), queryParam);

        AbstractReportModel reportModel = (AbstractReportModel) reportList.getReportModel();
        reportModel.setPageId(this.getView().getPageId());
        reportList.setAsynQuery(true);
        reportList.submitTask(queryParam, materialIds);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Popup close callbacks are forwarded to the auxiliary helper only.
        CalAuxptyFilterHelper.closedCallBack(evt, this.getView());
    }

    @Override
    public void loadOtherEntryFilter(DynamicObject scheme) {
        // After the base class loads the scheme, the auxiliary entry rows are restored from it.
        super.loadOtherEntryFilter(scheme);
        CalAuxptyFilterHelper.loadOtherEntryFilter(scheme, this.getView().getModel(), this.getView());
    }

    @Override
    public void setOtherEntryFilter(FilterInfo filterInfo) {
        // Saves the auxentry rows through the helper; the passed filterInfo is not used and super
        // is not called.
        CalAuxptyFilterHelper.saveEntryFilter(this.getView(),"auxentry");
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // A change to sumkeycols is rejected while the current query has head filters. A tip is
        // shown, the control is redrawn from the model and the post-back is cancelled, so the old
        // summary basis stays.
        super.beforeFieldPostBack(e);
        String key = e.getKey();
        if("sumkeycols".equals(key)) {
            // 已设置漏斗过滤条件时，不允许修改汇总依据
            List<QFilter> headFilters = this.getQueryParam().getFilter().getHeadFilters();
            if (!headFilters.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先重置漏斗过滤条件。", "ReportTplForm_0", "mpscmm-mscommon-report", new Object[0]));
                this.getView().updateView(key);
                e.setCancel(true);
            }
        }
    }
    
    @Override
    @SdkDeprecated
    public void beforeQuery(ReportQueryParam queryParam) {
        // Before each query, the column mapping config for the fixed report id is upgraded for the
        // wbs and profitcenter columns. A failure is logged and shown as a tip but does not stop
        // the query.
        super.beforeQuery(queryParam);
        try {
            // 升级报表字段映射配置
            RptColMapConfUpgradeUtil.upgradeColMapConf(1396390510918265856L, "wbs");
            RptColMapConfUpgradeUtil.upgradeColMapConf(1396390510918265856L, "profitcenter");
        } catch (Exception ex) {
            logger.error("报表字段映射配置更新异常：", ex);
            getView().showTipNotification(ResManager.loadKDString("报表字段映射配置更新异常，请查看后台日志。", "CalReportError_0", "fi-cal-report", new Object[0]));
        }
    }

    /**
     * 重置报表数据总行数
     */
    public Integer resetDataCount() {
        // Returns the total row count NewReportDataHelper derives from the param stored by
        // verifyQuery, so it depends on verifyQuery having run for the current query.
        int dataTotalCount = NewReportDataHelper.getDataTotalCount(
                this.getQueryParam().getCustomParam().get(StockGatherSumReportParam.class.getName()));
        return dataTotalCount;
    }
}
