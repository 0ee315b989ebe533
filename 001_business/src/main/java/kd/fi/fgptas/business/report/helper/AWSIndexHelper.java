/*
 * Reads metric values for a list of requested categories and returns them as {"result": list of
 * maps}, or as an empty map when the input is unusable. Both query methods take the category names
 * from the "categoryinfo" list and load the matching fgptas_datatable records in one query. From
 * each record they take the table number to query and a comma-joined select list built from its
 * entry rows. They then run one queryOne per category, or per category and org, on that table,
 * filtering on field names that carry the prefix from getIsvPrefix. The methods are static, share
 * no state, and differ only in where the org and period come from and in how they report misses.
 */
package kd.fi.fgptas.business.report.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * desc: AWS指标参数提供帮助类
 */
public class AWSIndexHelper  {
    /**
     * Both query methods log their input, the derived name-to-field and name-to-number maps, and
     * their result at info level.
     */
    private static final Log LOG = LogFactory.getLog(AWSIndexHelper.class);

    /**
     * 取指标值-第二版
     *
     * @param param 参数
     * @return 指标值
     */
    public static Map<String,Object> queryIndexValueTwo(Map<String,Object> param){
        LOG.info("queryIndexValueTwo param : "+param);
        String isvPrefix = AWSIndexHelper.getIsvPrefix();
        LOG.info("queryIndexValueTwo isvPrefix : " +isvPrefix);
        // Every early return hands back this map empty; on success it holds only the "result" key.
        Map<String,Object> result = new HashMap<>(8);
        if(CollectionUtils.isEmpty(param)){
            return result;
        }
        Object categoryinfo = param.get("categoryinfo");
        if(Objects.isNull(categoryinfo)){
            return result;
        }
        // The unchecked casts here and at the next loop sit outside any try block, so a malformed
        // categoryinfo makes the whole call throw.
        List<Object> categoryinfos = (List<Object>) categoryinfo;

        // These sets dedupe names so that a single load fetches every needed table. A HashSet
        // accepts null, so each element adds one value to each set, and the check that follows is
        // true only when categoryinfos itself is empty.
        Set<Object> category_name_set = new HashSet<>(8);
        Set<Object> subcategory_name_set = new HashSet<>(8);
        for (Object category : categoryinfos) {
            Map<String,Object> categoryMap = (Map<String, Object>) category;
            category_name_set.add(categoryMap.get("category_name"));
            subcategory_name_set.add(categoryMap.get("subcategory_name"));
        }
        if(CollectionUtils.isEmpty(category_name_set) || CollectionUtils.isEmpty(subcategory_name_set)){
            LOG.error("queryIndexValueTwo category_name or subcategory_name_set is null");
            return result;
        }
        QFilter filter = new QFilter("name","in",category_name_set);
        DynamicObject[] fgptas_datatables = BusinessDataServiceHelper
                .load("fgptas_datatable","id,number,name,entryentity.fieldnumber",filter.toArray());
        //没有查询到table对应数据
        if (Objects.isNull(fgptas_datatables) || fgptas_datatables.length <=0){
            LOG.error("queryIndexValueTwo category_name dont query table");
            return result;
        }
        //构造指标体系根据名称对应取数字段信息
        Map<String,String> category_field = new HashMap<>(16);
        Map<String,String> category_number = new HashMap<>(16);
        for (DynamicObject dynamicObject : fgptas_datatables) {
            // Example: entry rows with fieldnumbers a and b give "a,b,", and the substring trims
            // this to "a,b". A table with no entry rows gives an empty builder, so substring(0,-1)
            // throws and aborts the call.
            DynamicObjectCollection entryentity = dynamicObject
                    .getDynamicObjectCollection("entryentity");
            StringBuilder fields = new StringBuilder();
            for (DynamicObject dy : entryentity) {
                fields.append(dy.getString("fieldnumber")).append(',');
            }
            String selectFields = fields.substring(0,fields.length()-1);
            // The maps are keyed by table name, so if two loaded tables share a name, the one
            // loaded later wins.
            category_field.put(dynamicObject.getString("name"),selectFields);
            category_number.put(dynamicObject.getString("name"), dynamicObject.getString("number"));
        }
        LOG.info("queryIndexValueTwo category_field : "+category_field.toString());
        LOG.info("queryIndexValueTwo category_number : "+category_number.toString());

        List<Map<String,Object>> dataList = new ArrayList<>(8);
        // Each category has its own try block. A failure such as a missing key, a bad cast or a
        // non-numeric org skips the rest of that category's orgs, keeps the rows already added,
        // and moves on to the next category.
        for (Object category : categoryinfos) {
            try{
                Map<String,Object> categoryMap = (Map<String, Object>) category;
                String category_name = categoryMap.get("category_name").toString();
                String metriccode = categoryMap.get("metriccode").toString();
                String subcategory_name = categoryMap.get("subcategory_name").toString();
                String selectFields = category_field.get(category_name);
                LOG.info("queryIndexValueTwo substring : "+selectFields);

                Map<String,Object> params = (Map<String, Object>) categoryMap.get("params");
                LOG.info("params : "+params.toString());
                //组织
                Object organizes = params.get("organize");
                // A category with no organize entry in its params produces no rows at all.
                if(Objects.isNull(organizes)){
                    continue;
                }
                // Only endtime takes part in the filter, as the period. starttime is just copied
                // into each output row.
                String endtime = params.get("endtime").toString();
                String starttime = params.get("starttime").toString();
                List<String> orgs = (List<String>)organizes;
                // One query and one output row per org. For example, organize ["100","200"] yields
                // two rows, both with the same category and period.
                for(String org : orgs){
                    QFilter indexFilter = new QFilter(isvPrefix+"index", "=", subcategory_name);
                    // Org values arrive as strings and must parse as long. A NumberFormatException
                    // is caught by the category's try block.
                    indexFilter.and("org", "=", Long.parseLong(org));
                    indexFilter.and(isvPrefix+"period","=",endtime);
                    LOG.info("queryIndexValueTwo filter2 : "+indexFilter.toString());
                    // The table's number serves as the entity name for this query, and only the
                    // fields listed in its entry rows are selected.
                    DynamicObject indexValue = QueryServiceHelper.queryOne(category_number.get(category_name), selectFields, indexFilter.toArray());
                    Map<String,Object> data = new HashMap<>(8);
                    data.put("category_name",category_name);
                    data.put("subcategory_name",subcategory_name);
                    data.put("metriccode",metriccode);
                    data.put("org",org);
                    data.put("starttime",starttime);
                    data.put("endtime",endtime);
                    data.put("currency","");
                    // These defaults stay in place when no record matches, so the list keeps one
                    // row per org and marks the miss with amount -101 and an empty currency.
                    data.put("amount",-101);
                    if(!Objects.isNull(indexValue)){
                        data.put("currency",indexValue.getString(isvPrefix+"currency"));
                        data.put("amount",indexValue.getBigDecimal(isvPrefix+"amount"));
                    }
                    dataList.add(data);
                }
            }catch (Exception e){
                LOG.error("queryIndexValueTwo error ",e);
            }
        }
        result.put("result",dataList);
        LOG.info("queryIndexValueTwo result : "+result.toString());
       return result;
    }

