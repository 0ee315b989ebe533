package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.host.Forms;

/**
 * Stand-in for the host's session of open views and their page caches, reachable from any thread.
 */
public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public boolean existView(String pageId) {
        return pageId != null && Forms.view(pageId) != null;
    }

    public IPageCache getPageCache(String pageId) {
        return Forms.pageCache(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return Forms.view(pageId);
    }
}
