/*
 * Drives the report list form, opened as a child of a bare portal page, with report-list.json
 * tenant data. The tests cover the list and card views, filters, toolbar and card operations, row
 * hyperlinks, edit locks and dialog callbacks. Results are read from the recorded JSON of the list
 * or the portal. last returns the newest entry of a state section, so the assertions depend on the
 * order in which events are fired.
 */
package kd.fi.fgptas.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Orm;
import kd.bos.host.Tenant;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.fi.fgptas.common.helper.MutexServiceHelper;

public class ReportListPluginTest {

    private static final long R801 = 3000000801L;
    private static final long R802 = 3000000802L;
    /**
     * Parent page of the list; the designer and report show forms open on it rather than on the
     * list.
     */
    private FormView portal;
    private FormView list;

    @BeforeEach
    public void open() {
        Tenant.load(Paths.get("../example/scenarios/report-list.json"));
        FormShowParameter portalParameter = new FormShowParameter();
        portalParameter.setFormId("portal");
        portal = Forms.openBare(portalParameter);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fgptas_report_list");
        // The parent page id lets pages the list opens land on the portal.
        parameter.setParentPageId(portal.getPageId());
        list = Forms.open(parameter, false);
    }

    private JSONObject control(String key) {
        return list.getState().getJSONObject("controls").getJSONObject(key);
    }

    /**
     * Newest entry of a state array as a string; an empty section makes get(-1) throw.
     */
    private String last(FormView view, String section) {
        return view.getState().getJSONArray(section).get(view.getState().getJSONArray(section).size() - 1).toString();
    }

    @Test
    public void viewsFiltersAndSearch() {
        assertEquals(Arrays.asList(R801, R802, 3000000803L), control("billlistap").get("rows"));
        FilterContainer filters = list.getControl("filtercontainerap");
        // Initialising the filters limits the entity options to the one organisation user 2 is
        // allowed to see.
        filters.init(Arrays.asList("entity.id", "reporttype.id", "model.id"));
        assertEquals(Collections.singletonList("100001:北京公司"), control("filtercontainerap").get("entity.id"), "user 2 may see 北京公司 only");

        // Card view hides the list panel and renders the reports as cards in the custom control.
        list.getControl("btn_cardview").click();
        assertEquals(false, list.getState().getJSONObject("visible").get("flexpanelaplist"));
        assertTrue(control("customcontrolap").get("data").toString().contains("北京公司2024年6月经营分析"));

        // Report type 2, a blank entity scheme filter and a name-like fast filter together narrow
        // the template options to two and the cards to the 2023 report.
        Map<String, Object> values = new HashMap<>();
        values.put("customfilter", Collections.singletonList(JSONObject.parseObject("{\"FieldName\":[\"reporttype.id\"],\"Value\":[\"2\"]}")));
        values.put("schemefilter", Collections.singletonList(JSONObject.parseObject("{\"FieldName\":[\"entity.id\"],\"Value\":[\"\"]}")));
        filters.search(values, Collections.singletonList(new QFilter("name", "like", "%2023%")));
        assertEquals(Arrays.asList("902:年度财务报告模板", "903:上海年报模板"), control("filtercontainerap").get("model.id"), "the type resets the templates");
        assertTrue(control("customcontrolap").get("data").toString().contains("北京公司2023年度财务报告"));
        // Back in list view the same filters still apply, which leaves only R802.
        list.getControl("toolbarap").itemClick("btn_listview", null);
        assertEquals(Collections.singletonList(R802), control("billlistap").get("rows"), "type, permitted org and the cached fast filter");
    }

    @Test
    public void operationsHyperlinksAndCallbacks() {
        // baseinfo works on exactly one row, so two selected rows give a tip.
        BillList bills = list.getControl("billlistap");
        bills.select(Arrays.asList(R801, R802));
        list.getControl("toolbarap").itemClick("btn_baseinfo", null);
        assertEquals("tip: 请选择一行。", last(list, "notifications"));
        bills.select(Collections.singletonList(R801));
        // Download sends the client a URL for the report's docx file.
        list.fireAfterDoOperation("download");
        assertTrue(last(list, "client").contains("download.do?path=reports/3000000801.docx"));
        // Delete asks for confirmation, and Yes removes R801.
        list.fireAfterDoOperation("delete");
        list.answerConfirm("callbackid_del_confirm", MessageBoxResult.Yes);
        assertNull(Orm.find("fgptas_report", R801));
        // A card delete of a report from another organisation is refused with a tip and the record
        // stays.
        list.fireCustomEvent("customcontrolap", "EVENT_OPERATE", "{\"type\":\"btn_del\",\"items\":[3000000803]}");
        list.answerConfirm("callbackid_del_confirm", MessageBoxResult.Yes);
        assertEquals("tip: 3000000803无权删除。", last(list, "notifications"));
        assertNotNull(Orm.find("fgptas_report", 3000000803L), "user 2 may not delete a report of 上海公司");

        // User 3 takes a modify lock on R802. When user 2 clicks its number, a mutex-drop
        // confirmation comes up and nothing opens until it is answered.
        RequestContext.get().setUserId("3");
        MutexServiceHelper.batchRequest(Collections.singletonList(String.valueOf(R802)), "R-802", "default_netctrl", "fgptas_report", "modify", false, "design");
        RequestContext.get().setUserId("2");
        bills.hyperLinkClick("number", R802);
        assertTrue(last(list, "confirms").startsWith("CALLBACKID_MUTEXDROP"));
        assertTrue(list.getState().getJSONArray("shown").isEmpty(), "the lock held by user 3 opens nothing");
        // After Yes, the text view opens because the document service property is unset.
        list.answerConfirm("CALLBACKID_MUTEXDROP", MessageBoxResult.Yes);
        assertTrue(last(list, "shown").contains("fgptas_report_text"), "no document service: the text view");

        // With the property set, the card open action starts the designer on the portal; finally
        // clears the property so later cases see it unset.
        System.setProperty("fgptas.report.wps.available", "true");
        try {
            list.fireCustomEvent("customcontrolap", "EVENT_OPERATE", "{\"type\":\"open\",\"items\":[" + R802 + "]}");
        } finally {
            System.clearProperty("fgptas.report.wps.available");
        }
        assertTrue(last(portal, "shown").contains("fgptas_report_design"), "the designer opens from the main page");
        // A row click followed by the donothing operation opens the report show form on the
        // portal.
        bills.rowClick(R802);
        list.fireAfterDoOperation("donothing");
        assertTrue(last(portal, "shown").contains("fatvs_aiword_reportshow"));
        // The template hyperlink opens template 902.
        bills.hyperLinkClick("model_name", R802);
        assertTrue(last(list, "shown").contains("\"pkId\":902"));

        // The job-close result nests its error code inside a JSON string. That code brings up the
        // tenantAgreement dialog, and closing it with no answer closes the list.
        list.fireClosedCallBack("ReportJobClose", Collections.singletonMap("taskinfo", "{\"data\":\"{\\\"errMsg\\\":\\\"ai.gai.50003\\\"}\"}"));
        assertTrue(last(list, "shown").contains("tenantAgreement"));
        list.fireClosedCallBack("tenantclosefsp", null);
        assertEquals(true, list.getState().get("closed"));
    }
}
