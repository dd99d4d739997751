// Stand-in for the platform's user settings service: a user's setting by key from the store's "bos_usersetting" documents (stubs/, not the real platform).
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserConfigServiceHelper {

    /** Documents {"user": user id, "key": setting key, "setting": text}; null when the user has none. */
    public static String getSetting(long userId, String key) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_usersetting", "setting",
                new QFilter[]{new QFilter("user", "=", userId), new QFilter("key", "=", key)});
        return row == null ? null : row.getString("setting");
    }
}
