package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Orm;

/**
 * Stand-in for the host's user service: users are bos_user objects, their positions the rows of its
 * entryentity (dpt, ispartjob).
 */
public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static List<Map<String, Object>> getPosition(List<Long> userIds) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Long userId : userIds) {
            DynamicObject user = Orm.find("bos_user", userId);
            if (user == null) {
                continue;
            }
            List<Map<String, Object>> positions = new ArrayList<>();
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                Map<String, Object> position = new HashMap<>();
                position.put("dpt", row.getDynamicObject("dpt"));
                position.put("ispartjob", row.getBoolean("ispartjob"));
                positions.add(position);
            }
            Map<String, Object> map = new HashMap<>();
            map.put("id", userId);
            map.put("entryentity", positions);
            result.add(map);
        }
        return result;
    }
}
