/*
 * Holds one shared service instance per field type, each created once when the class loads. A
 * service is looked up by field type when a picker opens, or by its close-callback key when the
 * picker's result comes back. Because the instances are shared, any state set on them is seen by
 * every caller.
 */
package kd.fi.fgptas.common.report.field;

import java.util.HashMap;
import java.util.Map;

/**
 * 弹窗类型获取服务类工厂
 **/
public class ReportPeriodFieldServiceFactory {

    //存储字段类型和对应弹窗类型服务的映射
    private static Map<String, AbstractReportPeriodFieldService> serviceMap = new HashMap<>(8);

    static {
        serviceMap.put("Basedata", new BaseDataReportPeriodService("bos_listf7", "BaseDataReportPeriodFieldPropChoose"));
        serviceMap.put("Combo", new ComboReportPeriodService("fgptas_combofield", "ComboReportPeriodFieldPropChoose"));
        serviceMap.put("Assistant", new AssistantReportPeriodService("bos_listf7", "AssistantFieldPropChoose"));
        serviceMap.put("Date", new DateReportPeriodService("fgptas_date_input", "DateReportPeriodFieldPropChoose"));
    }

    public static AbstractReportPeriodFieldService getService(String fieldType) {
        if (fieldType == null || fieldType.isEmpty()) {
            return null;
        }
        // 未登记的字段类型按日期类型处理
        if(!(serviceMap.containsKey(fieldType))){
            // Any unregistered non-empty type, for example "Text", gets the date picker.
            return serviceMap.get("Date");
        }
        return serviceMap.get(fieldType);
    }

    public static AbstractReportPeriodFieldService getServiceByCBKey(String callBackKey) {
        if (callBackKey == null || callBackKey.isEmpty()) {
            return null;
        }
        // Linear scan over the services. The four registered keys all differ, so at most one
        // service matches, and an unknown key returns null.
        for (AbstractReportPeriodFieldService service : serviceMap.values()) {
            if (service.closeCallBackKey.equals(callBackKey)) {
                return service;
            }
        }
        return null;
    }

}
