/*
 * Reports whether the current tenant and user have accepted the privacy agreement, by remote calls
 * to the ai/gai GaiPrivacyService through DispatchServiceHelper. isAgreePrivacy returns a flag map
 * keyed by the four public constants, adding admin status and an error marker, while
 * checkCurrUserPrivacy returns one combined Boolean. Both ask the tenant question first and ask
 * the user question only after the tenant has agreed.
 */
package kd.fi.fgptas.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class PrivacyUtil {

    public final static String ISADMIN = "isAdmin";
    public final static String ERROR = "error";
    public final static String ADMINAGREE = "adminAgree";
    public final static String USERAGREE = "userAgree";

    private PrivacyUtil() {

    }
    /**
     * 判断当前账户是否同意隐私协议，是否管理员等信息
     */
    public static Map<String, Boolean> isAgreePrivacy() {
        // All four keys start false, so callers always find every key; a failure part way keeps
        // earlier results, so ISADMIN stays set if the tenant call throws.
        Map<String, Boolean> params = new HashMap<>(2);
        params.put(ISADMIN, Boolean.FALSE);
        params.put(ERROR, Boolean.FALSE);
        params.put(ADMINAGREE, Boolean.FALSE);
        params.put(USERAGREE, Boolean.FALSE);
        try {
            Long userId = UserServiceHelper.getCurrentUserId();
            Boolean isAdmin = PermissionServiceHelper.isAdminUser(userId);
            params.put(ISADMIN, isAdmin);
            Boolean isAgree = (Boolean) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService",
                "isTenantAgree");
            params.put(ADMINAGREE, isAgree);
            // A null reply from the tenant call fails the unboxing here and lands in the catch
            // block, which sets ERROR.
            if (isAgree) {
                Boolean isUserAgree = (Boolean) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService",
                    "isUserAgree");
                params.put(USERAGREE, isUserAgree);
            }
        } catch (Exception ex) {
            params.put(ERROR, Boolean.TRUE);
        }
        return params;
    }

    public static Boolean checkCurrUserPrivacy() {
        Boolean isAgree = Boolean.FALSE;
        Boolean isUserAgree = Boolean.FALSE;
        try {
            isAgree = (Boolean) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService",
                "isTenantAgree");
            // Returning early skips the user call when the tenant has not agreed, and any
            // exception from either call gives false.
            if (!isAgree) {
                return Boolean.FALSE;
            }
            isUserAgree = (Boolean) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService",
                "isUserAgree");
        } catch (Exception e) {
            return Boolean.FALSE;
        }
        return isAgree && isUserAgree;
    }


}
