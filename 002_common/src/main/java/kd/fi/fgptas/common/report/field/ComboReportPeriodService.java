/*
 * Handles report period fields backed by a fixed list of options. It opens a filter popup seeded
 * with the option list and turns the entries the user picks into comma-joined values and captions.
 * Picked entries pass through two steps. First, getFieldPropertyJSON rewrites the popup's
 * expression/exprTran pairs as an items JSON string of Value/Caption. Then
 * convertJSONToFieldProperty parses that string back into Name/Value maps through
 * jsonStrToItemMap, the same parser that reads the option list when the popup opens.
 */
package kd.fi.fgptas.common.report.field;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/**
 * 下拉列表类型服务类
 **/
public class ComboReportPeriodService extends AbstractReportPeriodFieldService {


    public ComboReportPeriodService() {

    }

    public ComboReportPeriodService(String formId, String closeCallBackKey){
        super(formId, closeCallBackKey);
    }

    /**
     * 设置字段属性 返回的形式为{"value":"值1,值2","name":"名称1,名称2"}，字符串值带单引号
     * @param returnData 弹窗返回的JSON数组
     * @return 字段属性
     */
    @Override
    public Map<String, Object> getFieldProperty(Object returnData) {
       String fieldPropertyJSON = getFieldPropertyJSON(returnData);
       List<Map<String, Object>> fieldPropertyList = convertJSONToFieldProperty(fieldPropertyJSON);
       // The list is null when nothing was picked, or when any picked entry lacks an expression.
       if (fieldPropertyList == null) {
           return null;
       }
       // Captions and values are joined in pick order. String values are quoted while other
       // values, such as JSON numbers, stay bare, so picks "A" and 2 give the value "'A',2".
       String name = fieldPropertyList.stream().map(item -> item.get("Name").toString()).collect(Collectors.joining(","));
       //考虑(1) 数值 （2）字符串 因此对(2)加单引号
       String value = fieldPropertyList.stream().map(item -> item.get("Value") instanceof String ? "'" + item.get("Value") + "'" : item.get("Value").toString()).collect(Collectors.joining(","));
        Map<String, Object> hashMap = new HashMap<>(1);
        hashMap.put("value",value);
        hashMap.put("name",name);
        return hashMap;
    }


    public String getFieldPropertyJSON(Object returnData){
        // The input is the popup's JSON array text. An empty array, or text that fastjson parses
        // to null, yields null.
        JSONArray ret = JSONArray.parseArray(returnData.toString());
        if (null == ret || ret.size() == 0) {
            return null;
        }
        List<Map<String, Object>> map = new ArrayList<>();
        for (Object o : ret) {
             JSONObject jsonObject = (JSONObject) o;
             Object valueJson = jsonObject.get("expression");
             Object caption = jsonObject.get("exprTran");
            // One entry without an expression discards the whole selection rather than skipping
            // only that entry.
            if (valueJson == null) {
                return null;
            }
            Map<String, Object> item = new HashMap<>();
            item.put("Value",valueJson);
            item.put("Caption",caption);
            map.add(item);
        }
        Map<String, Object> reMap = new HashMap<>(1);
        reMap.put("items",map);
        return JSONObject.toJSONString(reMap);
    }



    public List<Map<String, Object>> convertJSONToFieldProperty(String fieldPropJSON){
        if (fieldPropJSON == null || fieldPropJSON.isEmpty()){
            return null;
        }
        return jsonStrToItemMap(fieldPropJSON);
    }


    @Override
    public void showFieldPropChooseView(IFormView billView, IDataModel dataModel, String pluginName, String billFormId, Object[] selectedIds) {
        FormShowParameter showParameter = createFormShowParameter(pluginName);
        showParameter.setShowTitle(false);
        //自定义参数  1comboProp 用于modal弹窗内部combo模块的初始化  2 _Type_ 是弹窗的弹窗类型，使用统一值
        showParameter.setCustomParam("comboProp",jsonStrToItemMap(billFormId));
        showParameter.setCustomParam("_Type_","MobCommonFilterColumnAp");
        billView.showForm(showParameter);
    }

    private List<Map<String, Object>> jsonStrToItemMap(String jsonStr) {
        JSONObject jsonObject = JSONObject.parseObject(jsonStr);
        if (jsonObject == null) {
            return null;
        } else {
            JSONArray jsonArray = jsonObject.getJSONArray("items");
            List<Map<String, Object>> remap = new ArrayList<>();
            // A missing or empty items array gives an empty list rather than null.
            if (jsonArray != null && jsonArray.size() > 0) {
                try {
                    for (Object object : jsonArray) {
                        JSONObject value = (JSONObject) object;
                        Map<String, Object> map = new HashMap<>(value.size());
                        map.put("Name", value.get("Caption"));
                        map.put("Value", value.get("Value"));
                        remap.add(map);
                    }
                } catch (Exception e) {
                    // Any failure while reading entries, such as a non-object element failing the
                    // cast, is rethrown as a KDException.
                    throw new KDException(new ErrorCode("IOException", e.getMessage()), new Object[0]);
                }
            }
            return remap;
        }
    }

}
