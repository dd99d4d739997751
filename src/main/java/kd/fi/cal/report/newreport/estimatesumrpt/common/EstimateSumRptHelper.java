/*
 * Builds the query parameter, the query filters and the report columns for the estimate summary
 * report. buildRptParam reads the query form's data entity into an EstimateSumRptParam.
 * getBaseFilter and getEstimateQfilker turn that parameter into QFilter conditions on cost records
 * or on the bills linked to them. The period helpers add bookdate and period bounds to a filter
 * the caller passes in, change it in place and return the same object. On the non-record side,
 * getBaseFilter and getEstimateQfilker first query matching cal_costrecord_subentity ids and
 * return an always-false filter when none match. The column helpers append columns to a
 * caller-owned list, and createHideColumns is run over the finished list afterwards.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.common;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.WriteOffServerHelper;
import kd.fi.cal.common.util.CommonUtils;

public class EstimateSumRptHelper {

    /**
     * Shared width for the material-group columns and the period-number column.
     */
    private static final LocaleString width = new LocaleString("100px");
    /**
     * Loads the localized caption of the period-number column from the fi-cal-report resources.
     */
    private static String getLocale_periodNum(){
        return ResManager.loadKDString("期间","EstimateSumRptHelper_0", "fi-cal-report");
    }
    /**
     * Static, so the caption is resolved once when the class is initialized and keeps whatever
     * text loadKDString returned at that moment.
     */
    private static LocaleString locale_periodNum = new LocaleString(getLocale_periodNum());


    /**
     * Gives the fields that key the summary rows: the non-empty comma-separated show-key columns,
     * plus the material-group fields when the report subtotals by material group. The HashSet
     * drops duplicates, and the returned array follows hash order, not input order.
     */
    public static String[] getSumFields(EstimateSumRptParam rptParam) {
        Set<String> sumFileds = new HashSet<>(16);
        // getShowKeyCols must not be null. buildRptParam always sets it, with the fixed fields
        // appended, and any empty pieces from leading or doubled commas are skipped.
        for (String keyCol : rptParam.getShowKeyCols().split(",")) {
            if (!StringUtils.isEmpty(keyCol)) {
                sumFileds.add(keyCol);
            }
        }
        // Material-group fields are added only in material-group subtotal mode and only when the
        // list is present and non-empty.
        if (rptParam.isIsshowsubrow4MatGroup() && rptParam.getMgFieldList() != null && !rptParam.getMgFieldList().isEmpty()) {
            sumFileds.addAll(rptParam.getMgFieldList());
        }
        return sumFileds.toArray(new String[0]);

    }

    /**
     * 合计行,不能有期间(不满足期初后期末)
     *
     * @param rptParam
     * @return
     */
    public static String[] getSumFieldsNoPeriod(EstimateSumRptParam rptParam) {
        // Same result as getSumFields except that "period" is never a key, so one total row spans
        // every period in the range.
        Set<String> sumFileds = new HashSet<>(16);
        for (String keyCol : rptParam.getShowKeyCols().split(",")) {
            if (!StringUtils.isEmpty(keyCol) && !"period".equals(keyCol)) {
                sumFileds.add(keyCol);
            }
        }
        // There is no isEmpty check here, but addAll of an empty list adds nothing, so this
        // matches getSumFields for an empty list.
        if (rptParam.isIsshowsubrow4MatGroup() && rptParam.getMgFieldList() != null) {
            sumFileds.addAll(rptParam.getMgFieldList());
        }
        return sumFileds.toArray(new String[0]);
    }

    /**
     * 当期已出
     *
     * @param q
     * @param rptParam
     * @return
     */
    public static QFilter getPeriodOutFilter(QFilter q, EstimateSumRptParam rptParam) {
        // Current-period outgoing rows: booked on or before the end date, in the start-to-end
        // period range, excluding initial bills and rows created by splitting. The period range is
        // compared by period id here, while getPeriodInFilter compares year*100+number.
        q.and("bookdate", "<=", rptParam.getEndDate());
        q.and(QFilter.of("period >= ?", rptParam.getStartPeriodId()));
        q.and(QFilter.of("period <= ?", rptParam.getEndPeriod().getPkValue()));
        // Initial bills are left to getInitFilter, which selects isinitbill = true over the same
        // period-id range.
        q.and("isinitbill", "=", false);
        q.and("issplitcreate", "=", false);
        return q;
    }

    /**
     * 当期已入
     *
     * @param q
     * @param rptParam
     * @return
     */
    public static QFilter getPeriodInFilter(QFilter q, EstimateSumRptParam rptParam) {
        // Current-period incoming rows must fall inside both the date window (start period begin
        // date to end period end date) and the numeric period window.
        q.and("bookdate", "<=", rptParam.getEndDate());
        q.and("bookdate", ">=", rptParam.getStartDate());
        q.and("issplitcreate", "=", false);
        q.and("isinitbill", "=", false);
        // The period key is periodyear*100+periodnumber. For example, periodyear 10 with
        // periodnumber 3 gives 1003, so period 12 of one year (1012) sorts before period 1 of the
        // next (1101).
        q.and(QFilter.of("period.periodyear*100+period.periodnumber >= ?",rptParam.getStartPeriodNumber()));
        q.and(QFilter.of("period.periodyear*100+period.periodnumber <= ?",rptParam.getEndPeriodNumber()));
        return q;
    }

    /**
     * 当期冲销用已出
     *
     * @param q
     * @param rptParam
     * @return
     */
    public static QFilter getPeriodWFFilter(QFilter q, EstimateSumRptParam rptParam,String writeoffType) {
        // Current-period write-off rows: write-off status "A" with a write-off period id from the
        // start period to the end period.
        q.and("writeoffstatus", "=", "A");
        q.and(QFilter.of("writeoffperiod >= ?", rptParam.getStartPeriodId()));
        q.and(QFilter.of("writeoffperiod <= ?", rptParam.getEndPeriod().getPkValue()));
        Set<Long> costAccountIdSet=rptParam.getCostAccountIdSet();
        // The lower bookdate bound is added only when cost accounts are selected and the helper
        // finds a minimum book date for them. Otherwise bookdate stays unbounded.
        if (costAccountIdSet != null && costAccountIdSet.size() > 0) {
            // The end period's primary key goes through String.valueOf and Long.parseLong, so it
            // must be a numeric value. Here the period range is passed as start id and end id,
            // with the other optional arguments null.
            Date minBookDate = WriteOffServerHelper.getMinBookDateByPurAccountIds(costAccountIdSet,
                    rptParam.getStartPeriodId(),Long.parseLong(String.valueOf(rptParam.getEndPeriod().getPkValue())),writeoffType,null,null,null);
            if (minBookDate != null) {
                q.and("bookdate", ">=", minBookDate);
            }
        }
        return q;
    }

    /**
     * 期初已出
     *
     * @param q
     * @param rptParam
     * @return
     */
    public static QFilter getBeforePeriodOutFilter(QFilter q, EstimateSumRptParam rptParam,boolean wfEndPeriodZero) {
        // Opening outgoing rows: booked in periods before the start period, excluding rows created
        // by splitting.
        q.and("issplitcreate", "=", false);
        q.and(QFilter.of("period < ?", rptParam.getStartPeriodId()));
        // The flag picks one of two groups. With true, it keeps rows whose write-off end period is
        // 0. With false, it keeps rows whose write-off end period id is at or after the start
        // period id.
        if(wfEndPeriodZero){
            // The long literal 0l matches the long id type of writeoffendperiod.
            q.and(QFilter.of("writeoffendperiod = ?", 0l));
        }else{
            q.and(QFilter.of("writeoffendperiod >= ?",rptParam.getStartPeriodId()));
        }
        return q;
    }

    /**
     * 期初已入
     *
     * @param q
     * @param rptParam
     * @return
     */
    public static QFilter getBeforePeriodInFilter(QFilter q, EstimateSumRptParam rptParam) {
        // Opening incoming rows must be booked before the start date and belong to a period id
        // before the start period.
        q.and("bookdate", "<", rptParam.getStartDate());
        q.and("issplitcreate", "=", false);
        q.and(QFilter.of("period < ?", rptParam.getStartPeriodId()));
        return q;
    }

    /**
     * 期初冲销用已出
     *
     * @param q
     * @param rptParam
     * @return
     */
    public static QFilter getBeforePeriodWFFilter(QFilter q, EstimateSumRptParam rptParam,String writeoffType) {
        // Opening write-off rows compared by period number. They need write-off status "A" and a
        // write-off period key (year*100+number) below the start period number.
        q.and("writeoffstatus", "=", "A");
        Set<Long> costAccountIdSet=rptParam.getCostAccountIdSet();
        if (costAccountIdSet != null && costAccountIdSet.size() > 0) {
            // This overload passes the start period number in the fifth argument of the helper.
            // The overload below passes the start period id in the sixth.
            Date minBookDate = WriteOffServerHelper.getMinBookDateByPurAccountIds(costAccountIdSet,
                    null, null,writeoffType,rptParam.getStartPeriodNumber(),null,null);
            if (minBookDate != null) {
                q.and("bookdate", ">=", minBookDate);
            }
        }
        q.and(QFilter.of("writeoffperiod.periodyear*100+writeoffperiod.periodnumber < ?",rptParam.getStartPeriodNumber()));
        return q;
    }

    /**
     * 期初冲销用已出
     *
     * @param q
     * @param rptParam
     * @return
     */
    public static QFilter getBeforePeriodWFFilter(QFilter q, EstimateSumRptParam rptParam, boolean wfEndPeriodZero,String writeoffType) {
        // Same as the overload above, but the write-off period is compared by id, and a write-off
        // end period split is added.
        q.and("writeoffstatus", "=", "A");
        Set<Long> costAccountIdSet=rptParam.getCostAccountIdSet();
        if (costAccountIdSet != null && costAccountIdSet.size() > 0) {
            Date minBookDate = WriteOffServerHelper.getMinBookDateByPurAccountIds(costAccountIdSet,
                    null, null,writeoffType,null,rptParam.getStartPeriodId(),null);
            if (minBookDate != null) {
                q.and("bookdate", ">=", minBookDate);
            }
        }
        q.and(QFilter.of("writeoffperiod < ?", rptParam.getStartPeriodId()));
        // As in getBeforePeriodOutFilter, true keeps rows with a write-off end period of 0, and
        // false keeps rows whose write-off end period id reaches the start period id.
        if(wfEndPeriodZero) {
            q.and(QFilter.of("writeoffendperiod = ?", 0l));
        }else {
            q.and(QFilter.of("writeoffendperiod >= ?",rptParam.getStartPeriodId()));
        }
        return q;
    }

    /**
     * 初始化单数据
     *
     * @param q
     * @param rptParam
     * @return
     */
    public static QFilter getInitFilter(QFilter q, EstimateSumRptParam rptParam) {
        // Initial-bill rows for the current range. This is the complement of getPeriodOutFilter's
        // isinitbill = false over the same period-id range.
        q.and("bookdate", "<=", rptParam.getEndDate());
        q.and("issplitcreate", "=", false);
        q.and("isinitbill", "=", true);
        q.and(QFilter.of("period >= ?", rptParam.getStartPeriodId()));
        q.and(QFilter.of("period <= ?", rptParam.getEndPeriod().getPkValue()));
        return q;
    }

    /**
     * 获得基础Q过滤条件
     *
     * @param rptParam
     * @param isRecord           是否是成本记录
     * @param onlySalesOutbillBy 只查询销售出库的数据
     * @return
     */
    public static QFilter getBaseFilter(EstimateSumRptParam rptParam, boolean isRecord, boolean onlySalesOutbillBy) {
        //创建前置过滤条件
        Set<Long> costAccountIdSet = rptParam.getCostAccountIdSet();
        Set<Long> warehsGroupSet = rptParam.getWarehsGroupSet();
        String ownerType = rptParam.getOwnertype();
        DynamicObjectCollection owner = rptParam.getOwner();
        DynamicObjectCollection customer = rptParam.getCustomer();
        DynamicObjectCollection supplier = rptParam.getSupplier();
        DynamicObjectCollection storageOrg = rptParam.getStorageOrg();
        DynamicObjectCollection warehouse = rptParam.getWarehouse();
        DynamicObjectCollection location = rptParam.getLocation();
        DynamicObjectCollection matCategory = rptParam.getMatcategory();
        DynamicObjectCollection materialFrom = rptParam.getMaterialFrom();
        DynamicObject materialTo = rptParam.getMaterialTo();

        // Cost records keep their lines in "entry", while the estimate bills keep them in
        // "entryentity", so every line-level condition is prefixed with the chosen name.
        String entryName = "entry";
        if (!isRecord) {
            entryName = "entryentity";
        }

        // Every result is limited to the selected cost accounts. costAccountIdSet must be
        // non-null, which buildRptParam ensures by always setting a set, possibly empty.
        QFilter q = new QFilter("costaccount", "in", costAccountIdSet);
        if (!"".equals(ownerType)) {
            q.and(entryName + ".ownertype", "=", ownerType);
        }
        // Each multi-select collection holds its referenced record under "fbasedataid". Only the
        // primary keys are collected, and only non-empty selections add a condition.
        if (owner != null && !owner.isEmpty()) {
            Set<Object> set = new HashSet<>(8);
            for (DynamicObject info : owner) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and(entryName + ".owner", "in", set);
        }
        if (customer != null && !customer.isEmpty()) {
            Set<Object> set = new HashSet<>(8);
            for (DynamicObject info : customer) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            // On cost records the customer is matched on the line's balance customer. On estimate
            // bills it is matched on the header field customer.
            if (isRecord) {
                q.and(entryName + ".balancecustomer", "in", set);
            } else {
                q.and("customer", "in", set);
            }
        }
        if (supplier != null && !supplier.isEmpty()) {
            Set<Object> set = new HashSet<>(8);
            for (DynamicObject info : supplier) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            // Supplier follows the same split: the line's balance supplier on records, the header
            // field custsupplier on estimate bills.
            if (isRecord) {
                q.and(entryName + ".balancesupplier", "in", set);
            } else {
                q.and("custsupplier", "in", set);
            }
        }

        if (storageOrg != null && !storageOrg.isEmpty()) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : storageOrg) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            // Storage organization is the reverse: a header field on records and a line field on
            // estimate bills.
            if (isRecord) {
                q.and("storageorgunit", "in", set);
            } else {
                q.and(entryName + ".storageorgunit", "in", set);
            }
        }

        // Warehouse groups are matched through the line warehouse's group.
        if (!warehsGroupSet.isEmpty()) {
            q.and(entryName + ".warehouse.group", "in", warehsGroupSet);
        }

        if (warehouse != null && !warehouse.isEmpty()) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : warehouse) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and(entryName + ".warehouse", "in", set);
        }

        if (location != null && !location.isEmpty()) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : location) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and(entryName + ".location", "in", set);
        }

        if (matCategory != null && !matCategory.isEmpty()) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : matCategory) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and(entryName + ".stocktype", "in", set);
        }

        // Material selection works in two ways. With several materials selected, lines must match
        // one of their ids. With exactly one selected, that material's number becomes the lower
        // bound of a number range. For example, one material numbered M100 plus materialTo M200
        // gives numbers from M100 to M200 inclusive.
        if (materialFrom != null && !materialFrom.isEmpty()) {
            if (materialFrom.size() > 1) {
                Set<Long> materialSet = new HashSet<>();
                for (DynamicObject material : materialFrom) {
                    materialSet.add(material.getDynamicObject("fbasedataid").getLong("id"));
                }
                q.and(entryName + ".material.id", "in", materialSet);
            } else if (materialFrom.size() == 1) {
                q.and(entryName + ".material.number", ">=", materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
            }
        }
        // materialTo adds an upper number bound whether the start side was an id list or a single
        // lower bound.
        if (materialTo != null) {
            q.and(entryName + ".material.number", "<=", materialTo.getString("number"));
        }
        // Only bills in status "C" are counted.
        q.and("billstatus", "=", "C");

        // The cost-record branch restricts discharge type and business type, and limits business
        // entity objects to those listed in the common settings.
        if (isRecord) {
            //出库类型
            if (rptParam.getDischargeType() != null) {
                q.and("dischargetype", "in", rptParam.getDischargeType());
            }
            // Business types configured as not updating balance are excluded, but only when that
            // configured set is non-empty.
            Set<Long> notUpdBalBizType = CommonSettingHelper.getNotUpdBalBizType();
            if (notUpdBalBizType != null && !notUpdBalBizType.isEmpty()) {
                q.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());
            }

            DynamicObject setting = CommonSettingHelper.getSettingObj();
            Set<Object> bizObjectSet = new HashSet<>(16);
            // In sales-outbound mode only "OUT" records are kept, with business objects taken from
            // outsplitebiztype. Otherwise the purbiztype and ominbiztype lists are merged.
            if (onlySalesOutbillBy) {
                q.and("calbilltype", "=", "OUT");
                DynamicObjectCollection bizobjects = setting.getDynamicObjectCollection("outsplitebiztype");
                for (DynamicObject bizobject : bizobjects) {
                    bizObjectSet.add(bizobject.getDynamicObject("fbasedataid").getPkValue());
                }
            } else {
                //业务对象限制
                DynamicObjectCollection bizobjects = setting.getDynamicObjectCollection("purbiztype");
                DynamicObjectCollection ominBizobjects = setting.getDynamicObjectCollection("ominbiztype");
                bizobjects.addAll(ominBizobjects);
                for (DynamicObject bizobject : bizobjects) {
                    bizObjectSet.add(bizobject.getDynamicObject("fbasedataid").getPkValue());
                }
            }
            q.and("bizentityobject", "in", bizObjectSet);
        } else {

            // The estimate-bill branch first collects matching cost-record line ids. That call
            // uses isRecord true, so the recursion goes only one level.
            Set<Long> recordIdSet = getRecordSonIdSet(rptParam);
            // When no record lines match, an always-false filter replaces everything built so far,
            // so callers get no rows rather than an unrestricted invbillid condition.
            if (recordIdSet.isEmpty()) {
                return QFilter.of("1 != 1");
            }
            q.and(entryName + ".invbillid", "in", recordIdSet);
            // Estimate bills are limited to business type "A", create types "B" and "U", and the
            // numeric period window.
            q.and("biztype", "=", "A");
            q.and("createtype", "in", new String[]{"B", "U"});
            q.and(QFilter.of("period.periodyear*100+period.periodnumber >= ?", rptParam.getStartPeriodNumber()));
            q.and(QFilter.of("period.periodyear*100+period.periodnumber <= ?", rptParam.getEndPeriodNumber()));
        }
        return q;

    }

    /**
     * @Description 构建查询参数
     */
    public static EstimateSumRptParam buildRptParam(IDataModel model) {
        // allFields holds every field key of the form. It guards fields that exist on only some
        // report forms, such as mulcustomer, level or groupbyperiod.
        Set<String> allFields = model.getDataEntityType().getAllFields().keySet();
        // The model's data entity is the source of every query setting read below.
        DynamicObject dataEntity = model.getDataEntity(true);
        EstimateSumRptParam rptParam = new EstimateSumRptParam();

        // 多选核算组织
        DynamicObjectCollection calOrgList = dataEntity.getDynamicObjectCollection("mulcalorg");
        // The calculation-organization id set is left unset when nothing is selected.
        if (null != calOrgList && calOrgList.size() > 0) {
            Set<Long> calOrgIds = new HashSet<>();
            for (DynamicObject calOrg : calOrgList) {
                calOrgIds.add(calOrg.getDynamicObject("fbasedataid").getLong("id"));
            }
            rptParam.setCalOrgIdSet(calOrgIds);
        }

        //核算主体
        DynamicObjectCollection costAccounts = new DynamicObjectCollection();
        DynamicObjectCollection costaccounts = dataEntity.getDynamicObjectCollection("mulcostaccount");
        // Cost-account ids are always set, possibly as an empty set, which getBaseFilter relies on
        // for its first condition.
        Set<Long> costaccountIdSet = new HashSet<>(costaccounts.size());
        for (DynamicObject costaccount : costaccounts) {
            DynamicObject costAccount = costaccount.getDynamicObject("fbasedataid");
            costaccountIdSet.add(costAccount.getLong("id"));
            costAccounts.add(costAccount);
        }
        rptParam.setCostAccountIdSet(costaccountIdSet);

        // A start period is required, because calling getLong on a null DynamicObject would throw.
        DynamicObject startperiod = dataEntity.getDynamicObject("startperiod");
        rptParam.setStartPeriod(startperiod);
        rptParam.setStartPeriodId(startperiod.getLong("id"));
        // For example, periodyear 10 with periodnumber 3 stores 1003, the form compared by all the
        // year*100+number filters.
        rptParam.setStartPeriodNumber(startperiod.getInt("periodyear") * 100 + startperiod.getInt("periodnumber"));
        // The report's date window runs from the start period's begin date to the end period's end
        // date.
        rptParam.setStartDate(startperiod.getDate("begindate"));

        DynamicObject endperiod = dataEntity.getDynamicObject("endperiod");
        rptParam.setEndPeriod(endperiod);
        rptParam.setEndPeriodNumber(endperiod.getInt("periodyear") * 100 + endperiod.getInt("periodnumber"));
        rptParam.setEndDate(endperiod.getDate("enddate"));

        // 货主表头
        String ownerType = dataEntity.getString("ownertypehead");
        rptParam.setOwnertype(ownerType);
        if (StringUtils.isNotEmpty(ownerType)) {
            if ("bos_org".equals(ownerType)) {
                rptParam.setOwner(dataEntity.getDynamicObjectCollection("mulowner"));
            } else if ("bd_supplier".equals(ownerType)) {
                rptParam.setOwner(dataEntity.getDynamicObjectCollection("mulsupplierownerfrom"));
            } else if ("bd_customer".equals(ownerType)) {
                rptParam.setOwner(dataEntity.getDynamicObjectCollection("mulcustomerownerfrom"));
            }
        }
        if (allFields.contains("mulcustomer")) {
            rptParam.setCustomer(dataEntity.getDynamicObjectCollection("mulcustomer"));
        }
        if (allFields.contains("mulsupplier")) {
            rptParam.setSupplier(dataEntity.getDynamicObjectCollection("mulsupplier"));
        }
        rptParam.setStorageOrg(dataEntity.getDynamicObjectCollection("mulstorageorg"));

        rptParam.setWarehouse(dataEntity.getDynamicObjectCollection("mulwarehouse"));
        rptParam.setLocation(dataEntity.getDynamicObjectCollection("mullocation"));

        rptParam.setMaterialFrom(dataEntity.getDynamicObjectCollection("mulmaterial"));
        rptParam.setMaterialTo(dataEntity.getDynamicObject("materialto"));
        rptParam.setMatcategory(dataEntity.getDynamicObjectCollection("mulmatcategory"));
        DynamicObject materialgroupstandard = dataEntity.getDynamicObject("materialgroupstandard");
        rptParam.setMaterialgroupstandard(materialgroupstandard);
        DynamicObjectCollection mulmaterialgroup = dataEntity.getDynamicObjectCollection("mulmaterialgroup");
        rptParam.setMulmaterialgroup(mulmaterialgroup);


        // Level defaults to 0 and is read only when the form has a level field. It sets how many
        // material-group column pairs createMatGoupColumns adds.
        rptParam.setLevel(0);
        if (allFields.contains("level")) {
            rptParam.setLevel(dataEntity.getInt("level"));
        }
        // Material groups are hidden when neither a group standard nor any group is chosen.
        // mulmaterialgroup must be non-null for isEmpty.
        rptParam.setNotShowMaterialGroup(materialgroupstandard == null && mulmaterialgroup.isEmpty());
        //出库类型，不计入到当期数
        if (allFields.contains("muldischargetype")) {
            String dischargeType = dataEntity.getString("muldischargetype");
            // Discharge types are kept only when something remains after trimComma, so
            // getBaseFilter adds no discharge condition for an empty selection.
            if (dischargeType != null && !"".equals(CommonUtils.trimComma(dischargeType))) {
                rptParam.setDischargeType(CommonUtils.trimComma(dischargeType).split(","));
            }
        }

        //额外显示的字段
        String colsStr = CommonUtils.trimComma(dataEntity.getString("showkeycols"));
        dataEntity.getDynamicObjectCollection("mulowner");
        // Material-group mode is decided from the user's columns only, before the fixed fields are
        // appended.
        boolean isshowsubrow4MatGroup = isShowSubRow4MatGroup(colsStr);
        rptParam.setIsshowsubrow4MatGroup(isshowsubrow4MatGroup);
        StringBuilder showKeyColBuild = new StringBuilder(colsStr);
        //添加物料,期间,期间类型
        showKeyColBuild.append(",").append("materialnum");
        showKeyColBuild.append(",").append("period");
        showKeyColBuild.append(",").append("periodtype");
        showKeyColBuild.append(",").append("currency");
        showKeyColBuild.append(",").append("baseunit");
        showKeyColBuild.append(",").append("precision");
        showKeyColBuild.append(",").append("amtprecision");
        rptParam.setShowKeyCols(showKeyColBuild.toString());
        // When the user chose no columns, the built string starts with a comma. The empty first
        // piece is skipped here, just as in getSumFields.
        String[] showKeyCols = showKeyColBuild.toString().split(",");
        Set<String> showKeyColsSet = new HashSet<>(16);
        for (String showKeyCol : showKeyCols) {
            if (!StringUtils.isEmpty(showKeyCol)) {
                showKeyColsSet.add(showKeyCol);
            }
        }
        rptParam.setShowKeyColsSet(showKeyColsSet);

        // 期间行
        rptParam.setShowperiodrow(dataEntity.getBoolean("showperiodrow"));

        // 只显示合计
        rptParam.setOnlyshowsumrow(dataEntity.getBoolean("onlyshowsumrow"));

        // 置顶合计行
        rptParam.setTopsumrow(dataEntity.getBoolean("topsumrow"));
        //显示合计
        rptParam.setShowsumrow(dataEntity.getBoolean("showsumrow"));
        //包含调整单
        if (allFields.contains("containadjustbill")) {
            rptParam.setIscontainadjustbill(dataEntity.getBoolean("containadjustbill"));
        }
        // 分类小计
        String sumKey = dataEntity.getString("sumkeycols");
        // A null sumkeycols becomes "" so that trimComma and split always receive a string.
        if (sumKey == null) {
            sumKey = "";
        }
        sumKey = CommonUtils.trimComma(sumKey);
        String[] sumKeyArray = sumKey.split(",");
        StringBuilder sumKeyBuilder = new StringBuilder();
        Set<String> sumKeySet = new HashSet<>(16);
        // Empty pieces are skipped, and each kept key is followed by a comma. For keys warehouse
        // and owner, the builder holds "warehouse,owner," before trimComma runs on it.
        for (String sumKeyString : sumKeyArray) {
            if (!"".equals(sumKeyString)) {
                sumKeyBuilder.append(sumKeyString).append(',');
                sumKeySet.add(sumKeyString);
            }
        }
        sumKey = CommonUtils.trimComma(sumKeyBuilder.toString());
        rptParam.setSumkeycols(sumKey);
        rptParam.setSumkeycolSet(sumKeySet);
        // Subtotal rows are shown when at least one subtotal key remains.
        rptParam.setIsshowsubrow(!"".equals(sumKey));
        //期末结存等于0时不显示
        if (allFields.contains("endqtyzeronoshow")) {
            rptParam.setEndqtyzeronoshow(dataEntity.getBoolean("endqtyzeronoshow"));
        }
        if (allFields.contains("groupbyperiod")) {
            //按期间
            rptParam.setGroupbyperiod(dataEntity.getBoolean("groupbyperiod"));
        }
        return rptParam;
    }

    /**
     * 构建过滤相关的列
     *
     * @param cols
     */
    public static void createBaseDataColumns(List<AbstractReportColumn> cols) {
        // Adds the single basedata column "group" with the group caption.
        createBaseDataColumn(cols, EstimateSumConsts.GROUP_NAME, "group");

    }


    /**
     * 构建物料分类列
     *
     * @param rptParam
     * @param cols
     */
    public static void createMatGoupColumns(EstimateSumRptParam rptParam, List<AbstractReportColumn> cols) {
        // Nothing is added unless the report is in material-group subtotal mode.
        if (rptParam.isIsshowsubrow4MatGroup()) {
            int hierarchylevel = rptParam.getLevel();

            String mgIdField = "mgid";
            // Adds one code column and one name column per level. With level 2, the columns come
            // out in the order mgid1, mgname1, mgid2, mgname2. Level 0 adds nothing.
            for (int i = 1; i <= hierarchylevel; i++) {
                ReportColumn materialGroupId = new ReportColumn();
                String msg = String.format(ResManager.loadKDString("%1$s级物料分类编码", "StockGatherRptQueryPlugin_50", "fi-cal-report", new Object[0]), i);
                LocaleString locale_materialGroupNum = new LocaleString(msg);
                materialGroupId.setCaption(locale_materialGroupNum);
                materialGroupId.setWidth(width);
                materialGroupId.setFieldKey(mgIdField + i);
                materialGroupId.setFieldType("basedata");
                materialGroupId.setEntityId("bd_materialgroup");
                materialGroupId.setDisplayProp("number");

                // The name column shows the "name" property of the basedata held in the matching
                // mgid column, so both share the same level suffix.
                ReportColumn materialGroupName = ReportColumn.createBaseDataPropColumn("mgname" + i, mgIdField + i, "name");
                String msg1 = String.format(ResManager.loadKDString("%1$s级物料分类名称", "StockGatherRptQueryPlugin_51", "fi-cal-report", new Object[0]), i);
                LocaleString locale_materialGroupName = new LocaleString(msg1);
                materialGroupName.setCaption(locale_materialGroupName);
                materialGroupName.setWidth(width);

                cols.add(materialGroupId);
                cols.add(materialGroupName);
            }
        }
    }

    /**
     * 构建指标列
     *
     * @param cols
     * @param isSale
     */
    public static void createDecimalColumns(List<AbstractReportColumn> cols, boolean isSale) {
        // 期初已出
        createDecimalColumn(cols, EstimateSumConsts.BEFORE_PERIOD_NAME, "beforeperiod");
        // 当期已入
        if (isSale) {
            // Sales reports reuse the "periodin" key with the outgoing caption, so the row data
            // uses periodinqty, periodinprice and periodinamount in both cases.
            createDecimalColumn(cols, EstimateSumConsts.PERIOD_OUT_NAME, "periodin");
        } else {
            createDecimalColumn(cols, EstimateSumConsts.PERIOD_IN_NAME, "periodin");
        }
        // 当期冲销
        createDecimalColumn(cols, EstimateSumConsts.PERIOD_WF_NAME, "periodwriteoff");
        // 期末剩余
        createDecimalColumn(cols, EstimateSumConsts.PERIOD_END_NAME, "periodend");
    }


    /**
     * 隐藏合计行不需要的列
     *
     * @param rptParam
     * @param cols
     */
    public static void createHideColumns(EstimateSumRptParam rptParam, List<AbstractReportColumn> cols) {
        // Only ReportColumn entries are checked. Any other AbstractReportColumn in the list is
        // left as it is.
        for (AbstractReportColumn abstractReportColumn : cols) {
            if (!(abstractReportColumn instanceof ReportColumn)) {
                continue;
            }
            ReportColumn column = (ReportColumn) abstractReportColumn;
            // Matching uses the "dataIndex" entry of the map that createColumn builds, which is
            // expected to hold the column's field key.
            String columnName = column.createColumn().get("dataIndex").toString();
            // The quantity, amount, precision and helper columns listed below are hidden. Period
            // is hidden too when the report groups by period.
            Set<String> hideFields = new HashSet<>(16);
            //获取需要隐藏的字段
            hideFields.add("beforeperiodqty");
            hideFields.add("beforeperiodamount");
            hideFields.add("periodinqty");
            hideFields.add("periodinamount");
            hideFields.add("periodwriteoffqty");
            hideFields.add("periodwriteoffamount");
            hideFields.add("periodendqty");
            hideFields.add("periodendamount");
            hideFields.add("periodtype");
            hideFields.add("precision");
            hideFields.add("amtprecision");
            hideFields.add("periodnotwriteoffqty");
            hideFields.add("periodnotwriteoffamount");
            hideFields.add("initqty");
            hideFields.add("initamount");

            boolean groupbyperiod = rptParam.isGroupbyperiod();
            if (groupbyperiod) {
                hideFields.add("period");
            }
            if (hideFields.contains(columnName)) {
                column.setHide(true);
            }
        }

    }

    /**
     * 构建指标列-动账
     *
     * @param groupName
     * @return
     */
    public static void createDecimalColumn(List<AbstractReportColumn> cols, LocaleString groupName, String fieldKey) {
        //把上面的字段隐藏
        for (AbstractReportColumn col : cols) {
            // An existing decimal column already using one of the new keys gets "bak" appended and
            // is hidden, so the new group owns the key. For example, an existing beforeperiodqty
            // becomes beforeperiodqtybak.
            if (col instanceof DecimalReportColumn) {
                DecimalReportColumn oldColumn = (DecimalReportColumn) col;
                if (oldColumn.getFieldKey().equals(fieldKey + "qty") ||
                        oldColumn.getFieldKey().equals(fieldKey + "price") ||
                        oldColumn.getFieldKey().equals(fieldKey + "amount")) {
                    oldColumn.setFieldKey(oldColumn.getFieldKey() + "bak");
                    oldColumn.setHide(true);
                }
            }
        }

        // The group column carries the caption, and its three children carry the values. For a
        // fieldKey of "periodend", the children are periodendqty, periodendprice and
        // periodendamount.
        ReportColumnGroup groupCol = new ReportColumnGroup();
        groupCol.setCaption(groupName);
        groupCol.setFieldKey(fieldKey);
        cols.add(groupCol);

        ReportColumn qty = new ReportColumn();
        qty.setCaption(EstimateSumConsts.QTY_NAME);
        qty.setWidth(EstimateSumConsts.WIDTH);
        qty.setFieldKey(fieldKey + "qty");
        qty.setFieldType("qty");
        // The quantity is formatted by the row's baseunit, and price and amount by currency.
        // buildRptParam adds both fields to the show-key columns.
        qty.setMeasureUnitField("baseunit");

        ReportColumn price = new ReportColumn();
        price.setCaption(EstimateSumConsts.PRICE_NAME);
        price.setWidth(EstimateSumConsts.WIDTH);
        price.setFieldKey(fieldKey + "price");
        price.setFieldType("price");
        price.setCurrencyField("currency");

        ReportColumn amount = new ReportColumn();
        amount.setCaption(EstimateSumConsts.AMOUNT_NAME);
        amount.setWidth(EstimateSumConsts.WIDTH);
        amount.setFieldKey(fieldKey + "amount");
        amount.setFieldType("amount");
        amount.setCurrencyField("currency");

        groupCol.getChildren().add(qty);
        groupCol.getChildren().add(price);
        groupCol.getChildren().add(amount);
    }


    /**
     * 构建基础列
     *
     * @param groupName
     * @return
     */
    public static void createBaseDataColumn(List<AbstractReportColumn> cols, LocaleString groupName, String fieldKey) {
        // Adds a basedata column with only caption, key and type set, with no width or entity id.
        ReportColumn matGroup = new ReportColumn();
        matGroup.setCaption(groupName);
        matGroup.setFieldKey(fieldKey);
        matGroup.setFieldType("basedata");
        cols.add(matGroup);
    }

    /**
     * Adds a text column "periodnumber" with the shared period caption and width.
     */
    public static void createPeriodnumberColumn(List<AbstractReportColumn> cols) {
        ReportColumn materialNumber = new ReportColumn();
        materialNumber.setCaption(locale_periodNum);
        materialNumber.setWidth(width);
        materialNumber.setFieldKey("periodnumber");
        materialNumber.setFieldType("text");
        cols.add(materialNumber);
    }

    /**
     * 是否展示明细-按物料分组
     *
     * @param colsStr
     * @return
     */
    public static boolean isShowSubRow4MatGroup(String colsStr) {
        // Returns true only when, after dropping empty, costaccount, calorg and material, exactly
        // "materialgroup" remains. For example, "costaccount,materialgroup" gives true, while
        // "materialgroup,warehouse" gives false. colsStr must not be null.
        Set<String> fieldSet = new HashSet<>(Arrays.asList(colsStr.split(",")));
        fieldSet.remove("");

        fieldSet.remove("costaccount");
        fieldSet.remove("calorg");
        fieldSet.remove("material");
        return fieldSet.contains("materialgroup") && fieldSet.size() == 1;
    }

    public static Set<Long> getRecordSonIdSet(EstimateSumRptParam rptParam) {
        //取出报告单id
        boolean onlySalesOutbillBy = false;
        Set<Long> costRecordAIdSet = new HashSet<>(16);

        // Cost-record lines eligible for estimate bills must pass the record-side base filter,
        // have write-off status "A", and have a write-off period key within the report window.
        QFilter recordQ = getBaseFilter(rptParam, true, onlySalesOutbillBy);
        recordQ.and("writeoffstatus", "=", "A");
        recordQ.and(QFilter.of("writeoffperiod.periodyear*100+writeoffperiod.periodnumber >= ? ",rptParam.getStartPeriodNumber()));
        recordQ.and(QFilter.of("writeoffperiod.periodyear*100+writeoffperiod.periodnumber <= ?",rptParam.getEndPeriodNumber()));
        // Only the id column is read. Every matching id is loaded into the returned set in one
        // pass over the DataSet.
        DataSet dataSet = QueryServiceHelper.queryDataSet("query-record",
                "cal_costrecord_subentity", "id",
                new QFilter[]{recordQ}, null);
        for (Row row : dataSet) {
            costRecordAIdSet.add(row.getLong("id"));
        }
        return costRecordAIdSet;
    }

    /**
     * @param costAccountID 核算主体ID
     * @param selectField   需要返回的期间字段，默认调用的字段如下：
     *                      id,name,number,beginDate,enddate
     * @param year          年份
     * @param month         月份
     * @return 期间信息
     */
    public static DynamicObject getPeriodByYearMonth(long costAccountID, String selectField, int year, int month) {
        // Resolves the period type from the cost account's calculation policy, then loads the
        // bd_period with that type, year and number.
        QFilter filter = new QFilter("id", "=", costAccountID);
        String fields = "calpolicy,calpolicy.periodtype";
        DynamicObject value = QueryServiceHelper.queryOne("cal_bd_costaccount", fields, new QFilter[]{filter});
        // When no fields are given, id, name, number, beginDate and enddate are loaded.
        if (selectField == null)
            selectField = "id,name,number,beginDate,enddate";
        QFilter f = new QFilter("periodyear", "=", year);
        QFilter g = new QFilter("periodnumber", "=", month);
        QFilter t = new QFilter("periodtype", "=", value.getLong("calpolicy.periodtype"));
        DynamicObject period = BusinessDataServiceHelper.loadSingle("bd_period", selectField, new QFilter[]{f, g, t});
        return period;

    }

    /**
     * 获取成本记录分录id
     *
     * @param rptParam
     * @param isCurrentPeriod
     * @return
     */
    public static Set<Long> getInEstimateRecordSonIdSet(EstimateSumRptParam rptParam, boolean isCurrentPeriod) {
        //取出报告单id
        Set<Long> costRecordAIdSet = new HashSet<>(16);
        // Unlike getRecordSonIdSet, this selects non-split, non-initial record lines by booking
        // date and booking period rather than by write-off period.
        QFilter recordQ = getBaseFilter(rptParam, true, false);

        recordQ.and("issplitcreate", "=", false);
        recordQ.and("isinitbill", "=", false);
        // With isCurrentPeriod true, lines booked within the report's date and period-number
        // window are selected. With false, only lines booked before the start date and start
        // period number are selected.
        if (isCurrentPeriod) {
            recordQ.and("bookdate", ">=", rptParam.getStartDate());
            recordQ.and("bookdate", "<=", rptParam.getEndDate());
        } else {
            recordQ.and("bookdate", "<", rptParam.getStartDate());
        }
        if (isCurrentPeriod) {
            recordQ.and(QFilter.of("period.periodyear*100+period.periodnumber >= ?",rptParam.getStartPeriodNumber()));
            recordQ.and(QFilter.of("period.periodyear*100+period.periodnumber <= ?",rptParam.getEndPeriodNumber()));
        } else {
            recordQ.and(QFilter.of("period.periodyear*100+period.periodnumber < ?",rptParam.getStartPeriodNumber()));
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet("query-record",
                "cal_costrecord_subentity", "id",
                new QFilter[]{recordQ}, null);
        for (Row row : dataSet) {
            costRecordAIdSet.add(row.getLong("id"));
        }
        return costRecordAIdSet;
    }

    /**
     * 针对预估-入
     * a:当期
     * b:期初已入
     *
     * @param rptParam
     * @param isCurrentPeriod 是否是当期
     * @param isBeginData 是否是期初已入
     * @return
     */
    public static QFilter getEstimateQfilker(EstimateSumRptParam rptParam, boolean isCurrentPeriod, boolean isBeginData) {
        // Estimate-incoming filter. It mirrors the estimate-bill branch of getBaseFilter, always
        // using "entryentity", header customer and supplier, and line storage organization. The
        // record ids come from getInEstimateRecordSonIdSet, and create type is limited to "B-A1".
        Set<Long> costAccountIdSet = rptParam.getCostAccountIdSet();
        Set<Long> warehsGroupSet = rptParam.getWarehsGroupSet();
        String ownerType = rptParam.getOwnertype();
        DynamicObjectCollection owner = rptParam.getOwner();
        DynamicObjectCollection customer = rptParam.getCustomer();
        DynamicObjectCollection supplier = rptParam.getSupplier();
        DynamicObjectCollection storageOrg = rptParam.getStorageOrg();
        DynamicObjectCollection warehouse = rptParam.getWarehouse();
        DynamicObjectCollection location = rptParam.getLocation();
        DynamicObjectCollection matCategory = rptParam.getMatcategory();
        DynamicObjectCollection materialFrom = rptParam.getMaterialFrom();
        DynamicObject materialTo = rptParam.getMaterialTo();

        String entryName = "entryentity";
        QFilter q = new QFilter("costaccount", "in", costAccountIdSet);
        if (!"".equals(ownerType)) {
            q.and(entryName + ".ownertype", "=", ownerType);
        }
        if (owner != null && !owner.isEmpty()) {
            Set<Object> set = new HashSet<>(8);
            for (DynamicObject info : owner) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and(entryName + ".owner", "in", set);
        }
        if (customer != null && !customer.isEmpty()) {
            Set<Object> set = new HashSet<>(8);
            for (DynamicObject info : customer) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and("customer", "in", set);
        }
        if (supplier != null && !supplier.isEmpty()) {
            Set<Object> set = new HashSet<>(8);
            for (DynamicObject info : supplier) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and("custsupplier", "in", set);
        }

        if (storageOrg != null && !storageOrg.isEmpty()) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : storageOrg) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and(entryName + ".storageorgunit", "in", set);
        }

        if (!warehsGroupSet.isEmpty()) {
            q.and(entryName + ".warehouse.group", "in", warehsGroupSet);
        }

        if (warehouse != null && !warehouse.isEmpty()) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : warehouse) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and(entryName + ".warehouse", "in", set);
        }

        if (location != null && !location.isEmpty()) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : location) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and(entryName + ".location", "in", set);
        }

        if (matCategory != null && !matCategory.isEmpty()) {
            Set<Object> set = new HashSet<>();
            for (DynamicObject info : matCategory) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and(entryName + ".stocktype", "in", set);
        }

        if (materialFrom != null && !materialFrom.isEmpty()) {
            if (materialFrom.size() > 1) {
                Set<Long> materialSet = new HashSet<>();
                for (DynamicObject material : materialFrom) {
                    materialSet.add(material.getDynamicObject("fbasedataid").getLong("id"));
                }
                q.and(entryName + ".material.id", "in", materialSet);
            } else if (materialFrom.size() == 1) {
                q.and(entryName + ".material.number", ">=", materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
            }
        }
        if (materialTo != null) {
            q.and(entryName + ".material.number", "<=", materialTo.getString("number"));
        }
        q.and("billstatus", "=", "C");
        q.and("biztype", "=", "A");
        //获取成本记录单的id
        Set<Long> recordIdSet = getInEstimateRecordSonIdSet(rptParam, isCurrentPeriod);
        // With no qualifying record lines, an always-false filter is returned, so nothing is
        // selected.
        if (recordIdSet.isEmpty()) {
            return QFilter.of("1 != 1");
        }
        q.and(entryName + ".invbillid", "in", recordIdSet);

        q.and("createtype", "in", new String[]{"B-A1"});
        // When not reading opening data, the bill's period key must lie in the report window. For
        // opening data it must be below the start period number, for example under 1003 when the
        // range starts at period 3 of year 10.
        if (!isBeginData) {
            //当期
            q.and(QFilter.of("period.periodyear*100+period.periodnumber >= ?",rptParam.getStartPeriodNumber()));
            q.and(QFilter.of("period.periodyear*100+period.periodnumber <= ?",rptParam.getEndPeriodNumber()));

        } else {
            //期初
            q.and(QFilter.of("period.periodyear*100+period.periodnumber < ?",rptParam.getStartPeriodNumber()));
        }
        return q;
    }
}
