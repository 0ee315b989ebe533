package kd.bos.filter;

/**
 * Stand-in for the host's filter column.
 */
public class FilterColumn {
    private final String fieldName;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
