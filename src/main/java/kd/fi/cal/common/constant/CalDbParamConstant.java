package kd.fi.cal.common.constant;

/**
 * 核算系统参数（t_cal_dbparam 的 fkey）
 */
public class CalDbParamConstant {

    /**
     * 新报表导出时是否重新查询数据
     */
    public static final String NEWREPORT_EXPORT_QUERYDATA = "cal_newreport_export_querydata";

    /**
     * 新余额表数据是否压缩（压缩时同一维度的数量分散在多行，需要汇总）
     */
    public static final String CAL_BAL_DATA_COMPRESSION = "cal_bal_data_compression";

    /**
     * 是否启用新余额模型（cal_bal）
     */
    public static final String CAL_NEW_BALANCE = "cal_new_balance";
}
