/*
 * Base for the property dialogs of data-table fields. A subclass opens a modal dialog, turns what
 * the dialog returns into a property JSON string, and turns that JSON back into display text.
 * formId decides which form opens, and closeCallBackKey decides under which key the close callback
 * reaches the named plugin. firstSelectedRowJSON and loadName serve subclasses that store a single
 * primary key.
 */
package kd.fi.fgptas.common.datatable.field;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 所有字段属性弹窗的服务父类
 */
public abstract class AbstractFieldPropService {
    protected String formId; //弹窗表单标识
    protected String closeCallBackKey;  //弹窗CloseCallBackListener回调 key

    /**
     * Leaves formId and closeCallBackKey null until they are set otherwise.
     */
    public AbstractFieldPropService() {

    }

    public AbstractFieldPropService(String formId, String closeCallBackKey) {
        this.formId = formId;
        this.closeCallBackKey = closeCallBackKey;
    }

    /**
     * 将弹窗返回数据转换为字段属性JSON
     *
     * @param returnData 弹窗返回数据
     * @return 字段属性JSON
     */
    public abstract String getFieldPropertyJSON(Object returnData);

    /**
     * 将字段属性JSON转换为展示文本
     *
     * @param fieldPropJSON 字段属性JSON
     * @return 展示文本
     */
    public abstract String convertJSONToFieldProperty(String fieldPropJSON);

    /**
     * 打开字段属性选择弹窗
     *
     * @param billView
     * @param dataModel
     * @param pluginName
     */
    public void showFieldPropChooseView(IFormView billView, IDataModel dataModel, String pluginName) {
        // This default ignores dataModel and opens the form without custom parameters.
        FormShowParameter showParameter = createFormShowParameter(pluginName);
        billView.showForm(showParameter);
    }

    /**
     * 选中行集合中第一行的主键，以key写入字段属性JSON
     */
    protected String firstSelectedRowJSON(Object returnData, String key) {
        // returnData must be a ListSelectedRowCollection or the cast fails. Only the first
        // selected row is kept, and a null or empty collection yields null. Example: rows with
        // keys 10 and 11 under key assistantGroupId give {"assistantGroupId":10}.
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
        if (selectedRows == null || selectedRows.isEmpty()) {
            return null;
        }
        Map<String, Object> reMap = new HashMap<>(1);
        reMap.put(key, selectedRows.get(0).getPrimaryKeyValue());
        return JSONObject.toJSONString(reMap);
    }

    /**
     * 字段属性JSON中key对应主键的数据名称
     */
    protected String loadName(String entityName, String fieldPropJSON, String key) {
        if (fieldPropJSON == null || fieldPropJSON.isEmpty()) {
            return null;
        }
        // Null or empty JSON yields null. Otherwise the id stored under key is looked up through
        // the cache, and a missing record also yields null.
        JSONObject jsonObject = JSONObject.parseObject(fieldPropJSON);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(entityName, "id,name",
                new QFilter[]{new QFilter("id", "=", jsonObject.get(key))});
        return dynamicObject == null ? null : dynamicObject.getString("name");
    }

    protected FormShowParameter createFormShowParameter(String pluginName) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(this.formId);
        // Modal display with a close callback means the dialog's return data reaches pluginName
        // under closeCallBackKey.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(pluginName, this.closeCallBackKey);
        showParameter.setCloseCallBack(closeCallBack);
        return showParameter;
    }
}
