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

    /**
     * 核算报表查询结果的缓存时长（秒）
     */
    public static final String CAL_ACCOUNT4FRM_CACHE_TIMEOUT = "cal_account4frm_cache_timeout";

    /**
     * 存货库龄表是否按大数据量分批查询
     */
    public static final String STOCK_AGEQUERY_LARGE_FLAG = "stock_agequery_large_flag";

    /**
     * 存货库龄表按大数据量查询的物料数阈值
     */
    public static final String STOCK_AGEQUERY_LARGE_SIZE = "stock_agequery_large_size";

    /**
     * 存货库龄表分批查询时每批的物料数
     */
    public static final String STOCK_AGEQUERY_SPLIT_SIZE = "stock_agequery_split_size";

    /**
     * 是否启用新核算分组模型
     */
    public static final String CAL_NEW_ACCTGROUP_MODEL = "cal_new_acctgroup_model";
}
