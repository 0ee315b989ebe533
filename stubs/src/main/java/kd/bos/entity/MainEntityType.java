package kd.bos.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the host's main entity type: the head with its entries.
 */
public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The head and every entry, by name (holds this type: not serialized). */
    @JSONField(serialize = false)
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        for (IDataEntityProperty property : getProperties()) {
            DynamicObjectType itemType = ((DynamicProperty) property).getItemType();
            if (itemType instanceof EntityType) {
                entities.put(itemType.getName(), (EntityType) itemType);
            }
        }
        return entities;
    }
}
