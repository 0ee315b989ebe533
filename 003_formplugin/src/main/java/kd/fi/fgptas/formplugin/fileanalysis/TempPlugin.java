/*
 * Drives the bill audit flow from buttons on this form. "generate" finds a bill by billno in the
 * entity of the selected config, audits it and stores the returned key in "newpk". "gpt" runs
 * gptAudit against that key, or against "billpk" when newpk is empty, and then shows the result.
 * "show" opens the display form, and "clear" removes one entry from the "fgptas" app cache. The
 * model fields newpk, billpk, forced and key carry state between clicks, so "generate" normally
 * comes before "gpt" or "show".
 */
package kd.fi.fgptas.formplugin.fileanalysis;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fgptas.business.audit.AuditConfig;
import kd.fi.fgptas.business.audit.FGPTASAuditHelper;

import org.apache.commons.lang3.math.NumberUtils;

@Deprecated
public class TempPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("generate", "show", "gpt", "clear");
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        if ("generate".equals(key)) {
            DynamicObject config = (DynamicObject) model.getValue("config");
            if (config == null) {
                view.showTipNotification("no config");
                return;
            }

            String number = (String) model.getValue("number");
            if (StringUtils.isBlank(number)) {
                view.showTipNotification("no number");
                return;
            }

            String entityNumber = config.getString("entityobject.number");
            // All primary keys matching the bill number are fetched, but only the first is audited
            // when several bills share that number.
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityNumber, new QFilter("billno", "=", number).toArray(), null, -1);
            if (ids.isEmpty()) {
                view.showTipNotification("no bill");
                return;
            }

            AuditConfig auditConfig = new AuditConfig(entityNumber);
            Map<Object, Object> auditResult = auditConfig.newBillAudit(ids.get(0));
            // newBillAudit returns a map keyed by the bill's primary key, so the value under
            // ids.get(0) is the new audit key that later clicks read from newpk.
            this.getModel().setValue("newpk", auditResult.get(ids.get(0)));
        } else if ("show".equals(key)) {

            show();

        } else if ("gpt".equals(key)) {


            DynamicObject config = (DynamicObject) model.getValue("config");
            if (config == null) {
                view.showTipNotification("no config");
                return;
            }

            String entityNumber = config.getString("entityobject.number");

            FGPTASAuditHelper helper = new FGPTASAuditHelper(entityNumber);
            Object newpk = this.getModel().getValue("newpk");

            // Concatenating with "" turns a null newpk into "null", which toLong parses to the
            // default 0. For example, an empty newpk gives "null", then 0, and the helper falls
            // back to billpk.
            if (NumberUtils.toLong(newpk + "", 0) != 0) {
                helper.setBillAuditPk(newpk);
            } else {
                Object billpk = this.getModel().getValue("billpk");
                helper.setBillPK(billpk);
            }

            // The forced checkbox value is passed straight through as the Boolean flag for
            // gptAudit.
            helper.gptAudit((Boolean) this.getModel().getValue("forced"));

            // Re-opens the display so it reflects the audit that just ran.
            show();

        } else if ("clear".equals(key)) {
            clearRedis();
        }
    }


    private void clearRedis() {
        IAppCache cache = AppCache.get("fgptas");
        Object key = this.getModel().getValue("key");


        // Only a non-blank key is removed, and it is used as its string form.
        if (StringUtils.isNotBlank(key)) {
            cache.remove(key + "");
        }

    }

    private void show() {

        Object newpk = this.getModel().getValue("newpk");
        DynamicObject billAudit;
        // This uses the same fallback as the "gpt" branch: a nonzero newpk loads the audit record
        // by primary key; otherwise it finds the record whose entityid equals billpk.
        if (NumberUtils.toLong(newpk + "", 0) != 0) {
            billAudit = BusinessDataServiceHelper.loadSingle(newpk, "fgptas_billaudit");
        } else {
            Object billpk = this.getModel().getValue("billpk");
            billAudit = BusinessDataServiceHelper.loadSingle("fgptas_billaudit", new QFilter("entityid", "=", billpk).toArray());

        }
        if (billAudit == null) {
            this.getView().showTipNotification("no bill audit");
            return;
        }

        FormShowParameter fspShow = new FormShowParameter();
        fspShow.setFormId("fgptas_audit_show");


        // The entity number and bill id come from the loaded audit record, not from the form's
        // config, so the display always matches the record found above.
        String formId = billAudit.getString("entityobject.number");
        Object pkId = billAudit.getLong("entityid");


        fspShow.setCustomParam(AttachmentAuditPlugin.PARA_ENTITY_ID, pkId);
        fspShow.setCustomParam(AttachmentAuditPlugin.PARA_ENTITY_OBJECT, formId);


        // The form opens embedded in the flexpanelap1 panel of this form rather than as a separate
        // window.
        fspShow.getOpenStyle().setShowType(ShowType.InContainer);
        fspShow.getOpenStyle().setTargetKey("flexpanelap1");
        this.getView().showForm(fspShow);

        // These page cache entries, keyed by AttachmentAuditPlugin's constants, hold the bill id,
        // entity number, current user id and a "true" need-bill-audit flag as strings.
        Map<String, String> cache = new HashMap<>(3);
        cache.put(AttachmentAuditPlugin.CACHE_GPT_BILL_ID, pkId + "");
        cache.put(AttachmentAuditPlugin.CACHE_GPT_ENTITY_NUMBER, formId);
        cache.put(AttachmentAuditPlugin.CACHE_GPT_USER_ID, RequestContext.get().getCurrUserId() + "");
        cache.put(AttachmentAuditPlugin.CACHE_NEED_BILL_AUDIT, "true");
        this.getPageCache().put(cache);

    }
}
