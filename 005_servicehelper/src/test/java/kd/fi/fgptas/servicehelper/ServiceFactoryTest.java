/*
 * Checks ServiceFactory lookups by name and by class, including which names resolve and the
 * message given for a name without an implementation.
 */
package kd.fi.fgptas.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.fi.fgptas.upgradeservice.AuditPromptUpgradeServiceImpl;
import kd.fi.fgptas.upgradeservice.GPTSkillUpgradeServiceImpl;
import kd.fi.fgptas.upgradeservice.ReportProcessUpgradeServiceImpl;

class ServiceFactoryTest {

    @Test
    void servicesByNameAndByClass() {
        Object skill = ServiceFactory.getService("GPTSkillUpgradeServiceImpl");
        assertEquals(GPTSkillUpgradeServiceImpl.class, skill.getClass());
        // Lookup by class returns the very object found by name, so the factory hands out shared
        // instances.
        assertSame(skill, ServiceFactory.getService(GPTSkillUpgradeServiceImpl.class));
        assertEquals(AuditPromptUpgradeServiceImpl.class, ServiceFactory.getService("AuditPromptUpgradeService").getClass());
        assertEquals(ReportProcessUpgradeServiceImpl.class, ServiceFactory.getService("ReportProcessUpgradeService").getClass());
        // This name fails even though GPTSkillUpgradeServiceImpl exists, while the other two names
        // below resolve without their Impl suffix; the failure is a RuntimeException whose message
        // is the name followed by 对应的服务实现未找到.
        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("GPTSkillUpgradeService"));
        assertEquals("GPTSkillUpgradeService对应的服务实现未找到", e.getMessage());
    }
}
