/*
 * Assistant-data picker. It opens a modal, multi-select lookup list of assistant data limited to
 * one group, then converts the rows picked there into comma-joined keys and names.
 */
package kd.fi.fgptas.common.report.field;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.StyleCss;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 辅助项类型服务类
 **/
public class AssistantReportPeriodService extends AbstractReportPeriodFieldService {

    private final static String  ENTITY_ASSISTANT_GROUP = "bos_assistantdatagroup";

    public AssistantReportPeriodService() {

    }

    public AssistantReportPeriodService(String formId, String closeCallBackKey){
        super(formId, closeCallBackKey);
    }

    /**
     * 字段属性 返回的形式为{"value":"主键1,主键2","name":"名称1,名称2"}
     * @param returnData 选中行集合
     * @return 字段属性
     */
    @Override
    public Map<String, Object> getFieldProperty(Object returnData) {
        // When no selection is returned, there is no field property at all, rather than a map of
        // empty strings.
        if (returnData == null) {
            return null;
        }
        Map<String, Object> hashMap = new HashMap<>(2);
        ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection) returnData;
        // Names and keys are joined in the same collection order, so the nth name matches the nth
        // key. For example, rows (101, "A") and (102, "B") give value "101,102" and name "A,B".
        String name = selectedRowCollection.stream().map(ListSelectedRow::getName).collect(Collectors.joining(","));
        String value = selectedRowCollection.stream().map(s -> s.getPrimaryKeyValue().toString()).collect(Collectors.joining(","));
        hashMap.put("value",value);
        hashMap.put("name",name);
        return hashMap;
    }

    /**
     * Here billFormId carries the assistant group id, not a form id. The form the list shows is
     * fixed to the detail entity, and the group id is also passed on as a custom parameter.
     */
    @Override
    public void showFieldPropChooseView(IFormView billView, IDataModel dataModel, String pluginName, String billFormId, Object[] selectedIds) {
        ListShowParameter showParameter = createListShowParameter(pluginName, "bos_assistantdata_detail");
        showParameter.setMultiSelect(true);
        showParameter.setLookUp(true);
        // Rows chosen earlier are preselected only when ids are given.
        if (null != selectedIds) {
            showParameter.setSelectedRows(selectedIds);
        }
        showParameter.setCustomParam("group", billFormId);
        ListFilterParameter filter = new ListFilterParameter();
        // The group id must parse as a long; otherwise NumberFormatException is thrown before the
        // dialog opens. For example, "123" limits the list to group 123.
        filter.setFilter(new QFilter("group", "=", Long.valueOf(billFormId)));
        showParameter.setListFilterParameter(filter);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        showParameter.setShowTitle(false);
        showParameter.getOpenStyle().setInlineStyleCss(css);
        billView.showForm(showParameter);
    }
}
