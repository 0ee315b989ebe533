package kd.fi.fgptas.common.datatable.field;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
        if (selectedRows == null || selectedRows.isEmpty()) {
            return null;
        }
        Map<String, Object> reMap = new HashMap<>(1);
        reMap.put("assistantGroupId", selectedRows.get(0).getPrimaryKeyValue());
        return JSONObject.toJSONString(reMap);
    }

    @Override
    public String convertJSONToFieldProperty(String fieldPropJSON) {
        if (fieldPropJSON == null || fieldPropJSON.isEmpty()) {
            return null;
        }
        JSONObject jsonObject = JSONObject.parseObject(fieldPropJSON);
        DynamicObject group = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_ASSISTANT_GROUP, "id,name",
                new QFilter[]{new QFilter("id", "=", jsonObject.get("assistantGroupId"))});
        return group == null ? null : group.getString("name");
    }
}
