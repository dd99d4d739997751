/*
 * Builds the QFilter conditions that the estimate detail report uses to select cost records and
 * related bills, and sets up its quantity and amount columns. getBaseFilter builds the shared
 * conditions; its field paths depend on whether the target is a cost record (entry) or another
 * bill (entryentity). The period methods then append one bucket's conditions (current in or out,
 * write-off, not written off, opening, initial) to the filter passed in and return that same
 * object, so each bucket needs its own fresh base filter. Write-off buckets also get a lower
 * book-date bound from WriteOffServerHelper. getEstimateQfilker runs a cost-record query first,
 * then filters bills by the record ids found.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.WriteOffServerHelper;
import kd.fi.cal.report.newreport.estimatesumrpt.common.EstimateSumRptHelper;

/**
 * 暂估明细表取数条件及列
 */
public class EstimateDtlRptHelper {

    /**
     * 基础过滤条件
     *
     * @param isRecord           是否是成本记录
     * @param onlySalesOutbillBy 只查询销售出库的数据
     */
    public static QFilter getBaseFilter(EstimateDtlRptParam rptParam, boolean isRecord, boolean onlySalesOutbillBy) {
        // Cost records keep line fields under entry and other bills under entryentity. Customer,
        // supplier and storage org also sit on different levels in the two, hence the per-field
        // switches below.
        String entryName = isRecord ? "entry" : "entryentity";
        QFilter q = new QFilter("costaccount", "in", rptParam.getCostAccountIdSet());
        if (rptParam.getCalOrgIdSet() != null && !rptParam.getCalOrgIdSet().isEmpty()) {
            q.and("calorg", "in", rptParam.getCalOrgIdSet());
        }
        if (StringUtils.isNotEmpty(rptParam.getOwnertype())) {
            q.and(entryName + ".ownertype", "=", rptParam.getOwnertype());
        }
        andIn(q, entryName + ".owner", rptParam.getOwner());
        andIn(q, isRecord ? entryName + ".balancecustomer" : "customer", rptParam.getCustomer());
        andIn(q, isRecord ? entryName + ".balancesupplier" : "custsupplier", rptParam.getSupplier());
        andIn(q, isRecord ? "storageorgunit" : entryName + ".storageorgunit", rptParam.getStorageOrg());
        if (rptParam.getWarehsGroupSet() != null && !rptParam.getWarehsGroupSet().isEmpty()) {
            q.and(entryName + ".warehouse.group", "in", rptParam.getWarehsGroupSet());
        }
        andIn(q, entryName + ".warehouse", rptParam.getWarehouse());
        andIn(q, entryName + ".location", rptParam.getLocation());
        andIn(q, entryName + ".stocktype", rptParam.getMatcategory());
        DynamicObjectCollection materialFrom = rptParam.getMaterialFrom();
        // Several start materials give an id in-list, while exactly one gives a lower bound on
        // material number. getMaterialTo adds an upper bound, so from M001 to M100 keeps numbers
        // between them inclusive. With several start materials, the upper bound still applies on
        // top of the in-list.
        if (materialFrom != null && materialFrom.size() > 1) {
            andIn(q, entryName + ".material", materialFrom);
        } else if (materialFrom != null && materialFrom.size() == 1) {
            q.and(entryName + ".material.number", ">=", materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
        }
        if (rptParam.getMaterialTo() != null) {
            q.and(entryName + ".material.number", "<=", rptParam.getMaterialTo().getString("number"));
        }
        // The bill number is matched as a substring.
        if (StringUtils.isNotEmpty(rptParam.getBillno())) {
            q.and("billno", "like", "%" + rptParam.getBillno() + "%");
        }
        andIn(q, "billtype", rptParam.getBilltype());
        if (StringUtils.isNotEmpty(rptParam.getLot())) {
            q.and(entryName + ".lot", "=", rptParam.getLot());
        }
        // Every caller gets billstatus C. For bills that are not cost records, the filter ends
        // here.
        q.and("billstatus", "=", "C");
        if (!isRecord) {
            return q;
        }
        if (rptParam.getDischargeType() != null) {
            q.and("dischargetype", "in", rptParam.getDischargeType());
        }
        // Business types that the common settings mark as not updating balance are excluded when
        // any are configured.
        Set<Long> notUpdBalBizType = CommonSettingHelper.getNotUpdBalBizType();
        if (!notUpdBalBizType.isEmpty()) {
            q.and("biztype", "not in", notUpdBalBizType);
        }
        // 销售出库只取公共设置中的销售出库业务对象，其余取采购及委外入库业务对象
        DynamicObject setting = CommonSettingHelper.getSettingObj();
        Set<Object> bizObjectSet = new HashSet<>(16);
        // Sales-out mode also pins calbilltype to OUT. Otherwise calbilltype is IN and the
        // purchase and outsourcing business objects are combined. An empty set from the settings
        // leaves an empty in-list.
        if (onlySalesOutbillBy) {
            q.and("calbilltype", "=", "OUT");
            bizObjectSet.addAll(ids(setting.getDynamicObjectCollection("outsplitebiztype")));
        } else {
            q.and("calbilltype", "=", "IN");
            bizObjectSet.addAll(ids(setting.getDynamicObjectCollection("purbiztype")));
            bizObjectSet.addAll(ids(setting.getDynamicObjectCollection("ominbiztype")));
        }
        q.and("bizentityobject", "in", bizObjectSet);
        return q;
    }

    /**
     * 当期入库：记账日期及期间在查询范围内
     */
    public static QFilter getPeriodInFilter(QFilter q, EstimateDtlRptParam rptParam) {
        q.and("bookdate", ">=", rptParam.getStartDate());
        q.and("bookdate", "<=", rptParam.getEndDate());
        // Split-created records and initial bills are kept out here; the write-off and init
        // buckets select them.
        q.and("issplitcreate", "=", false);
        q.and("isinitbill", "=", false);
        // Periods are compared as year*100+number, so period 12 of one year encodes below period 1
        // of the next. getStartPeriodNumber and getEndPeriodNumber must use the same encoding.
        q.and(QFilter.of("period.periodyear*100+period.periodnumber >= ?", rptParam.getStartPeriodNumber()));
        q.and(QFilter.of("period.periodyear*100+period.periodnumber <= ?", rptParam.getEndPeriodNumber()));
        return q;
    }

    /**
     * 当期出库
     */
    public static QFilter getPeriodOutFilter(QFilter q, EstimateDtlRptParam rptParam) {
        // Out uses exactly the in conditions. The IN/OUT distinction comes only from the base
        // filter the caller built.
        return getPeriodInFilter(q, rptParam);
    }

    /**
     * 当期核销（原记录整体核销）
     */
    public static QFilter getPeriodWFFilter(QFilter q, EstimateDtlRptParam rptParam, String writeoffType) {
        // Selects original records (not split-created) that were written off within the range.
        // getPeriodSonWFFilter covers the split parts, so together the two give all current-period
        // write-offs.
        q.and("issplitcreate", "=", false);
        return getWFInPeriodFilter(q, rptParam, writeoffType);
    }

    /**
     * 当期未核销：当期入库且期末仍未全部核销
     */
    public static QFilter getPeriodNotWFFilter(QFilter q, EstimateDtlRptParam rptParam, String writeoffType) {
        // Adds to the current-period in conditions. A writeoffendperiod of 0, or one later than
        // the end period, keeps records still open at the end of the range.
        getPeriodInFilter(q, rptParam);
        q.and(new QFilter("writeoffendperiod", "=", 0L).or("writeoffendperiod", ">", rptParam.getEndPeriodId()));
        return q;
    }

    /**
     * 当期未核销，wfEndPeriodZero 为 true 取尚未全部核销的，否则取范围后全部核销的
     */
    public static QFilter getPeriodNotWFFilter(QFilter q, EstimateDtlRptParam rptParam, boolean wfEndPeriodZero,
            String writeoffType) {
        getPeriodInFilter(q, rptParam);
        // Splits the single or-condition of the other overload into two buckets, so their totals
        // can be queried separately.
        if (wfEndPeriodZero) {
            q.and("writeoffendperiod", "=", 0L);
        } else {
            q.and("writeoffendperiod", ">", rptParam.getEndPeriodId());
        }
        return q;
    }

    /**
     * 当期核销（拆分生成的部分核销记录）
     */
    public static QFilter getPeriodSonWFFilter(QFilter q, EstimateDtlRptParam rptParam, String writeoffType) {
        q.and("issplitcreate", "=", true);
        return getWFInPeriodFilter(q, rptParam, writeoffType);
    }

    /**
     * Split-created write-offs in the range, further limited by writeoffendperiod through
     * andWFEndPeriod.
     */
    public static QFilter getPeriodSonWFFilter(QFilter q, EstimateDtlRptParam rptParam, boolean wfEndPeriodZero,
            String writeoffType) {
        getPeriodSonWFFilter(q, rptParam, writeoffType);
        return andWFEndPeriod(q, rptParam, wfEndPeriodZero);
    }

    /**
     * 期初入库A：以前期间的入库
     */
    public static QFilter getBeforePeriodInAFilter(QFilter q, EstimateDtlRptParam rptParam) {
        q.and("issplitcreate", "=", false);
        // Opening stock comes in two parts. A takes records of periods before the start period,
        // and B takes records inside the period range but booked before the start date.
        q.and("period", "<", rptParam.getStartPeriodId());
        return q;
    }

    /**
     * 期初入库B：期间在范围内但记账日期早于起始日期
     */
    public static QFilter getBeforePeriodInBFilter(QFilter q, EstimateDtlRptParam rptParam) {
        q.and("issplitcreate", "=", false);
        q.and("isinitbill", "=", false);
        q.and("bookdate", "<", rptParam.getStartDate());
        q.and(QFilter.of("period.periodyear*100+period.periodnumber >= ?", rptParam.getStartPeriodNumber()));
        q.and(QFilter.of("period.periodyear*100+period.periodnumber <= ?", rptParam.getEndPeriodNumber()));
        return q;
    }

    /**
     * 期初出库：以前期间的出库，wfEndPeriodZero 为 true 取尚未全部核销的，否则取起始期间及以后全部核销的
     */
    public static QFilter getBeforePeriodOutAFilter(QFilter q, EstimateDtlRptParam rptParam, boolean wfEndPeriodZero) {
        // Original records from earlier periods. With wfEndPeriodZero only those not fully written
        // off are kept; otherwise those whose writeoffendperiod is the start period or later are
        // kept.
        getBeforePeriodInAFilter(q, rptParam);
        return andWFEndPeriod(q, rptParam, wfEndPeriodZero);
    }

    /**
     * 期初核销A：以前期间原记录整体核销
     */
    public static QFilter getBeforePeriodWFAFilter(QFilter q, EstimateDtlRptParam rptParam, String writeoffType) {
        q.and("issplitcreate", "=", false);
        return getWFBeforePeriodFilter(q, rptParam, writeoffType);
    }

    /**
     * 期初核销：以前期间的核销，只取起始期间时尚未全部核销的出库
     */
    public static QFilter getBeforePeriodWFAFilter(QFilter q, EstimateDtlRptParam rptParam, boolean wfEndPeriodZero,
            String writeoffType) {
        // Unlike the overload that takes only writeoffType, this one does not restrict
        // issplitcreate, so original and split records both count.
        getWFBeforePeriodFilter(q, rptParam, writeoffType);
        return andWFEndPeriod(q, rptParam, wfEndPeriodZero);
    }

    /**
     * 期初核销B：以前期间拆分生成的部分核销记录
     */
    public static QFilter getBeforePeriodWFBFilter(QFilter q, EstimateDtlRptParam rptParam, String writeoffType) {
        q.and("issplitcreate", "=", true);
        return getWFBeforePeriodFilter(q, rptParam, writeoffType);
    }

    /**
     * 初始化单据
     */
    public static QFilter getInitFilter(QFilter q, EstimateDtlRptParam rptParam) {
        // Initial bills inside the period range and booked no later than the end date; the other
        // buckets exclude isinitbill rows.
        q.and("bookdate", "<=", rptParam.getEndDate());
        q.and("issplitcreate", "=", false);
        q.and("isinitbill", "=", true);
        q.and("period", ">=", rptParam.getStartPeriodId());
        q.and("period", "<=", rptParam.getEndPeriodId());
        return q;
    }

    /**
     * 调整单中的暂估单据：isCurrentPeriod 为 true 取当期入库的暂估，否则取以前期间入库的暂估
     */
    public static QFilter getEstimateQfilker(EstimateDtlRptParam rptParam, boolean isCurrentPeriod) {
        // q is built for bills (entryentity paths) and recordQ for cost records. recordQ decides
        // which records count as current-period or earlier estimates.
        QFilter q = getBaseFilter(rptParam, false, false);
        QFilter recordQ = getBaseFilter(rptParam, true, false);
        recordQ.and("issplitcreate", "=", false);
        recordQ.and("isinitbill", "=", false);
        if (isCurrentPeriod) {
            getPeriodInFilter(recordQ, rptParam);
        } else {
            recordQ.and("bookdate", "<", rptParam.getStartDate());
        }
        Set<Long> recordIdSet = new HashSet<>(16);
        // All matching record ids are read into memory before the bill filter is built.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(EstimateDtlRptHelper.class.getName(),
                "cal_costrecord_subentity", "id", recordQ.toArray(), null)) {
            for (Row row : dataSet) {
                recordIdSet.add(row.getLong("id"));
            }
        }
        if (recordIdSet.isEmpty()) {
            // When no record matches, a filter that is never true is returned, so the bill query
            // is empty instead of running on an empty in-list.
            return QFilter.of("1 != 1");
        }
        // Bills must reference one of those records through entryentity.invbillid, have biztype A
        // and createtype B-A1, and lie in the period range under the year*100+number encoding.
        q.and("entryentity.invbillid", "in", recordIdSet);
        q.and("biztype", "=", "A");
        q.and("createtype", "in", new String[]{"B-A1"});
        q.and(QFilter.of("period.periodyear*100+period.periodnumber >= ?", rptParam.getStartPeriodNumber()));
        q.and(QFilter.of("period.periodyear*100+period.periodnumber <= ?", rptParam.getEndPeriodNumber()));
        return q;
    }

    /**
     * 指标列：入库（销售为出库）、已核销、未核销、结存
     */
    public static void createDecimalColumns(List<AbstractReportColumn> cols, boolean isSale) {
        // Sales reports label the first column as out instead of in; the field key stays periodin
        // either way.
        EstimateSumRptHelper.createDecimalColumn(cols,
                isSale ? EstimateDtlConsts.PERIOD_OUT_NAME : EstimateDtlConsts.PERIOD_IN_NAME, "periodin");
        EstimateSumRptHelper.createDecimalColumn(cols, EstimateDtlConsts.PERIOD_WF_NAME, "periodwriteoff");
        EstimateSumRptHelper.createDecimalColumn(cols, EstimateDtlConsts.PERIOD_NOTWF_NAME, "periodnotwriteoff");
        EstimateSumRptHelper.createDecimalColumn(cols, EstimateDtlConsts.PERIOD_END_NAME, "periodend");
    }

    /**
     * 隐藏计算用的列
     */
    public static void createHideColumns(List<AbstractReportColumn> cols) {
        // Each measure prefix hides both its qty and amount columns; for example, periodin hides
        // periodinqty and periodinamount.
        Set<String> hideFields = new HashSet<>(16);
        for (String field : new String[]{"beforeperiod", "beforeperiodwf", "init", "periodin", "periodwriteoff",
                "periodnotwriteoff", "periodend"}) {
            hideFields.add(field + "qty");
            hideFields.add(field + "amount");
        }
        for (String field : new String[]{"baseqty", "actualamount", "periodtype", "entryid", "subentryid", "billid",
                "writeoffperiod", "blockflag", "beginrow", "sumrow", "periodsumrow"}) {
            hideFields.add(field);
        }
        // Only ReportColumn entries are matched by field key; other column kinds stay visible.
        for (AbstractReportColumn col : cols) {
            if (col instanceof ReportColumn && hideFields.contains(((ReportColumn) col).getFieldKey())) {
                col.setHide(true);
            }
        }
    }

    private static QFilter getWFInPeriodFilter(QFilter q, EstimateDtlRptParam rptParam, String writeoffType) {
        // Selects records with writeoffstatus A whose write-off period lies in the range, plus a
        // minimum book date for that range.
        q.and("writeoffstatus", "=", "A");
        q.and("writeoffperiod", ">=", rptParam.getStartPeriodId());
        q.and("writeoffperiod", "<=", rptParam.getEndPeriodId());
        andMinBookDate(q, rptParam, writeoffType, rptParam.getStartPeriodId(), rptParam.getEndPeriodId(), null);
        return q;
    }

    private static QFilter getWFBeforePeriodFilter(QFilter q, EstimateDtlRptParam rptParam, String writeoffType) {
        // Same as the in-period form, but for write-off periods before the start. Only
        // beforePeriodId is passed to the book-date lookup.
        q.and("writeoffstatus", "=", "A");
        q.and("writeoffperiod", "<", rptParam.getStartPeriodId());
        andMinBookDate(q, rptParam, writeoffType, null, null, rptParam.getStartPeriodId());
        return q;
    }

    private static void andMinBookDate(QFilter q, EstimateDtlRptParam rptParam, String writeoffType, Long startPeriodId,
            Long endPeriodId, Long beforePeriodId) {
        Set<Long> costAccountIdSet = rptParam.getCostAccountIdSet();
        if (costAccountIdSet != null && !costAccountIdSet.isEmpty()) {
            // The lookup runs only when cost accounts are given, and a null date adds no bound, so
            // this step can only narrow the filter.
            Date minBookDate = WriteOffServerHelper.getMinBookDateByPurAccountIds(costAccountIdSet, startPeriodId,
                    endPeriodId, writeoffType, null, beforePeriodId, null);
            if (minBookDate != null) {
                q.and("bookdate", ">=", minBookDate);
            }
        }
    }

    private static QFilter andWFEndPeriod(QFilter q, EstimateDtlRptParam rptParam, boolean wfEndPeriodZero) {
        // True keeps records whose writeoffendperiod is 0; false keeps those whose
        // writeoffendperiod is the start period id or later.
        if (wfEndPeriodZero) {
            q.and("writeoffendperiod", "=", 0L);
        } else {
            q.and("writeoffendperiod", ">=", rptParam.getStartPeriodId());
        }
        return q;
    }

    /**
     * Null or empty multi-select values add no condition, so an empty selection means no
     * restriction.
     */
    private static void andIn(QFilter q, String property, DynamicObjectCollection values) {
        if (values != null && !values.isEmpty()) {
            q.and(property, "in", ids(values));
        }
    }

    private static Set<Object> ids(DynamicObjectCollection values) {
        Set<Object> set = new HashSet<>(8);
        for (DynamicObject info : values) {
            // Each entry of a multi-select base data collection holds the referenced record under
            // fbasedataid, and its primary key is collected.
            set.add(info.getDynamicObject("fbasedataid").getPkValue());
        }
        return set;
    }
}
