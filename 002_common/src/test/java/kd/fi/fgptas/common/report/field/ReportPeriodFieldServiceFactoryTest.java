/*
 * Checks the report-period field services: how each type turns a chooser result into a value/name
 * pair, which types share an instance, and what show parameters each chooser dialog gets. For the
 * dialog checks, the form view is replaced by a proxy that keeps every FormShowParameter passed to
 * showForm.
 */
package kd.fi.fgptas.common.report.field;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.host.Tenant;
import kd.bos.list.ListShowParameter;

class ReportPeriodFieldServiceFactoryTest {

    /**
     * Arguments alternate primary key and display name, so their count must be even; an odd count
     * fails on the missing name.
     */
    static ListSelectedRowCollection rows(Object... pkAndName) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (int i = 0; i < pkAndName.length; i += 2) {
            ListSelectedRow row = new ListSelectedRow(pkAndName[i]);
            row.setName((String) pkAndName[i + 1]);
            rows.add(row);
        }
        return rows;
    }

    /**
     * Serialises the property so it can be compared with parsed JSON; a null property stays null.
     */
    static Object property(String type, Object returnData) {
        return JSON.toJSON(ReportPeriodFieldServiceFactory.getService(type).getFieldProperty(returnData));
    }

    @Test
    void periodPropertiesAndChooseDialogs() {
        Tenant.load(Paths.get("../example/scenarios/common-fields.json"));
        // Keys and names are each joined by commas in selection order; for example, 100001 and
        // 100002 give '100001,100002'.
        assertEquals(JSON.parse("{'value':'100001,100002','name':'北京公司,上海公司'}"), property("Basedata", rows(100001L, "北京公司", 100002L, "上海公司")));
        assertEquals(JSON.parse("{'value':'11,12','name':'华北,华东'}"), property("Assistant", rows(11L, "华北", 12L, "华东")));
        // Combo quotes string expressions and leaves numbers bare, so A and 1 give 'A',1.
        assertEquals(JSON.parse("{'value':\"'A',1\",'name':'暂存,一级'}"),
                property("Combo", "[{'expression':'A','exprTran':'暂存'},{'expression':1,'exprTran':'一级'}]"));
        assertNull(property("Combo", "[]"), "nothing chosen, as for base data");
        // A date value is used as both the value and the name.
        assertEquals(JSON.parse("{'value':'2024-06','name':'2024-06'}"), property("Date", "2024-06"));
        // Date and Text resolve to one shared instance, and a callback key resolves to the same
        // instance as its type.
        assertSame(ReportPeriodFieldServiceFactory.getService("Date"), ReportPeriodFieldServiceFactory.getService("Text"));
        assertSame(ReportPeriodFieldServiceFactory.getService("Combo"), ReportPeriodFieldServiceFactory.getServiceByCBKey("ComboReportPeriodFieldPropChoose"));
        assertNull(ReportPeriodFieldServiceFactory.getService(""));

        // the show parameters themselves: the host's view records only part of a list's parameters
        List<FormShowParameter> shown = new ArrayList<>();
        IFormView view = (IFormView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IFormView.class},
                (proxy, method, args) -> {
                    if ("showForm".equals(method.getName())) {
                        shown.add((FormShowParameter) args[0]);
                    }
                    return null;
                });
        // Dialogs are recorded in call order, and the indexes 0 to 3 below rely on that order.
        ReportPeriodFieldServiceFactory.getService("Basedata").showFieldPropChooseView(view, null, "P", "bos_org", new Object[]{100001L});
        ReportPeriodFieldServiceFactory.getService("Assistant").showFieldPropChooseView(view, null, "P", "1001", null);
        ReportPeriodFieldServiceFactory.getService("Combo").showFieldPropChooseView(view, null, "P", "{'items':[{'Value':'A','Caption':'暂存'}]}", null);
        ReportPeriodFieldServiceFactory.getService("Date").showFieldPropChooseView(view, null, "P");
        ListShowParameter basedata = (ListShowParameter) shown.get(0);
        ListShowParameter assistant = (ListShowParameter) shown.get(1);
        assertEquals("bos_listf7 bos_org BaseDataReportPeriodFieldPropChoose",
                basedata.getFormId() + " " + basedata.getBillFormId() + " " + basedata.getCloseCallBack().getActionId());
        // Base data opens a multi-select lookup list with the given ids preselected. Assistant
        // data was passed null, so nothing is preselected there.
        assertTrue(basedata.isMultiSelect() && basedata.isLookUp() && assistant.isMultiSelect() && assistant.getSelectedRows() == null);
        assertArrayEquals(new Object[]{100001L}, basedata.getSelectedRows());
        // The assistant group id is passed both as a custom parameter and as a list filter on
        // group.
        assertEquals("bos_assistantdata_detail 1001 group = 1001", assistant.getBillFormId() + " " + assistant.getCustomParam("group")
                + " " + assistant.getListFilterParameter().getFilter());
        // Combo items are handed over as Value and Name, with the Caption becoming the Name.
        assertEquals(JSON.parse("[{'Value':'A','Name':'暂存'}]"), JSON.toJSON(shown.get(2).getCustomParam("comboProp")));
        assertEquals("fgptas_combofield fgptas_date_input DateReportPeriodFieldPropChoose",
                shown.get(2).getFormId() + " " + shown.get(3).getFormId() + " " + shown.get(3).getCloseCallBack().getActionId());
    }
}
