/*
 * Records what plugins ask of an open form in a JSON state object, where the platform's view sends
 * it to the client. Plugin events reach the plugins only through the host-side fire and answer
 * methods that HostMain calls.
 */
package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;

/**
 * Stand-in host: an open form. It keeps what the plugins do to it in {@link #getState()} (visible and
 * enabled keys, control state, notifications, shown forms, confirms, operations, client calls, returned
 * data, closed) and fires the host's events at its plugins.
 */
public class FormView implements IFormView {
    private static final Map<String, Class<? extends Control>> CONTROL_TYPES = new LinkedHashMap<>();

    static {
        CONTROL_TYPES.put("Control", Control.class);
        CONTROL_TYPES.put("Image", Image.class);
        CONTROL_TYPES.put("Label", Label.class);
        CONTROL_TYPES.put("ProgressBar", ProgressBar.class);
        CONTROL_TYPES.put("TreeView", TreeView.class);
        CONTROL_TYPES.put("CustomControl", CustomControl.class);
        CONTROL_TYPES.put("BillList", BillList.class);
        CONTROL_TYPES.put("FilterContainer", FilterContainer.class);
    }

    private final FormShowParameter parameter;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, ConfirmCallBackListener> confirms = new LinkedHashMap<>();
    private final JSONObject state = new JSONObject(true);
    private final DynamicObject model;
    private Object returnedData;