    /**
     * 取指标值
     * @param param 参数
     * @return 指标值
     */
    public static Map<String,Object> queryIndexValue(Map<String,Object> param){
        LOG.info("queryIndexValue param : "+param);
        String isvPrefix = AWSIndexHelper.getIsvPrefix();
        LOG.info("queryIndexValue isvPrefix : " +isvPrefix);
        Map<String,Object> result = new HashMap<>(8);
        if(CollectionUtils.isEmpty(param)){
            return result;
        }
        Object paramvalue = param.get("paramvalue");
        Object categoryinfo = param.get("categoryinfo");
        // Both the shared values and the category list are required; if either is absent, the
        // empty result is returned.
        if(Objects.isNull(paramvalue) || Objects.isNull(categoryinfo)){
            return result;
        }
        Map<String,Object> paramvalues = (Map<String, Object>) paramvalue;
        List<Object> categoryinfos = (List<Object>) categoryinfo;
        Set<Object> category_name_set = new HashSet<>(8);
        Set<Object> subcategory_name_set = new HashSet<>(8);
        for (Object category : categoryinfos) {
            Map<String,Object> categoryMap = (Map<String, Object>) category;
            category_name_set.add(categoryMap.get("category_name"));
            subcategory_name_set.add(categoryMap.get("subcategory_name"));
        }
        if(CollectionUtils.isEmpty(category_name_set) || CollectionUtils.isEmpty(subcategory_name_set)){
            LOG.error("queryIndexValue category_name or subcategory_name_set is null");
            return result;
        }
        QFilter filter = new QFilter("name","in",category_name_set);
        DynamicObject[] fgptas_datatables = BusinessDataServiceHelper.load("fgptas_datatable",
                "id,number,name,entryentity.fieldnumber",filter.toArray());
        //没有查询到对应数据
        if (Objects.isNull(fgptas_datatables) || fgptas_datatables.length <=0){
            LOG.error("queryIndexValue category_name dont query table");
            return result;
        }
        //构造指标体系根据名称对应取数字段信息
        Map<String,String> category_field = new HashMap<>(16);
        Map<String,String> category_number = new HashMap<>(16);
        for (DynamicObject dynamicObject : fgptas_datatables) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            StringBuilder fields = new StringBuilder();
            for (DynamicObject dy : entryentity) {
                fields.append(dy.getString("fieldnumber")).append(',');
            }
            String selectFields = fields.substring(0,fields.length()-1);
            category_field.put(dynamicObject.getString("name"),selectFields);
            category_number.put(dynamicObject.getString("name"), dynamicObject.getString("number"));
        }

