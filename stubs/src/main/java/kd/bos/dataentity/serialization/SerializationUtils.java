package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * Stand-in for the host's JSON serialization (fastjson underneath).
 */
public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> clazz) {
        return JSON.parseArray(json, clazz);
    }
}
