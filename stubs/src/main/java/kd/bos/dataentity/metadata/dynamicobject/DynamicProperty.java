package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the host's entity property: a plain field, a reference to another entity
 * (refEntity) or an entry (itemType, the entry's row type).
 */
public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final LocaleString displayName;
    private final String refEntity;
    private final DynamicObjectType itemType;

    public DynamicProperty(String name, String displayName, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.displayName = new LocaleString(displayName);
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
