/*
 * Shows the stored attachment-analysis and OCR results for one bill, identified by the entity id
 * and entity object custom parameters. Opening is gated first by a license-group check and then,
 * on every bind and click, by the privacy-agreement flags. Once those pass, afterBindData loads
 * the fgptas_billaudit record and sets the OCR, result, error, loading and toolbar panels from its
 * runtimestatus and ocr_status. While either status is running, an AuditProgressTaskV2 runs on a
 * shared pool and onProgress watches the TASK_RUNNING page-cache flag to rebind when it turns
 * false. The record id cached under CACHE_BILL_AUDIT during binding is what the summarize and
 * retry buttons read, and agreement dialogs and the fallback no-audit form report back through
 * closedCallBack.
 */
package kd.fi.fgptas.formplugin.fileanalysis;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionManager;
import kd.fi.fgptas.business.audit.AuditConfig;
import kd.fi.fgptas.business.audit.AuditProgressTaskV2;
import kd.fi.fgptas.business.audit.BaiduOcrResultStatus;
import kd.fi.fgptas.business.audit.FGPTASAuditStatus;
import kd.fi.fgptas.business.audit.OcrStatus;
import kd.fi.fgptas.common.utils.PrivacyUtil;
import kd.fi.fgptas.formplugin.fileanalysis.state.FormFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class AttachmentAuditPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Log log = LogFactory.getLog(AttachmentAuditPlugin.class);
    private static final String RESOURCE = "fi-fgptas-formplugin";
    /**
     * Custom control that receives the escaped, styled summary HTML from showFlexAtt.
     */
    private static final String KEY_ATTACHMENT_ANALYSIS = "attachment_custom_ctrl";
    private static final String FLEX_ATTACHMENT = "flex_attachment";
    /**
     * Custom control that receives the attachment list and OCR text from showFlexOcr.
     */
    private static final String KEY_OCR = "ocr";

    /**
     * Button keys registered as click listeners; BTN_RETRY and BTN_FILE_CHAT are also shown or
     * hidden by the panel methods.
     */
    public static final String BTN_FILE_CHAT = "chat";
    public static final String BTN_SUMMARIZE = "resummarize";
    public static final String BTN_RETRY = "retryap";

    /**
     * Custom-parameter keys for the bill id and entity number, read on open and forwarded to
     * fgptas_no_audit_show whenever that form replaces this one.
     */
    public static final String PARA_ENTITY_ID = "entityid";
    public static final String PARA_ENTITY_OBJECT = "entityobject";
    /**
     * Page-cache key for the OCR text joined with the summary, written by cacheAnalysisData and
     * read by openSideBar.
     */
    private static final String CACHE_ANALYSIS_DATA = "analysis_data";
    private static final String CACHE_ENTITY_NUMBER = "entity_number";
    /**
     * Holds the fgptas_billaudit record id as a string; it is also copied into the parent page's
     * cache when that page set CACHE_NEED_BILL_AUDIT to "true".
     */
    public static final String CACHE_BILL_AUDIT = "gpt.bill_audit";
    /**
     * Keys written to this page's cache when the chat button is clicked, just before the sidebar
     * opens.
     */
    public static final String CACHE_GPT_BILL_ID = "gpt.billId";
    public static final String CACHE_GPT_ENTITY_NUMBER = "gpt.entityNumber";
    public static final String CACHE_GPT_USER_ID = "gpt.userId";
    public static final String CACHE_NEED_BILL_AUDIT = "gpt.needBillAudit";

    /**
     * 已废弃
     */
    @Deprecated
    private static final String CLICK_LINK = "clickLink";

    /**
     * 分析结果的HTML模板
     */
    private static final String TEXT_HTML_STYLE = "<div style='font-family: MicrosoftYaHei;font-size: 14px;color: #212121;letter-spacing: 0;line-height: 24px;font-weight: 400;'>%s</div>";
    /**
     * Set in both preOpenForm and initialize; entityId is 0 when the parameter is missing or not
     * numeric, because NumberUtils.toLong falls back to 0 (a missing value becomes the string
     * "null").
     */
    private String entityNumber;
    private long entityId;
    /**
     * Fetched in initialize with this plugin registered as its listener, so onProgress is called
     * while the bar is started.
     */
    private ProgressBar progressBar;
    /**
     * Action ids that closedCallBack uses to tell which dialog or form has just closed.
     */
    private static final String CLOSEFSP = "closefsp";
    private static final String PRIVACYTIPFSP = "pricacytipfsp";
    private static final String NOAUDITAGREEPRIVACY = "noauditagreeprivacy";

    /**
     * Cancels the opening with the license service's message when the current user fails the group
     * check; otherwise reads the entity number and id before the form is built.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        long currUserId = RequestContext.get().getCurrUserId();
        LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkUserInGroup(currUserId, 618);
        if (!licenseCheckResult.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(licenseCheckResult.getMsg());
            return;
        }
        FormShowParameter fsp = e.getFormShowParameter();
        entityNumber = (String) fsp.getCustomParam(PARA_ENTITY_OBJECT);
        entityId = NumberUtils.toLong(fsp.getCustomParam(PARA_ENTITY_ID) + "");
    }

    /**
     * Reads the same parameters again and registers this plugin on the progress bar, which
     * showFlexLoading later resets and starts.
     */
    @Override
    public void initialize() {
        FormShowParameter fsp = getView().getFormShowParameter();
        entityNumber = (String) fsp.getCustomParam(PARA_ENTITY_OBJECT);
        entityId = NumberUtils.toLong(fsp.getCustomParam(PARA_ENTITY_ID) + "");
        progressBar = getControl("progressbarap");
        progressBar.addProgressListener(this);

    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTN_FILE_CHAT, BTN_SUMMARIZE, BTN_RETRY);
    }

    /**
     * Draws the panels only after the privacy check passes; retry and onProgress also call this
     * directly to redraw from the stored statuses.
     */
    @Override
    public void afterBindData(EventObject e) {
        Boolean canNext = isAgreePrivacy();
        if (!canNext) {
            return;
        }
        showAttachmentAuditFlex();
    }

    /**
     * Every click repeats the privacy check, so a failing check opens its dialog or form instead
     * of running the button's action.
     */
    @Override
    public void click(EventObject evt) {
        Boolean canNext = isAgreePrivacy();
        if (!canNext) {
            return;
        }
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        // Read once here but used only by the summarize branch; a blank value means the bind never
        // cached a record id.
        String s = getPageCache().get(CACHE_BILL_AUDIT);
        switch (key) {
            case BTN_FILE_CHAT:
                // Custom parameters are stored with string concatenation, so a missing parameter
                // is cached as "null" rather than left out.
                Map<String, String> cache = new HashMap<>(3);
                cache.put(CACHE_GPT_BILL_ID, getView().getFormShowParameter().getCustomParam(PARA_ENTITY_ID) + "");
                cache.put(CACHE_GPT_ENTITY_NUMBER, getView().getFormShowParameter().getCustomParam(PARA_ENTITY_OBJECT) + "");
                cache.put(CACHE_GPT_USER_ID, RequestContext.get().getCurrUserId() + "");
                getPageCache().put(cache);
                getPageCache().saveChanges();
                openSideBar();
                break;
            case BTN_SUMMARIZE:
                if (StringUtils.isBlank(s)) {
                    String tip = ResManager.loadKDString("页面缓存丢失，请重新打开单据。", "AttachmentAuditPlugin_3", RESOURCE, new Object[0]);
                    getView().showErrorNotification(tip);
                    return;
                }
                // Long.parseLong rejects any non-numeric cache value, unlike the lenient
                // NumberUtils.toLong used on open.
                long id = Long.parseLong(s);
                DynamicObject dyo = BusinessDataServiceHelper.loadSingle("fgptas_billaudit", "runtimestatus,ocr_status", new QFilter[]{new QFilter("id", "=", id)});
                // Only a SUCCESS status is moved back to processing or running; any other status
                // is saved unchanged.
                if (FGPTASAuditStatus.SUCCESS.getKey().equals(dyo.getString("runtimestatus"))) {
                    dyo.set("runtimestatus", FGPTASAuditStatus.EMBEDDING_PROCESSING.getKey());
                }
                if (OcrStatus.SUCCESS.getKey().equals(dyo.getString("ocr_status"))) {
                    dyo.set("ocr_status", OcrStatus.RUNNING.getKey());
                }
                SaveServiceHelper.update(dyo);
                // The no-audit form replaces this one in the same container, with no close
                // callback.
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("fgptas_no_audit_show");
                fsp.setCustomParam(PARA_ENTITY_ID, entityId);
                fsp.setCustomParam(PARA_ENTITY_OBJECT, entityNumber);
                fsp.getOpenStyle().setShowType(ShowType.InCurrentForm);
                getView().showForm(fsp);
                break;
            case BTN_RETRY:
                retry();
                break;
            default:
                break;
        }
    }

    /**
     * Resets whichever side is repairable and redraws; blank cache gives the same error
     * notification as summarize.
     */
    private void retry() {
        String auditId = getPageCache().get(CACHE_BILL_AUDIT);
        if (StringUtils.isBlank(auditId)) {
            String tip = ResManager.loadKDString("页面缓存丢失，请重新打开单据。", "AttachmentAuditPlugin_3", RESOURCE, new Object[0]);
            getView().showErrorNotification(tip);
            return;
        }
        long id = Long.parseLong(auditId);
        DynamicObject dyo = BusinessDataServiceHelper.loadSingle("fgptas_billaudit", "runtimestatus,ocr_status,ocr_error", new QFilter[]{new QFilter("id", "=", id)});
        // The RAG side depends on runtimestatus alone, while the OCR side also weighs ocr_error.
        boolean ragRepair = FGPTASAuditStatus.isRepairable(FGPTASAuditStatus.keyOf(dyo.getString("runtimestatus")));
        boolean ocrRepair = OcrStatus.isRepairable(OcrStatus.keyOf(dyo.getString("ocr_status")), dyo.getString("ocr_error"));
        // With nothing repairable, the record is left untouched and the view is just redrawn from
        // its current statuses.
        if (!ragRepair && !ocrRepair) {
            log.error(String.format("no retry rag:%s, ocr:%s", dyo.getString("runtimestatus"), dyo.getString("ocr_status")));
            afterBindData(new EventObject(this));
            return;
        }
        // Each side is reset independently, so a record may have just one of its two statuses
        // changed before the single update.
        if (ragRepair) {
            dyo.set("runtimestatus", FGPTASAuditStatus.EMBEDDING_PROCESSING.getKey());
        }
        if (ocrRepair) {
            dyo.set("ocr_status", OcrStatus.RUNNING.getKey());
        }
        // OCR异常要重置记录
        SaveServiceHelper.update(dyo);
        // afterBindData 重置为运行状态
        afterBindData(new EventObject(this));
    }

    /**
     * Routes closes by action id: CLOSEFSP and PRIVACYTIPFSP fall back to the no-audit form when
     * nothing was returned, and NOAUDITAGREEPRIVACY refreshes only when data came back.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (CLOSEFSP.equals(actionId)) {
            if (StringUtils.isBlank(closedCallBackEvent.getReturnData())) {
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("fgptas_no_audit_show");
                fsp.setCustomParam(PARA_ENTITY_ID, entityId);
                fsp.setCustomParam(PARA_ENTITY_OBJECT, entityNumber);
                fsp.getOpenStyle().setShowType(ShowType.InCurrentForm);
                // Chaining NOAUDITAGREEPRIVACY means a later close of the no-audit form comes back
                // here and triggers a refresh if it returns data.
                fsp.setCloseCallBack(new CloseCallBack(this, NOAUDITAGREEPRIVACY));
                getView().showForm(fsp);
                return;
            }
            getView().invokeOperation("refresh");
        } else if (PRIVACYTIPFSP.equals(actionId)) {
            if (StringUtils.isBlank(closedCallBackEvent.getReturnData())) {
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("fgptas_no_audit_show");
                fsp.setCustomParam(PARA_ENTITY_ID, entityId);
                fsp.setCustomParam(PARA_ENTITY_OBJECT, entityNumber);
                fsp.getOpenStyle().setShowType(ShowType.InCurrentForm);
                fsp.setCloseCallBack(new CloseCallBack(this, NOAUDITAGREEPRIVACY));
                getView().showForm(fsp);
                return;
            }
            // A non-blank return opens the user agreement modal, whose close arrives again under
            // CLOSEFSP.
            openDialog("gai_privacy_agreement", "userAgreement", CLOSEFSP);
        } else if (NOAUDITAGREEPRIVACY.equals(actionId)) {
            if (StringUtils.isBlank(closedCallBackEvent.getReturnData())) {
                return;
            }
            getView().invokeOperation("refresh");
        }
    }

    /**
     * Loads the audit record for this bill and drives every panel from its two statuses.
     */
    private void showAttachmentAuditFlex() {
        // Reads the parameters afresh into locals that shadow the fields of the same names.
        long entityId = Long.parseLong(getView().getFormShowParameter().getCustomParam(PARA_ENTITY_ID) + "");
        String entityNumber = (String) getView().getFormShowParameter().getCustomParam(PARA_ENTITY_OBJECT);
        // The record is matched by both bill id and entity object number.
        QFilter[] qFilters = {new QFilter("entityid", "=", entityId), new QFilter("entityobject", "=", entityNumber)};
        DynamicObject obj = null;
        try {
            obj = BusinessDataServiceHelper.loadSingle("fgptas_billaudit", qFilters);
            // When FormFactory names the no-audit form as the target, that form replaces this one
            // and no panels are drawn.
            String target = FormFactory.getTarget(obj);
            if ("fgptas_no_audit_show".equals(target)) {
                showErrForm();
            } else if (obj != null) {
                // The id is cached before the panels are drawn, so buttons shown by showFlexTool
                // can find the record.
                getPageCache().put(CACHE_BILL_AUDIT, obj.getLong("id") + "");
                commitParentCache(obj);
                FGPTASAuditStatus ragStatus = FGPTASAuditStatus.keyOf(obj.getString("runtimestatus"));
                OcrStatus ocrStatus = OcrStatus.keyOf(obj.getString("ocr_status"));
                cacheAnalysisData(obj);
                showFlexOcr(obj, ocrStatus);
                showFlexAtt(obj, ragStatus);
                showFlexErr(obj, ragStatus, ocrStatus);
                showFlexLoading(ragStatus, ocrStatus);
                // 判断工具栏
                showFlexTool(obj, ragStatus, ocrStatus);
            }
        } catch (Exception ex) {
            // Clearing obj routes any failure above to the error form through the finally block.
            log.error(ex);
            obj = null;
        } finally {
            // Also covers a lookup that found no record, so this view never stays blank with obj
            // null.
            if (obj == null) {
                showErrForm();
            }
        }
    }

    /**
     * The OCR panel is visible only for OCR SUCCESS with non-blank OCR text; the payload is
     * {methodName: setAttachData, value: {attachs, ocr}}.
     */
    private void showFlexOcr(DynamicObject obj, OcrStatus ocrStatus) {
        String flexOcr = "flex_ocr";
        String ocr = obj.getString("ocr_output_tag");
        if (ocrStatus == OcrStatus.SUCCESS && StringUtils.isNotBlank(ocr)) {
            getView().setVisible(true, flexOcr);
            Map<String, Object> map = new HashMap<>(2);
            map.put("methodName", "setAttachData");
            DynamicObjectCollection attach = obj.getDynamicObjectCollection("ocrentry");
            List<Map<String, Object>> collect = new ArrayList<>(1);
            // The session's CSRF token is appended to each attachment URL; only whether it is
            // present is logged, never its value.
            String kd_cs_ticket = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
            log.info("attach ticket:" + StringUtils.isNotBlank(kd_cs_ticket));
            for (DynamicObject img : attach) {
                Map<String, Object> bean = new HashMap<>(3);
                bean.put("attpk", img.getString("attpk"));
                String attachUrl = img.getString("attachurl");
                // For example, "f/get?id=9" becomes "f/get?id=9&kd_cs_ticket=T", while "f/get"
                // becomes "f/get?kd_cs_ticket=T".
                if (attachUrl.contains("?")) {
                    attachUrl += "&kd_cs_ticket=" + kd_cs_ticket;
                } else {
                    attachUrl += "?kd_cs_ticket=" + kd_cs_ticket;
                }
                bean.put("attachurl", attachUrl);
                bean.put("attachname", img.getString("attachname"));
                collect.add(bean);
            }
            Map<String, Object> finalMap = new HashMap<>(2);
            finalMap.put("attachs", collect);
            finalMap.put("ocr", ocr);
            map.put("value", finalMap);
            CustomControl control = getView().getControl(KEY_OCR);
            control.setData(map);
        } else {
            getView().setVisible(Boolean.FALSE, flexOcr);
        }
    }

    /**
     * The result panel appears only for RAG SUCCESS with a non-blank summary, which is
     * HTML-escaped and wrapped in TEXT_HTML_STYLE.
     */
    private void showFlexAtt(DynamicObject obj, FGPTASAuditStatus ragStatus) {
        String summary = obj.getString("output_tag");
        boolean showRagResult = ragStatus == FGPTASAuditStatus.SUCCESS
                && StringUtils.isNotBlank(summary);
        // 分析结果布局
        getView().setVisible(showRagResult, FLEX_ATTACHMENT);
        if (showRagResult) {
            summary = renderText(summary);
            CustomControl control = getView().getControl(KEY_ATTACHMENT_ANALYSIS);
            Map<String, String> map = new HashMap<>(2);
            map.put("methodName", "setData");
            map.put("value", String.format(TEXT_HTML_STYLE, summary));
            control.setData(map);
        }
    }

    /**
     * A repairable failure outranks partial OCR recognition: retry is offered only for repairable
     * states, and the partial notice is shown only when nothing is repairable.
     */
    private void showFlexErr(DynamicObject obj, FGPTASAuditStatus ragStatus, OcrStatus ocrStatus) {
        // 异常布局
        String flexErr = "flex_error";
        boolean repairable = FGPTASAuditStatus.isRepairable(ragStatus)
                || OcrStatus.isRepairable(ocrStatus, obj.getString("ocr_error"));
        // 部分记录失败
        String partialRec = getPartialRec(obj, ocrStatus);
        boolean partial = !repairable && StringUtils.isNotBlank(partialRec);
        // With neither case, the whole error panel is hidden and err_msg keeps whatever it held.
        getView().setVisible(repairable || partial, flexErr);
        getView().setVisible(repairable, BTN_RETRY);
        Label errMsg = getControl("err_msg");
        if (repairable) {
            // The tooltip lists the failing file names built by getFailAtt, while the label shows
            // a fixed retry hint.
            Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(getFailAtt(obj, ragStatus, ocrStatus)));
            errMsg.addTips(tips);
            String text = ResManager.loadKDString("部分附件分析出错，请点击重试。", "AttachmentNoAuditPlugin_10", "fi-fgptas-formplugin", new Object[0]);
            errMsg.setText(text);
        } else if (partial) {
            errMsg.setText(partialRec);
        }
    }

    /**
     * Returns null unless OCR succeeded, and an empty string when no entry has unknowncount above
     * 0; showFlexErr treats both as no partial notice.
     */
    private String getPartialRec(DynamicObject obj, OcrStatus ocrStatus) {
        if (ocrStatus != OcrStatus.SUCCESS) {
            return null;
        }
        DynamicObjectCollection ocrEntry = obj.getDynamicObjectCollection("ocrentry");
        StringBuilder sb = new StringBuilder();
        List<DynamicObject> objects = ocrEntry.stream()
                .filter(o -> o.getInt("unknowncount") > 0)
                .collect(Collectors.toList());
        int size = objects.size();
        for (int i = 0; i < size; i++) {
            DynamicObject o = objects.get(i);
            String msg;
            // Entries before the last use the variant that ends with a separator, so A with 2 and
            // C with 1 unknown items read as one sentence per attachment with a separator only
            // between them.
            if (i == size - 1) {
                msg = String.format(ResManager.loadKDString("附件%1$s的%2$s张票据未能成功识别，请人工核对。", "AttachmentNoAuditPlugin_9", "fi-fgptas-formplugin", new Object[0]), o.getString("attachname"), o.getInt("unknowncount"));
            } else {
                msg = String.format(ResManager.loadKDString("附件%1$s的%2$s张票据未能成功识别，请人工核对；", "AttachmentNoAuditPlugin_8", "fi-fgptas-formplugin", new Object[0]), o.getString("attachname"), o.getInt("unknowncount"));
            }
            sb.append(msg);
        }
        return sb.toString();
    }

    /**
     * Collects failing file names, one per line: repository files from the gai service when the
     * RAG status is an error, then OCR entries whose status is in RETRY_OCR.
     */
    private String getFailAtt(DynamicObject obj, FGPTASAuditStatus ragStatus, OcrStatus ocrStatus) {
        boolean error = FGPTASAuditStatus.isError(ragStatus);
        StringJoiner sb = new StringJoiner("\n");
        if (error) {
            DynamicObject repo = obj.getDynamicObject("gairepo");
            Object[] params = {repo.getPkValue()};
            try {
                Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService",
                        "queryRepoFilesInfo", params);
                // The file list is added only when the service reports status true; the JSON round
                // trip turns data into a plain list of maps.
                if (Boolean.parseBoolean(result.get("status") + "")) {
                    List<Object> data = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result.get("data")), List.class);
                    String files = data.stream().map(d -> ((Map<String, Object>) d).get("fileName") + "").collect(Collectors.joining("\n"));
                    sb.add(files);
                }
            } catch (Exception e) {
                log.error(e);
            }
        }
        String files = obj.getDynamicObjectCollection("ocrentry")
                .stream().filter(o -> BaiduOcrResultStatus.RETRY_OCR.contains(o.getString("status")))
                .map(o -> o.getString("attachname"))
                .collect(Collectors.joining("\n"));
        // StringJoiner adds even an empty string, so an empty part still contributes a line break.
        sb.add(files);
        return sb.toString();
    }

    /**
     * Shows the loading panel while either side runs, and starts polling for the end of the run.
     */
    private void showFlexLoading(FGPTASAuditStatus ragStatus, OcrStatus ocrStatus) {
        // 任务运行布局
        String flexLoading = "flex_loading";
        boolean running = FGPTASAuditStatus.isRunning(ragStatus) || ocrStatus == OcrStatus.RUNNING;
        getView().setVisible(running, flexLoading);
        if (running) {
            Image imageap = getControl("imageap");
            imageap.setUrl("/kingdee/fi/images/pc/fgptas/small_loading.gif");
            // The source page and trace id are written and saved to this page's cache before the
            // task is submitted.
            IPageCache pageCache = getPageCache();
            pageCache.put(AuditProgressTaskV2.CACHE_SOURCE_PAGE, "fgptas_audit_show");
            pageCache.put(AuditProgressTaskV2.CACHE_TRACE_ID, RequestContext.get().getTraceId());
            pageCache.saveChanges();
            // The task is bound to this page's id and the bill's id and number, and runs on the
            // pool held by AttachmentNoAuditPlugin.
            AuditProgressTaskV2 task = new AuditProgressTaskV2(getView().getPageCache().getPageId(), entityId, entityNumber);
            AttachmentNoAuditPlugin.THREAD_POOL.execute(task);
            // The bar restarts from 0, and onProgress then reacts to each tick.
            progressBar.setPercent(0);
            progressBar.start();
        }
    }

    /**
     * Hides the toolbar while anything runs; when either side succeeded it shows the toolbar and
     * chat, with summarize only when both sides are finished. Otherwise visibility is left
     * unchanged.
     */
    private void showFlexTool(DynamicObject obj, FGPTASAuditStatus ragStatus, OcrStatus ocrStatus) {
        String flexTool = "flex_tool";
        if (FGPTASAuditStatus.isRunning(ragStatus) || ocrStatus == OcrStatus.RUNNING) {
            getView().setVisible(Boolean.FALSE, flexTool);
        } else if (ragStatus == FGPTASAuditStatus.SUCCESS || ocrStatus == OcrStatus.SUCCESS) {
            getView().setVisible(Boolean.TRUE, flexTool, BTN_FILE_CHAT);
            getView().setVisible(FGPTASAuditStatus.isFinished(ragStatus) && OcrStatus.isFinished(ocrStatus, obj.getString("ocr_error")), BTN_SUMMARIZE);
        }
    }

    /**
     * Copies the record id into the parent page's cache only when that view still exists and asked
     * for it; saveChanges is needed because that cache belongs to another page.
     */
    private void commitParentCache(DynamicObject dynamicObject) {
        String parentPage = getView().getFormShowParameter().getParentPageId();
        kd.bos.mvc.SessionManager current = kd.bos.mvc.SessionManager.getCurrent();
        if (current.existView(parentPage)) {
            IPageCache pageCache = current.getPageCache(parentPage);
            if (StringUtils.equals("true", pageCache.get(CACHE_NEED_BILL_AUDIT))) {
                pageCache.put(CACHE_BILL_AUDIT, dynamicObject.getLong("id") + "");
                pageCache.saveChanges();
            }
        }
    }

    /**
     * Uses the id and number stored by preOpenForm or initialize, not values re-read from the
     * parameters.
     */
    private void showErrForm() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("fgptas_no_audit_show");
        fsp.setCustomParam(PARA_ENTITY_ID, entityId);
        fsp.setCustomParam(PARA_ENTITY_OBJECT, entityNumber);
        fsp.getOpenStyle().setShowType(ShowType.InCurrentForm);
        getView().showForm(fsp);
    }

    /**
     * Escapes before inserting break tags, so the tags survive: "a<b\nc" becomes "a&lt;b</br>c".
     */
    private String renderText(String outputTag) {
        outputTag = StringEscapeUtils.escapeHtml4(outputTag);
        outputTag = outputTag.replace("\n", "</br>");
        return outputTag;
    }

    /**
     * Opens the gai sidebar on the root page (the main view if there is one), passing the cached
     * analysis text as assistant input.
     */
    private void openSideBar() {
        IFormView mainView = getView().getMainView();
        IFormView view = mainView == null ? getView() : mainView;
        String rootPageId = view.getPageId();
        String assistant = Optional.ofNullable(getView().getPageCache().get(CACHE_ANALYSIS_DATA)).orElse("");
        // Removes runs of three or four dollar signs and attachmentid markers with an optional
        // ASCII or full-width colon and digits, so "$$$attachmentid：12 text" becomes " text".
        assistant = assistant.replaceAll("\\${3,4}", "");
        assistant = assistant.replaceAll("attachmentid[:\uff1a]?[\\d]+", "");
        DynamicObject config = new AuditConfig(entityNumber).getDataEntity();
        long process = 0;
        // The assignment inside the condition leaves process at 0 when the config is null, and
        // that 0 is what the tip then shows.
        if (config != null && (process = config.getLong("process.id")) != 0) {
            try {
                DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService",
                        "selectProcessInSideBar", new Object[]{process, rootPageId, assistant});
            } catch (Exception e) {
                // A failed dispatch is logged and reported with a fixed notification instead of
                // propagating.
                log.error(e);
                getView().showErrorNotification("Gai sidebar is not ready");
            }
        } else {
            String tip = ResManager.loadKDString("审核要素配置未初始化或未设置GPT任务:", "AttachmentAuditPlugin_1", RESOURCE, new Object[0]);
            getView().showTipNotification(tip + process);
        }
    }

    /**
     * Checks the agreement flags in order: a lookup error, an admin who has not signed the tenant
     * agreement, then a signed tenant with an unsigned user. Each blocks the caller with a
     * notification, modal or no-audit form.
     */
    private Boolean isAgreePrivacy() {
        Map<String, Boolean> agreePrivacy = PrivacyUtil.isAgreePrivacy();
        if (agreePrivacy.get(PrivacyUtil.ERROR)) {
            getView().showErrorNotification("请求GPT开发平台协议出错");
            return false;
        }
        if (agreePrivacy.get(PrivacyUtil.ISADMIN) && !agreePrivacy.get(PrivacyUtil.ADMINAGREE)) {
            openDialog("gai_privacy_agreement", "tenantAgreement", CLOSEFSP);
            return false;
        }
        if (agreePrivacy.get(PrivacyUtil.ADMINAGREE) && !agreePrivacy.get(PrivacyUtil.USERAGREE)) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("fgptas_no_audit_show");
            fsp.setCustomParam(PARA_ENTITY_ID, entityId);
            fsp.setCustomParam(PARA_ENTITY_OBJECT, entityNumber);
            fsp.getOpenStyle().setShowType(ShowType.InCurrentForm);
            getView().showForm(fsp);
            return false;
        }
        return true;
    }

    /**
     * Marks showAgreement in the page cache and opens the agreement form as a modal whose close
     * returns to closedCallBack under the given action id.
     */
    public void openDialog(String dialogType, String agreeType, String actionId) {
        getView().getPageCache().put("showAgreement", "true");
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(dialogType);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("agreementType", agreeType);
        fsp.setCustomParam("htmlTip", ResManager.loadKDString("很抱歉！您未签署GPT隐私政策，无法使用附件审核功能", "PrivacyTipPlugin_1", RESOURCE, new Object[0]));
        fsp.setCloseCallBack(new CloseCallBack(this, actionId));
        getView().showForm(fsp);
    }

    /**
     * Joins OCR text and summary with a blank line, turning blank parts into empty strings: "X"
     * and "Y" give "X\r\n\r\nY", and blank OCR gives just "Y".
     */
    private void cacheAnalysisData(DynamicObject obj) {
        String ocr = obj.getString("ocr_output_tag");
        ocr = StringUtils.isBlank(ocr) ? "" : (ocr + "\r\n\r\n");
        String summary = obj.getString("output_tag");
        summary = StringUtils.isBlank(summary) ? "" : summary;
        getPageCache().put(CACHE_ANALYSIS_DATA, ocr + summary);
    }

    /**
     * A missing flag means no task state yet, so nothing happens and "true" keeps the bar running.
     * Any other value stops the bar, removes the flag so later ticks return early, and redraws
     * from the stored statuses.
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        IPageCache pageCache = getView().getPageCache();
        String taskRunning = pageCache.get(AuditProgressTaskV2.TASK_RUNNING);
        boolean running = StringUtils.equals(taskRunning, "true");
        if (taskRunning == null) {
            return;
        }
        if (!running) {
            progressBar.stop();
            pageCache.remove(AuditProgressTaskV2.TASK_RUNNING);
            afterBindData(new EventObject(this));
        }
    }
}
