/*
 * Converts platform objects to JSON strings and back: dynamic objects through DcJsonSerializer,
 * and QFilter lists as a JSON array of each filter's own serialized string. Each writer has a
 * matching reader, so a string should be read back by its partner.
 */
package kd.fi.fgptas.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

public class SerializationUtil {

    public static String toDynamicObjectJson(DynamicObject obj) {

        DynamicObjectType type = obj.getDynamicObjectType();
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        // Full locale values, complex properties and non-database properties are written, and
        // fromDynamicString sets the same three options so the two directions match.
        jser.setIsLocaleValueFull(true);
        jser.setSerializeComplexProperty(true);
        binder.setOnlyDbProperty(false);
        return jser.serializeToString(obj, null);
    }

    public static DynamicObject fromDynamicString(String value, MainEntityType entityType) {
        // The binder takes its type from the caller's main entity type, not from the JSON.
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(entityType);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        jser.setIsLocaleValueFull(true);
        jser.setSerializeComplexProperty(true);
        binder.setOnlyDbProperty(false);
        return (DynamicObject) jser.deserializeFromString(value, null);
    }

    public static String toQFilterListJson(List<QFilter> qFilterList) {

        // A null list gives null, an empty list gives an empty JSON array, and list order is kept.
        if (qFilterList == null) {
            return null;
        }

        List<String> qFilterStringList = new ArrayList<>(qFilterList.size());
        for (QFilter qFilter : qFilterList) {
            qFilterStringList.add(qFilter.toSerializedString());
        }

        return SerializationUtils.toJsonString(qFilterStringList);
    }

    public static List<QFilter> fromQFilterListJson(String qFilterListJson) {

        // Null or empty input gives null rather than an empty list, so callers need a null check.
        if (StringUtils.isEmpty(qFilterListJson)) {
            return null;
        }

        List<String> qFilterStringList = SerializationUtils.fromJsonStringToList(qFilterListJson, String.class);
        List<QFilter> qFilterList = new ArrayList<>(qFilterStringList.size());
        for (String qFilterString : qFilterStringList) {
            qFilterList.add(QFilter.fromSerializedString(qFilterString));
        }

        return qFilterList;
    }

}
