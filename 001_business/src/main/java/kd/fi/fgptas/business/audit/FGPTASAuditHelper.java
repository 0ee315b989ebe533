/*
 * Runs the attachment-and-GPT audit for one business bill, tracked by a fgptas_billaudit record
 * whose entityid is the bill's primary key. process locks that record with a DataMutex and calls
 * executeBillAudit, which validates the context, sorts the bill's attachments into text and image
 * lists, and runs one BillAuditFactory strategy per list, passing this helper as its context. Text
 * attachments are mirrored into a knowledge repository through the remote GaiRagService, with the
 * record's runtimestatus tracking progress, and attachmentAudit later asks GaiPromptService a
 * question over that repository and stores the answer. embedding and syncGaiRepo read billAudit
 * and attachInfosByType, which are set only by contextBasicValidation and splitAttachment inside
 * executeBillAudit, so they must run after those steps. Status changes are written through
 * saveRequiresNew, each in its own transaction.
 */
package kd.fi.fgptas.business.audit;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;
import kd.fi.fgptas.business.audit.helper.RequestContextHelper;
import kd.fi.fgptas.business.audit.helper.RetryOrmHelper;
import kd.fi.fgptas.business.audit.strategy.AbsBillAudit;
import kd.fi.fgptas.business.audit.strategy.BillAuditFactory;
import kd.fi.fgptas.common.utils.PrivacyUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * 单据附件审核Helper
 *
 */
public class FGPTASAuditHelper {

    private static final Log log = LogFactory.getLog(FGPTASAuditHelper.class);
    /**
     * Remote repository file statuses treated as failed; syncAttachmentInfo deletes such files and
     * uploads them again.
     */
    private static final Set<String> FAIL_FILE = new HashSet<>(Arrays.asList("D", "G"));
    private static final String ATT_SIZE = "size";
    /**
     * Key of the file extension in an attachment info map; splitAttachment and getFileInfos
     * classify and label files by it.
     */
    private static final String ATT_TYPE = "type";

    
    /**
     * Primary key of the business bill; setBillPK also looks up the matching audit record pk.
     */
    protected Object billPK;
    private String entityNumber;
    /**
     * Primary key of the fgptas_billaudit record for billPK; process overwrites it with the value
     * returned by AuditConfig.newBillAudit.
     */
    protected Object billAuditPk;
    protected AuditConfig auditConfig;
    /**
     * True when AuditConfig found a configuration entity; executeBillAudit and attachmentAudit
     * stop early when it is false.
     */
    private final boolean configured;
    private final boolean useFgptasUser; //是否使用配置的GPT用户请求gpt
    /**
     * Keyed by BillAuditFactory.LONG_TEXT and BillAuditFactory.IMAGE; filled by splitAttachment
     * and read by the strategies through getAttachInfosByType and by syncGaiRepo.
     */
    private final Map<String, List<Map<String, Object>>> attachInfosByType = new HashMap<>(2);// 附件信息(分文本和图片)
    /**
     * Loaded by contextBasicValidation; embedding and syncGaiRepo change it and replace it with
     * the object returned by each save.
     */
    private DynamicObject billAudit; //单据审核对象
    /**
     * Set through setForced, or by executeBillAudit(Boolean) when its argument is not null.
     */
    private boolean forced; //是否强制
    /**
     * When not blank, process puts it on the current RequestContext before any work, so logs and
     * remote calls share the chain id.
     */
    private String traceId; //rpc链路Id

    public FGPTASAuditHelper(String entityNumber) {
        this(entityNumber, false);
    }

    /**
     * The configured user is passed to RequestContextHelper.copy only when useFgptasUser is true,
     * a configuration exists and it names an fgptasuser; in every other case the request context
     * is left as it is.
     */
    public FGPTASAuditHelper(String entityNumber, boolean useFgptasUser) {
        this.entityNumber = entityNumber;
        this.auditConfig = new AuditConfig(entityNumber);
        this.useFgptasUser = useFgptasUser;
        DynamicObject config = auditConfig.getDataEntity();
        if (useFgptasUser && config != null && config.getDynamicObject("fgptasuser") != null) {
            long fgptasUser = config.getDynamicObject("fgptasuser").getLong("id");
            RequestContextHelper.copy(RequestContext.get(), fgptasUser + "");
        }
        this.configured = config != null;
    }

    /**
     * For an unknown type this returns a new empty list that is not stored, so adding to it does
     * not change attachInfosByType.
     */
    public List<Map<String, Object>> getAttachInfosByType(String type) {
        return attachInfosByType.getOrDefault(type, new ArrayList<>());
    }

    public Object getBillPK() {
        return billPK;
    }

    /**
     * The audit pk lookup runs right away; if no audit record exists for the bill, billAuditPk
     * keeps its previous value.
     */
    public void setBillPK(Object billPK) {
        this.billPK = billPK;
        // 初始化审核id
        resetBillAuditPKByBill();
    }

    public Object getBillAuditPk() {
        return billAuditPk;
    }

