package kd.bos.entity.datamodel;

/**
 * Stand-in for the host's data model of a form.
 */
public interface IDataModel {
    Object getValue(String name);

    void setValue(String name, Object value);
}