    FormView(FormShowParameter parameter, JSONObject metadata) {
        this.parameter = parameter;
        state.put("formId", parameter.getFormId());
        for (String section : new String[]{"visible", "enabled", "controls", "model"}) {
            state.put(section, new JSONObject(true));
        }
        for (String section : new String[]{"notifications", "shown", "confirms", "operations", "client"}) {
            state.put(section, new JSONArray());
        }
        JSONObject controlDefs = metadata.getJSONObject("controls");
        for (String key : controlDefs == null ? new ArrayList<String>() : controlDefs.keySet()) {
            Object def = controlDefs.get(key);
            String type = def instanceof JSONObject ? ((JSONObject) def).getString("type") : def.toString();
            try {
                Control control = CONTROL_TYPES.get(type).getDeclaredConstructor().newInstance();
                control.bind(this, key);
                if (control instanceof BillList) {
                    ((BillList) control).setEntity(((JSONObject) def).getString("entity"));
                }
                controls.put(key, control);
            } catch (ReflectiveOperationException | NullPointerException e) {
                throw new IllegalStateException("bad control " + key + " of form " + parameter.getFormId(), e);
            }
        }
        JSONObject fields = metadata.getJSONObject("fields") == null ? new JSONObject() : metadata.getJSONObject("fields");
        model = new DynamicObject(Metadata.type(parameter.getFormId(), fields));
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            if (field.getValue() instanceof JSONObject && "CheckBox".equals(((JSONObject) field.getValue()).getString("type"))) {
                model.set(field.getKey(), false);
            }
        }
    }

    public JSONObject getState() {
        return state;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** The control metadata of this form as a JSON definition, e.g. the columns of a filter container. */
    public JSONObject controlDefinition(String key) {
        Object def = Forms.metadata(parameter.getFormId()).getJSONObject("controls").get(key);
        return def instanceof JSONObject ? (JSONObject) def : new JSONObject();
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return new IDataModel() {
            @Override
            public Object getValue(String name) {
                return model.get(name);
            }

            @Override
            public void setValue(String name, Object value) {
                DynamicProperty property = model.getDynamicObjectType().getProperty(name);
                if (value != null && !(value instanceof DynamicObject) && property != null && property.getRefEntity() != null) {
                    value = Orm.find(property.getRefEntity(), value);
                }
                model.set(name, value);
                state.getJSONObject("model").put(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        };
    }

    @Override
    public IPageCache getPageCache() {
        return Forms.pageCache(getPageId());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        // serviceClass is ignored: every request gets a proxy that only records client calls,
        // while the platform returns a service of the requested type.
        return (T) new IClientViewProxy() {
            @Override
            public void invokeControlMethod(String key, String methodName, Object... args) {
                state.getJSONArray("client").add(new JSONObject(true).fluentPut("key", key).fluentPut("method", methodName).fluentPut("args", args));
            }

            @Override
            public void addAction(String actionName, Object param) {
                state.getJSONArray("client").add(new JSONObject(true).fluentPut("action", actionName).fluentPut("param", param));
            }
        };
    }

    @Override
    public IFormView getMainView() {
        return null;
    }

    @Override
    public IFormView getParentView() {
        return parameter.getParentPageId() == null ? null : Forms.view(parameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return Forms.view(pageId);
    }

    /** Shown forms are recorded; a form with metadata opens, one shown InCurrentForm replaces this view. */
    @Override
    public void showForm(FormShowParameter shown) {
        JSONObject record = new JSONObject(true);
        record.put("formId", shown.getFormId());
        record.put("showType", shown.getOpenStyle().getShowType());
        if (shown.getOpenStyle().getTargetKey() != null) {
            record.put("targetKey", shown.getOpenStyle().getTargetKey());
        }
        record.put("params", shown.getCustomParams());
        if (shown.getCaption() != null) {
            record.put("caption", shown.getCaption());
        }
        if (shown instanceof BaseShowParameter) {
            record.put("pkId", ((BaseShowParameter) shown).getPkId());
            record.put("status", ((BaseShowParameter) shown).getStatus());
        }
        if (shown instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) shown;
            record.put("billFormId", list.getBillFormId());
            record.put("multiSelect", list.isMultiSelect());
            record.put("selectedRows", list.getSelectedRows());
            if (list.getListFilterParameter() != null) {
                record.put("filter", String.valueOf(list.getListFilterParameter().getFilter()));
            }
        }
        if (shown.getCloseCallBack() != null) {
            record.put("callback", shown.getCloseCallBack().getActionId());
        }
        boolean inCurrent = shown.getOpenStyle().getShowType() == ShowType.InCurrentForm;
        if (shown.getParentPageId() == null) {
            shown.setParentPageId(inCurrent ? parameter.getParentPageId() : getPageId());
        }
        state.getJSONArray("shown").add(record);
        // Only forms the host has metadata for are opened; any other form is just recorded, though
        // the platform would open it.
        if (Forms.metadata(shown.getFormId()) != null) {
            if (inCurrent) {
                Forms.remove(getPageId());
            }
            FormView opened = Forms.open(shown, false);
            record.put("pageId", opened.getPageId());
            if (opened.getState().containsKey("cancelled")) {
                record.put("cancelled", opened.getState().get("cancelled"));
            }
            if (inCurrent) {
                state.put("replacedBy", opened.getPageId());
            }
        }
    }

    private void notify(String type, String msg) {
        state.getJSONArray("notifications").add(type + ": " + msg);
    }

    @Override
    public void showTipNotification(String msg) {
        notify("tip", msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        notify("error", msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        notify("success", msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.put(listener.getCallBackId(), listener);
        state.getJSONArray("confirms").add(listener.getCallBackId() + " " + options + ": " + msg);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            state.getJSONObject("visible").put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            state.getJSONObject("enabled").put(key, enable);
        }
    }

    /** Binds the data again: afterBindData of the plugins and of the filter containers. */
    @Override
    public void updateView() {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterBindData(new EventObject(this));
        }
        for (Control control : controls.values()) {
            if (control instanceof FilterContainer) {
                ((FilterContainer) control).afterBindData();
            }
        }
    }

    @Override
    public void invokeOperation(String operationKey) {
        // Records the key, and only "refresh" does anything further, by re-binding data; the
        // platform executes the operation itself.
        state.getJSONArray("operations").add(operationKey);
        if ("refresh".equals(operationKey)) {
            updateView();
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
        state.put("returned", data);
    }

    /** Closes the view; the parent's plugin named by the close callback gets the returned data. */
    @Override
    public void close() {
        // A cancel set on the BeforeClosedEvent is never checked, so the view closes anyway,
        // whereas the platform keeps a view open when a plugin cancels its closing.
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeClosed(new BeforeClosedEvent(this));
        }
        state.put("closed", true);
        Forms.remove(getPageId());
        FormView parent = (FormView) getParentView();
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            for (AbstractFormPlugin plugin : parent.plugins) {
                if (plugin == callBack.getPlugin() || plugin.getClass().getName().equals(callBack.getPlugin())) {
                    plugin.closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnedData));
                }
            }
        }
    }

    @Override
    public void activate() {
        state.getJSONArray("operations").add("activate");
    }

    @Override
    public void sendFormAction(IFormView view) {
        state.getJSONArray("operations").add("sendFormAction " + view.getFormShowParameter().getFormId());
    }

    /** Host side: a form shown with a close callback closed with this data. */
    public void fireClosedCallBack(String actionId, Object returnData) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.closedCallBack(new ClosedCallBackEvent(this, actionId, returnData));
        }
    }

    /** Host side: the user answered a confirm. */
    public void answerConfirm(String callBackId, MessageBoxResult result) {
        ConfirmCallBackListener listener = confirms.remove(callBackId);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            if (listener == null || listener.getPlugin() == plugin) {
                plugin.confirmCallBack(new MessageBoxClosedEvent(this, callBackId, result));
            }
        }
    }

    /** Host side: a custom control sent an event. */
    public void fireCustomEvent(String key, String eventName, String eventArgs) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.customEvent(new CustomEventArgs(controls.get(key), key, eventName, eventArgs));
        }
    }

    /** Host side: an operation of the form ran. */
    public void fireAfterDoOperation(String operateKey) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterDoOperation(new AfterDoOperationEventArgs(this, operateKey));
        }
    }

    @Override
    public String toString() {
        return parameter.getFormId() + "#" + getPageId() + Arrays.toString(controls.keySet().toArray());
    }
}
