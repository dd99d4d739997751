// Stand-in for the platform's request context: one signed-in user in one account (stubs/, not the real platform).
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static RequestContext current;

    private String accountId = "local";
    private String userId = "1";
    private long orgId;
    private Lang lang = Lang.zh_CN;

    /**
     * One context is shared by every thread in this stub, with a fixed user, account and language;
     * the platform keeps one per request thread.
     */
    public static synchronized RequestContext get() {
        return getOrCreate();
    }

    public static synchronized RequestContext getOrCreate() {
        if (current == null) {
            current = new RequestContext();
        }
        return current;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }
}