    /**
     * Reading billPK back from the audit record keeps the two keys pointing at the same bill.
     */
    public void setBillAuditPk(Object billAuditPk) {
        this.billAuditPk = billAuditPk;
        // 初始化单据主键
        resetBillPKByBillAudit();
    }

    /**
     * 重置单据主键
     */
    public void resetBillPKByBillAudit() {
        if (this.billAuditPk != null) {
            DynamicObject temp = QueryServiceHelper.queryOne("fgptas_billaudit", "entityid", new QFilter("id", "=", this.billAuditPk).toArray());
            this.billPK = temp.get("entityid");
        }
    }

    /**
     * Looks up the audit record by its entityid column; when none matches, billAuditPk is left
     * unchanged.
     */
    public void resetBillAuditPKByBill() {
        if (this.billPK != null) {
            DynamicObject pk = QueryServiceHelper.queryOne("fgptas_billaudit", "id",
                    new QFilter("entityid", "=", this.billPK).toArray());
            if (pk != null) {
                this.billAuditPk = pk.get("id");
            }
        }
    }

    public AuditConfig getAuditConfig() {
        return auditConfig;
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public boolean isUseFgptasUser() {
        return useFgptasUser;
    }

    public DynamicObject getBillAudit() {
        return billAudit;
    }

    /**
     * 附件+GPT审核入口
     */
    public List<BillAuditResult> process() {
        // Set first so that the mutex, the strategies and every remote call log under the caller's
        // trace id.
        if (StringUtils.isNotBlank(traceId)) {
            RequestContext.get().setTraceId(traceId);
        }
        List<BillAuditResult> results = new ArrayList<>(2);
        try {
            // The returned map is keyed by bill pk, so its value for billPK becomes the audit pk
            // used for the lock and for all later steps.
            Map<Object, Object> configResult = auditConfig.newBillAudit(billPK);
            this.billAuditPk = configResult.get(billPK);
            DynamicObject queryOne = QueryServiceHelper.queryOne("fgptas_billaudit", "billno",
                    new QFilter("id", "=", this.billAuditPk).toArray());
            // The bill number is sent with the mutex request as dataObjNumber.
            String billNo = queryOne.getString("billno");
            DataMutex dataMutex = null;
            try {
                dataMutex = DataMutex.create();
                // The lock is keyed by the audit pk, so two helpers on the same bill cannot audit
                // it at the same time; the loser returns a single occupied result without running
                // any strategy.
                boolean require = require(dataMutex, this.billAuditPk + "", billNo);
                if (!require) {
                    log.info("bill:" + billPK + "#" + billNo + " is locked by another thread");
                    results.add(BillAuditResult.isOccupied());
                    return results;
                }
                results = executeBillAudit();
            } finally {
                // release runs in finally so the lock is freed even when executeBillAudit throws;
                // dataMutex stays null only if DataMutex.create failed.
                if (dataMutex != null) {
                    release(dataMutex, this.billAuditPk + "", billNo);
                }
            }
            return results;
        } catch (Exception e) {
            BillAuditResult r = BillAuditResult.toError(AuditErrorCode.UNEXPECTED_ERROR_BUILDER.apply(e.getMessage()));
            r.setException(e);
            results.add(r);
        }
        return results;
    }

    /**
     * 旧版兼容方法
     *
     * @param forced 即使审核成功也进行GPT总结
     * @return 审核是否全部成功
     */
    @Deprecated
    public boolean gptAudit(boolean forced) {
        List<BillAuditResult> results = executeBillAudit(forced);
        // An empty list, for example from an unconfigured entity or a bill with no audit record,
        // counts as failure; otherwise every strategy result must be a success.
        return !results.isEmpty() && results.stream().allMatch(BillAuditResult::isSuccess);
    }

    public List<BillAuditResult> executeBillAudit() {
        // Passing null keeps whatever forced value the helper already holds.
        return executeBillAudit(null);
    }


    /**
     * 执行审核，按附件类型实例化审核策略
     *
     * @return 各策略的审核结果
     */
    public List<BillAuditResult> executeBillAudit(Boolean forced) {
        List<BillAuditResult> results = new ArrayList<>(2);
        // When validation fails, no strategy runs and the retry bookkeeping below is skipped, so
        // an empty list is returned.
        if (!contextBasicValidation()) {
            return results;
        }
        // Must run before the loop, which iterates the map this fills; both LONG_TEXT and IMAGE
        // keys are always created, so the loop runs one strategy for each type even when a list is
        // empty.
        splitAttachment();
        // 写入强制
        if (forced != null) {
            this.forced = forced;
        }
        for (Map.Entry<String, List<Map<String, Object>>> entrySet : attachInfosByType.entrySet()) {
            String key = entrySet.getKey();
            AbsBillAudit absBillAudit = BillAuditFactory.newBillAudit(key);
            // The strategy reads the bill, its attachments and forced through this helper.
            absBillAudit.setContext(this);
            BillAuditResult billAuditResult = absBillAudit.processBillAudit();
            results.add(billAuditResult);
        }
        boolean anyFail = results.stream()
                .anyMatch(r -> !r.isSuccess());
        // If any strategy failed, the audit record is registered for retry through RetryOrmHelper;
        // if all succeeded, its retry entry is removed. A failed retry write is only logged, so
        // the results are still returned.
        if (anyFail) {
            try {
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(billAuditPk, "fgptas_billaudit", "billno,runtimestatus,ocr_status,ocr_error");
                RetryOrmHelper.save(obj);
            } catch (Exception e) {
                log.error("fail to write retry info " + e);
            }
        } else {
            RetryOrmHelper.delete(billAuditPk);
        }
        return results;
    }


    /**
     * 按文本、图片区分附件类型
     */
    private void splitAttachment() {
        // Each attachment panel key is queried separately, and the attachments of all panels go
        // into one pair of lists.
        Set<String> panels =
                AttachmentServiceHelper.getAttachmentsForApi(entityNumber, billPK).keySet();
        // 文本附件列表
        List<Map<String, Object>> textAttachInfos = attachInfosByType.computeIfAbsent(BillAuditFactory.LONG_TEXT, k -> new ArrayList<>());
        // 图片附件列表
        List<Map<String, Object>> imageAttachInfos = attachInfosByType.computeIfAbsent(BillAuditFactory.IMAGE, k -> new ArrayList<>());
        for (String attachKey : panels) {
            Map<String, List<Map<String, Object>>> attachments = AttachmentServiceHelper.getAttachments(entityNumber, new Object[]{billPK}, attachKey, false);
            // The attachment map is keyed by the bill pk as a string, so the pk is converted
            // before the lookup.
            List<Map<String, Object>> attachInfos = attachments.getOrDefault(billPK + "", new ArrayList<>());
            // 文本、图片附件类型
            Set<String> textTypes = new HashSet<>(Arrays.asList("txt", "json"));
            Set<String> imageTypes = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "bmp", "ofd"));
            for (Map<String, Object> attachInfo : attachInfos) {
                String t = (String) attachInfo.get(ATT_TYPE);
                String type = t != null ? t.toLowerCase() : "";
                // fileExt is the raw type, or "null" when it is missing; only the pdf check uses
                // it, and that check ignores case.
                String fileExt = attachInfo.get(ATT_TYPE) + "";
                //单页的pdf归为图片类，多页的归为文本类
                boolean imagePdf = false;
                boolean textPdf = false;
                // A PDF goes by page count: 1 page is an image, more than 1 is text, and 0 pages
                // goes in neither list. A PDF that cannot be read is logged and skipped.
                if ("pdf".equalsIgnoreCase(fileExt)) {
                    try (InputStream is = FileServiceFactory.getAttachmentFileService().getInputStream(attachInfo.get("relativeUrl") + "");
                         PDDocument pdDocument = PDDocument.load(is)) {
                        int numberOfPdf = pdDocument.getNumberOfPages();
                        imagePdf = numberOfPdf == 1;
                        textPdf = numberOfPdf > 1;
                    } catch (IOException e) {
                        log.error("fail to read pdf:[" + attachInfo.get("name") + "]" + e);
                        continue;
                    }
                }
                // Types in neither set, for example "docx", go into neither list and take no part
                // in the audit.
                if (imageTypes.contains(type) || imagePdf) {
                    imageAttachInfos.add(attachInfo);
                } else if (textTypes.contains(type) || textPdf) {
                    textAttachInfos.add(attachInfo);
                }
            }
        }

