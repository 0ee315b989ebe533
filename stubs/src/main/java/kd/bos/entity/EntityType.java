package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host's entity type (a bill head or one of its entries).
 */
public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }
}
