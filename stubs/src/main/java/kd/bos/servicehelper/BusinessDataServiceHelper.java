package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host's data service: loads copies from the store; a missing object gives null.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Metadata.entity(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Orm.find(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return first(Orm.select(entityName, selectProperties, new QFilter("id", "=", pk).toArray()));
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Orm.find(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return first(Orm.select(entityName, selectProperties, filters));
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return first(Orm.select(entityName, null, filters));
    }

    /**
     * This stub reads the store on every call with no cache, whereas the host serves this call
     * from its metadata cache.
     */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Orm.select(entityName, selectProperties, filters).toArray(new DynamicObject[0]);
    }

    private static DynamicObject first(List<DynamicObject> objects) {
        return objects.isEmpty() ? null : objects.get(0);
    }
}
