/*
 * Supplies report data to forms and to a card-view control. getWord loads one report, dataCardList
 * turns the filtered reports into a setCardData call, and dataListOperate asks the card view for
 * its selected items.
 */
package kd.fi.fgptas.business.report.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 财务报告帮助类：报告数据与卡片视图的数据
 */
public class ReportHelper {

    private static final String ENTITY_REPORT = "fgptas_report";

    /**
     * @param wordId 报告主键
     * @return 报告，不存在时为null
     */
    public static DynamicObject getWord(Long wordId) {
        return BusinessDataServiceHelper.loadSingle(wordId, ENTITY_REPORT);
    }

    /**
     * 卡片视图数据：过滤条件选中的报告，每张卡片展示编码、名称、状态、组织、模板和文档地址
     *
     * @param qFilters 列表过滤条件
     * @return 发送给卡片视图的数据
     */
    public static JSONObject dataCardList(List<QFilter> qFilters) {
        // Only the listed properties are loaded. entity.name and model.name read the names of the
        // referenced entity and model records.
        DynamicObject[] reports = BusinessDataServiceHelper.load(ENTITY_REPORT, "id,number,name,status,url,entity,model",
                qFilters.toArray(new QFilter[0]));
        JSONArray cards = new JSONArray();
        for (DynamicObject report : reports) {
            // Ordered JSON objects keep the keys in insertion order for the card view.
            JSONObject card = new JSONObject(true);
            card.put("id", report.getPkValue());
            card.put("number", report.getString("number"));
            card.put("name", report.getString("name"));
            card.put("status", report.getString("status"));
            card.put("entity", report.getString("entity.name"));
            card.put("model", report.getString("model.name"));
            card.put("url", report.getString("url"));
            cards.add(card);
        }
        JSONObject data = new JSONObject(true);
        // The payload is a call on the control: methodName names the front-end method and value
        // holds its argument.
        data.put("methodName", "setCardData");
        data.put("value", cards);
        return data;
    }

    /**
     * 请求卡片视图返回选中的报告，卡片视图以自定义事件EVENT_OPERATE回传 {"type":操作,"items":[主键]}
     *
     * @param buttonKey 操作按钮标识
     * @return 发送给卡片视图的数据
     */
    public static JSONObject dataListOperate(String buttonKey) {
        JSONObject value = new JSONObject(true);
        // The button key is sent as type so that it comes back with the selected ids and tells the
        // caller which operation to run.
        value.put("type", buttonKey);
        JSONObject data = new JSONObject(true);
        data.put("methodName", "getSelectedItems");
        data.put("value", value);
        return data;
    }
}
