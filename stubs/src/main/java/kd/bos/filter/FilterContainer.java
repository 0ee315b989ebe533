package kd.bos.filter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ControlContext;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host's filter container. The host side initialises its common filter columns,
 * fires a search, and calls its after-bind listeners when the form binds data.
 */
public class FilterContainer extends Control {
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<SearchClickListener> searchListeners = new ArrayList<>();
    private final List<AfterBindDataListener> afterBindDataListeners = new ArrayList<>();
    private final ControlContext context = new ControlContext();
    private final List<FilterColumn> columns = new ArrayList<>();

    /** Listener called after the container binds its data. */
    public interface AfterBindDataListener {
        void afterBindData(EventObject e);
    }

    public void setEntityId(String entityId) {
        record("entityId", entityId);
    }

    public void setBillFormId(String billFormId) {
        record("billFormId", billFormId);
    }

    public ControlContext getContext() {
        return context;
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchListeners.add(listener);
    }

    public void addAfterBindDataListener(AfterBindDataListener listener) {
        afterBindDataListeners.add(listener);
    }

    /** Host side: initialise the common filter columns. */
    public void init(List<String> fieldNames) {
        columns.clear();
        for (String fieldName : fieldNames) {
            columns.add(new CommonFilterColumn(fieldName));
        }
        for (FilterContainerInitListener listener : new ArrayList<>(initListeners)) {
            listener.filterContainerInit(new FilterContainerInitEvent(this, columns));
        }
        recordColumns();
    }

    /** Host side: a search with filter values and fast-search filters. */
    public void search(Map<String, Object> filterValues, List<QFilter> fastQFilters) {
        for (SearchClickListener listener : new ArrayList<>(searchListeners)) {
            listener.click(new SearchClickEvent(this, filterValues, fastQFilters));
        }
        recordColumns();
    }

    /** Host side: the form bound its data. */
    public void afterBindData() {
        for (AfterBindDataListener listener : new ArrayList<>(afterBindDataListeners)) {
            listener.afterBindData(new EventObject(this));
        }
    }

    private void recordColumns() {
        for (FilterColumn column : columns) {
            List<String> items = new ArrayList<>();
            for (ComboItem item : ((CommonFilterColumn) column).getComboItems()) {
                items.add(item.getValue() + ":" + item.getCaption());
            }
            record(column.getFieldName(), items);
        }
    }
}
