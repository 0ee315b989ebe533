/*
 * Handles the referenced-entity property of a base data field. A lookup list of billFormId lets
 * the user pick a row, whose key is stored as baseEntityId. The display text is that record's
 * name, loaded from the same billFormId entity.
 */
package kd.fi.fgptas.common.datatable.field;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * 基础资料字段属性获取服务，属性为引用的基础资料实体
 */
public class BaseDataPropService extends AbstractFieldPropService {

    /**
     * The no-argument constructor leaves this null.
     */
    private String billFormId; //选择列表的实体标识

    public BaseDataPropService() {

    }

    public BaseDataPropService(String formId, String closeCallBackKey, String billFormId) {
        super(formId, closeCallBackKey);
        this.billFormId = billFormId;
    }

    /**
     * 字段属性 返回的形式为{"baseEntityId":"实体标识"}
     * @param returnData 选中行集合
     */
    @Override
    public String getFieldPropertyJSON(Object returnData) {
        return firstSelectedRowJSON(returnData, "baseEntityId");
    }

    @Override
    public String convertJSONToFieldProperty(String fieldPropJSON) {
        return loadName(billFormId, fieldPropJSON, "baseEntityId");
    }

    @Override
    public void showFieldPropChooseView(IFormView billView, IDataModel dataModel, String pluginName) {
        // Replaces the base dialog with a modal lookup list, so the close callback returns the
        // selected rows that getFieldPropertyJSON expects.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(billFormId);
        showParameter.setFormId(this.formId);
        showParameter.setLookUp(true);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(pluginName, this.closeCallBackKey));
        billView.showForm(showParameter);
    }
}