        // The org is given by name and resolved to its id once, before the per-category loop.
        Object org_name = paramvalues.get("organize");
        if(Objects.isNull(org_name)){
            LOG.error("queryIndexValue org is null");
            return result;
        }
        QFilter orgFilter = new QFilter("name","=",org_name);
        DynamicObject orgDy = QueryServiceHelper.queryOne("bos_org", "id,number,name", orgFilter.toArray());
        if(Objects.isNull(orgDy)){
            LOG.error("queryIndexValue org name dont query org dy");
            return result;
        }

        LOG.info("category_field : "+category_field.toString());
        LOG.info("category_number : "+category_number.toString());

        List<Map<String,Object>> dataList = new ArrayList<>(8);
        for (Object category : categoryinfos) {
            Map<String,Object> categoryMap = (Map<String, Object>) category;
            String category_name = categoryMap.get("category_name").toString();
            String metriccode = categoryMap.get("metriccode").toString();
            String subcategory_name = categoryMap.get("subcategory_name").toString();
            Map<String,Object> params = (Map<String, Object>) categoryMap.get("params");
            String selectFields = category_field.get(category_name);
            LOG.info("substring : "+selectFields);
            // A category whose table was not loaded is skipped here, whereas queryIndexValueTwo
            // goes on to query with a null select list.
            if(Objects.isNull(selectFields)){
                continue;
            }
            QFilter indexFilter = new QFilter(isvPrefix+"index", "=", subcategory_name);
            // params must be non-null; this loop is not inside a try block. Keys other than
            // organize and endtime add no filter, so a params map with neither key filters on the
            // index alone.
            Set<String> strings = params.keySet();
            for (String key : strings) {
                if(key.equals("organize")){
                    indexFilter.and("org", "=", orgDy.getLong("id"));
                }else if(key.equals("endtime")){
                    // When a category lists endtime, paramvalues must also hold endtime, or
                    // toString throws on null.
                    indexFilter.and(isvPrefix+"period", "=", paramvalues.get(key).toString());
                }
            }
            LOG.info("filter2 : "+indexFilter.toString());
            DynamicObject indexValue = QueryServiceHelper.queryOne(category_number.get(category_name), selectFields, indexFilter.toArray());
            // Only matched records produce a row, and that row carries just the subcategory,
            // currency, amount and metric code.
            if(!Objects.isNull(indexValue)){
                Map<String,Object> data = new HashMap<>(8);
                data.put("subcategory_name",subcategory_name);
                data.put("currency",indexValue.getString(isvPrefix+"currency"));
                data.put("amount",indexValue.getBigDecimal(isvPrefix+"amount"));
                data.put("metriccode",metriccode);
                dataList.add(data);
            }
        }
        result.put("result",dataList);
        LOG.info("queryIndexValue result : "+result.toString());
        return result;
    }

    /**
     * 获取Isv前缀
     * @return 小写的ISV标识加下划线
     */
    public static String getIsvPrefix(){
        // The ISV id is lowercased and given an underscore, so an id "ABC" yields "abc_". Both
        // query methods prepend this to the index, period, currency and amount field names.
        String isvInfo = ISVService.getISVInfo().getId().toLowerCase();
        return  isvInfo + "_";
    }

}