        // 移除需排除的文本附件
        if (!textAttachInfos.isEmpty()) {
            // Only text attachments are filtered by the exclusion rules; image attachments are
            // kept as they are.
            BasicExcludeAttachment basicExcludeAttachment = new BasicExcludeAttachment();
            textAttachInfos.removeIf(basicExcludeAttachment::exclude);
        }

    }


    private boolean contextBasicValidation() {
        // 初始化校验
        if (!configured) {
            return false;
        }
        // Matches on both entity number and bill pk; when several records match, the first one
        // loaded is used.
        QFilter[] qFilters = new QFilter[]{new QFilter("entityobject", "=", entityNumber), new QFilter("entityid", "=", billPK)};
        DynamicObject[] billAudits = BusinessDataServiceHelper.load("fgptas_billaudit", "billno,entityid,gairepo,runtimestatus", qFilters);
        if (billAudits.length == 0) {
            log.info("没有符合条件的单据需要进行向量化，终止附件审核流程。");
            return false;
        }
        this.billAudit = billAudits[0];

        // The privacy check applies only when requests run as the configured user. If that user
        // has not agreed, PRICACY_ERROR is saved in its own transaction and the audit stops.
        if (useFgptasUser) {
            //校验当前用户是否已签署隐私协议
            Boolean isUserAgree = PrivacyUtil.checkCurrUserPrivacy();
            if (!isUserAgree) {
                billAudit.set("runtimestatus", FGPTASAuditStatus.PRICACY_ERROR.getKey());
                this.billAudit = saveRequiresNew(new DynamicObject[]{billAudit})[0];
                log.info("审核要素配置的GPT人员未签署隐私协议");
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false without saving when the status is unknown or a configuration error. Otherwise
     * it returns what syncGaiRepo returns (true when the repository is ready or there is nothing
     * to embed), and the finally block saves billAudit whatever happens, while any exception is
     * still rethrown.
     */
    public boolean embedding() {
        long billPK = this.billAudit.getLong("entityid");
        FGPTASAuditStatus runtimeStatus = FGPTASAuditStatus.keyOf(this.billAudit.getString("runtimestatus"));
        if (runtimeStatus == null || FGPTASAuditStatus.FGPTAS_CONFIG_ERROR == runtimeStatus) {
            return false;
        }
        try {
            // keyOf is not null here because the check above already returned for a null status.
            log.info(String.format("附件审核进入向量化流程，当前【billno=%s, runtimestatus=%s】", this.billAudit.getString("billno"), FGPTASAuditStatus.keyOf(this.billAudit.getString("runtimestatus")).name()));
            return syncGaiRepo();
        } catch (Exception e) {
            log.error(String.format("单据%s_%s同步GPT知识库异常", this.entityNumber, billPK), e);
            throw e;
        } finally {
            // 无论成功与否都保存审核状态
            this.saveRequiresNew(new DynamicObject[]{this.billAudit});
        }
    }

    /**
     * 同步知识库
     */
    private boolean syncGaiRepo() {
        String billAuditNo = this.billAudit.getString("billno");
        // 取出文本附件
        List<Map<String, Object>> attachInfos = this.attachInfosByType.get(BillAuditFactory.LONG_TEXT);
        // With no text attachments, the status becomes NO_ATTACHMENT. If a repository is linked,
        // the link is cleared and saved before the remote repository is deleted, so the record
        // stops pointing to it even if the delete call fails. With no linked repository, the
        // status is saved only by embedding's finally block.
        if (attachInfos == null || attachInfos.isEmpty()) {
            log.error(String.format("附件审核%s关联的单据%s都不符合附件规范，无法进行向量化。", billAuditNo, billPK));
            DynamicObject gaiRepo = this.billAudit.getDynamicObject("gairepo");
            this.billAudit.set("runtimestatus", FGPTASAuditStatus.NO_ATTACHMENT.getKey());
            //清除知识库
            if (gaiRepo != null) {
                this.billAudit.set("gairepo", null);
                this.billAudit = saveRequiresNew(new DynamicObject[]{billAudit})[0];
                // 上送GPT平台删除
                long repoId = NumberUtils.toLong(gaiRepo.getPkValue() + "");
                Object[] params = new Object[]{repoId};
                DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", "deleteRepoById", params);
            }
            return true;
        }
        // repoInfo stays an empty map when no repository is linked; when one is linked, it holds
        // the remote info fetched below and is reused for the status check.
        DynamicObject gaiRepo = this.billAudit.getDynamicObject("gairepo");
        DynamicObject auditConfigDyo = this.auditConfig.getDataEntity();
        Map<String, Object> repoInfo = new HashMap<>(8);
        if (gaiRepo != null) {
            long repoId = NumberUtils.toLong(gaiRepo.getPkValue() + "", 0L);
            // 发生一种极端情况，当中途修改了索引方式，就需要删除重新建
            // 持续同步云知识库过程中发现索引方式发生了变化，那就清空知识库重新创建
            String curMethod = auditConfigDyo.getString("index_method");
            // queryRepoInfo throws when the remote status is not true, which reaches embedding's
            // catch block.
            repoInfo = queryRepoInfo(repoId, data -> data);
            String oldMethod = repoInfo.get("indexMethod") + "";
            // If the remote info has no indexMethod, oldMethod is the text "null", so the
            // repository is recreated unless the configured method is that same text.
            if (!curMethod.equals(oldMethod)) {
                log.warn(String.format("索引方式发生了变化，需要删除并创建重新创建知识库。%s --> %s", oldMethod, curMethod));
                this.billAudit.set("gairepo", null);
                this.billAudit.set("runtimestatus", FGPTASAuditStatus.NEW.getKey());
                this.billAudit = saveRequiresNew(new DynamicObject[]{billAudit})[0];
                Object[] params = new Object[]{repoId};
                DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", "deleteRepoById", params);
                // With gaiRepo cleared, control falls into the creation branch below, so the
                // repository is rebuilt with the new index method in the same call.
                gaiRepo = null;
            }
        }
        // 有知识库，比对知识库文件（跟云端对齐，删除云端没登记的，新增登记缺失的）
        if (gaiRepo != null) {
            long repoId = NumberUtils.toLong(gaiRepo.getPkValue() + "");
            // 同步
            boolean repoChanged = syncAttachmentInfo(attachInfos, repoId);
            // The status is queried again only when files were added or deleted, because repoInfo
            // was read before those changes.
            Object status = repoChanged ? queryRepoInfo(repoId, data -> data.get("status")) : repoInfo.get("status");
            GaiRepoStatus repoStatus = GaiRepoStatus.keyOf(status + "");
            FGPTASAuditStatus billAuditStatus = FGPTASAuditStatus.keyOf(this.billAudit.getString("runtimestatus"));
            if (repoStatus == GaiRepoStatus.SUCCESS) {
                log.info(String.format("附件审核%s向量化已完成。", billAuditNo));
                // Only a changed repository, or a record still in NEW or EMBEDDING_PROCESSING,
                // moves on to GPT_AUDIT_PROCESSING; other statuses such as SUCCESS are kept. The
                // early return leaves saving to embedding's finally block.
                if (repoChanged || FGPTASAuditStatus.NEW == billAuditStatus || FGPTASAuditStatus.EMBEDDING_PROCESSING == billAuditStatus) {
                    this.billAudit.set("runtimestatus", FGPTASAuditStatus.GPT_AUDIT_PROCESSING.getKey());
                }
                return true;
            } else if (repoStatus == GaiRepoStatus.RUNNING || repoStatus == GaiRepoStatus.NEW) {
                // A repository that is still indexing keeps the record in EMBEDDING_PROCESSING; a
                // remote status that matches none of these branches leaves runtimestatus
                // unchanged.
                this.billAudit.set("runtimestatus", FGPTASAuditStatus.EMBEDDING_PROCESSING.getKey());
            } else if (repoStatus == GaiRepoStatus.FAIL) {
                this.billAudit.set("runtimestatus", FGPTASAuditStatus.EMBEDDING_ERROR.getKey());
            }
        } else {
            // 创建知识库，把知识库存入bill里
            long repoId = NumberUtils.toLong(createRepo(attachInfos, this.billAudit) + "", 0L);
            if (repoId != 0L) {
                DynamicObject repo = BusinessDataServiceHelper.loadSingle(repoId, "gai_repo_info");
                this.billAudit.set("gairepo", repo);
                this.billAudit.set("runtimestatus", FGPTASAuditStatus.EMBEDDING_PROCESSING.getKey());
            }
        }
        this.billAudit = saveRequiresNew(new DynamicObject[]{billAudit})[0];
        // false tells the caller that embedding has not finished yet in this round.
        return false;
    }


    /**
     * 创建知识库
     *
     * @return 知识库id
     */
    private Object createRepo(List<Map<String, Object>> attachInfos, DynamicObject billAudit) {
        // The repository is named and described after the audit bill number and uses the
        // configured index method and the organization chosen by getUseOrg.
        DynamicObject dataEntity = this.auditConfig.getDataEntity();
        String indexMethod = dataEntity.getString("index_method");
        Map<String, Object> paramsMap = new HashMap<>();
        String billno = billAudit.getString("billno");
        paramsMap.put("desc", "附件审核_" + billno);
        paramsMap.put("indexMethod", indexMethod);
        paramsMap.put("name", "附件审核_" + billno);
        paramsMap.put("type", "qa");
        paramsMap.put("useOrg", getUseOrg(billAudit));
        // 创建时不排除任何附件
        paramsMap.put("fileInfos", getFileInfos(attachInfos, null));
        String paramJson = SerializationUtils.toJsonString(paramsMap);
        Object[] params = new Object[]{paramJson};
        log.info("调用GaiRagService#createRepo，请求参数" + paramJson);
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", "createRepo", params);
        log.info("调用GaiRagService#createRepo，返回结果" + result);
        // A missing status also throws: "null" is not blank and parses to false, so only a
        // response with status "true" or an empty status gets through.
        if (StringUtils.isNotBlank(result.get("status") + "") && !Boolean.parseBoolean(result.get("status") + "")) {
            throw new RuntimeException("创建知识库失败" + result);
        }
        return result.get("data");
    }

    /**
     * Picks an organization in three steps: the main department of the user in the bill's field
     * named by the configured userkey, then the main department of the configured fgptasuser, then
     * the root org when both give 0.
     */
    private long getUseOrg(DynamicObject billAudit) {
        long mainOrg;
        String userkey = this.auditConfig.getDataEntity().getString("userkey");
        DynamicObject user = QueryServiceHelper.queryOne(entityNumber, userkey, new QFilter[]{new QFilter("id", "=", billAudit.getLong("entityid"))});
        List<Long> userIds = new ArrayList<>(1);
        userIds.add(user.getLong(userkey));
        mainOrg = getMainOrg(userIds);
        if (mainOrg == 0 && this.auditConfig.getDataEntity().getDynamicObject("fgptasuser") != null) {
            user = this.auditConfig.getDataEntity().getDynamicObject("fgptasuser");
            userIds = new ArrayList<>(1);
            userIds.add(user.getLong("id"));
            mainOrg = getMainOrg(userIds);
        }
        return mainOrg == 0 ? OrgUnitServiceHelper.getRootOrgId() : mainOrg;
    }

    /**
     * Returns the department id of the first position that is not part-time; any exception, such
     * as an empty position list, is logged and gives 0.
     */
    private long getMainOrg(List<Long> userIds) {
        try {
            List<Map<String, Object>> userPositionList = UserServiceHelper.getPosition(userIds);
            Map<String, Object> userDyo = userPositionList.get(0);
            List<Map<String, Object>> depsMap = (List<Map<String, Object>>) userDyo.get("entryentity");
            // A missing ispartjob flag becomes "null", which parses to false, so that position
            // counts as a main job.
            return depsMap.stream().filter(m -> !Boolean.parseBoolean(m.get("ispartjob") + "")).map(m -> ((DynamicObject) m.get("dpt")).getLong("id")).findFirst().orElse(0L);
        } catch (Exception e) {
            log.error("获取主职失败" + e);
            return 0;
        }
    }

    /**
     * 组装附件文件信息，跳过excludePaths中的附件
     */
    private List<Map<String, Object>> getFileInfos(List<Map<String, Object>> attachInfos, Set<String> excludePaths) {
        // For an empty input the same list object is returned rather than a new one.
        if (attachInfos.isEmpty()) {
            return attachInfos;
        }
        List<Map<String, Object>> props =
                new ArrayList<>(attachInfos.size());
        for (Map<String, Object> attachInfo : attachInfos) {
            Map<String, Object> fileInfo = new HashMap<>(4);
            Object path = attachInfo.get("relativeUrl");
            // Files whose relativeUrl is in excludePaths are left out; a null set keeps every
            // file.
            if (excludePaths != null && excludePaths.contains(path)) {
                continue;
            }
            fileInfo.put("fileName", attachInfo.get("name"));
            String type = attachInfo.get(ATT_TYPE) + "";
            // Only "txt" is renamed, to "text"; other types such as "json" or "pdf" are sent as
            // they are.
            type = "txt".equalsIgnoreCase(type) ? "text" : type;
            fileInfo.put("fileType", type);
            fileInfo.put("filePath", path);
            fileInfo.put("fileSize", attachInfo.get(ATT_SIZE));
            props.add(fileInfo);
        }
        return props;
    }


    /**
     * 解析返回知识库文件
     */
    public <T> T queryRepoFilesInfo(Object repoId, Function<List<Map<String, Object>>, T> function) {
        Object[] params = new Object[]{repoId};
        Map<String, Object> result = (Map) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", "queryRepoFilesInfo", params);
        if (Boolean.parseBoolean(result.get("status") + "")) {
            List<Map<String, Object>> data = (List) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(
                    (result.get("data"))), List.class);
            return function.apply(data);
        }
        log.error("请求GPT平台失败" + SerializationUtils.toJsonString(result));
        throw new RuntimeException(result.toString());
    }

    /**
     * 解析返回知识库信息
     */
    public <T> T queryRepoInfo(Object repoId, Function<Map<String, Object>, T> function) {
        Object[] params = new Object[]{repoId};
        Map<String, Object> result = (Map) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", "queryRepoInfo", params);
        if (Boolean.parseBoolean(result.get("status") + "")) {
            Map<String, Object> data = (Map) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(
                    (result.get("data"))), Map.class);
            return function.apply(data);
        }
        log.error("请求GPT平台失败" + SerializationUtils.toJsonString(result));
        throw new RuntimeException(result.toString());
    }

    /**
     * 同步附件至知识库
     */
    private boolean syncAttachmentInfo(List<Map<String, Object>> attachInfos, long repoId) {
        // Example: remote files a (ok), b (status D) and c, with local attachments a, b and d; c
        // has no local match and b has failed, so both are deleted, existPaths is {a}, and b and d
        // are then added. The function returns null because its results are collected in the two
        // sets.
        Set<Long> deleteIds = new HashSet<>(8);
        Set<String> existPaths = new HashSet<>(8);
        boolean changed = false;
        this.queryRepoFilesInfo(repoId, data -> {
            for (Map<String, Object> datum : data) {
                // A fileId that is missing or not numeric becomes 0 and is still sent for deletion
                // if needed.
                long filePK = NumberUtils.toLong(datum.get("fileId") + "", 0L);
                String filePath = (String) datum.get("filePath");
                String fileStatus = (String) datum.get("fileStatus");
                // 1.知识库文件，在当前附件中找不到，需要删除
                boolean needDelete = true;
                // 2. 知识库中处理失败的文件，需要删除后重新上传
                for (Map<String, Object> attachInfo : attachInfos) {
                    // 按照relativeUrl来确定附件，否则从当前附件无法定位。
                    String relativeUrl = (String) attachInfo.get("relativeUrl");
                    if (StringUtils.isNotBlank(relativeUrl) && relativeUrl.equals(filePath)) {
                        needDelete = FAIL_FILE.contains(fileStatus);
                        break;
                    }
                }
                if (needDelete) {
                    deleteIds.add(filePK);
                } else {
                    existPaths.add(filePath);
                }
            }
            return null;
        });
        // The remote delete and add results are only logged; changed becomes true once a request
        // is sent, whatever the service answered.
        if (!deleteIds.isEmpty()) {
            changed = true;
            Map<String, Object> deleteParam = new HashMap<>();
            deleteParam.put("repoId", repoId);
            deleteParam.put("fileIds", deleteIds);
            String deleteJson = SerializationUtils.toJsonString(deleteParam);
            log.info("调用GaiRagService#deleteRepoFiles，请求参数" + deleteJson);
            Object result = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", "deleteRepoFiles", new Object[]{deleteJson});
            log.info("调用GaiRagService#deleteRepoFiles结束，返回结果" + SerializationUtils.toJsonString(result));
        }

        // Every local attachment not kept remotely is added, which covers both new files and
        // failed files deleted above.
        List<Map<String, Object>> addAttach = getFileInfos(attachInfos, existPaths);
        if (!addAttach.isEmpty()) {
            changed = true;
            Map<String, Object> addParam = new HashMap<>();
            addParam.put("repoId", repoId);
            addParam.put("fileInfos", addAttach);
            String addJson = SerializationUtils.toJsonString(addParam);
            log.info("调用GaiRagService#deleteRepoFiles，请求参数" + addJson);
            Object result = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", "addRepoFiles", new Object[]{addJson});
            log.info("调用GaiRagService#deleteRepoFiles结束，返回结果" + SerializationUtils.toJsonString(result));
        }
        return changed;
    }

    /**
     * GPT审核附件方法
     *
     * @param forced 即使审核成功也进行GPT总结
     * @return 是否GPT审核成功
     */
    public boolean attachmentAudit(boolean forced) {
        // A missing audit pk, a blank entity number or no configuration gives false without
        // touching any record.
        if (this.billAuditPk == null || StringUtils.isBlank(entityNumber) || !configured) {
            log.error(String.format("入参：pks:%s, entityNumber:%s。,是否配置附件审核配置：%s", billAuditPk == null ? "null" : billAuditPk, entityNumber, configured));
            return false;
        }
        DynamicObject auditConfig = this.auditConfig.getDataEntity();
        DynamicObject billAudit = BusinessDataServiceHelper.loadSingle(billAuditPk, EntityMetadataCache.getDataEntityType("fgptas_billaudit"));
        FGPTASAuditStatus status = FGPTASAuditStatus.keyOf(billAudit.getString("runtimestatus"));
        // Unless forced, a record already in SUCCESS is reported as done without a new GPT call.
        if (!forced && status == FGPTASAuditStatus.SUCCESS) {
            log.info(String.format("附件审核-RAG%s已完成，不再进行总结。", billAuditPk));
            return true;
        }
        DynamicObject gaiRepo = billAudit.getDynamicObject("gairepo");
        Object pkValue = gaiRepo == null ? null : gaiRepo.getPkValue();
        // With no linked repository, repoId is 0 and disable stays true; a failed status query is
        // logged and also leaves disable true.
        long repoId = NumberUtils.toLong(pkValue + "", 0L);
        boolean disable = true;
        if (repoId != 0) {
            try {
                Object s = queryRepoInfo(repoId, data -> data.get("status"));
                GaiRepoStatus repoStatus = GaiRepoStatus.keyOf(s + "");
                disable = repoStatus != GaiRepoStatus.SUCCESS;
            } catch (Exception e) {
                log.error(e);
            }
        }
        // A repository that is missing or not ready returns true, so the caller does not treat the
        // skip as a failure.
        if (disable) {
            log.error(String.format("%s当前状态%s不能进行GPT总结或者不需要总结。", billAuditPk, status));
            return true;
        }
        QFilter qfilter = new QFilter("entityobject", "=", this.entityNumber).and(new QFilter("enable", "=", "1"));
        String entityId = billAudit.getString("entityid");
        // This local entityNumber is read from the record and used only in the log line below.
        String entityNumber = billAudit.getString("entityobject.number");
        billAudit.set("runtimestatus", FGPTASAuditStatus.GPT_AUDIT_PROCESSING.getKey());
        // GPT_AUDIT_PROCESSING is saved in its own transaction before the call, so the record
        // shows the call is in progress while it runs.
        billAudit = this.saveRequiresNew(new DynamicObject[]{billAudit})[0];
        log.info(String.format("单据%s-%s将发起PT调用", entityId, entityNumber));
        boolean gptSuccess = false;
        int count = 0;
        //配置存在的情况下最多发起两次请求，第1次失败后会再尝试
        while (count++ < 2 && QueryServiceHelper.exists("fgptas_auditconfig", qfilter.toArray()) && !gptSuccess) {
            gptSuccess = gptCall(auditConfig, billAudit);
        }
        if (gptSuccess) {
            billAudit.set("runtimestatus", FGPTASAuditStatus.SUCCESS.getKey());
        } else {
            billAudit.set("runtimestatus", FGPTASAuditStatus.GPT_ERROR.getKey());
        }
        this.saveRequiresNew(new DynamicObject[]{billAudit});
        return gptSuccess;
    }

    protected boolean gptCall(DynamicObject auditConfig, DynamicObject billAudit) {
        Object pkValue = billAudit.getPkValue();
        // Without a configured prompt, no request is sent and the call counts as failed.
        long promptId = auditConfig.getLong("prompt.id");
        if (promptId == 0) {
            log.error("单据审核配置表没有配置提示器");
            return false;
        }
        String input = billAudit.getString("element");
        Map<String, String> variableMap = new HashMap<>();
        List<Long> repoIds = Collections.singletonList(billAudit.getLong("gairepo.id"));
        Map<String, Object> params = new HashMap<>();
        // The chat session id comes from the audit pk, so calls for the same record share one
        // session id.
        params.put("chatSessionId", pkValue + "#pre");
        params.put("promptId", promptId);
        params.put("input", input);
        params.put("varParams", variableMap);
        params.put("repoIds", repoIds);
        String paramJson = SerializationUtils.toJsonString(params);
        String llmValue = syncCallUseDynamicRepo(paramJson);
        if (StringUtils.isBlank(llmValue)) {
            log.error(String.format("GPT开发平台：附件审核-%s的预提问%s得不到回复。", pkValue, input));
            return false;
        }
        // output_tag is only set in memory here; attachmentAudit saves it together with the final
        // status.
        billAudit.set("output_tag", llmValue);
        return true;
    }

    /**
     * Returns null when status is false, data is missing or llmValue is blank, and when any
     * exception occurs, including a missing status that fails the Boolean unboxing; otherwise it
     * returns the rendered text.
     */
    public String syncCallUseDynamicRepo(String paramJson) {
        try {
            long startTime = System.currentTimeMillis();
            log.info("GPT开发平台：GaiPromptService#syncCallUseDynamicRepo请求参数：" + paramJson);
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService", "syncCallUseDynamicRepo", new Object[]{paramJson});
            log.warn("GPT开发平台：GaiPromptService#syncCallUseDynamicRepo响应耗时：" + (System.currentTimeMillis() - startTime) + "毫秒，响应：" + result);
            boolean gptSuccess = (Boolean) result.get("status");
            Map<String, Object> data = (Map<String, Object>) result.get("data");
            if (!gptSuccess || data == null || StringUtils.isBlank(data.get("llmValue") + "")) {
                return null;
            }
            String llmValue = data.get("llmValue") + "";
            llmValue = renderLLMValue(llmValue);
            return llmValue;
        } catch (Exception e) {
            log.error("GPT开发平台：GaiPromptService#syncCallUseDynamicRepo异常:", e);
            return null;
        }
    }

    /**
     * TX.requiresNew runs the save in a separate transaction, so status writes are committed apart
     * from any transaction the caller holds. On failure it marks rollback and rethrows; on success
     * callers keep the returned objects in place of the ones they passed in.
     */
    public static DynamicObject[] saveRequiresNew(DynamicObject[] audits) {
        DynamicObject[] objects = audits;
        try (TXHandle txHandle = TX.requiresNew("kd.fi.fgptas.business.audit.FGPTASAuditHelper.saveRequiresNew")) {
            try {
                objects = SaveServiceHelper.save(audits);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                txHandle.markRollback();
                throw e;
            }
        }
        return objects;
    }


    /**
     * 单据加锁
     */
    private static boolean require(DataMutex dataMutex, String pk, String billNo) {
        // The parameters must match those in release exactly, or the lock taken here would not be
        // the one released. The result map is keyed by pk, and a missing or false entry means the
        // lock was not acquired.
        String groupId = "default_netctrl";
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(1);
        Map<String, Object> requireParam = new HashMap<>();
        requireParam.put("dataObjId", pk);
        requireParam.put("dataObjNumber", billNo);
        requireParam.put("groupId", groupId);
        requireParam.put("entityKey", "fgptas_billaudit");
        requireParam.put("operationKey", "cqgptaudit");
        requireParam.put("isStrict", true);
        requireParam.put("callSource", "default");
        mutexRequireList.add(requireParam);
        Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
        return mutexResult.get(pk) != null && mutexResult.get(pk);
    }


    /**
     * The returned flag shows whether the lock was released; process ignores it.
     */
    private static boolean release(DataMutex dataMutex, String pk, String billNo) {
        String groupId = "default_netctrl";
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(1);
        Map<String, Object> requireParam = new HashMap<>();
        requireParam.put("dataObjId", pk);
        requireParam.put("dataObjNumber", billNo);
        requireParam.put("groupId", groupId);
        requireParam.put("entityKey", "fgptas_billaudit");
        requireParam.put("operationKey", "cqgptaudit");
        requireParam.put("isStrict", true);
        requireParam.put("callSource", "default");
        mutexRequireList.add(requireParam);
        Map<String, Boolean> mutexResult = dataMutex.batchRelease(mutexRequireList);
        return mutexResult.get(pk) != null && mutexResult.get(pk);
    }

    /**
     * 结果格式化，去除#####包裹的内容和sup标签
     */
    public static String renderLLMValue(String llmValue) {
        // A null input becomes the text "null". Because . does not cross line breaks, each removal
        // stays within one line: "a#####x#####b" becomes "ab", and "text<sup>1</sup>" becomes
        // "text".
        llmValue = llmValue + "";
        llmValue = llmValue.replaceAll("#{5,}.*?#{5,}", "");
        llmValue = llmValue.replaceAll("<sup>.*?</sup>", "");
        return llmValue;
    }
}
