package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Orm;

/**
 * Stand-in for the host's save service: new objects and entry rows get ids; saved copies are returned.
 */
public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        return Orm.save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        Orm.save(new DynamicObject[]{dataEntity});
    }
}
