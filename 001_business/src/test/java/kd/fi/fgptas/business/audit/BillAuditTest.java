package kd.fi.fgptas.business.audit;

import static kd.fi.fgptas.business.audit.AuditTestSupport.billAudit;
import static kd.fi.fgptas.business.audit.AuditTestSupport.retryRecords;
import static kd.fi.fgptas.business.audit.AuditTestSupport.settle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;

public class BillAuditTest {

    private static final String BILL = "er_dailyreimbursebill";

    @BeforeEach
    public void load() {
        AuditTestSupport.load("audit-tenant.json");
    }

    @AfterEach
    public void waitForBackground() throws InterruptedException {
        settle();
    }

    @Test
    public void textAttachmentsAreSummarisedFromTheKnowledgeRepo() throws Exception {
        BillAuditHelper.gptCallSync(BILL, 1001L, false, true, 30);
        // The summary is written in the background, so runtimestatus is only final after settling.
        settle();
        DynamicObject audit = billAudit(BILL, 1001L);
        assertEquals(FGPTASAuditStatus.SUCCESS.getKey(), audit.getString("runtimestatus"));
        assertTrue(audit.getString("output_tag").contains("合同编号：HT-2024-0601"));
        // The 3-page pdf goes to the text repo. The 1-page pdf of bill 1002 is recognised by OCR
        // instead.
        assertTrue(audit.getString("output_tag").contains("Amount: 128000.00 CNY"), "the 3-page pdf is a text attachment");
        assertFalse(audit.getString("output_tag").contains("<sup>"));
        List<String> files = audit.getDynamicObject("gairepo").getDynamicObjectCollection("files").stream()
                .map(f -> f.getString("filename")).collect(Collectors.toList());
        assertEquals(3, files.size());
        assertTrue(files.contains("detail.json") && files.contains("report-3pages.pdf"));
        // /proc/self/fd lists this JVM's open descriptors, so the check needs Linux. A link to the
        // pdf means it was left open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().endsWith("report-3pages.pdf"), "the pdf is closed once its pages are counted");
        }
    }

    @Test
    public void imageAttachmentsAreRecognisedOneEntryPerFile() throws Exception {
        // The OCR results are checked right after the synchronous call, without settling.
        BillAuditHelper.gptCallSync(BILL, 1002L, false, true, 30);
        DynamicObject audit = billAudit(BILL, 1002L);
        assertEquals(OcrStatus.SUCCESS.getKey(), audit.getString("ocr_status"));
        // Every attachment here went to OCR and none went to the text repo, hence NO_ATTACHMENT
        // next to a successful OCR.
        assertEquals(FGPTASAuditStatus.NO_ATTACHMENT.getKey(), audit.getString("runtimestatus"));
        List<DynamicObject> entries = audit.getDynamicObjectCollection("ocrentry");
        assertEquals(3, entries.size(), "png, jpg and the 1-page pdf");
        assertTrue(entries.stream().allMatch(e -> BaiduOcrResultStatus.OK.equals(e.getString("status"))));
        // One invoice on invoices.jpg was not recognised.
        assertEquals(1, entries.stream().filter(e -> "invoices.jpg".equals(e.getString("attachname"))).findFirst().get().getInt("unknowncount"));
        String answer = audit.getString("ocr_output_tag");
        // The answer groups invoice numbers per attachment under "attachmentid：<id>" and joins
        // them with 、.
        assertTrue(answer.contains("attachmentid：7005\n发票号码：24332000000087654321、24332000000011112222"));
        assertTrue(answer.contains("Invoice No：3300241130"));
    }

    @Test
    public void aRerunFollowsTheAttachmentsAndForcedSummarisesAgain() throws Exception {
        BillAuditHelper.gptCallSync(BILL, 1003L, false, true, 30);
        settle();
        DynamicObject audit = billAudit(BILL, 1003L);
        assertEquals(FGPTASAuditStatus.SUCCESS.getKey(), audit.getString("runtimestatus"));
        assertTrue(audit.getString("element").contains("差旅天数"), "the travel rule matches this bill");
        // A first run that succeeds leaves no retry record.
        assertEquals(0, retryRecords(audit.getPkValue()));

        attach(7009, "notes.txt");
        attach(7010, "invoices.jpg");
        Orm.delete("bos_attachment", new QFilter("id", "=", 7008).toArray());
        // This rerun passes true as the first flag. 7008 is gone, 7009 is a text file and 7010 an
        // image.
        BillAuditHelper.gptCallSync(BILL, 1003L, true, true, 30);
        settle();
        audit = billAudit(BILL, 1003L);
        Set<Object> attachments = audit.getDynamicObjectCollection("ocrentry").stream().map(e -> e.getLong("attpk")).collect(Collectors.toSet());
        // ocrentry is rebuilt from the current attachments, so no entry of the first run is left.
        assertEquals(java.util.Collections.singleton(7010L), attachments);
        assertTrue(audit.getString("ocr_output_tag").contains("attachmentid：7010"));
        assertEquals(2, audit.getDynamicObject("gairepo").getDynamicObjectCollection("files").size(), "contract.txt and notes.txt");
        assertEquals(FGPTASAuditStatus.SUCCESS.getKey(), audit.getString("runtimestatus"));
    }

    private static void attach(long id, String name) {
        DynamicObject attachment = new DynamicObject(Metadata.entity("bos_attachment"));
        attachment.set("id", id);
        attachment.set("entity", BILL);
        attachment.set("billid", 1003);
        attachment.set("attachkey", "attachmentpanel");
        attachment.set("name", name);
        attachment.set("relativeUrl", name);
        Orm.save(new DynamicObject[]{attachment});
    }

    @Test
    public void theErrorsTheAuditHandles() throws Exception {
        // Switches to the error scenario, replacing the tenant loaded before each test.
        AuditTestSupport.load("audit-errors.json");
        List<BillAuditResult> results = BillAuditHelper.gptCallSync(BILL, 1004L, false, true, 30);
        DynamicObject noAttachment = billAudit(BILL, 1004L);
        assertEquals(FGPTASAuditStatus.NO_ATTACHMENT.getKey(), noAttachment.getString("runtimestatus"));
        assertTrue(noAttachment.getString("ocr_error").contains("\"code\":\"fgptas.audit.no_attachment\""));
        assertFalse(results.stream().allMatch(BillAuditResult::isSuccess));
        // A bill without usable attachments is recorded once for retry.
        assertEquals(1, retryRecords(noAttachment.getPkValue()));

        BillAuditHelper.gptCallSync(BILL, 1005L, false, true, 30);
        assertEquals(FGPTASAuditStatus.NO_ATTACHMENT.getKey(), billAudit(BILL, 1005L).getString("runtimestatus"),
                "json excluded by type, txt by size");

        BillAuditHelper.gptCallSync(BILL, 1006L, false, true, 30);
        settle();
        DynamicObject missingFiles = billAudit(BILL, 1006L);
        assertEquals(FGPTASAuditStatus.EMBEDDING_ERROR.getKey(), missingFiles.getString("runtimestatus"), "the repo cannot read lost.txt");
        assertEquals(OcrStatus.FAIL.getKey(), missingFiles.getString("ocr_status"));
        // An attachment the repo cannot read also fails its OCR entry.
        assertEquals(BaiduOcrResultStatus.ERROR, missingFiles.getDynamicObjectCollection("ocrentry").get(0).getString("status"));
        assertEquals(1, retryRecords(missingFiles.getPkValue()));

        // Without an enabled config the call returns an error result and no audit row is looked
        // up.
        results = BillAuditHelper.gptCallSync("cas_paybill", 1L, false, true, 30);
        assertTrue(results.get(0).getError().getMessage().contains("cas_paybill没有启用的附件审核配置"), "no config to take a GPT user from");

        BillAuditHelper.gptCallSync("ap_finapbill", 3001L, false, true, 30);
        assertEquals(FGPTASAuditStatus.FGPTAS_CONFIG_ERROR.getKey(), billAudit("ap_finapbill", 3001L).getString("runtimestatus"));

        results = BillAuditHelper.gptCallSync("ap_finapbill", 3002L, false, true, 30);
        // A missing OCR prompt is reported in the results at once. The audit row shows GPT_ERROR
        // only after settling.
        assertTrue(results.stream().anyMatch(r -> r.getError() != null && "fgptas.audit.no_ocr_prompt".equals(r.getError().getCode())));
        settle();
        assertEquals(FGPTASAuditStatus.GPT_ERROR.getKey(), billAudit("ap_finapbill", 3002L).getString("runtimestatus"),
                "a prompt the GPT platform does not have gives no answer");

        // Locks audit 9001 beforehand, so the next audit of bill 1001 finds it occupied.
        kd.fi.fgptas.common.helper.MutexServiceHelper.batchRequest(java.util.Collections.singletonList("9001"), "BX-1001",
                "default_netctrl", "fgptas_billaudit", "cqgptaudit", true, "test");
        results = BillAuditHelper.gptCallSync(BILL, 1001L, false, true, 30);
        assertEquals("fgptas.audit.occupied", results.get(0).getError().getCode());
        // A refused audit keeps its status.
        assertEquals(FGPTASAuditStatus.NEW.getKey(), Orm.find("fgptas_billaudit", 9001).getString("runtimestatus"));
        assertEquals(java.util.Collections.singletonMap("9001", false), kd.fi.fgptas.common.helper.MutexServiceHelper.batchRequest(
                java.util.Collections.singletonList("9001"), "BX-1001", "default_netctrl", "fgptas_billaudit", "cqgptaudit", true, "test"),
                "the refused audit leaves the lock it does not hold");
        // Released so that the audit below can take the lock.
        kd.fi.fgptas.common.helper.MutexServiceHelper.batchRelease(java.util.Collections.singletonList("9001"),
                "default_netctrl", "fgptas_billaudit", "cqgptaudit");

        DynamicObject config = Orm.find("fgptas_auditconfig", 501);
        // The config now names user 3 as its GPT user.
        config.set("fgptasuser", Orm.find("bos_user", 3));
        Orm.save(new DynamicObject[]{config});
        // The config is cached per bill type, so the entry is dropped for the change to be read.
        kd.bos.entity.cache.AppCache.get("fgptas").remove("auditconfig_" + BILL);
        results = BillAuditHelper.gptCallSync(BILL, 1001L, false, true, 30);
        // No results are returned, but the row records PRICACY_ERROR.
        assertTrue(results.isEmpty());
        assertEquals(FGPTASAuditStatus.PRICACY_ERROR.getKey(), Orm.find("fgptas_billaudit", 9001).getString("runtimestatus"));
    }
}
