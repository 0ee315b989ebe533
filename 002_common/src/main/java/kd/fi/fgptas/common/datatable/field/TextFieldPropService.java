/*
 * Turns the data returned by the text-property chooser into JSON and turns stored JSON back into a
 * readable label:value string. It also opens the chooser form through the base class's show
 * parameter.
 */
package kd.fi.fgptas.common.datatable.field;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;

/**
 * 文本字段属性获取服务
 */
public class TextFieldPropService extends AbstractFieldPropService {

    public TextFieldPropService() {

    }

    public TextFieldPropService(String formId, String closeCallBackKey) {
        super(formId, closeCallBackKey);
    }

    @Override
    public String getFieldPropertyJSON(Object returnData) {
        if (Objects.isNull(returnData)) {
            return null;
        }
        return JSON.toJSONString(returnData);
    }

    @Override
    public String convertJSONToFieldProperty(String fieldPropJSON) {
        if (StringUtils.isEmpty(fieldPropJSON)) {
            return null;
        }
        // FIELD_PROPERTIES的第一个元素为JSON中key，第二个元素为展示的key
        final String[][] FIELD_PROPERTIES = {
                {"maxLength", ResManager.loadKDString("长度", "TextFieldPropService_0", "fi-fgptas-common")}
        };
        // Malformed JSON makes fastjson throw here instead of returning null.
        JSONObject jsonObject = JSON.parseObject(fieldPropJSON);
        List<String> propList = new ArrayList<>(FIELD_PROPERTIES.length);
        for (String[] properties : FIELD_PROPERTIES) {
            propList.add(properties[1] + ":" + jsonObject.get(properties[0]));
        }
        // Entries are joined with commas, so a single configured property produces no separator.
        return propList.stream().collect(Collectors.joining(","));
    }

    @Override
    public void showFieldPropChooseView(IFormView billView, IDataModel dataModel, String pluginName) {
        FormShowParameter showParameter = createFormShowParameter(pluginName);
        showParameter.setCustomParam("fieldValue", billView.getModel().getValue("fieldpropertyjson_tag"));
        billView.showForm(showParameter);
    }

}
