/*
 * Holds fixed keys and captions for the estimate summary report. The string block keys name report
 * sections. Each caption is a static method that calls ResManager.loadKDString with Chinese
 * default text, a resource id and project fi-cal-report, paired with a LocaleString constant built
 * from that method's result. The constants are filled once, when the class initializes, while the
 * methods look the text up on every call. So a constant and its method can differ if the lookup
 * result changes after initialization.
 */
package kd.fi.cal.report.newreport.estimatesumrpt.common;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 暂估汇总表常量
 */
public class EstimateSumConsts {

    //区块
    public static final String BLOCK_PERIOD_OUT = "periodOut";// 出库核算期的区块
    /**
     * Each block key is a plain string value, and these values must stay distinct from one
     * another, or two blocks would share a key.
     */
    public static final String BLOCK_PERIOD_WF = "periodWF";// 入库核算期核销
    public static final String BLOCK_PERIOD_INIT = "periodInit";// 入库核算期未核销
    public static final String BLOCK_BEFORE_PD_OUT = "beforePDOut";// 出库期初
    public static final String BLOCK_BEFORE_PD_WF = "beforePDWF";// 核销期初
    public static final String BLOCK_ADJUSTBILL = "adjustbill";
    public static final String BLOCK_ADJUSTBILL_ESTIMATE_IN_CURRENT= "estimate_in_current";//【调整单】本期暂估入库数量的区块
    public static final String BLOCK_ADJUSTBILL_ESTIMATE_BEFORE="estimate_before";//【调整单】本期前暂估入库数量的区块
    public static final String BLOCK_ADJUSTBILL_ESTIMATE_IN_BEFORE="estimate_in_before";//【调整单】本期暂估入库 来源本期前暂估入库的区块

    /**
     * Each caption method passes the Chinese text first, then the resource id, then new Object[0],
     * which supplies no format arguments. Several ids reuse the SalesEstimateGroupQueryPlugin_
     * prefix, so editing one of those resources also changes the caption here.
     */
    public static final String getLocale_baseUnit() {
        return ResManager.loadKDString("基本单位", "SalesEstimateGroupQueryPlugin_0", "fi-cal-report", new Object[0]);
    }


    /**
     * Built once at class initialization from the method above, so later calls to
     * getLocale_baseUnit() may return different text than this constant holds.
     */
    public static final LocaleString BASEUNIT_NAME = new LocaleString(getLocale_baseUnit());

    public static final String getLocal_beforeperiod() {
        return ResManager.loadKDString("期初", "SalesEstimateGroupQueryPlugin_1", "fi-cal-report", new Object[0]);
    }


    public static final LocaleString BEFORE_PERIOD_NAME = new LocaleString(getLocal_beforeperiod());

    public static final String getLocal_periodOut() {
        return ResManager.loadKDString("出库", "SalesEstimateGroupQueryPlugin_2", "fi-cal-report", new Object[0]);
    }


    public static final LocaleString PERIOD_OUT_NAME = new LocaleString(getLocal_periodOut());
    public static final String getLocal_periodIn() {
        return ResManager.loadKDString("入库", "SalesEstimateGroupQueryPlugin_23", "fi-cal-report", new Object[0]);
    }


    public static final LocaleString PERIOD_IN_NAME = new LocaleString(getLocal_periodIn());

    public static final  String getLocal_periodWriteoff(){
        return ResManager.loadKDString("已核销","SalesEstimateGroupQueryPlugin_3","fi-cal-report",new Object[0]);
    }


    public static final LocaleString PERIOD_WF_NAME = new LocaleString(getLocal_periodWriteoff());

    public static final String getLocal_periodNotWriteoff(){
        return ResManager.loadKDString("未核销","SalesEstimateGroupQueryPlugin_4","fi-cal-report",new Object[0]);
    }


    public static final LocaleString PERIOD_NOTWF_NAME = new LocaleString(getLocal_periodNotWriteoff());

    public static final String getLocal_periodEnd(){
        return ResManager.loadKDString("结存","SalesEstimateGroupQueryPlugin_5","fi-cal-report",new Object[0]);
    }


    public static final LocaleString PERIOD_END_NAME = new LocaleString(getLocal_periodEnd());

    public static final String getLocale_qty(){
        return ResManager.loadKDString("数量","SalesEstimateGroupQueryPlugin_6","fi-cal-report",new Object[0]);
    }

    public static final LocaleString QTY_NAME = new LocaleString(getLocale_qty());

    public static final String getLocale_price(){
        return ResManager.loadKDString("单价","SalesEstimateGroupQueryPlugin_7","fi-cal-report",new Object[0]);
    }

    public static final LocaleString PRICE_NAME = new LocaleString(getLocale_price());
    public static final String getLocale_amount(){
        return ResManager.loadKDString("金额","SalesEstimateGroupQueryPlugin_8","fi-cal-report",new Object[0]);
    }

    public static final LocaleString AMOUNT_NAME = new LocaleString(getLocale_amount());
    public static final String getLocale_currency(){
        return ResManager.loadKDString("币种","SalesEstimateGroupQueryPlugin_9","fi-cal-report",new Object[0]);
    }

    /**
     * Declared above getlocal_group(), which is legal because a static initializer may call any
     * static method of its class. The method reads no field, so declaration order does not matter
     * here.
     */
    public static final LocaleString GROUP_NAME = new LocaleString( getlocal_group());
    public static final String getlocal_group() {
        return ResManager.loadKDString("物料分类", "SaleEstimateSumConsts_0", "fi-cal-report", new Object[0]);
    }

    /**
     * Same pattern as the other captions despite the lowercase name: built once from
     * getLocale_currency().
     */
    public static final LocaleString locale_currency = new LocaleString(getLocale_currency());

    /**
     * A fixed width value wrapped in LocaleString. Unlike the captions, it is not looked up by
     * resource id, so it holds the same text in every language.
     */
    public static final LocaleString WIDTH = new LocaleString("100px");

}
