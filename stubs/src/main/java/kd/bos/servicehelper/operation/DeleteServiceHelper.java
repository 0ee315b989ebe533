package kd.bos.servicehelper.operation;

import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host's delete service.
 */
public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return Orm.delete(entityName, filters);
    }
}
