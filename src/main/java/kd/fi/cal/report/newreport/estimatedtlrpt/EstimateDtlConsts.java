/*
 * Supplies the fixed block keys and the localized column captions of the estimate detail report.
 * Each caption has a getter that calls ResManager.loadKDString with a default text, a resource key
 * and the "fi-cal-report" group, and a LocaleString field that is built from that getter. The
 * block keys are plain strings that tag which data block a row came from. PeriodWFMapFunction
 * compares its block flag against the literal text of two of these values, so changing one of
 * those values here must also be done there.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

public class EstimateDtlConsts {

    /**
     * PeriodWFMapFunction tests block flags with equals, so only the text of these values matters,
     * not the constant that holds it.
     */
    public final static String BLOCK_PERIOD_OUT = "periodOut";//期间出库
    public final static String BLOCK_PERIOD_WF = "periodWF";//期间核销
    public final static String BLOCK_PERIOD_NOT_WF = "periodNotWF";//期间未核销
    public final static String BLOCK_PERIOD_SON_WF = "periodSonWF";//子期间核销
    public final static String BLOCK_BEFORE_PD_OUT = "beforePDOut";//期初出库
    public final static String BLOCK_BEFORE_PD_WF = "beforePDWF";//期初核销
    public final static String BLOCK_PERIOD_INIT = "periodInit";//期初
    public final static String BLOCK_ADJUSTBILL_ESTIMATE_BEFORE = "estimate_before";//以上一期间暂估单据
    public final static String BLOCK_ADJUSTBILL_ESTIMATE_CURRENT = "estimate_current";//以当前期间暂估单据

    /**
     * Each getter loads its text again on every call. The static LocaleString field below it is
     * built only once, when the class is initialized, and keeps that text from then on.
     */
    public static final String getLocal_periodIn() {
        return ResManager.loadKDString("入库", "EstimateDtlConsts_0", "fi-cal-report");
    }
    public final static LocaleString PERIOD_IN_NAME = new LocaleString(EstimateDtlConsts.getLocal_periodIn());

    public static final String getLocal_periodOut(){ return ResManager.loadKDString("出库", "SalesEstimateGroupQueryPlugin_2", "fi-cal-report");}
    public final static LocaleString PERIOD_OUT_NAME=new LocaleString(EstimateDtlConsts.getLocal_periodOut());

    public static final String getLocal_periodWriteoff(){ return ResManager.loadKDString("已核销", "SalesEstimateGroupQueryPlugin_3", "fi-cal-report");}
    public final static LocaleString PERIOD_WF_NAME=new LocaleString(EstimateDtlConsts.getLocal_periodWriteoff());

    public static final String getLocal_periodNotWriteoff(){ return ResManager.loadKDString("未核销", "SalesEstimateGroupQueryPlugin_4", "fi-cal-report");}
    public final static LocaleString PERIOD_NOTWF_NAME=new LocaleString(EstimateDtlConsts.getLocal_periodNotWriteoff());

    public static final String getLocal_periodEnd() { return ResManager.loadKDString("结存", "SalesEstimateGroupQueryPlugin_5", "fi-cal-report"); }
    public final static LocaleString PERIOD_END_NAME = new LocaleString(EstimateDtlConsts.getLocal_periodEnd());

    public static final String getLocale_qty(){ return ResManager.loadKDString("数量", "SalesEstimateGroupQueryPlugin_6", "fi-cal-report");}//数量
    public final static LocaleString QTY_NAME=new LocaleString(EstimateDtlConsts.getLocale_qty());

    public static final String getLocale_price(){ return ResManager.loadKDString("单价", "SalesEstimateGroupQueryPlugin_7", "fi-cal-report");} //单价
    public final static LocaleString PRICE_NAME=new LocaleString(EstimateDtlConsts.getLocale_price());

    public static final String getLocale_amount(){ return ResManager.loadKDString("金额", "SalesEstimateGroupQueryPlugin_8", "fi-cal-report");}//金额
    public final static LocaleString AMOUNT_NAME=new LocaleString(EstimateDtlConsts.getLocale_amount());

    /**
     * This is not localized text but a fixed width value, wrapped in a LocaleString in the same
     * way as the captions.
     */
    public final static LocaleString WIDTH = new LocaleString("100px");

    public final static String getlocal_group() {
        return ResManager.loadKDString("物料分类", "SaleEstimateSumConsts_0", "fi-cal-report",
                new Object[0]);
    }
    public final static LocaleString GROUP_NAME = new LocaleString(EstimateDtlConsts.getlocal_group());

}
