package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;

/**
 * Stand-in for the host's data entity JSON serializer: fields by name, a reference by its id, an entry
 * as an array of rows; read back through the binder's entity type.
 */
public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public void setIsLocaleValueFull(boolean full) {
    }

    public void setSerializeComplexProperty(boolean complex) {
    }

    public String serializeToString(DynamicObject obj, Object option) {
        return Metadata.toJson(obj).toJSONString();
    }

    public Object deserializeFromString(String json, Object option) {
        return Metadata.newObject(binder.getType(), JSON.parseObject(json));
    }
}
