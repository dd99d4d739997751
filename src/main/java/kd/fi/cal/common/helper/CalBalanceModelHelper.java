/*
 * Decides from a system parameter whether the new balance table is in use and supplies its
 * dimension field names. Both the set form and the comma-joined form are built from the one
 * DIM_FIELDS array, so they always list the same fields in the same order.
 */
package kd.fi.cal.common.helper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.cal.common.constant.CalDbParamConstant;

/**
 * 核算余额模型：新余额表（cal_bal）是否启用及其维度字段
 */
public class CalBalanceModelHelper {

    /**
     * 余额模型的维度字段，即 cal_bal 上同名的字段
     */
    private static final String[] DIM_FIELDS = {"costaccount", "material", "assist", "lot", "warehouse", "location",
        "owner", "ownertype", "keeper", "keepertype", "invtype", "invstatus", "project"};

    /**
     * 系统参数启用新余额模型时取 cal_bal，否则取 cal_balance
     */
    public static boolean isNewBalance() {
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_NEW_BALANCE);
    }

    /**
     * 维度字段集合，每次返回新的集合
     */
    public static Set<String> getDimField() {
        // A new LinkedHashSet on each call, so callers may change it without affecting DIM_FIELDS.
        return new LinkedHashSet<>(Arrays.asList(DIM_FIELDS));
    }

    /**
     * 维度字段，逗号分隔。维度在 cal_bal 上与数据集上同名，查询（isSelect）与分组取同一串。
     */
    public static String getDimFields(boolean isSelect) {
        // isSelect does not change the result; select and group-by get the same string.
        return String.join(",", DIM_FIELDS);
    }
}
