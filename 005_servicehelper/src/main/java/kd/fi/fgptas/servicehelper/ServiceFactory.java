/*
 * Resolves a service name to an implementation class name through a fixed table, then asks
 * TypesContainer for the singleton instance of that class. The Class overload keys the lookup by
 * the class's simple name only, so package is ignored. Names missing from the table raise a
 * RuntimeException with a localized message.
 */
package kd.fi.fgptas.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {
    /**
     * Keys are lookup names and values are fully qualified implementation class names, filled once
     * in the static block below.
     */
    private static final Map<String, String> serviceMap = new HashMap<>(8);
    static {
        serviceMap.put("BillAuditECService", "kd.fi.fgptas.service.BillAuditECService");
        serviceMap.put("BillAuditService", "kd.fi.fgptas.service.BillAuditServiceImpl");
        serviceMap.put("AuditPromptUpgradeService", "kd.fi.fgptas.upgradeservice.AuditPromptUpgradeServiceImpl");
        serviceMap.put("AuditProcessUpgradeService", "kd.fi.fgptas.upgradeservice.AuditProcessUpgradeServiceImpl");
        serviceMap.put("ReportProcessUpgradeService", "kd.fi.fgptas.upgradeservice.ReportProcessUpgradeServiceImpl");
        serviceMap.put("GPTSkillUpgradeServiceImpl", "kd.fi.fgptas.upgradeservice.GPTSkillUpgradeServiceImpl");
    }

    public static <T> T getService(Class<T> clazz) {
        // For example, BillAuditService.class yields the key "BillAuditService", which maps to
        // BillAuditServiceImpl.
        return (T)getService(clazz.getSimpleName());
    }


    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "fi-fgptas-upgradeservice", new Object[0]), serviceName ));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
