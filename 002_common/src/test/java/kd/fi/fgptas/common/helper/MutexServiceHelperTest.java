/*
 * Checks batch locking and release of bill ids through MutexServiceHelper. The current user is
 * switched for each request so that different users act as lock holders.
 */
package kd.fi.fgptas.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.Tenant;

class MutexServiceHelperTest {

    @BeforeEach
    void tenant() {
        Tenant.load(Paths.get("../example/scenarios/common-utils.json"));
    }

    /**
     * Every request locks the same entity and operation; only the user, the strict flag and the
     * ids vary.
     */
    private static Map<String, Boolean> request(String user, boolean strict, String... ids) {
        RequestContext.get().setUserId(user);
        return MutexServiceHelper.batchRequest(Arrays.asList(ids), "billno", "fgptas_audit", "er_dailyreimbursebill", "audit", strict, "fgptas");
    }

    @Test
    void grantsFreeRefusesHeldAndReleases() {
        assertEquals(JSON.parse("{'1001':true,'1002':true}"), JSON.toJSON(request("2", true, "1001", "1002")));
        // User 3 is refused 1002, which user 2 still holds, but gets the free 1003. The result has
        // one entry per requested id.
        assertEquals(JSON.parse("{'1002':false,'1003':true}"), JSON.toJSON(request("3", true, "1002", "1003")));
        List<String> ids = Arrays.asList("1001", "1002", "1009");
        assertEquals(JSON.parse("{'1001':true,'1002':true,'1009':false}"),
                JSON.toJSON(MutexServiceHelper.batchRelease(ids, "fgptas_audit", "er_dailyreimbursebill", "audit")));
        assertEquals(Collections.singletonMap("1002", true), request("3", true, "1002"));
    }

    @Test
    void strictRequestRefusesEvenTheHolder() {
        request("2", true, "1001");
        // In strict mode even the holder is refused a second lock; without strict mode the holder
        // is granted it again.
        assertEquals(Collections.singletonMap("1001", false), request("2", true, "1001"));
        assertEquals(Collections.singletonMap("1001", true), request("2", false, "1001"));
    }
}
