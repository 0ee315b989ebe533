/*
 * Stores the assistant data group picked in a list dialog as {"assistantGroupId":key}, taken from
 * the first selected row. It displays the property as that group's name loaded from
 * bos_assistantdatagroup. Both steps go through the base class helpers.
 */
package kd.fi.fgptas.common.datatable.field;

/**
 * 辅助资料字段属性获取服务，属性为辅助资料分组
 */
public class AssistantPropService extends AbstractFieldPropService {

    private static final String ENTITY_ASSISTANT_GROUP = "bos_assistantdatagroup";

    public AssistantPropService() {

    }

    public AssistantPropService(String formId, String closeCallBackKey) {
        super(formId, closeCallBackKey);
    }

    /**
     * 字段属性 返回的形式为{"assistantGroupId":分组主键}
     * @param returnData 选中行集合
     */
    @Override
    public String getFieldPropertyJSON(Object returnData) {
        return firstSelectedRowJSON(returnData, "assistantGroupId");
    }

    @Override
    public String convertJSONToFieldProperty(String fieldPropJSON) {
        return loadName(ENTITY_ASSISTANT_GROUP, fieldPropJSON, "assistantGroupId");
    }
}
