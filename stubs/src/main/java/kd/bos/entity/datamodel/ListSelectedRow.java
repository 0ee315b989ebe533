package kd.bos.entity.datamodel;

import java.io.Serializable;

/**
 * Stand-in for the host's selected list row: its primary key and name.
 */
public class ListSelectedRow implements Serializable {
    private Object primaryKeyValue;
    private String name;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
