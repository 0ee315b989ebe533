package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host's filter container search: the filter values by kind ("customfilter",
 * "schemefilter": rows of FieldName/Value lists) and the fast-search filters.
 */
public class SearchClickEvent extends EventObject {
    private final Map<String, Object> filterValues;
    private final List<QFilter> fastQFilters;

    public SearchClickEvent(Object source, Map<String, Object> filterValues, List<QFilter> fastQFilters) {
        super(source);
        this.filterValues = filterValues;
        this.fastQFilters = fastQFilters;
    }

    public Map<String, Object> getFilterValues() {
        return filterValues;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }
}
