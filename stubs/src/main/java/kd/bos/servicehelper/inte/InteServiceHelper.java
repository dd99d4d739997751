// Stand-in for the platform's internationalisation service: a user's number format from the store (stubs/, not the real platform).
package kd.bos.servicehelper.inte;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.format.FormatObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Document: inte_userformat { "user": {"id": ...}, "decimalpoint": ".", "groupingsymbol": "," }; a user with
 * none has the platform's default format ("." and ",").
 */
public class InteServiceHelper {

    public static FormatObject getUserFormat(Long userId) {
        DynamicObject format = QueryServiceHelper.queryOne("inte_userformat", "decimalpoint,groupingsymbol",
                new QFilter("user", "=", userId).toArray());
        String decimalPoint = format == null || format.getString("decimalpoint") == null ? "." : format.getString("decimalpoint");
        String groupingSymbol = format == null || format.getString("groupingsymbol") == null ? "," : format.getString("groupingsymbol");
        return new FormatObject(decimalPoint, groupingSymbol);
    }
}
