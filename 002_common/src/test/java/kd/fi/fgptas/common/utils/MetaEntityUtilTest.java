/*
 * Checks the display names of bos_user properties and the rendering of a filter as readable text.
 */
package kd.fi.fgptas.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.host.Tenant;

class MetaEntityUtilTest {

    @Test
    void displayNamesOfPropertiesAndConditions() {
        Tenant.load(Paths.get("../example/scenarios/common-utils.json"));
        assertEquals("工号", MetaEntityUtil.getPropName("bos_user", "number"));
        assertEquals("兼职", MetaEntityUtil.getPropName("bos_user", "ispartjob"));
        // An unknown property gives an empty string, not null.
        assertEquals("", MetaEntityUtil.getPropName("bos_user", "nosuchfield"));
        // Each row renders as display name, operator and value. A single value is quoted, an in
        // list is put in brackets, and the second row's logic '1' joins it with OR.
        assertEquals("工号 = 'u002' OR 姓名 in ('A', 'B')", MetaEntityUtil.getConditionDisplay("bos_user",
                "{'filterRow':[{'fieldName':'number','compareType':'=','value':['u002']},"
                        + "{'fieldName':'name','compareType':'in','value':['A','B'],'logic':'1'}]}"));
    }
}
