/*
 * Drives bill attachment audits from two entry points against a loaded tenant: a direct gptAudit
 * call for bill 1001 and an "audit" entity event for bills 1002 and 1003. Each audit record is
 * checked after settle. The test then changes audit config 501, drops its cache entry and runs a
 * forced audit, checking that the summary follows the changed elements.
 */
package kd.fi.fgptas.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.host.Metadata;
import kd.bos.host.Orm;
import kd.fi.fgptas.business.audit.AuditTestSupport;
import kd.fi.fgptas.servicehelper.ServiceFactory;

public class BillAuditServicesTest {

    @Test
    public void servicesStartTheAuditOfTheirBills() throws InterruptedException {
        AuditTestSupport.load("audit-tenant.json");
        // Services are looked up by name through ServiceFactory, and the cast requires that this
        // name resolve to an IBillAuditService implementation.
        IBillAuditService service = (IBillAuditService) ServiceFactory.getService("BillAuditService");
        assertTrue(service.gptAudit("er_dailyreimbursebill", 1001L, false));
        IEventServicePlugin eventService = (IEventServicePlugin) ServiceFactory.getService("BillAuditECService");
        // The event carries its bill keys as strings ("1002", "1003"), while gptAudit above took
        // the key as 1001L, so both key forms reach the audit.
        eventService.handleEvent(new EntityEvent("audit", "er_dailyreimbursebill", Arrays.asList("1002", "1003")));
        // The checks below read the audit records only after settle; bills 1001 and 1003 are
        // checked by runtimestatus "3", bill 1002 by ocr_status "C".
        AuditTestSupport.settle();
        assertEquals("3", AuditTestSupport.billAudit("er_dailyreimbursebill", 1001L).getString("runtimestatus"));
        assertEquals("C", AuditTestSupport.billAudit("er_dailyreimbursebill", 1002L).getString("ocr_status"));
        assertEquals("3", AuditTestSupport.billAudit("er_dailyreimbursebill", 1003L).getString("runtimestatus"));

        JSONObject change = JSONObject.parseObject("{\"id\": 501, \"entryentity\": [{\"element\": \"付款方式\", \"filetype\": \"1\"}]}");
        // Config 501 is saved with a single element (付款方式, file type "1").
        Orm.save(new DynamicObject[]{Metadata.newObject(Metadata.entity("fgptas_auditconfig"), change)});
        // The cached config for this bill entity is removed so that the next audit cannot reuse
        // the copy cached before the save.
        AppCache.get("fgptas").remove("auditconfig_er_dailyreimbursebill");
        // forced is true, which per the interface asks for a GPT summary even when the audit
        // succeeds, so bill 1001 is summarised again under the new config.
        assertTrue(service.gptAudit("er_dailyreimbursebill", 1001L, true));
        AuditTestSupport.settle();
        String summary = AuditTestSupport.billAudit("er_dailyreimbursebill", 1001L).getString("output_tag");
        // The summary must start with the only configured element and must not mention 合同编号.
        assertTrue(summary.startsWith("付款方式：") && !summary.contains("合同编号"), "a forced audit summarises the changed elements: " + summary);
    }
}
