package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.host.FormView;

/**
 * Stand-in for the host's control: a key on a view; what plugins do to it is kept in the view's state.
 * The host side ({@link #click}, {@link #itemClick}) fires its listeners.
 */
public class Control {
    protected String key;
    protected FormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    /** Host side: place the control on its view. */
    public void bind(FormView view, String key) {
        this.view = view;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    protected void record(String property, Object value) {
        JSONObject controls = view.getState().getJSONObject("controls");
        JSONObject state = controls.getJSONObject(key);
        if (state == null) {
            state = new JSONObject(true);
            controls.put(key, state);
        }
        state.put(property, value);
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** Host side: a click on the control. */
    public void click() {
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(new EventObject(this));
        }
    }

    /** Host side: a click on an item of this toolbar. */
    public void itemClick(String itemKey, String operationKey) {
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            listener.itemClick(new ItemClickEvent(this, itemKey, operationKey));
        }
    }
}
