/*
 * Casts the incoming event to EntityEvent, then passes the entity number and each business key in
 * turn to BillAuditHelper.gptCallAsync with flags false and true; returns null.
 */
package kd.fi.fgptas.service;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;

/**
 * 业务事件服务：单据事件触发附件审核
 */
public class BillAuditECService implements IEventServicePlugin {

    @Override
    public Object handleEvent(KDBizEvent evt) {
        EntityEvent entityEvent = (EntityEvent) evt;
        for (String billPK : entityEvent.getBusinesskeys()) {
            BillAuditHelper.gptCallAsync(entityEvent.getEntityNumber(), billPK, false, true);
        }
        return null;
    }
}
