// Stand-in for the platform's balance service: the fields of a balance model, read from its bos_balancemodel document (stubs/, not the real platform).
package kd.bos.servicehelper.balance;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.balance.BizDataType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Document: bos_balancemodel { "number": "cal_balancemodel", "entryentity": [ { "fieldname": "material",
 * "biztype": "DIM" } ] }. Each asked kind maps to its field names in entry order (empty when none).
 */
public class BalanceServiceHelper {

    public static Map<BizDataType, Set<String>> loadBizData(String balanceModel, Set<BizDataType> types) {
        Map<BizDataType, Set<String>> result = new EnumMap<>(BizDataType.class);
        for (BizDataType type : types) {
            result.put(type, new LinkedHashSet<>());
        }
        for (DynamicObject field : QueryServiceHelper.query("bos_balancemodel", "entryentity.fieldname as fieldname,"
                + "entryentity.biztype as biztype", new QFilter("number", "=", balanceModel).toArray())) {
            for (BizDataType type : types) {
                if (type.name().equals(field.getString("biztype"))) {
                    result.get(type).add(field.getString("fieldname"));
                }
            }
        }
        return result;
    }
}
