/*
 * Maps field-type names to property services built once in the static block, and hands them out
 * either by field type or by the close-callback key a service was built with. Each service pairs a
 * form id with a callback key. Combo and MulCombo get separate instances with the same arguments,
 * as do Text and TextArea.
 */
package kd.fi.fgptas.common.datatable.field;

import java.util.HashMap;
import java.util.Map;

/**
 * 字段属性获取服务工厂
 */
public class FieldPropServiceFactory {

    private static Map<String, AbstractFieldPropService> serviceMap = new HashMap<>(8);

    static {
        serviceMap.put("Basedata", new BaseDataPropService("bos_treelistf7", "BaseDataFieldPropChoose", "bos_entityobject"));
        serviceMap.put("Combo", new ComboPropService("ide_comboitemsedit", "ComboFieldPropChoose"));
        serviceMap.put("MulCombo", new ComboPropService("ide_comboitemsedit", "ComboFieldPropChoose"));
        serviceMap.put("Org", new OrgFuncPropService("ide_orgfuncselector", "OrgFieldPropChoose"));
        serviceMap.put("Amount", new AmountPropService("fgptas_selectfield", "AmountFieldPropChoose"));
        serviceMap.put("Assistant", new AssistantPropService("ide_select_assitant_group", "AssistantFieldPropChoose"));
        // 文本取决于显示长度
        serviceMap.put("Text", new TextFieldPropService("fgptas_textfieldproperty", "TextFieldPropChoose"));
        serviceMap.put("TextArea", new TextFieldPropService("fgptas_textfieldproperty", "TextFieldPropChoose"));
    }

    /**
     * Returns null for a null or empty type and for any type not registered above; the lookup is
     * case-sensitive.
     */
    public static AbstractFieldPropService getService(String fieldType) {
        if (fieldType == null || fieldType.isEmpty()) {
            return null;
        }
        return serviceMap.get(fieldType);
    }

    /**
     * Scans every registered service in HashMap order and returns the first whose key matches
     * exactly. Where two instances share a key, either may come back.
     */
    public static AbstractFieldPropService getServiceByCBKey(String callBackKey) {
        if (callBackKey == null || callBackKey.isEmpty()) {
            return null;
        }
        for (AbstractFieldPropService service : serviceMap.values()) {
            if (service.closeCallBackKey.equals(callBackKey)) {
                return service;
            }
        }
        return null;
    }

}
