// Stand-in for the platform's user service: the one signed-in user of the request context (stubs/, not the real platform).
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
