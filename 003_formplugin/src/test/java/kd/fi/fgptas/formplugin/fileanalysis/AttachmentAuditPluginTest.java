/*
 * Checks the attachment audit result form through the host test harness. Each test opens the form
 * with a bill id and an entity, clicks its controls or fires dialog callbacks, and then reads the
 * view's JSON state, its page cache and the stored records. The static open, visible and control
 * helpers are also used by the no-audit page and chat tests, so their parameter keys and state
 * paths must match what the plugins read and write. Background audit work started by gptCallSync
 * or by a click is awaited with settle, both inside tests before results are read and after every
 * test.
 */
package kd.fi.fgptas.formplugin.fileanalysis;

import static kd.fi.fgptas.business.audit.AuditTestSupport.billAudit;
import static kd.fi.fgptas.business.audit.AuditTestSupport.settle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Metadata;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;
import kd.bos.session.SessionManager;
import kd.fi.fgptas.business.audit.AuditTestSupport;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;

public class AttachmentAuditPluginTest {

    /**
     * Daily reimbursement bill entity used for the audit cases; the cases with no audit elements
     * or no GPT process use ap_finapbill instead.
     */
    private static final String BILL = "er_dailyreimbursebill";

    @BeforeEach
    public void load() {
        // Fixture data is loaded before every test, because the tests below change audit statuses,
        // delete and save privacy rows and write sidebar rows.
        AuditTestSupport.load("audit-forms.json");
    }

    @AfterEach
    public void waitForBackground() throws InterruptedException {
        // Waits for audit tasks that are still running after a test's last assertion, so they
        // cannot write into the data of the next test.
        settle();
    }

