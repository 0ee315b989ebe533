/*
 * Checks round trips through SerializationUtil. A loaded bos_user object goes through JSON and
 * back, and a QFilter list goes through JSON and back into a query that still works.
 */
package kd.fi.fgptas.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Tenant;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class SerializationUtilTest {

    @Test
    void objectsAndFiltersToJsonAndBack() {
        Tenant.load(Paths.get("../example/scenarios/common-utils.json"));
        String json = SerializationUtil.toDynamicObjectJson(BusinessDataServiceHelper.loadSingle(2L, "bos_user"));
        DynamicObject user = SerializationUtil.fromDynamicString(json, EntityMetadataCache.getDataEntityType("bos_user"));
        assertEquals("张会计", user.getString("name"));
        // The department referenced by the entry survives the round trip together with its name.
        assertEquals("北京公司", user.getDynamicObjectCollection("entryentity").get(0).getString("dpt.name"));

        QFilter child = new QFilter("parent", "=", 100000L);
        // The combined filter, parent 100000 and number in SH or XX, must survive the round trip
        // so that org 100002 is the only match.
        List<QFilter> filters = SerializationUtil.fromQFilterListJson(SerializationUtil.toQFilterListJson(
                Arrays.asList(child.and(new QFilter("number", "in", Arrays.asList("SH", "XX"))))));
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id", filters.toArray(new QFilter[0]));
        assertEquals(1, orgs.length);
        assertEquals(100002L, orgs[0].getLong("id"));
        // Empty or null input gives null in both directions, not an empty list or string.
        assertNull(SerializationUtil.fromQFilterListJson(""));
        assertNull(SerializationUtil.toQFilterListJson(null));
    }
}
