/*
 * Answers the BILL_AUDIT_CHAT GPT action for attachment review. It logs the call and records an
 * access log entry, then rebuilds the chat parameters from the cache of the page that started the
 * chat, found by PAGE_ID in the current session. From the bill id cached by AttachmentAuditPlugin
 * it loads the bill audit record and returns its knowledge repository id and joined OCR text.
 * Failures come back as a status/msg map, and unknown actions return an empty map.
 */
package kd.fi.fgptas.formplugin.fileanalysis;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fgptas.business.accesslog.GPTSkillAccesslogHelper;
import kd.fi.fgptas.business.audit.strategy.OcrBillAudit;
import kd.fi.fgptas.common.enums.SkillTypeEnum;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 文档对话过程参数处理
 */
public class AuditChatAction implements IGPTAction {

    private static final String BILL_AUDIT_CHAT = "BILL_AUDIT_CHAT";

    private static final Log log = LogFactory.getLog(AuditChatAction.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        log.info(String.format("action:%s, params:%s", action, SerializationUtils.toJsonString(params)));
        GPTSkillAccesslogHelper.accesslog(SkillTypeEnum.ATTACHMENT_REVIEW.getCode());
        // Stays empty for any action other than BILL_AUDIT_CHAT.
        Map<String, String> nextRequest = new HashMap<>(2);
        switch (action) {
            case BILL_AUDIT_CHAT:
                try {
                    nextRequest = doChat(params);
                } catch (Exception e) {
                    log.error(e);
                    nextRequest.put("status", "error");
                    nextRequest.put("msg",
                        ResManager.loadKDString("系统错误：", "AuditChatAction_0", "fi-fgptas-formplugin", new Object[0])
                            + e.getMessage());
                }
                break;
            default:
                break;
        }
        return nextRequest;
    }

    private Map<String, String> doChat(Map<String, String> params) {
        String pageId = params.get("PAGE_ID");
        // Starts out as the "session expired" error, so every early return before the record is
        // loaded reports it.
        Map<String, String> nextRequest = new HashMap<>(2);
        nextRequest.put("status", "error");
        nextRequest
            .put("msg", ResManager.loadKDString("当前会话已失效，请重新发起。", "AuditChatAction_1", "fi-fgptas-formplugin", new Object[0]));

        IPageCache pageCache = null;
        if (SessionManager.getCurrent().existView(pageId)) {
            // The view is fetched without plugins only to reach its page cache.
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            pageCache = view.getPageCache();
        }
        if (pageCache == null) {
            log.warn(String.format("页面%s已失效，请重新发起对话或者回到发起询问的页面。", pageId));
            nextRequest.put("msg", String.format("页面%s已失效，请重新发起对话或者回到发起询问的页面。", pageId));
            return nextRequest;
        }
        String billId = pageCache.get(AttachmentAuditPlugin.CACHE_GPT_BILL_ID);
        String billAuditId = pageCache.get(AttachmentAuditPlugin.CACHE_BILL_AUDIT);
        String entityNumber = pageCache.get(AttachmentAuditPlugin.CACHE_GPT_ENTITY_NUMBER);
        String userIdCache = pageCache.get(AttachmentAuditPlugin.CACHE_GPT_USER_ID);
        log.info(String.format("doChat: billId-%s, entityNumber-%s, userId-%s, billAuditId-%s", billId, entityNumber,
            userIdCache, billAuditId));

        // 校验上下文要素信息
        boolean anyBlank = StringUtils.isAnyBlank(billId, entityNumber, userIdCache);
        if (anyBlank) {
            return nextRequest;
        }
        // The record is matched by entity id alone; the cached entity number is not part of the
        // filter.
        DynamicObject billAudit =
            BusinessDataServiceHelper.loadSingle("fgptas_billaudit",
                "gairepo.id,ocrentry.attachname,ocrentry.status,ocrentry.ocrresponse_tag",
                new QFilter("entityid", "=", NumberUtils.toLong(billId)).toArray());
        Map<String, String> chatParams = new HashMap<>(4);
        if (billAudit == null) {
            // A missing record returns an empty map, not the error map.
            return chatParams;
        }
        long repoId = billAudit.getLong("gairepo.id");
        log.info(String.format("queryOne: gairepo.id-%s", repoId));

        // A repository id of 0 means none is linked. The key is still put with a null value, which
        // HashMap allows.
        chatParams.put("repoIds", repoId == 0L ? null : repoId + "");

        String ocrResponse = OcrBillAudit.joinOcrResponse(billAudit);
        // The OCR results joined by OcrBillAudit go to the chat as parameter v1.
        chatParams.put("v1", ocrResponse);
        return chatParams;
    }

}
