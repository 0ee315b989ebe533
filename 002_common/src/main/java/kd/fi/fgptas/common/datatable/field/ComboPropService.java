/*
 * Handles the items of a combo field. The item editor returns a JSON array, which is reduced to
 * each entry's Value and Caption and wrapped as {"items":[...]}. The display text lists each item
 * as value:caption, joined by commas.
 */
package kd.fi.fgptas.common.datatable.field;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 下拉列表字段属性获取服务，属性为下拉项
 */
public class ComboPropService extends AbstractFieldPropService {

    public ComboPropService() {

    }

    public ComboPropService(String formId, String closeCallBackKey) {
        super(formId, closeCallBackKey);
    }

    /**
     * 字段属性 返回的形式为{"items":[{"Value":值,"Caption":名称}]}
     * @param returnData 下拉项编辑弹窗返回的JSON数组
     */
    @Override
    public String getFieldPropertyJSON(Object returnData) {
        if (returnData == null) {
            return null;
        }
        // The return data is parsed from its toString form. An empty array yields null rather than
        // an empty item list.
        JSONArray ret = JSONArray.parseArray(returnData.toString());
        if (ret == null || ret.isEmpty()) {
            return null;
        }
        List<Map<String, Object>> items = new ArrayList<>(ret.size());
        for (Object o : ret) {
            // Each element must be a JSON object; any keys other than Value and Caption are
            // dropped.
            JSONObject jsonObject = (JSONObject) o;
            Map<String, Object> item = new HashMap<>(2);
            item.put("Value", jsonObject.get("Value"));
            item.put("Caption", jsonObject.get("Caption"));
            items.add(item);
        }
        Map<String, Object> reMap = new HashMap<>(1);
        reMap.put("items", items);
        return JSONObject.toJSONString(reMap);
    }

    /**
     * 展示为 值:名称,值:名称
     */
    @Override
    public String convertJSONToFieldProperty(String fieldPropJSON) {
        if (fieldPropJSON == null || fieldPropJSON.isEmpty()) {
            return null;
        }
        // Example: items [{"Value":"1","Caption":"Yes"},{"Value":"0","Caption":"No"}] display as
        // 1:Yes,0:No.
        JSONArray items = JSONObject.parseObject(fieldPropJSON).getJSONArray("items");
        List<String> propList = new ArrayList<>(items.size());
        for (Object o : items) {
            JSONObject item = (JSONObject) o;
            propList.add(item.get("Value") + ":" + item.get("Caption"));
        }
        return String.join(",", propList);
    }
}
