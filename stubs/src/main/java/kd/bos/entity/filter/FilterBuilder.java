package kd.bos.entity.filter;

import java.util.StringJoiner;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host's filter builder: the condition as a QFilter, and as display text with each
 * field under its display name (head or entry), string values quoted.
 */
public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private final FilterObject filterObject = new FilterObject();
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter(boolean ignoreInvalid) {
        StringBuilder text = new StringBuilder();
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            if (text.length() > 0) {
                text.append("1".equals(row.getLogic()) ? " OR " : " AND ");
            }
            StringJoiner values = new StringJoiner(", ", row.getValue().size() > 1 ? "(" : "", row.getValue().size() > 1 ? ")" : "");
            for (Object value : row.getValue()) {
                values.add(value instanceof Number ? value.toString() : "'" + value + "'");
            }
            text.append(displayName(row.getFieldName())).append(' ').append(row.getCompareType()).append(' ').append(values);
            QFilter filter = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue().size() == 1 ? row.getValue().get(0) : row.getValue());
            qFilter = qFilter == null ? filter : "1".equals(row.getLogic()) ? qFilter.or(filter) : qFilter.and(filter);
        }
        filterObject.filter = text.toString();
    }

    private String displayName(String fieldName) {
        for (EntityType type : entityType.getAllEntities().values()) {
            IDataEntityProperty property = type.getProperties().get(fieldName);
            if (property != null) {
                return property.getDisplayName().getLocaleValue();
            }
        }
        return fieldName;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }

    /** The built filter. */
    public static class FilterObject {
        private String filter;

        public String getFilter() {
            return filter;
        }
    }
}
