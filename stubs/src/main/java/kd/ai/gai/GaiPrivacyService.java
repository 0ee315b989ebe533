package kd.ai.gai;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Orm;

/**
 * Stand-in for the GPT development platform's privacy service: agreements are gai_privacy objects of
 * the tenant data ("agreementtype": tenantAgreement, or userAgreement with its "user").
 */
public class GaiPrivacyService {

    public Boolean isTenantAgree() {
        for (DynamicObject agreement : Orm.select("gai_privacy", null, null)) {
            if ("tenantAgreement".equals(agreement.getString("agreementtype"))) {
                return true;
            }
        }
        return false;
    }

    public Boolean isUserAgree() {
        long user = RequestContext.get().getCurrUserId();
        for (DynamicObject agreement : Orm.select("gai_privacy", null, null)) {
            if ("userAgreement".equals(agreement.getString("agreementtype")) && agreement.getLong("user") == user) {
                return true;
            }
        }
        return false;
    }
}
