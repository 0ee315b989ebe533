/*
 * Lists the fields of the fgptas_datatable record with a given number: either every field number,
 * or only those whose type allows use as a filter condition. Both methods run the same entry-level
 * query through queryFields, which returns one row per field entry.
 */
package kd.fi.fgptas.business.report.helper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报告模板的数据表字段
 */
public class ReportTemDataHelper {

    private static final String ENTITY_DATATABLE = "fgptas_datatable";

    /**
     * 可作为筛选条件的字段类型(报告期间弹窗支持的类型)
     */
    private static final List<String> CONDITION_FIELD_TYPES = Arrays.asList("Basedata", "Combo", "Assistant", "Date");

    /**
     * @param entityNumber 数据表标识
     * @return 数据表的字段标识
     */
    public static Set<String> getDataTableFields(String entityNumber) {
        // The linked set keeps query order and drops repeated field numbers. An unknown table
        // number gives an empty set.
        Set<String> fields = new LinkedHashSet<>();
        for (DynamicObject row : queryFields(entityNumber)) {
            fields.add(row.getString("entryentity.fieldnumber"));
        }
        return fields;
    }

    /**
     * @param entityNumber 数据表标识
     * @return 数据表中可作为筛选条件的字段标识
     */
    public static Set<String> getConditionFields(String entityNumber) {
        Set<String> fields = new LinkedHashSet<>();
        for (DynamicObject row : queryFields(entityNumber)) {
            // Matching on type is exact and case-sensitive, so a type of Date is kept but date is
            // not.
            if (CONDITION_FIELD_TYPES.contains(row.getString("entryentity.fieldtype"))) {
                fields.add(row.getString("entryentity.fieldnumber"));
            }
        }
        return fields;
    }

    private static List<DynamicObject> queryFields(String entityNumber) {
        return QueryServiceHelper.query(ENTITY_DATATABLE, "entryentity.fieldnumber,entryentity.fieldtype",
                new QFilter("number", "=", entityNumber).toArray());
    }
}
