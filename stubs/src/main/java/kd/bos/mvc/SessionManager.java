// Stand-in for the platform's SessionManager: the open views of the one session, by page id (stubs/, not the real platform).
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class SessionManager {

    /**
     * One instance serves the whole process here, where the platform's getCurrent gives the
     * current user's session.
     */
    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new HashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    // stub-internal: a view registers itself when it opens
    public void putView(IFormView view) {
        views.put(view.getPageId(), view);
    }
}
