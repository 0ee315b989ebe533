/*
 * Helpers for audit tests: they load a scenario tenant, wait for background audit work to stop,
 * and look up bill-audit and retry rows.
 */
package kd.fi.fgptas.business.audit;

import java.nio.file.Paths;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Orm;
import kd.bos.host.Tasks;
import kd.bos.host.Tenant;
import kd.bos.orm.query.QFilter;

/**
 * Starts an audit scenario's tenant and waits until the audits in the background have settled.
 */
public final class AuditTestSupport {

    private AuditTestSupport() {
    }

    public static void load(String scenario) {
        Tenant.load(Paths.get("../example/scenarios/" + scenario));
    }

    /**
     * Polls every 200 ms and returns after three quiet polls in a row or after 60 s, whichever
     * comes first; a timeout is not reported. A poll is busy while any task is active, while any
     * audit's run status counts as running, or while any OCR status is RUNNING. One busy poll
     * resets the count.
     */
    public static void settle() throws InterruptedException {
        long start = System.currentTimeMillis();
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() - start < 60000) {
            Thread.sleep(200);
            boolean running = Tasks.active() > 0;
            for (DynamicObject audit : Orm.select("fgptas_billaudit", null, null)) {
                running |= FGPTASAuditStatus.isRunning(FGPTASAuditStatus.keyOf(audit.getString("runtimestatus")))
                        || OcrStatus.RUNNING.getKey().equals(audit.getString("ocr_status"));
            }
            quiet = running ? 0 : quiet + 1;
        }
    }

    /**
     * Returns the first audit row that matches the entity and the bill id.
     */
    public static DynamicObject billAudit(String entity, Object billPK) {
        return Orm.select("fgptas_billaudit", null, new QFilter[]{new QFilter("entityobject", "=", entity),
                new QFilter("entityid", "=", billPK)}).get(0);
    }

    public static int retryRecords(Object billAuditPk) {
        return Orm.select("fgptas_billaudit_retry", null, new QFilter("billauditid", "=", billAuditPk).toArray()).size();
    }
}
