/*
 * Runs the waiting page for the attachment analysis of one bill. It reads the bill id and entity
 * number from the show parameters, works out a display status from the stored audit record, and
 * switches the page between the processing, retry, no-attachment and privacy-agreement layouts.
 * While processing, it submits an AuditProgressTaskV2 keyed by this page's id to a two-thread pool
 * and polls through the progress bar. When the task's running flag in the page cache stops being
 * "true", afterBindData runs again to redraw from the new status, and success replaces the page
 * with fgptas_audit_show. Retry and the agreement dialogs steer the next status through the
 * status_force custom parameter and the CACHE_LAST_RETRY_KEY cache entry.
 */
package kd.fi.fgptas.formplugin.fileanalysis;

import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.fgptas.business.audit.AuditConfig;
import kd.fi.fgptas.business.audit.AuditProgressTaskV2;
import kd.fi.fgptas.business.audit.FGPTASAuditStatus;
import kd.fi.fgptas.business.audit.OcrStatus;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;
import kd.fi.fgptas.common.utils.PrivacyUtil;

/**
 * 附件审核等待页面：根据审核状态展示分析中、重试、无附件或隐私协议提示，审核成功后跳转到 fgptas_audit_show
 */
public class AttachmentNoAuditPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Parsed from the entityid and entityobject custom parameters in initialize. The task, the
     * privacy tip and the success page all read them from here.
     */
    private Long entityId;
    private String entityObject;
    private ProgressBar progressBar;
    private Image image;
    private Label msg;

    private final static String RESOURCE = "fi-fgptas-formplugin";

    /**
     * Static, so it is shared by every open page. At most two analysis tasks run at once, and any
     * further ones wait in the pool's queue.
     */
    public static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("GPT_AUDIT_PROCESS", 2);

    private static final String AP_IMAGE = "imageap";
    private static final String IMAGE_PROCESSING = "/kingdee/fi/images/pc/fgptas/large_loading.gif";
    private static final String IMAGE_NO_ATTACH = "/images/pc/emotion/cwy_wfj.png";
    private static final String IMAGE_ERROR = "/kingdee/fi/images/pc/fgptas/cwy_dataerror.png";

    private static final String AP_MSG = "msgap";

    private static final String AP_PROGRESS_BAR = "progressbarap";
    private static final String AP_PROGRESS_BAR_TEXT = "progressbartextap";

    private static final String AP_RETRY = "retryap";
    private static final String AP_NO_ATTACHMENT = "noattachmentap";
    private static final String AP_PRIVACY_BTN = "privacybtn";

    private static final String CACHE_PROGRESS = "progress";
    /**
     * When this custom parameter is present, it overrides the stored status for exactly one bind.
     * doRetry sets it and afterBindData removes it.
     */
    private static final String STATUS_FORCE = "status_force";

    public static final String CUSTOM_ERROR_MSG = "tip";

    @Override
    public void initialize() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object entityId = customParams.get("entityid");
        Object entityObject = customParams.get("entityobject");
        // Both parameters are required. Without them the page shows a tip and closes, and the
        // fields and controls stay unset.
        if (entityObject == null || entityId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("附件审核参数缺失。", "AttachmentNoAuditPlugin_3", RESOURCE, new Object[0]));
            this.getView().close();
            return;
        }
        // Appending "" lets a Long or a String parameter parse alike. A non-numeric value throws
        // NumberFormatException.
        this.entityId = Long.parseLong(entityId + "");
        this.entityObject = (String) entityObject;

        addClickListeners(AP_RETRY, AP_PRIVACY_BTN);
        progressBar = this.getView().getControl(AP_PROGRESS_BAR);
        // Registering as listener is what makes the bar's ticks call onProgress, which is how the
        // page notices that the task has finished.
        progressBar.addProgressListener(this);

        image = this.getView().getControl(AP_IMAGE);
        msg = this.getView().getControl(AP_MSG);
    }

    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String forceStatus = (String) customParams.get(STATUS_FORCE);
        FGPTASAuditStatus status;
        // A forced status wins over the stored record. It is removed right away so that the next
        // bind, for example the one started from onProgress, reads the real state again.
        if (StringUtils.isNotBlank(forceStatus)) {
            status = FGPTASAuditStatus.keyOf(forceStatus);
            // 抹掉
            this.getView().getFormShowParameter().getCustomParams().remove(STATUS_FORCE);
        } else {
            status = decorateStatus();
        }

        if (status == null) {
            // With no status at all, showRetry(null) shows the configuration tip rather than the
            // generic retry text.
            showRetry(null);
            return;
        }

        // Both processing statuses start a new task through showProcess. Any status not listed
        // falls to default and leaves the page as it is.
        switch (status) {
            case SUCCESS:
                showSuccess();
                break;
            case EMBEDDING_PROCESSING:
            case GPT_AUDIT_PROCESSING:
                showProcess();
                break;
            case NO_ATTACHMENT:
                showNoAttachment();
                break;
            case PRICACY_ERROR:// 用户隐私协议未签订
                showUserPrivacy(status);
                break;
            case CURR_PRICACY_ERROR:// 当前用户隐私协议未签订
                showUserPrivacy(status);
                break;
            case EMBEDDING_ERROR:
            case GPT_ERROR:
            case NEW:
            case FGPTAS_CONFIG_ERROR:
                showRetry(status);
                break;
            default:
                break;
        }
    }

    /** 综合审核状态与OCR状态，得出页面要展示的状态 */
    private FGPTASAuditStatus decorateStatus() {
        // Reads the parameters from the show parameter again instead of using the fields, and
        // matches the audit row on both entity id and entity number.
        long entityId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("entityid") + "");
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityobject");
        QFilter[] qFilters = new QFilter[] { new QFilter("entityid", "=", entityId),
                new QFilter("entityobject", "=", entityNumber) };
        DynamicObject auditOne =
            QueryServiceHelper.queryOne("fgptas_billaudit", "runtimestatus,ocr_status,ocr_error", qFilters);
        if (auditOne == null) {
            // A missing audit row is reported as a configuration error, which setRetryTip turns
            // into the "no valid audit elements" tip.
            return FGPTASAuditStatus.FGPTAS_CONFIG_ERROR;
        }
        FGPTASAuditStatus ragStatus = FGPTASAuditStatus.keyOf(auditOne.getString("runtimestatus"));
        OcrStatus ocrStatus = OcrStatus.keyOf(auditOne.getString("ocr_status"));
        // Parses ocr_error as JSON and takes the code under its top-level "error" object. For
        // example, {"error":{"code":C}} gives C; if C contains the no-attachment error code, the
        // page shows no attachment. Parse errors are ignored, and the rules below then decide.
        if (ragStatus == FGPTASAuditStatus.NO_ATTACHMENT && ocrStatus == OcrStatus.FAIL) {
            try {
                String code =
                    ((Map<String, Object>) SerializationUtils.fromJsonString(auditOne.getString("ocr_error"), LinkedHashMap.class)).entrySet()
                        .stream().filter(e -> "error".equals(e.getKey())).map(r -> ((Map<?, ?>) r.getValue()).get("code") + "").findAny()
                        .orElse("");
                if (code.contains(AuditErrorCode.NO_ATTACHMENT.getCode())) {
                    return FGPTASAuditStatus.NO_ATTACHMENT;
                }
            } catch (Exception ignore) {
            }
        }

        // 1. 任意成功
        if (ragStatus == FGPTASAuditStatus.SUCCESS || ocrStatus == OcrStatus.SUCCESS) {
            return FGPTASAuditStatus.SUCCESS;
        }
        // 2. 任意运行
        if (FGPTASAuditStatus.isRunning(ragStatus) || ocrStatus == OcrStatus.RUNNING) {
            return FGPTASAuditStatus.GPT_AUDIT_PROCESSING;
        }
        // 3. 任意错误，优先返回审核状态的错误
        if(FGPTASAuditStatus.isError(ragStatus)){
            return ragStatus;
        }
        // 4. 任意失败
        if (ocrStatus == OcrStatus.FAIL) {
            return FGPTASAuditStatus.GPT_ERROR;
        }
        // 5. 其他情况以审核状态为准
        return ragStatus;
    }

    @Override
    public void click(EventObject evt) {
        // Dispatches on the key of the clicked control, which is one of the two controls
        // registered in initialize.
        Control ap = (Control) evt.getSource();
        String id = ap.getKey();
        if (AP_RETRY.equals(id)) {
            // isAgreePrivacy may open the tenant dialog or refresh the page itself. Retry only
            // continues when it returns true.
            if (!isAgreePrivacy()) {
                return;
            }
            doRetry();
        } else if (AP_PRIVACY_BTN.equals(id)) {
            openDialog("gai_privacy_agreement", "userAgreement", CLOSEFSP);
        }
    }

    private static final String CLOSEFSP = "closefsp";

    private static final String PRIVACYTIPFSP = "pricacytipfsp";

    /** 隐私协议相关弹窗关闭后的回调 */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (CLOSEFSP.equals(actionId)) {
            // Blank return data means the dialog closed without a result, so the page stays as it
            // is.
            if (StringUtils.isBlank(closedCallBackEvent.getReturnData())) {
                // 弹窗未返回结果
                return;
            }
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // Prefers a statusKey custom parameter. Otherwise it uses the last status that
            // setRetryTip or setPrivacyTip recorded in the page cache.
            String statusKey = (String) customParams.getOrDefault("statusKey", this.getPageCache().get(CACHE_LAST_RETRY_KEY));
            FGPTASAuditStatus status = FGPTASAuditStatus.keyOf(statusKey);
            // PRICACY_ERROR means the background summary failed because the configured user had
            // not signed, so analysis is rerun. Otherwise the current user has just signed and can
            // go straight to the result page.
            if (FGPTASAuditStatus.PRICACY_ERROR.getKey().equals(status.getKey())) {// 前置的隐私协议错误,
                doRetry();
            } else {// 当前操作人的隐私协议错误
                showSuccess();
            }
        } else if (PRIVACYTIPFSP.equals(actionId)) {
            if (StringUtils.isBlank(closedCallBackEvent.getReturnData())) {
                // 弹窗未返回结果
                return;
            }
            // A result from the tip dialog leads on to the user agreement dialog, whose close
            // comes back here under CLOSEFSP.
            openDialog("gai_privacy_agreement", "userAgreement", CLOSEFSP);
        }
    }

    /**
     * Starts no task directly. It forces EMBEDDING_PROCESSING and refreshes the view, so
     * afterBindData reads the forced status and calls showProcess.
     */
    private void doRetry() {
        String statusString = FGPTASAuditStatus.EMBEDDING_PROCESSING.getKey();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        fsp.setCustomParam(STATUS_FORCE, statusString);
        this.getView().updateView();
    }

    /** 展示出错提示和重试按钮 */
    private void showRetry(FGPTASAuditStatus status) {
        this.getView().setVisible(Boolean.TRUE, new String[] {AP_RETRY});
        this.getView().setVisible(Boolean.FALSE,
            new String[] {AP_PROGRESS_BAR, AP_NO_ATTACHMENT, AP_PROGRESS_BAR_TEXT, AP_PRIVACY_BTN});
        image.setUrl(IMAGE_ERROR);
        setRetryTip(status);
        progressBar.stop();
    }

    private void setRetryTip(FGPTASAuditStatus status) {
        String tip = ResManager.loadKDString("附件分析出错，请点击重试", "AttachmentNoAuditPlugin_0", RESOURCE, new Object[0]);
        String lastKey = this.getPageCache().get(CACHE_LAST_RETRY_KEY);
        // A null status and the configuration error share one tip.
        if (status == null || status == FGPTASAuditStatus.FGPTAS_CONFIG_ERROR) {
            tip = ResManager.loadKDString("根据单据类型和规则，找不到有效的附件审核要素，请联系管理员重新配置", "AttachmentNoAuditPlugin_4",
                RESOURCE, new Object[0]);
            // The error notification appears only when the same status was already recorded. For
            // example, the first FGPTAS_CONFIG_ERROR only stores the key; a retry that ends in
            // FGPTAS_CONFIG_ERROR again also pops up the notification.
            if (status == FGPTASAuditStatus.keyOf(lastKey)) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("根据单据类型和规则，找不到有效的附件审核要素。", "AttachmentNoAuditPlugin_5", RESOURCE, new Object[0]));
            }
        }
        if (status == null) {
            this.getPageCache().remove(CACHE_LAST_RETRY_KEY);
        } else {
            // The recorded key serves the comparison above on the next retry and the fallback in
            // closedCallBack.
            this.getPageCache().put(CACHE_LAST_RETRY_KEY, status.getKey());
        }
        msg.setText(tip);
    }

    private void showUserPrivacy(FGPTASAuditStatus status) {
        // Only the current-user case shows the privacy button so that user can sign. The other
        // case offers just retry.
        if (FGPTASAuditStatus.PRICACY_ERROR.getKey().equals(status.getKey())) {
            this.getView().setVisible(Boolean.TRUE, new String[] {AP_RETRY});
            this.getView().setVisible(Boolean.FALSE,
                new String[] {AP_PROGRESS_BAR, AP_NO_ATTACHMENT, AP_PROGRESS_BAR_TEXT, AP_PRIVACY_BTN});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {AP_RETRY, AP_PRIVACY_BTN});
            this.getView().setVisible(Boolean.FALSE, new String[] {AP_PROGRESS_BAR, AP_NO_ATTACHMENT, AP_PROGRESS_BAR_TEXT});
        }
        image.setUrl(IMAGE_ERROR);
        setPrivacyTip(status);
        progressBar.stop();
    }

    private void setPrivacyTip(FGPTASAuditStatus status) {
        DynamicObject config = new AuditConfig(entityObject).getDataEntity();
        String tip = ResManager.loadKDString(
            "后台总结审核要素时由于A未签订隐私协议导致提前总结审核要素失败，\n您可以点击重试按钮，重新总结",
            "AttachmentNoAuditPlugin_6", RESOURCE, new Object[0]);
        if (FGPTASAuditStatus.PRICACY_ERROR.getKey().equals(status.getKey())) {
            // Every letter A in the loaded text is replaced with the name of the user set as
            // fgptasuser in this entity's audit config.
            long fgptasUser = config.getDynamicObject("fgptasuser").getLong("id");
            DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user",
                new QFilter("id", "=", fgptasUser).toArray());
            String trueName = user.getString("name");
            tip = tip.replaceAll("A", trueName);
        } else {
            tip = ResManager.loadKDString("很抱歉！您未签署GPT隐私政策，无法使用附件审核功能", "PrivacyTipPlugin_1",
                RESOURCE, new Object[0]);
        }
        if (status == null) {
            this.getPageCache().remove(CACHE_LAST_RETRY_KEY);
        } else {
            this.getPageCache().put(CACHE_LAST_RETRY_KEY, status.getKey());
        }
        msg.setText(tip);
    }

    private void showNoAttachment() {
        this.getView().setVisible(Boolean.TRUE, new String[] {AP_NO_ATTACHMENT});
        this.getView().setVisible(Boolean.FALSE, new String[] {AP_PROGRESS_BAR, AP_RETRY, AP_PRIVACY_BTN});
        image.setUrl(IMAGE_NO_ATTACH);
        msg.setText(ResManager.loadKDString("无可分析附件", "AttachmentNoAuditPlugin_1", RESOURCE, new Object[0]));
        Label tips = this.getControl(AP_NO_ATTACHMENT);
        tips.setText(ResManager.loadKDString(
            "目前仅支持单个文档100M以内的文件，支持的文件格式：pdf、txt、json、jpg、jpeg、png、bmp、OFD",
            "AttachmentNoAuditPlugin_7", RESOURCE, new Object[0]));
        progressBar.stop();
    }

    /** 展示分析中，并启动任务 */
    private void showProcess() {
        // The progress bar and its text stay hidden and the loading animation shows instead. The
        // bar is still started below because its ticks drive onProgress.
        this.getView().setVisible(Boolean.FALSE, new String[] {AP_PROGRESS_BAR, AP_PROGRESS_BAR_TEXT});
        this.getView().setVisible(Boolean.FALSE, new String[] {AP_RETRY, AP_NO_ATTACHMENT, AP_PRIVACY_BTN});
        image.setUrl(IMAGE_PROCESSING);
        msg.setText(ResManager.loadKDString("正在进行附件分析", "AttachmentNoAuditPlugin_2", RESOURCE, new Object[0]));
        IPageCache pageCache = this.getPageCache();
        // The source page and trace id go into the page cache, and saveChanges runs before the
        // task is submitted so that the task can read them through the page id.
        pageCache.put(AuditProgressTaskV2.CACHE_SOURCE_PAGE, "fgptas_no_audit_show");
        pageCache.put(AuditProgressTaskV2.CACHE_TRACE_ID, RequestContext.get().getTraceId());
        pageCache.saveChanges();

        // The page id is what ties the task to this page's cache, where it writes TASK_RUNNING for
        // onProgress to read.
        AuditProgressTaskV2 task = new AuditProgressTaskV2(pageCache.getPageId(), entityId, entityObject);
        THREAD_POOL.execute(task);
        progressBar.setPercent(0);
        progressBar.start();
    }

    private void showSuccess() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("fgptas_audit_show");
        fsp.setCustomParam("entityid", entityId);
        fsp.setCustomParam("entityobject", entityObject);
        // Opens in the current form, so the result page takes the place of this waiting page.
        fsp.getOpenStyle().setShowType(ShowType.InCurrentForm);
        this.getView().showForm(fsp);
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        IPageCache pageCache = this.getView().getPageCache();
        // 读取当前任务运行状态
        String taskRunning = pageCache.get(AuditProgressTaskV2.TASK_RUNNING);
        boolean running = StringUtils.equals(taskRunning, "true");

        // A null flag means the task has not written its state yet, so polling goes on.
        if (taskRunning == null) {
            return;
        }

        // 任务已结束，停止进度条并按最新状态刷新页面
        if (!running) {
            progressBar.stop();
            pageCache.batchRemove(Collections.singletonList(AuditProgressTaskV2.TASK_RUNNING));
            afterBindData(new EventObject(this));
        }
    }

    private static final String CACHE_LAST_RETRY_KEY = "CACHE_LAST_RETRY_KEY";

    private Boolean isAgreePrivacy() {
        Map<String, Boolean> agreePrivacy = PrivacyUtil.isAgreePrivacy();
        // Checks run in order: a failed request, then an admin who has not signed the tenant
        // agreement, then a signed tenant whose user has not signed. Only when none of them
        // applies may retry go on.
        if (agreePrivacy.get(PrivacyUtil.ERROR)) {
            this.getView().showErrorNotification("请求GPT开发平台协议出错");
            return false;
        }
        if (agreePrivacy.get(PrivacyUtil.ISADMIN) && !agreePrivacy.get(PrivacyUtil.ADMINAGREE)) {
            openDialog("gai_privacy_agreement", "tenantAgreement", CLOSEFSP);
            return false;
        }
        if (agreePrivacy.get(PrivacyUtil.ADMINAGREE) && !agreePrivacy.get(PrivacyUtil.USERAGREE)) {
            // The refresh re-runs the status logic instead of starting analysis.
            this.getView().updateView();
            return false;
        }
        return true;
    }

    public void openDialog(String dialogType, String agreeType, String actionId) {
        // Sets a "showAgreement" flag in the page cache; nothing in this class reads it.
        this.getView().getPageCache().put("showAgreement", "true");// 对话框显示标识
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(dialogType);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("agreementType", agreeType);
        fsp.setCustomParam("htmlTip",
            ResManager.loadKDString("很抱歉！您未签署GPT隐私政策，无法使用附件审核功能", "PrivacyTipPlugin_1", RESOURCE, new Object[0]));
        // The actionId routes the dialog's result back to closedCallBack.
        fsp.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(fsp);
    }

}
