/*
 * Handles the currency property of an amount field. The dialog lists the current data table's
 * fields, and the chosen field's number and name are stored as currencyField and
 * currencyFieldName. The display text is the localized word for currency followed by the stored
 * name.
 */
package kd.fi.fgptas.common.datatable.field;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/**
 * 金额字段属性获取服务，属性为金额对应的币别字段
 */
public class AmountPropService extends AbstractFieldPropService {

    public AmountPropService() {

    }

    public AmountPropService(String formId, String closeCallBackKey) {
        super(formId, closeCallBackKey);
    }

    /**
     * 字段属性 返回的形式为{"currencyField":字段标识,"currencyFieldName":字段名称}
     * @param returnData 选择字段弹窗返回的{"number":字段标识,"name":字段名称}
     */
    @Override
    public String getFieldPropertyJSON(Object returnData) {
        if (returnData == null) {
            return null;
        }
        // returnData must be a Map or the cast fails.
        Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
        Map<String, Object> reMap = new HashMap<>(2);
        reMap.put("currencyField", returnDataMap.get("number"));
        reMap.put("currencyFieldName", returnDataMap.get("name"));
        return JSONObject.toJSONString(reMap);
    }

    /**
     * 打开选择字段弹窗，列出当前数据表的字段
     */
    @Override
    public void showFieldPropChooseView(IFormView billView, IDataModel dataModel, String pluginName) {
        FormShowParameter showParameter = createFormShowParameter(pluginName);
        // The dialog receives, as custom parameters, the number value of the model being edited
        // and the marker dataTableFields.
        showParameter.setCustomParam("entityNumber", dataModel.getValue("number"));
        showParameter.setCustomParam("elements", "dataTableFields");
        billView.showForm(showParameter);
    }

    @Override
    public String convertJSONToFieldProperty(String fieldPropJSON) {
        if (fieldPropJSON == null || fieldPropJSON.isEmpty()) {
            return null;
        }
        JSONObject jsonObject = JSONObject.parseObject(fieldPropJSON);
        // Example: {"currencyField":"f1","currencyFieldName":"Currency"} displays as the localized
        // label, a colon, then Currency. JSON without the name shows null after the colon.
        return ResManager.loadKDString("币别", "AmountPropService_0", "fi-fgptas-common") + ":" + jsonObject.getString("currencyFieldName");
    }
}
