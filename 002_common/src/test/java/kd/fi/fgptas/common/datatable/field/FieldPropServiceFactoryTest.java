/*
 * Checks, for each field type, that the service from FieldPropServiceFactory turns a user's choice
 * into property JSON and renders that JSON as display text. It also checks that the service opens
 * the right chooser dialog and can be found again by its callback key. Dialogs opened on a bare
 * view are recorded in the view state's shown array. The common-fields scenario is reloaded before
 * each test.
 */
package kd.fi.fgptas.common.datatable.field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Tenant;

class FieldPropServiceFactoryTest {

    @BeforeEach
    void tenant() {
        Tenant.load(Paths.get("../example/scenarios/common-fields.json"));
    }

    /**
     * A null key gives an empty selection, which is the input the no-choice test uses.
     */
    static ListSelectedRowCollection rows(Object pk) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        if (pk != null) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }

    @Test
    void everyTypeGivesItsJsonTextAndDialog() {
        FormView view = Forms.openBare(new FormShowParameter());
        view.getModel().setValue("fieldpropertyjson_tag", "{\"maxLength\":50}");
        String combo = "[{'Value':'A','Caption':'暂存'},{'Value':'C','Caption':'已审核'}]";
        // Each row holds the field type, the chooser result, the expected display text, the dialog
        // form id and the callback key. The two Combo rows pass the raw single-quoted string; the
        // other rows pass parsed JSON or selected rows.
        Object[][] cases = {
            {"Text", JSON.parse("{'maxLength':100}"), "长度:100", "fgptas_textfieldproperty", "TextFieldPropChoose"},
            {"TextArea", JSON.parse("{'maxLength':20}"), "长度:20", "fgptas_textfieldproperty", "TextFieldPropChoose"},
            {"Org", JSON.parse("[{'value':'10'}]"), "财务组织", "ide_orgfuncselector", "OrgFieldPropChoose"},
            {"Basedata", rows("bd_currency"), "币别", "bos_treelistf7", "BaseDataFieldPropChoose"},
            {"Combo", combo, "A:暂存,C:已审核", "ide_comboitemsedit", "ComboFieldPropChoose"},
            {"MulCombo", combo, "A:暂存,C:已审核", "ide_comboitemsedit", "ComboFieldPropChoose"},
            {"Amount", JSON.parse("{'number':'currency','name':'币种'}"), "币别:币种", "fgptas_selectfield", "AmountFieldPropChoose"},
            {"Assistant", rows(1002), "行业", "ide_select_assitant_group", "AssistantFieldPropChoose"}
        };
        // The array is read once, before the loop, and each check reads its last element, so the
        // test relies on the view appending to this same array.
        JSONArray shown = view.getState().getJSONArray("shown");
        for (Object[] c : cases) {
            AbstractFieldPropService service = FieldPropServiceFactory.getService((String) c[0]);
            // The chooser result goes to JSON and back to display text; for example,
            // {'maxLength':100} gives 长度:100.
            assertEquals(c[2], service.convertJSONToFieldProperty(service.getFieldPropertyJSON(c[1])), (String) c[0]);
            service.showFieldPropChooseView(view, view.getModel(), "DataTablePlugin");
            JSONObject dialog = shown.getJSONObject(shown.size() - 1);
            assertEquals(c[3], dialog.getString("formId"));
            assertEquals(c[4], dialog.getString("callback"));
            // The callback key must lead back to a service of the same class.
            assertEquals(service.getClass(), FieldPropServiceFactory.getServiceByCBKey((String) c[4]).getClass());
        }
        // The first dialog, for Text, receives the value already stored in fieldpropertyjson_tag
        // as its fieldValue parameter.
        assertEquals("{\"maxLength\":50}", shown.getJSONObject(0).getJSONObject("params").getString("fieldValue"));
        assertEquals("{\"assistantGroupId\":1002}", FieldPropServiceFactory.getService("Assistant").getFieldPropertyJSON(rows(1002)));
        assertNull(FieldPropServiceFactory.getService(""));
    }

    @Test
    void emptyOrUnknownChoicesGiveNoProperty() {
        // Empty choices give null rather than an empty property: no combo items, no selected row,
        // or an org entry without a value. Ids the scenario does not hold, and unknown callback
        // keys, also give null.
        assertNull(FieldPropServiceFactory.getService("Combo").getFieldPropertyJSON("[]"));
        assertNull(FieldPropServiceFactory.getService("Basedata").getFieldPropertyJSON(rows(null)));
        assertNull(FieldPropServiceFactory.getService("Assistant").getFieldPropertyJSON(rows(null)));
        assertNull(FieldPropServiceFactory.getService("Org").getFieldPropertyJSON(JSON.parse("[{}]")));
        // 99 is not a base org function
        assertNull(FieldPropServiceFactory.getService("Org").convertJSONToFieldProperty("{\"orgFuncs\":\"99\"}"));
        assertNull(FieldPropServiceFactory.getService("Assistant").convertJSONToFieldProperty("{\"assistantGroupId\":9}"));
        assertNull(FieldPropServiceFactory.getServiceByCBKey("NoSuchKey"));
    }
}
