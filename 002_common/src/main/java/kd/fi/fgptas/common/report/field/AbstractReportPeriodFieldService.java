/*
 * Base class for the report period field pickers. A subclass is built with the form id to open and
 * a close-callback key. It opens that form as a modal dialog and turns the dialog's returned data
 * into a value/name map. The dialog's close event carries that callback key, which is how the
 * service is found again when the dialog closes. So formId and closeCallBackKey must be set
 * through the two-argument constructor before any show method runs.
 */
package kd.fi.fgptas.common.report.field;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 *  所有报表期间弹窗的服务父类
 **/
public abstract class AbstractReportPeriodFieldService {
    protected String formId; //弹窗表单标识
    protected String closeCallBackKey;  //弹窗CloseCallBackListener回调 key

    public AbstractReportPeriodFieldService() {

    }

    public AbstractReportPeriodFieldService(String formId, String closeCallBackKey){
        this.formId = formId;
        this.closeCallBackKey = closeCallBackKey;
    }

    /**
     * 设置期间字段属性 默认候选返回参数为string 可重写该方法自定义函数型返回集合
     *
     * @param returnData 弹窗返回数据
     * @return 含value和name的字段属性
     */
    public Map<String, Object> getFieldProperty(Object returnData) {
        // This assumes the dialog returned a string. Any other type throws ClassCastException, and
        // null gives a map whose value and name are both null.
        String fieldProperty = (String) returnData;
        Map<String, Object> hashMap = new HashMap<>(1);
        hashMap.put("value",fieldProperty);
        hashMap.put("name",fieldProperty);
        return hashMap;
    }

    /**
     * 对于报表期间字段 选择字段属性
     * 默认不处理传入的选中字段属性，如需选中可重写该方法
     * @param billView
     * @param dataModel
     * @param pluginName
     * @param billFormId
     * @param selectedIds
     */
    public void showFieldPropChooseView(IFormView billView, IDataModel dataModel, String pluginName, String billFormId, Object[] selectedIds) {
        // The base version ignores the data model, the bill form id and the preselected ids, and
        // only opens the configured form.
        FormShowParameter showParameter = createFormShowParameter(pluginName);
        billView.showForm(showParameter);
    }

    /**
     * 对于报表期间字段 选择字段属性
     * @param billView
     * @param dataModel
     * @param pluginName
     */
    public void showFieldPropChooseView(IFormView billView, IDataModel dataModel, String pluginName) {
        FormShowParameter showParameter = createFormShowParameter(pluginName);
        billView.showForm(showParameter);
    }

    /**
     * Builds a modal dialog for formId whose close event goes to the named plugin under
     * closeCallBackKey.
     */
    protected FormShowParameter createFormShowParameter(String pluginName) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(this.formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(pluginName, this.closeCallBackKey);
        showParameter.setCloseCallBack(closeCallBack);
        return showParameter;
    }

    /**
     * Works like the form variant but builds a list view, and also sets the bill form whose
     * records the list shows.
     */
    protected ListShowParameter createListShowParameter(String pluginName, String billFormId) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(billFormId);
        showParameter.setFormId(this.formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(pluginName, this.closeCallBackKey);
        showParameter.setCloseCallBack(closeCallBack);
        return showParameter;
    }
}
