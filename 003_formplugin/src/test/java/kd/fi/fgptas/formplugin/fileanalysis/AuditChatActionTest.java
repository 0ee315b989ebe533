/*
 * Calls the chat action that returns context for the page a chat started from. On success the
 * answer map holds the knowledge repository id and the OCR results joined per attachment, and the
 * action writes an access log row. When the page cannot supply these values, the map holds an
 * error status and message.
 */
package kd.fi.fgptas.formplugin.fileanalysis;

import static kd.fi.fgptas.business.audit.AuditTestSupport.billAudit;
import static kd.fi.fgptas.business.audit.AuditTestSupport.settle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Orm;
import kd.fi.fgptas.business.audit.AuditTestSupport;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;

public class AuditChatActionTest {

    private static final String BILL = "er_dailyreimbursebill";

    @BeforeEach
    public void load() {
        AuditTestSupport.load("audit-forms.json");
    }

    /**
     * Sends a BILL_AUDIT_CHAT request keyed by PAGE_ID and returns the action's answer map.
     */
    private static Map<String, String> chat(String pageId) {
        return new AuditChatAction().invokeAction("BILL_AUDIT_CHAT", Collections.singletonMap("PAGE_ID", pageId));
    }

    @Test
    public void chatGetsTheRepoAndTheJoinedOcrAnswersAndIsLogged() throws Exception {
        // The audit of bill 1003 must finish and chat must be clicked first; that click stores the
        // page-cache values the action looks up by page id.
        BillAuditHelper.gptCallSync(BILL, 1003L, false, false, 30);
        settle();
        FormView view = AttachmentAuditPluginTest.open("fgptas_audit_show", 1003, BILL, true);
        view.getControl("chat").click();
        Map<String, String> request = chat(view.getPageId());
        assertEquals(billAudit(BILL, 1003L).getLong("gairepo") + "", request.get("repoIds"));
        // v1 holds one line per attachment, each prefixed with its 1-based number, so two
        // attachments give two lines.
        String[] answers = request.get("v1").split("\n");
        assertEquals(2, answers.length);
        assertTrue(answers[0].startsWith("附件1的信息：[{\"result\":{\"开票日期\""));
        assertTrue(answers[1].startsWith("附件2的信息：") && answers[1].contains("24332000000011112222"));
        // Each successful call writes one access log row, typed ATTACHMENT_REVIEW, for the current
        // user 2.
        List<DynamicObject> logs = Orm.select("fgptas_skillaccesslog", null, null);
        assertEquals(1, logs.size());
        assertEquals("ATTACHMENT_REVIEW", logs.get(0).getString("skilltype"));
        assertEquals(2L, logs.get(0).getLong("user"));
    }

    @Test
    public void anExpiredPageOrAPageWithoutChatValuesAnswersWithTheError() {
        // A page where chat was never clicked answers with the session error. An unknown page id
        // gets a different message that echoes the id.
        FormView view = AttachmentAuditPluginTest.open("fgptas_audit_show", 3001, "ap_finapbill", true);
        Map<String, String> request = chat(view.getPageId());
        assertEquals("error", request.get("status"));
        assertEquals("当前会话已失效，请重新发起。", request.get("msg"));
        request = chat("0f1e2d");
        assertEquals("error", request.get("status"));
        assertEquals("页面0f1e2d已失效，请重新发起对话或者回到发起询问的页面。", request.get("msg"));
    }
}
