/*
 * Tests the field-picker tree form against the report-fields.json tenant data. The tree lists a
 * data-table root and its fields, and which fields appear depends on the elements mode, the field
 * being edited and the data table. OK returns only a chosen leaf. A second path opens the picker
 * through the Amount field property service and turns the returned value into currency-field JSON.
 */
package kd.fi.fgptas.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Tenant;
import kd.fi.fgptas.common.datatable.field.AbstractFieldPropService;
import kd.fi.fgptas.common.datatable.field.FieldPropServiceFactory;

public class PropTreeFormPluginTest {

    @BeforeEach
    public void load() {
        Tenant.load(Paths.get("../example/scenarios/report-fields.json"));
    }

    /**
     * selectedProps is always org, so in multi-select mode the org node starts checked.
     */
    private FormView open(String entity, String elements, String fieldNumber, Boolean multi) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fgptas_selectfield");
        parameter.setCustomParam("entityNumber", entity);
        parameter.setCustomParam("elements", elements);
        parameter.setCustomParam("fieldNumber", fieldNumber);
        parameter.setCustomParam("isMulti", multi);
        parameter.setCustomParam("selectedProps", "org");
        return Forms.open(parameter, false);
    }

    /**
     * Node keys in display order, root first.
     */
    private static Object nodes(FormView view) {
        return view.getState().getJSONObject("controls").getJSONObject("proptree").get("nodes");
    }

    @Test
    public void singleSelectReturnsTheLeafChosen() {
        // In dataTableFields mode with no field number, the tree lists the root and five fields.
        FormView view = open("kingdee_ds_index", "dataTableFields", null, null);
        assertEquals(Arrays.asList("kingdee_ds_index", "org", "kingdee_index", "kingdee_period", "kingdee_currency", "kingdee_amount"), nodes(view));
        TreeView tree = view.getControl("proptree");
        // A leaf enables OK, but a parent node disables it again.
        tree.clickNode("kingdee_amount");
        assertEquals(true, view.getState().getJSONObject("enabled").get("btnok"));
        tree.clickNode("kingdee_ds_index");
        assertEquals(false, view.getState().getJSONObject("enabled").get("btnok"), "a parent node");
        // Clicking OK while only the parent is focused gives the select-a-property tip.
        view.getControl("btnok").click();
        assertEquals("tip: 请选择实体属性。", view.getState().getJSONArray("notifications").get(0));
        // With the root and the amount leaf both selected, OK returns just the leaf's number and
        // name.
        tree.selectNodes(Arrays.asList("kingdee_ds_index", "kingdee_amount"));
        view.getControl("btnok").click();
        Map<?, ?> returned = (Map<?, ?>) view.getState().get("returned");
        assertEquals("kingdee_amount", returned.get("number"));
        assertEquals("金额", returned.get("name"));
    }

    @Test
    public void anAmountFieldPicksItsCurrencyFieldFromTheDataTable() {
        // A bare form whose number field names the data table is handed to the Amount service,
        // which opens the picker from it; the picker's page id is read from the shown entry.
        FormView dataTable = Forms.openBare(new FormShowParameter());
        dataTable.getModel().setValue("number", "kingdee_ds_index");
        AbstractFieldPropService amount = FieldPropServiceFactory.getService("Amount");
        amount.showFieldPropChooseView(dataTable, dataTable.getModel(), "DataTablePlugin");
        FormView picker = Forms.view(dataTable.getState().getJSONArray("shown").getJSONObject(0).getString("pageId"));
        assertEquals(Arrays.asList("kingdee_ds_index", "org", "kingdee_index", "kingdee_period", "kingdee_currency", "kingdee_amount"), nodes(picker));
        // Choosing the currency leaf returns JSON holding that field and its display name.
        picker.<TreeView>getControl("proptree").selectNodes(Arrays.asList("kingdee_currency"));
        picker.getControl("btnok").click();
        assertEquals(JSON.parse("{'currencyField':'kingdee_currency','currencyFieldName':'币别'}"),
                JSON.parse(amount.getFieldPropertyJSON(picker.getState().get("returned"))));
    }

    @Test
    public void theTreeFollowsElementsAndReportPeriod() {
        // conditionFields in multi-select mode keeps only the root, org, period and currency
        // fields, with org pre-checked.
        FormView multi = open("kingdee_ds_index", "conditionFields", null, true);
        assertEquals(Arrays.asList("kingdee_ds_index", "org", "kingdee_period", "kingdee_currency"), nodes(multi));
        assertEquals(Arrays.asList("org"), multi.getState().getJSONObject("controls").getJSONObject("proptree").get("checked"));
        // When the edited field is report_period, the index, period and amount fields drop out of
        // the same data table's tree.
        assertEquals(Arrays.asList("kingdee_ds_index", "org", "kingdee_currency"), nodes(open("kingdee_ds_index", "dataTableFields", "report_period", null)));
        // The profit data table offers a scenario period field as its eighth node.
        assertEquals("scenario_year_period", ((java.util.List<?>) nodes(open("kingdee_ds_profit", "dataTableFields", "report_period", null))).get(7));
    }
}
