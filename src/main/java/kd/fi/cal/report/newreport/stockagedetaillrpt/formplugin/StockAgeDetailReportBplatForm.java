/*
 * Form plugin for the stock age detail report. Before each query it turns the filter panel's model
 * values into a StockAgeDetailReportBplatParam and stores it in the query's custom params under
 * that class's name. When the form is opened with a JSON-serialized parameter of the same class,
 * that JSON supplies the material, the age range, the dates, the totals and the preset filter-grid
 * condition. Clicking a billno cell opens the source bill read-only in a new main tab. On new
 * data, the common filter grid drops the org, cost account and base unit columns listed in
 * ENGAGE_FIELDS.
 */
package kd.fi.cal.report.newreport.stockagedetaillrpt.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.config.client.util.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.cal.report.newreport.stockagedetaillrpt.StockAgeDetailReportBplatParam;

/**
 * @Description 库龄明细表动态表单插件
 */
public class StockAgeDetailReportBplatForm extends AbstractReportFormPlugin {

    /**
     * These are field names that resetFilterGrid removes from the common filter grid's columns; a
     * column is removed only when its fieldName matches one of them exactly.
     */
    private static String[] ENGAGE_FIELDS = {
            "calorg.number",
            "calorg.name",
            "costaccount.number",
            "costaccount.name",
            "costaccount.calorg.number",
            "costaccount.calorg.name",
            "baseunit.number",
            "baseunit.name"
    };

