/*
 * Resolves form metadata into readable text: getPropName turns a property key into its localized
 * display name, and getConditionDisplay turns a JSON filter condition into a filter string. Both
 * methods look up the main entity type in EntityMetadataCache by entity number and share no state.
 */
package kd.fi.fgptas.common.utils;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;

public class MetaEntityUtil {
    public static String getPropName(String entityNumber, String propNumber) {

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        IDataEntityProperty prop = properties.get(propNumber);
        String propName = "";
        // When the main entity lacks the key, every entity the main type reports is scanned; the
        // first match in the map's iteration order wins, and the empty string is returned if no
        // entity has the key.
        if (prop == null) {
            // 主实体上没有该属性时，在各分录实体中查找
            Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
            Collection<EntityType> entityTypes = allEntities.values();

            for (EntityType et : entityTypes) {
                IDataEntityProperty entryProp = et.getProperties().get(propNumber);
                if (entryProp != null) {
                    propName = entryProp.getDisplayName().getLocaleValue();
                    break;
                }
            }

        } else {
            propName = prop.getDisplayName().getLocaleValue();
        }

        return propName;


    }

    public static String getConditionDisplay(String entityNumber, String conditionJson) {

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // The JSON must deserialize to a FilterCondition, and buildFilter has to run before
        // getFilterObject is read.
        FilterCondition fc = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
        FilterBuilder fb = new FilterBuilder(mainEntityType, fc);
        fb.buildFilter(true);
        return fb.getFilterObject().getFilter();

    }
}
