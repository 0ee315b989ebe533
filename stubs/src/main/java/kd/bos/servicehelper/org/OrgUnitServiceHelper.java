package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Orm;

/**
 * Stand-in for the host's org service: the root org is the bos_org without a parent.
 */
public class OrgUnitServiceHelper {
    public static long getRootOrgId() {
        for (DynamicObject org : Orm.select("bos_org", null, null)) {
            if (org.get("parent") == null) {
                return org.getLong("id");
            }
        }
        throw new IllegalStateException("the tenant has no root org");
    }
}