    /**
     * The showagetype value "showagedays" is the only one that switches the report from age groups
     * to age days.
     */
    private static String SHOW_AGE_TYPE = "showagetype";
    private static String SHOW_AGE_DAYS = "showagedays";
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        return verifyBeforeQuery(queryParam);
    }

    private boolean verifyBeforeQuery(ReportQueryParam queryParam) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        StockAgeDetailReportBplatParam stockAgeDetailReportBplatParam = buildStockAgeSumReportParam(dataEntity,queryParam.getFilter());
        // The key is the parameter class's full name, the same key used in the form show
        // parameters that this form is opened with.
        this.getQueryParam().getCustomParam().put(StockAgeDetailReportBplatParam.class.getName(),stockAgeDetailReportBplatParam);
        return true;
    }

    private StockAgeDetailReportBplatParam buildStockAgeSumReportParam(DynamicObject dataEntity,FilterInfo filterInfo) {

        StockAgeDetailReportBplatParam stockAgeReportBplatParam = new StockAgeDetailReportBplatParam();
        // 1. 解析成本核算组织
        DynamicObjectCollection calorgs = dataEntity.getDynamicObjectCollection("mulcalorg");

        Set<Long> calOrgIdSet = new HashSet<>(16);
        // Every multi-select entry is expected to have a non-null fbasedataid; the id set stays
        // empty when nothing is selected.
        for (DynamicObject calorg : calorgs) {
            Long calorgId = calorg.getDynamicObject("fbasedataid").getLong("id");
            calOrgIdSet.add(calorgId);
        }
        stockAgeReportBplatParam.setCalOrgIdSet(calOrgIdSet);

        // 2. 解析成本域
        DynamicObjectCollection costAccounts = new DynamicObjectCollection();
        Set<Long> costaccountIdSet = new HashSet<Long>();
        DynamicObjectCollection costaccounts = dataEntity.getDynamicObjectCollection("mulcostaccount");
        for (DynamicObject costaccount : costaccounts) {
            DynamicObject costAccount = costaccount.getDynamicObject("fbasedataid");
            costaccountIdSet.add(costAccount.getLong("id"));
            costAccounts.add(costAccount);
        }
        stockAgeReportBplatParam.setCostaccountIdSet(costaccountIdSet);

        // 3. 解析截止日期
        Date mulenddate = dataEntity.getDate("enddate");
        stockAgeReportBplatParam.setMulenddate(mulenddate);

        // 4. 解析所有者类型
        DynamicObjectCollection filter_ownerFrom = null;
        // The owner type chooses which owner collection is read: bos_org reads mulowner,
        // bd_supplier reads mulsupplierownerfrom and bd_customer reads mulcustomerownerfrom. An
        // empty or any other value leaves owner null.
        String filter_ownertype = dataEntity.getString("ownertypehead");
        stockAgeReportBplatParam.setOwnertype(filter_ownertype);
        if (StringUtils.isNotEmpty(filter_ownertype)) {
            if ("bos_org".equals(filter_ownertype)) {
                filter_ownerFrom = dataEntity.getDynamicObjectCollection("mulowner");
            } else if ("bd_supplier".equals(filter_ownertype)) {
                filter_ownerFrom = dataEntity.getDynamicObjectCollection("mulsupplierownerfrom");
            } else if ("bd_customer".equals(filter_ownertype)) {
                filter_ownerFrom = dataEntity.getDynamicObjectCollection("mulcustomerownerfrom");
            }
        }
        stockAgeReportBplatParam.setOwner(filter_ownerFrom);

        // 5. 解析库存组织
        DynamicObjectCollection filter_storageOrg = dataEntity.getDynamicObjectCollection("mulstorageorg");
        stockAgeReportBplatParam.setStorageOrg(filter_storageOrg);

        // 6. 解析仓库
        DynamicObjectCollection filter_warehouse = dataEntity.getDynamicObjectCollection("mulwarehouse");
        stockAgeReportBplatParam.setWarehouse(filter_warehouse);

        // 7. 解析仓库+货位
        DynamicObjectCollection filter_location = dataEntity.getDynamicObjectCollection("mullocation");
        stockAgeReportBplatParam.setLocation(filter_location);

        // 8、解析物料组别标准
        DynamicObject materialgroupstandard = dataEntity.getDynamicObject("materialgroupstandard");
        stockAgeReportBplatParam.setMaterialgroupstandard(materialgroupstandard);

        // 9、解析物料组
        DynamicObjectCollection mulmaterialgroup = dataEntity.getDynamicObjectCollection("mulmaterialgroup");
        stockAgeReportBplatParam.setMulmaterialgroup(mulmaterialgroup);

        // 10、解析只显示合计行参数
        boolean onlyshowsumrow = dataEntity.getBoolean("onlyshowsumrow");
        stockAgeReportBplatParam.setOnlyShowSumRow(onlyshowsumrow);

        // 11、解析物料分类汇总
        boolean materialclasssum = dataEntity.getBoolean("materialclasssum");
        stockAgeReportBplatParam.setMaterialClassSum(materialclasssum);



        // 12. 解析物料分类
        DynamicObjectCollection mulmatcategory = dataEntity.getDynamicObjectCollection("mulmatcategory");
        DynamicObjectCollection matCategory = new DynamicObjectCollection();
        Set<Long> mulCategoryIdSet = new HashSet<>(16);
        // Each selected category is added both as an object to matCategory and as an id to
        // mulCategoryIdSet, so the two stay aligned.
        for (DynamicObject matcategory : mulmatcategory) {
            matCategory.add(matcategory.getDynamicObject("fbasedataid"));
            Long matcategoryId = matcategory.getDynamicObject("fbasedataid").getLong("id");
            mulCategoryIdSet.add(matcategoryId);
        }
        stockAgeReportBplatParam.setMatcategory(matCategory);
        stockAgeReportBplatParam.setMulCategoryIdSet(mulCategoryIdSet);

        // 13. 解析批号
        DynamicObjectCollection filter_multrackNumber = dataEntity.getDynamicObjectCollection("multracknum");
        stockAgeReportBplatParam.setMultracknumber(filter_multrackNumber);

        // 14. 解析不报零参数
        boolean noShowZero = dataEntity.getBoolean("noshowzero");
        stockAgeReportBplatParam.setNoShowZero(noShowZero);

        // Age groups are the default: a blank showagetype, or any value other than showagedays,
        // keeps showAgeGroup true.
        boolean showAgeGroup = true;
        String showagetype = dataEntity.getString(SHOW_AGE_TYPE);
        if (!StringUtils.isBlank(showagetype)) {
            if (SHOW_AGE_DAYS.equals(showagetype)) {
                showAgeGroup = false;
            }

        }
        int retrospectDays = dataEntity.getInt("retrospectdays");
        stockAgeReportBplatParam.setRetrospectDays(retrospectDays);

        // 15. 是否展示账龄组
        stockAgeReportBplatParam.setShowAgeGroup(showAgeGroup);

        // 16.过滤面板等相关参数
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // Only a form opened with a serialized parameter supplies material, range price, age days
        // and group, dates, the statistical filter, key columns and totals; without it these are
        // not set here.
        String openParamStr = (String)fsp.getCustomParam(StockAgeDetailReportBplatParam.class.getName());
        if (!StringUtils.isEmpty(openParamStr)) {
            StockAgeDetailReportBplatParam stockDetailRptParam = (StockAgeDetailReportBplatParam)SerializationUtils.fromJsonString(openParamStr, StockAgeDetailReportBplatParam.class);
            if (stockDetailRptParam != null) {
                // 注入物料
                stockAgeReportBplatParam.setMaterialId(stockDetailRptParam.getMaterialId());
                stockAgeReportBplatParam.setRangeAmountPrice(stockDetailRptParam.getRangeAmountPrice());
                stockAgeReportBplatParam.setAgedays(stockDetailRptParam.getAgedays());
                stockAgeReportBplatParam.setMulstartdate(stockDetailRptParam.getMulstartdate());
                // This replaces the end date read from the panel above, even with null; example:
                // panel enddate set and JSON enddate null leaves mulenddate null.
                stockAgeReportBplatParam.setMulenddate(stockDetailRptParam.getMulenddate());
                stockAgeReportBplatParam.setAgegroup(stockDetailRptParam.getAgegroup());
                stockAgeReportBplatParam.setNoStatisticalFilter(stockDetailRptParam.getNoStatisticalFilter());
                stockAgeReportBplatParam.setShowKeyColsSet(stockDetailRptParam.getShowKeyColsSet());

                stockAgeReportBplatParam.setTransEndDate(stockDetailRptParam.getTransEndDate());
                stockAgeReportBplatParam.setTransIntervalStartDate(stockDetailRptParam.getTransIntervalStartDate());

                stockAgeReportBplatParam.setTotalAmount(stockDetailRptParam.getTotalAmount());
                stockAgeReportBplatParam.setTotalqty(stockDetailRptParam.getTotalqty());
            }
        }

        return stockAgeReportBplatParam;
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers a listener on the report list so that hyperlink clicks are routed by field
        // name, and only billno is handled.
        addItemClickListeners("toolbarap");
        ReportList report = (ReportList)this.getControl("reportlistap");
        report.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                String key = evt.getFieldName();
                if("billno".equals(key))
                    hyperLinkBillNoClick(evt);
            }
        });
    }

    private void hyperLinkBillNoClick(HyperLinkClickEvent evt) {
        DynamicObject row = evt.getRowData();
        String billId = row.getString("billid");
        // Rows whose billid is "0" open nothing.
        if ("0".equals(billId)) {
            return;
        }

        BillShowParameter showParameter = new BillShowParameter();
        String bizEntityObject = row.getString("bizentityobject");
        // The bill's form id comes from the row's bizentityobject, so without it there is no form
        // to open and the click is ignored.
        if (StringUtils.isEmpty(bizEntityObject)) {
            return;
        }
        showParameter.setPkId(billId);
        showParameter.setFormId(bizEntityObject);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The bill opens in view status, so it cannot be edited from here.
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The filter grid is reset once, after the new data is created, so any preset condition
        // and the column removal are in place before the first query.
        resetFilterGrid();
    }

    private void resetFilterGrid() {
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl("commonfs");
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = (String)fsp.getCustomParam(StockAgeDetailReportBplatParam.class.getName());
        if (!StringUtils.isEmpty(openParamStr)) {
            StockAgeDetailReportBplatParam stockDetailRptParam = (StockAgeDetailReportBplatParam)SerializationUtils.fromJsonString(openParamStr, StockAgeDetailReportBplatParam.class);
            // Only a non-null condition from the opening parameter is copied into the grid;
            // otherwise the grid keeps its own default values.
            if (stockDetailRptParam != null && stockDetailRptParam.getCondition() != null) {
                filterGrid.SetValue(stockDetailRptParam.getCondition());
            }
        }

        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> cols = new ArrayList(filterColumns.size());
        Set<String> set = new HashSet(Arrays.asList(ENGAGE_FIELDS));

        // Columns are copied in their original order, so the grid keeps its layout minus the
        // ENGAGE_FIELDS entries.
        for (Map<String, Object> info : filterColumns) {
            String fieldName = (String)info.get("fieldName");
            if (!set.contains(fieldName)) {
                cols.add(info);
            }
        }

        filterGrid.setFilterColumns(cols);
    }
}
