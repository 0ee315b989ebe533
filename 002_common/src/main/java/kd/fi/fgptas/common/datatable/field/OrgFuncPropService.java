/*
 * Converts a selection returned from a picker into a small JSON property, and converts that JSON
 * back into a display name. getFieldPropertyJSON keeps only the first entry's value and stores it
 * under the key orgFuncs. convertJSONToFieldProperty reads that key back and returns the fname of
 * the cached bos_org_biz record whose fnumber matches it and whose isbasetype is 1.
 */
package kd.fi.fgptas.common.datatable.field;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织字段属性获取服务
 */
public class OrgFuncPropService extends AbstractFieldPropService {

    private static final String ENTITY_ORG_BIZ = "bos_org_biz";

    public OrgFuncPropService() {

    }

    public OrgFuncPropService(String formId, String closeCallBackKey) {
        super(formId, closeCallBackKey);
    }

    @Override
    public String getFieldPropertyJSON(Object returnData) {
        if (returnData == null) {
            return null;
        }

        // returnData must be a non-empty list of maps, and only element 0 is read, so [{value:
        // "01"}, {value: "02"}] becomes {"orgFuncs":"01"}.
        List<Map<String, Object>> returnDataMap = (List<Map<String, Object>>) returnData;
        Object valueObj = returnDataMap.get(0).get("value");
        if (valueObj == null) {
            return null;
        }
        Map<String, String> reMap = new HashMap<>(1);
        reMap.put("orgFuncs", valueObj.toString());
        return JSONObject.toJSONString(reMap);
    }

    @Override
    public String convertJSONToFieldProperty(String fieldPropJSON) {
        if (fieldPropJSON == null || fieldPropJSON.isEmpty()) {
            return null;
        }

        JSONObject jsonObject = JSONObject.parseObject(fieldPropJSON);
        if (jsonObject == null) {
            return null;
        }
        return getOrgFuncName(jsonObject.getString("orgFuncs"));
    }

    private String getOrgFuncName(String orgFuncNumber) {
        // Both filters must match together; null is returned when no cached record qualifies.
        QFilter baseTypeFilter = new QFilter("isbasetype", "=", "1");
        QFilter numberFilter = new QFilter("fnumber", "=", orgFuncNumber);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_ORG_BIZ,
                "id,fnumber,fname", new QFilter[]{baseTypeFilter, numberFilter});

        if (dynamicObject == null) {
            return null;
        }
        return dynamicObject.getString("fname");
    }

}
