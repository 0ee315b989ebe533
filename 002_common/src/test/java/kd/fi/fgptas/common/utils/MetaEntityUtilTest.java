package kd.fi.fgptas.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.host.Tenant;

class MetaEntityUtilTest {

    @Test
    void displayNamesOfPropertiesAndConditions() {
        Tenant.load(Paths.get("../example/scenarios/common-utils.json"));
        assertEquals("单据编号", MetaEntityUtil.getPropName("fgptas_billaudit", "billno"));
        assertEquals("附件名称", MetaEntityUtil.getPropName("fgptas_billaudit", "attachname"));
        assertEquals("", MetaEntityUtil.getPropName("fgptas_billaudit", "nosuchfield"));
        assertEquals("单据编号 = 'BX-001' OR 运行状态 in ('A', 'B')", MetaEntityUtil.getConditionDisplay("fgptas_billaudit",
                "{'filterRow':[{'fieldName':'billno','compareType':'=','value':['BX-001']},"
                        + "{'fieldName':'runtimestatus','compareType':'in','value':['A','B'],'logic':'1'}]}"));
    }
}
