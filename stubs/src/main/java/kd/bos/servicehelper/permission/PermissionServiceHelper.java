package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Orm;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * Stand-in for the host's permission service: bos_user "isadmin", and "permorgs" (org ids) for a user
 * limited to some orgs; an admin or a user without that list has every org.
 */
public class PermissionServiceHelper {
    public static boolean isAdminUser(long userId) {
        DynamicObject user = Orm.find("bos_user", userId);
        return user != null && user.getBoolean("isadmin");
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        DynamicObject user = Orm.find("bos_user", userId);
        Object permOrgs = user == null ? null : user.get("permorgs");
        if (isAdminUser(userId) || !(permOrgs instanceof List)) {
            return new HasPermOrgResult(true, new ArrayList<>());
        }
        List<Long> orgs = new ArrayList<>();
        for (Object org : (List<?>) permOrgs) {
            orgs.add(Long.valueOf(org.toString()));
        }
        return new HasPermOrgResult(false, orgs);
    }
}
