/*
 * Checks the privacy-agreement state of users in the common-utils scenario. The scenario is
 * reloaded before each test, so the deletion in one test does not reach the other.
 */
package kd.fi.fgptas.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.Tenant;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

class PrivacyUtilTest {

    @BeforeEach
    void tenant() {
        Tenant.load(Paths.get("../example/scenarios/common-utils.json"));
    }

    /**
     * Switches the current user and returns the agreement state as JSON, so it can be compared
     * with parsed JSON.
     */
    private static Object agreeState(String user) {
        RequestContext.get().setUserId(user);
        return JSON.toJSON(PrivacyUtil.isAgreePrivacy());
    }

    @Test
    void adminTenantAndUserAgreement() {
        // User 2 has agreed and user 3 has not; user 1 is flagged as admin.
        assertEquals(JSON.parse("{'isAdmin':false,'error':false,'adminAgree':true,'userAgree':true}"), agreeState("2"));
        assertTrue(PrivacyUtil.checkCurrUserPrivacy());
        assertEquals(JSON.parse("{'isAdmin':false,'error':false,'adminAgree':true,'userAgree':false}"), agreeState("3"));
        assertFalse(PrivacyUtil.checkCurrUserPrivacy());
        assertEquals(JSON.parse("{'isAdmin':true,'error':false,'adminAgree':true,'userAgree':false}"), agreeState("1"));
    }

    @Test
    void userAgreementCountsOnlyWithTheTenantsAndErrorsAreFlagged() {
        // With the tenant agreement removed, user 2's own agreement no longer counts.
        DeleteServiceHelper.delete("gai_privacy", new QFilter("agreementtype", "=", "tenantAgreement").toArray());
        assertEquals(JSON.parse("{'isAdmin':false,'error':false,'adminAgree':false,'userAgree':false}"), agreeState("2"));
        assertFalse(PrivacyUtil.checkCurrUserPrivacy());
        // An empty user id sets the error flag, and the check fails for that user.
        assertEquals(true, ((java.util.Map<?, ?>) agreeState("")).get("error"));
        assertFalse(PrivacyUtil.checkCurrUserPrivacy());
    }
}
