/*
 * Exercises the scheduled retry of recorded bill audits and the progress task that marks a page
 * while an audit runs. Both tests use the audit-retry scenario.
 */
package kd.fi.fgptas.business.audit;

import static kd.fi.fgptas.business.audit.AuditTestSupport.billAudit;
import static kd.fi.fgptas.business.audit.AuditTestSupport.settle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.host.Forms;
import kd.bos.host.Orm;
import kd.fi.fgptas.business.audit.schedule.RetryBillAuditTask;

public class RetryAndProgressTest {

    /**
     * Waits for background audits after every test, so work still running cannot change the rows
     * the next test reads.
     */
    @AfterEach
    public void waitForBackground() throws InterruptedException {
        settle();
    }

    @Test
    public void retryTaskRerunsRecordedAuditsAndDropsInvalidOnes() {
        AuditTestSupport.load("audit-retry.json");
        Map<String, Object> params = new HashMap<>();
        params.put("timeoutSeconds", 30);
        // The task runs on the test thread with a 30 s timeout parameter. Afterwards no retry
        // record may remain, whether its audit was rerun or dropped as invalid, and audit 9003's
        // OCR must have succeeded.
        new RetryBillAuditTask().execute(RequestContext.get(), params);
        assertTrue(Orm.select("fgptas_billaudit_retry", null, null).isEmpty());
        assertEquals(OcrStatus.SUCCESS.getKey(), Orm.find("fgptas_billaudit", 9003).getString("ocr_status"));
    }

    @Test
    public void progressTaskMarksThePageWhileTheAuditRuns() throws Exception {
        AuditTestSupport.load("audit-retry.json");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fgptas_no_audit_show");
        String pageId = Forms.openBare(parameter).getPageId();
        IPageCache pageCache = Forms.pageCache(pageId);
        // The source-page entry is set before the task starts, so the test can check later that
        // the task removes it when done.
        pageCache.put(AuditProgressTaskV2.CACHE_SOURCE_PAGE, "fgptas_no_audit_show");
        Thread task = new Thread(new AuditProgressTaskV2(pageId, 1001L, "er_dailyreimbursebill"));
        task.start();
        long start = System.currentTimeMillis();
        // Polls every 100 ms for up to 15 s until the task reports that it is running. If that
        // never happens, the loop simply ends and the assertion below decides.
        while (!"true".equals(pageCache.get(AuditProgressTaskV2.TASK_RUNNING)) && System.currentTimeMillis() - start < 15000) {
            Thread.sleep(100);
        }
        assertEquals(FGPTASAuditStatus.EMBEDDING_PROCESSING.getKey(), billAudit("er_dailyreimbursebill", 1001L).getString("runtimestatus"),
                "the embedding takes 12 s, the audit's own waiting gives up after 3 s");
        // After the task ends, its running flag is false and the source-page entry is gone. The
        // audit reaches SUCCESS only when the waiting the task started completes, which is why
        // settle runs before the last check.
        task.join(30000);
        assertEquals("false", pageCache.get(AuditProgressTaskV2.TASK_RUNNING));
        assertNull(pageCache.get(AuditProgressTaskV2.CACHE_SOURCE_PAGE));
        settle();
        assertEquals(FGPTASAuditStatus.SUCCESS.getKey(), billAudit("er_dailyreimbursebill", 1001L).getString("runtimestatus"),
                "the waiting the task started finishes the audit");
    }
}
