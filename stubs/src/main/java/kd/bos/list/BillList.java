package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.control.Control;
import kd.bos.host.Orm;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host's bill list: refresh loads the ids of the list entity's objects that the
 * client filters and the set-filter listeners select. The host side sets the selection and fires
 * hyperlink and row clicks.
 */
public class BillList extends Control {
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private FilterParameter clientQueryFilterParameter = new FilterParameter(new ArrayList<>(), null);
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private String entity;

    /** Host side: the entity the list shows. */
    public void setEntity(String entity) {
        this.entity = entity;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public FilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    public void setClientQueryFilterParameter(FilterParameter clientQueryFilterParameter) {
        this.clientQueryFilterParameter = clientQueryFilterParameter;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
    }

    public void refresh() {
        List<QFilter> filters = new ArrayList<>(clientQueryFilterParameter.getQFilters());
        List<QFilter> setFilters = new ArrayList<>();
        for (SetFilterListener listener : new ArrayList<>(setFilterListeners)) {
            listener.setFilter(new SetFilterEvent(this, setFilters));
        }
        filters.addAll(setFilters);
        List<Object> ids = new ArrayList<>();
        for (DynamicObject object : Orm.select(entity, "id", filters.toArray(new QFilter[0]))) {
            ids.add(object.getPkValue());
        }
        record("rows", ids);
    }

    /** Host side: the user selects rows. */
    public void select(List<Object> pks) {
        selectedRows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            selectedRows.add(row(pk));
        }
    }

    /** The row of a shown object, with the object's own primary key. */
    private ListSelectedRow row(Object pk) {
        DynamicObject object = Orm.find(entity, pk);
        return new ListSelectedRow(object == null ? pk : object.getPkValue());
    }

    /** Host side: a hyperlink click on a field of a row. */
    public void hyperLinkClick(String fieldName, Object pk) {
        for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkListeners)) {
            listener.hyperLinkClick(new BillListHyperLinkClickEvent(this, fieldName, pk == null ? null : row(pk)));
        }
    }

    /** Host side: a click on a row. */
    public void rowClick(Object pk) {
        for (ListRowClickListener listener : new ArrayList<>(rowClickListeners)) {
            listener.listRowClick(new ListRowClickEvent(this, row(pk)));
        }
    }
}
