/*
 * Exercises a helper form that builds a bill audit record from a chosen config and bill number.
 * Its gpt button then runs OCR and shows the audit form in a container, and its clear button drops
 * a cached config key. Each test opens the form fresh before it runs and drives it through model
 * values and button clicks.
 */
package kd.fi.fgptas.formplugin.fileanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Metadata;
import kd.bos.host.Orm;
import kd.fi.fgptas.business.audit.AuditTestSupport;

public class TempPluginTest {

    /**
     * Recreated before each test, so model values set by one test are not seen by another.
     */
    private FormView view;

    @BeforeEach
    public void load() {
        AuditTestSupport.load("audit-pages.json");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fgptas_audit_temp");
        view = Forms.open(parameter, false);
    }

    @AfterEach
    public void waitForBackground() throws InterruptedException {
        AuditTestSupport.settle();
    }

    @Test
    public void generateGptAndShowTheAuditInTheContainer() {
        // Generate checks in order the config, then the number, then the bill lookup. Each failing
        // click adds one tip, so three clicks leave three tips in that order.
        IDataModel model = view.getModel();
        view.getControl("generate").click();
        model.setValue("config", 501L);
        view.getControl("generate").click();
        model.setValue("number", "BX-404");
        view.getControl("generate").click();
        assertEquals("[\"tip: no config\",\"tip: no number\",\"tip: no bill\"]", view.getState().getJSONArray("notifications").toJSONString());

        // With a known bill number, the primary key of the new audit record is written to newpk.
        model.setValue("number", "BX-1002");
        view.getControl("generate").click();
        assertEquals(9302L, model.getValue("newpk"));
        // The gpt click runs OCR on the record: ocr_status becomes C and one OCR entry is stored
        // per attachment, three here.
        view.getControl("gpt").click();
        DynamicObject audit = Orm.find("fgptas_billaudit", 9302);
        assertEquals("C", audit.getString("ocr_status"));
        assertEquals(3, audit.getDynamicObjectCollection("ocrentry").size());
        // The audit form opens InContainer inside flexpanelap1 for bill 1002, and the page cache
        // records the bill id and that an audit is needed.
        JSONObject shown = view.getState().getJSONArray("shown").getJSONObject(0);
        assertEquals("fgptas_audit_show", shown.getString("formId"));
        assertEquals("InContainer", shown.getString("showType"));
        assertEquals("flexpanelap1", shown.getString("targetKey"));
        assertEquals(1002L, shown.getJSONObject("params").getLong("entityid"));
        assertEquals("1002", view.getPageCache().get("gpt.billId"));
        assertEquals("true", view.getPageCache().get("gpt.needBillAudit"));
    }

    @Test
    public void aChangedConfigAppliesOnlyOnceItsCacheKeyIsCleared() {
        IDataModel model = view.getModel();
        model.setValue("config", 501L);
        model.setValue("number", "BX-1002");
        view.getControl("generate").click();
        // Config 501 is changed in storage, but clearing before the key field is set leaves the
        // cached copy in use, so generate still writes the old elements.
        JSONObject change = JSONObject.parseObject("{\"id\": 501, \"entryentity\": [{\"element\": \"发票号码\", \"filetype\": \"2\"}]}");
        Orm.save(new DynamicObject[]{Metadata.newObject(Metadata.entity("fgptas_auditconfig"), change)});
        view.getControl("clear").click();
        view.getControl("generate").click();
        assertEquals("合同编号\n付款方式\nAmount", Orm.find("fgptas_billaudit", 9302).getString("element"));

        // Clearing the auditconfig_ key for the bill entity makes the next generate read the
        // changed config. Its single entry then lands in ocr_element and element becomes empty.
        model.setValue("key", "auditconfig_er_dailyreimbursebill");
        view.getControl("clear").click();
        view.getControl("generate").click();
        assertEquals("", Orm.find("fgptas_billaudit", 9302).getString("element"));
        assertEquals("发票号码", Orm.find("fgptas_billaudit", 9302).getString("ocr_element"));
    }
}
