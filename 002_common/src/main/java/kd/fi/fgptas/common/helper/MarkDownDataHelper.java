/*
 * Renders rows as pipe-delimited Markdown table text: a header of field captions, a row of '----'
 * cells, then one row per record, with '\r' as the line break. Both overloads build the same
 * header from a comma-separated field list. One overload gets records from an entity query and
 * joins them inside the DataSet engine; the other walks an in-memory JSON array.
 */
package kd.fi.fgptas.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 *  MarkDown实用类
 *
 */
public class MarkDownDataHelper {

    /**
     * Rows are separated by a bare carriage return, not by "\r\n".
     */
    private static final char NEW_LINE = '\r';
    private static final char NEXT_ROW = '|';

    /**
     * MarkDown大纲版
     *
     * @param entityName  实体名称
     * @param selectField sql查询字段,字段之间用,号分割
     * @param filters     过滤条件
     * @param orderBys    排序字段
     * @return MarkDown大纲文本
     */
    public static String queryDataOfMarkDownFormat(String entityName, String selectField, QFilter[] filters, String orderBys) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        // A list made only of commas, such as ",,", splits to an empty array and yields null; an
        // empty string still splits into one empty name.
        String[] properties = selectField.split(",");
        if (properties.length < 1) {
            return null;
        }
        StringBuilder sb = new StringBuilder(124);
        for (String prop : properties) {
            DynamicProperty property = dataEntityType.getProperty(prop);
            if (property != null) {
                sb.append(property.getDisplayName().getLocaleValue()).append(NEXT_ROW);
            } else {
                sb.append(prop).append(NEXT_ROW);
            }
        }
        // The header row has no leading pipe, while the separator row and the data rows start with
        // one; for example, fields a,b with captions A,B give "A|B|\r|----|----|\r".
        sb.append(NEW_LINE).append(NEXT_ROW);
        for (int i = 0; i < properties.length; i++) {
            sb.append("----").append(NEXT_ROW);
        }
        sb.append(NEW_LINE);
        // 拼接为 '|'+f1+'|'+f2+'|' mergeRow，每行输出 |v1|v2|
        String mergeField = "'" + NEXT_ROW + "'+" + selectField.replaceAll(",", "+'" + NEXT_ROW + "'+") + "+'" + NEXT_ROW + "' mergeRow";
        // Try-with-resources closes the source DataSet. When the query finds no rows, only the two
        // header lines are returned.
        try (DataSet ds = QueryServiceHelper.queryDataSet("fgptas.queryMarkDownData", entityName, selectField, filters, orderBys)) {
            if (ds.hasNext()) {
                DataSet mergeRowDs = ds.select(new String[]{mergeField});
                // A groupBy with no keys puts every record in one group, so groupConcat joins all
                // mergeRow strings with '\r'. Unlike the JSON overload, the last data row gets no
                // trailing break.
                DataSet markDownDs = mergeRowDs.groupBy().groupConcat("mergeRow", "markDown", String.valueOf(NEW_LINE)).finish();
                if (markDownDs.hasNext()) {
                    Row row = markDownDs.next();
                    sb.append(row.getString("markDown"));
                }
            }
        }
        return sb.toString();
    }

    /**
     * MarkDown成品
     *
     * @param dataMetaMap 字段与显示名称的映射
     * @param selectField 字段,字段之间用,号分割
     * @param jsonArray   数据行
     * @return MarkDown文本
     */
    public static String queryDataOfMarkDownFormat(Map<String, String> dataMetaMap, String selectField, JSONArray jsonArray) {
        String[] properties = selectField.split(",");
        if (properties.length < 1) {
            return null;
        }
        StringBuilder sb = new StringBuilder(124);
        for (String prop : properties) {
            // Captions come from the supplied map. A missing or empty caption falls back to the
            // field name itself.
            String propertyName = dataMetaMap.get(prop);
            if (StringUtils.isNotEmpty(propertyName)) {
                sb.append(propertyName).append(NEXT_ROW);
            } else {
                sb.append(prop).append(NEXT_ROW);
            }
        }
        sb.append(NEW_LINE).append(NEXT_ROW);
        for (int i = 0; i < properties.length; i++) {
            sb.append("----").append(NEXT_ROW);
        }
        sb.append(NEW_LINE);
        for (Object o : jsonArray) {
            JSONObject json = (JSONObject) o;
            sb.append(NEXT_ROW);
            for (String property : properties) {
                // A missing key yields null, which StringBuilder appends as the text "null".
                sb.append(json.get(property)).append(NEXT_ROW);
            }
            sb.append(NEW_LINE);
        }
        return sb.toString();
    }
}