    /**
     * Puts the bill id under entityid and the entity number under entityobject, the two custom
     * parameters the audit pages read. behindPreOpen goes straight to Forms.open; the first test
     * shows the audit form cancelled when it is false and fully built when it is true.
     */
    static FormView open(String formId, long billId, String entity, boolean behindPreOpen) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("entityid", billId);
        parameter.setCustomParam("entityobject", entity);
        return Forms.open(parameter, behindPreOpen);
    }

    /**
     * Map from control key to the visibility the plugin set; a missing key means the plugin never
     * touched that control, which the privacy test checks with containsKey.
     */
    static JSONObject visible(FormView view) {
        return view.getState().getJSONObject("visible");
    }

    /**
     * Recorded state of one control, such as its text, tips, data or running flag.
     */
    static JSONObject control(FormView view, String key) {
        return view.getState().getJSONObject("controls").getJSONObject(key);
    }

    @Test
    public void refusedByTheLicenceAndBehindItShowsTheOcrAndChats() throws Exception {
        // Without the pre-open pass the form is cancelled, and the cancel text carries the licence
        // message.
        assertTrue(open("fgptas_audit_show", 1002, BILL, false).getState().getString("cancelled").contains("未分配许可分组618"));

        // Runs the audit of bill 1002 synchronously, so OCR results already exist when the form
        // opens.
        BillAuditHelper.gptCallSync(BILL, 1002L, false, false, 30);
        // System.err is swapped for an in-memory UTF-8 stream and log.level is set to info only
        // around the open, so the ticket log line can be captured; the finally block puts both
        // back even if open throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        String level = System.setProperty("log.level", "info");
        System.setErr(new PrintStream(log, true, "UTF-8"));
        FormView view;
        try {
            view = open("fgptas_audit_show", 1002, BILL, true);
        } finally {
            System.setErr(err);
            System.setProperty("log.level", level);
        }
        JSONObject ocr = control(view, "ocr").getJSONObject("data").getJSONObject("value");
        // The CSRF token of the current global session is what each attachment URL carries as its
        // kd_cs_ticket query parameter.
        String token = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
        String ticket = "kd_cs_ticket=" + token;
        // The plugin must log that a ticket was attached, but the captured output must never
        // contain the token value itself.
        assertTrue(log.toString("UTF-8").contains("attach ticket:"));
        assertFalse(log.toString("UTF-8").contains(token), "the session token stays out of the log");
        // Bill 1002 has three attachments in the OCR payload; the second URL ends with its file
        // path followed by the ticket.
        assertEquals(3, ocr.getJSONArray("attachs").size());
        assertTrue(ocr.getJSONArray("attachs").getJSONObject(1).getString("attachurl").endsWith("path=invoices.jpg&" + ticket));
        // The OCR text shown on the form is the ocr_output_tag stored on the bill audit record.
        assertEquals(billAudit(BILL, 1002L).getString("ocr_output_tag"), ocr.getString("ocr"));
        assertEquals(false, visible(view).get("flex_attachment"));
        assertEquals(true, visible(view).get("resummarize"));

        // Clicking chat stores the bill id and entity number in the page cache under gpt.* keys
        // and writes one sidebar row. That row holds the expected process, this page id and
        // assistant text that includes the invoice number from OCR but no attachment ids.
        view.getControl("chat").click();
        assertEquals("1002", view.getPageCache().get("gpt.billId"));
        assertEquals(BILL, view.getPageCache().get("gpt.entityNumber"));
        DynamicObject sidebar = Orm.select("gai_sidebar", null, null).get(0);
        assertEquals(1832646107600006144L, sidebar.getLong("process"));
        assertEquals(view.getPageId(), sidebar.getString("pageid"));
        assertTrue(sidebar.getString("assistant").contains("发票号码：24332000000087654321"));
        assertFalse(sidebar.getString("assistant").contains("attachmentid"));
    }

    @Test
    public void retryOnlyWhenRepairableAndTheLoadingEndsWithTheTask() throws Exception {
        // For bill 1002 one receipt in invoices.jpg was not recognised. The message names it, yet
        // retry stays hidden, and a click on it leaves ocr_status at C and the loading panel
        // hidden.
        BillAuditHelper.gptCallSync(BILL, 1002L, false, false, 30);
        FormView partial = open("fgptas_audit_show", 1002, BILL, true);
        assertEquals("附件invoices.jpg的1张票据未能成功识别，请人工核对。", control(partial, "err_msg").getString("text"));
        assertEquals(false, visible(partial).get("retryap"));
        partial.getControl("retryap").click();
        assertEquals("C", billAudit(BILL, 1002L).getString("ocr_status"));
        assertEquals(false, visible(partial).get("flex_loading"));

        // Setting the OCR secret key to "expired" makes the audit of bill 1003 fail for its
        // attachments. settle lets that run finish before the working key is restored.
        System.setProperty("fgptas.baidu.ocr.secretkey", "expired");
        BillAuditHelper.gptCallSync(BILL, 1003L, false, false, 30);
        settle();
        System.setProperty("fgptas.baidu.ocr.secretkey", "fgptas-sk");
        FormView view = open("fgptas_audit_show", 1003, BILL, true);
        // Retry is offered, the tips list both failed attachment names joined by a newline, and
        // resummarize is hidden while OCR is incomplete.
        assertEquals(true, visible(view).get("retryap"));
        assertEquals("invoice-1.png\ninvoices.jpg", control(view, "err_msg").getString("tips"));
        assertEquals(false, visible(view).get("resummarize"));

        // A repairable retry sets ocr_status back to B, shows the loading panel and hides the
        // toolbar until the task ends.
        view.getControl("retryap").click();
        assertEquals("B", billAudit(BILL, 1003L).getString("ocr_status"));
        assertEquals(true, visible(view).get("flex_loading"));
        assertEquals(false, visible(view).get("flex_tool"));
        // After settle, one progress-bar tick lets the plugin see the finished task: loading
        // hides, the bar stops, both attachments appear and retry hides again.
        settle();
        ((ProgressBar) view.getControl("progressbarap")).tick();
        assertEquals(false, visible(view).get("flex_loading"));
        assertEquals(false, control(view, "progressbarap").get("running"));
        assertEquals(2, control(view, "ocr").getJSONObject("data").getJSONObject("value").getJSONArray("attachs").size());
        assertEquals(false, visible(view).get("retryap"));
    }

    @Test
    public void resummarizeResetsOnlySuccessfulStatusesAndShowsTheWaitingPage() throws Exception {
        BillAuditHelper.gptCallSync(BILL, 1002L, false, false, 30);
        FormView view = open("fgptas_audit_show", 1002, BILL, true);
        // Resummarize sets ocr_status back to B but leaves runtimestatus at 4. It then opens the
        // no-audit waiting page, whose msgap shows the analysing message.
        view.getControl("resummarize").click();
        DynamicObject audit = billAudit(BILL, 1002L);
        assertEquals("4", audit.getString("runtimestatus"), "no attachment stays");
        assertEquals("B", audit.getString("ocr_status"));
        JSONObject shown = view.getState().getJSONArray("shown").getJSONObject(0);
        assertEquals("fgptas_no_audit_show", shown.getString("formId"));
        assertEquals("正在进行附件分析", control(Forms.view(shown.getString("pageId")), "msgap").getString("text"));
    }

    @Test
    public void summaryIsEscapedAndAMissingProcessOrPageCacheOnlyWarns() {
        // In the summary HTML for bill 3001, field values have <, > and & turned into entities,
        // while the plugin's own </br> and </div> markup stays raw.
        FormView view = open("fgptas_audit_show", 3001, "ap_finapbill", true);
        assertTrue(control(view, "attachment_custom_ctrl").getJSONObject("data").getString("value")
                .contains(">合同编号：&lt;b&gt;HT-7&lt;/b&gt;</br>付款方式：验收 &amp; 转账</div>"));
        // No GPT process is configured for ap_finapbill, so chat only posts a tip naming process 0
        // and writes no sidebar row.
        view.getControl("chat").click();
        assertEquals("tip: 审核要素配置未初始化或未设置GPT任务:0", view.getState().getJSONArray("notifications").get(0));
        assertTrue(Orm.select("gai_sidebar", null, null).isEmpty());

        // Once the gpt.bill_audit page-cache entry is gone, resummarize reports an error and
        // changes nothing: runtimestatus stays 3 and no page opens.
        view.getPageCache().remove("gpt.bill_audit");
        view.getControl("resummarize").click();
        assertEquals("error: 页面缓存丢失，请重新打开单据。", view.getState().getJSONArray("notifications").get(1));
        assertEquals("3", Orm.find("fgptas_billaudit", 9201).getString("runtimestatus"));
        assertTrue(view.getState().getJSONArray("shown").isEmpty());
    }

    @Test
    public void privacyDialogsAndTheirCallbacks() {
        // The tenant agreement row is kept in memory and then deleted. User 1 is therefore shown
        // the tenantAgreement dialog with callback closefsp, and flex_attachment is never set.
        DynamicObject tenantAgreement = Orm.find("gai_privacy", 1);
        Orm.delete("gai_privacy", new QFilter("id", "=", 1).toArray());
        RequestContext.get().setUserId("1");
        FormView view = open("fgptas_audit_show", 3001, "ap_finapbill", true);
        JSONObject dialog = view.getState().getJSONArray("shown").getJSONObject(0);
        assertEquals("tenantAgreement", dialog.getJSONObject("params").getString("agreementType"));
        assertEquals("closefsp", dialog.getString("callback"));
        assertFalse(visible(view).containsKey("flex_attachment"));
        // Closing without agreeing opens a second dialog whose callback is noauditagreeprivacy.
        view.fireClosedCallBack("closefsp", null);
        assertEquals("noauditagreeprivacy", view.getState().getJSONArray("shown").getJSONObject(1).getString("callback"));
        // Once the tenant row is saved back, closing with agree shows the attachment panel.
        Orm.save(new DynamicObject[]{tenantAgreement});
        view.fireClosedCallBack("closefsp", "agree");
        assertEquals(true, visible(view).get("flex_attachment"));

        // User 3 has no user agreement, so the no-audit page opens first, and confirming its
        // privacy tip opens the userAgreement dialog.
        RequestContext.get().setUserId("3");
        view = open("fgptas_audit_show", 3001, "ap_finapbill", true);
        assertEquals("fgptas_no_audit_show", view.getState().getJSONArray("shown").getJSONObject(0).getString("formId"));
        view.fireClosedCallBack("pricacytipfsp", "ok");
        assertEquals("userAgreement", view.getState().getJSONArray("shown").getJSONObject(1).getJSONObject("params").getString("agreementType"));
        // Once a userAgreement row for user 3 is saved, the agree callback shows the attachment
        // panel.
        DynamicObject userAgreement = new DynamicObject(Metadata.entity("gai_privacy"));
        userAgreement.set("agreementtype", "userAgreement");
        userAgreement.set("user", 3L);
        Orm.save(new DynamicObject[]{userAgreement});
        view.fireClosedCallBack("noauditagreeprivacy", "agree");
        assertEquals(true, visible(view).get("flex_attachment"));
    }
}
