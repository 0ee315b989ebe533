/*
 * Checks the page shown while attachment analysis has no usable result: missing parameters, error,
 * no attachment, missing privacy agreements and running states. It uses the audit-pages.json
 * fixtures and the open, control and visible helpers of the audit form test. Each test reads the
 * msgap text and visibility flags, clicks retry or privacy buttons and fires dialog callbacks.
 * Where an audit runs in the background, settle and a progress-bar tick let the page pick up the
 * finished state.
 */
package kd.fi.fgptas.formplugin.fileanalysis;

import static kd.fi.fgptas.business.audit.AuditTestSupport.billAudit;
import static kd.fi.fgptas.business.audit.AuditTestSupport.settle;
import static kd.fi.fgptas.formplugin.fileanalysis.AttachmentAuditPluginTest.control;
import static kd.fi.fgptas.formplugin.fileanalysis.AttachmentAuditPluginTest.open;
import static kd.fi.fgptas.formplugin.fileanalysis.AttachmentAuditPluginTest.visible;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.fi.fgptas.business.audit.AuditTestSupport;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;

public class AttachmentNoAuditPluginTest {

    private static final String BILL = "er_dailyreimbursebill";
    private static final String FORM = "fgptas_no_audit_show";

    @BeforeEach
    public void load() {
        AuditTestSupport.load("audit-pages.json");
    }

    @AfterEach
    public void waitForBackground() throws InterruptedException {
        settle();
    }

    /**
     * Text of msgap, the label that each page state sets.
     */
    private static String msg(FormView view) {
        return control(view, "msgap").getString("text");
    }

    @Test
    public void retryRunsTheAuditAndSuccessHandsOverToTheAuditShow() throws Exception {
        // Without entityobject the page reports the missing parameters as a tip and closes itself.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM);
        parameter.setCustomParam("entityid", 1001L);
        FormView missing = Forms.open(parameter, false);
        assertEquals("tip: 附件审核参数缺失。", missing.getState().getJSONArray("notifications").get(0));
        assertEquals(true, missing.getState().get("closed"));

        FormView view = open(FORM, 1001, BILL, false);
        assertEquals("附件分析出错，请点击重试", msg(view));
        assertEquals(true, visible(view).get("retryap"));
        // User 3 has no privacy agreement, so retry starts nothing and CACHE_SOURCE_PAGE stays
        // unset.
        RequestContext.get().setUserId("3");
        view.getControl("retryap").click();
        assertNull(view.getPageCache().get("CACHE_SOURCE_PAGE"), "no privacy agreement: nothing starts");

        // User 2 may retry: the message switches to analysing and the progress bar runs; after
        // settle the audit record has runtimestatus 3.
        RequestContext.get().setUserId("2");
        view.getControl("retryap").click();
        assertEquals("正在进行附件分析", msg(view));
        assertEquals(true, control(view, "progressbarap").get("running"));
        settle();
        // The tick hands over to the audit form, opened InCurrentForm; with these fixtures that
        // form is cancelled with a licence message.
        assertEquals("3", billAudit(BILL, 1001L).getString("runtimestatus"));
        ((ProgressBar) view.getControl("progressbarap")).tick();
        JSONObject shown = view.getState().getJSONArray("shown").getJSONObject(0);
        assertEquals("fgptas_audit_show", shown.getString("formId"));
        assertEquals("InCurrentForm", shown.getString("showType"));
        assertTrue(shown.getString("cancelled").contains("许可"));
    }

    @Test
    public void aConfigErrorTipTurnsIntoAnErrorWhenTheRetryRepeatsIt() throws Exception {
        // For ap_finapbill bill 3001 no audit elements match. On the first open this is only shown
        // as text, with no notification.
        FormView view = open(FORM, 3001, "ap_finapbill", false);
        assertEquals("根据单据类型和规则，找不到有效的附件审核要素，请联系管理员重新配置", msg(view));
        assertTrue(view.getState().getJSONArray("notifications").isEmpty());
        view.getControl("retryap").click();
        // The retry repeats the same failure, and this time it is also raised as an error
        // notification.
        settle();
        ((ProgressBar) view.getControl("progressbarap")).tick();
        assertEquals("根据单据类型和规则，找不到有效的附件审核要素，请联系管理员重新配置", msg(view));
        assertEquals("error: 根据单据类型和规则，找不到有效的附件审核要素。", view.getState().getJSONArray("notifications").get(0));
    }

    @Test
    public void noAttachmentAndPrivacyStatesAndTheAgreementCallback() throws Exception {
        // Bill 1004 was audited without attachments, so the page shows the no-attachment panel and
        // hides retry.
        BillAuditHelper.gptCallSync(BILL, 1004L, false, false, 30);
        FormView view = open(FORM, 1004, BILL, false);
        assertEquals("无可分析附件", msg(view));
        assertEquals(true, visible(view).get("noattachmentap"));
        assertEquals(false, visible(view).get("retryap"));

        // For bill 1002 the current user has not signed the user agreement. The privacy button
        // opens the userAgreement dialog, and agreeing opens the audit form.
        view = open(FORM, 1002, BILL, false);
        assertEquals("很抱歉！您未签署GPT隐私政策，无法使用附件审核功能", msg(view));
        assertEquals(true, visible(view).get("privacybtn"));
        view.getControl("privacybtn").click();
        JSONArray shown = view.getState().getJSONArray("shown");
        assertEquals("userAgreement", shown.getJSONObject(0).getJSONObject("params").getString("agreementType"));
        view.fireClosedCallBack("closefsp", "agree");
        assertEquals("fgptas_audit_show", shown.getJSONObject(1).getString("formId"), "the user agreed: the result");

        // For bill 1003 the failure lies with the GPT auditor's agreement, so the privacy button
        // is hidden; agreeing through closefsp starts the audit again.
        view = open(FORM, 1003, BILL, false);
        assertTrue(msg(view).startsWith("后台总结审核要素时由于GPT审核员未签订隐私协议"));
        assertEquals(false, visible(view).get("privacybtn"));
        view.fireClosedCallBack("closefsp", "agree");
        assertEquals("正在进行附件分析", msg(view), "the GPT user agreed: the audit runs again");
    }
}
