package kd.ai.gai;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Databases;
import kd.bos.host.Metadata;
import kd.bos.host.Orm;

/**
 * Stand-in for the GPT development platform's service: a process opened in the sidebar of a page is
 * recorded as a gai_sidebar object; the process must be one of the platform's (t_gai_process).
 */
public class GaiService {
    public void selectProcessInSideBar(Long processId, String rootPageId, String assistant) {
        if (Databases.query("aidb", "select fid from t_gai_process where fid = " + processId).isEmpty()) {
            throw new IllegalArgumentException("process " + processId + " does not exist");
        }
        DynamicObject sidebar = new DynamicObject(Metadata.entity("gai_sidebar"));
        sidebar.set("process", processId);
        sidebar.set("pageid", rootPageId);
        sidebar.set("assistant", assistant);
        Orm.save(new DynamicObject[]{sidebar});
    }
}
