package kd.fi.fgptas.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.fi.fgptas.business.audit.AuditTestSupport;
import kd.fi.fgptas.servicehelper.ServiceFactory;

public class BillAuditServicesTest {

    @Test
    public void servicesStartTheAuditOfTheirBills() throws InterruptedException {
        AuditTestSupport.load("audit-tenant.json");
        IBillAuditService service = (IBillAuditService) ServiceFactory.getService("BillAuditService");
        assertTrue(service.gptAudit("er_dailyreimbursebill", 1001L, false));
        IEventServicePlugin eventService = (IEventServicePlugin) ServiceFactory.getService("BillAuditECService");
        eventService.handleEvent(new EntityEvent("audit", "er_dailyreimbursebill", Arrays.asList("1002", "1003")));
        AuditTestSupport.settle();
        assertEquals("3", AuditTestSupport.billAudit("er_dailyreimbursebill", 1001L).getString("runtimestatus"));
        assertEquals("C", AuditTestSupport.billAudit("er_dailyreimbursebill", 1002L).getString("ocr_status"));
        assertEquals("3", AuditTestSupport.billAudit("er_dailyreimbursebill", 1003L).getString("runtimestatus"));
    }
}
