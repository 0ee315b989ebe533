package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

/**
 * Stand-in for the host's licence service: a licence server, so it always refuses.
 */
public class LicenseServiceHelper {
    public static LicenseCheckResult checkUserInGroup(long userId, int groupId) {
        return new LicenseCheckResult(false, String.format("用户%s未分配许可分组%s，请联系管理员。", userId, groupId));
    }
}
