/*
 * Passes bill audit requests on to BillAuditHelper and reports success.
 */
package kd.fi.fgptas.service;

import kd.fi.fgptas.business.audit.helper.BillAuditHelper;

public class BillAuditServiceImpl implements IBillAuditService {

    @Override
    @Deprecated
    public boolean gptAudit(String entityNumber, Object entityId, boolean forced) {
        BillAuditHelper.gptCallAsync(entityNumber, entityId, forced, true);
        // True is returned whenever the helper call comes back without throwing.
        return true;
    }
}
