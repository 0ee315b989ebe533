/*
 * Keeps a page's audit progress flag up to date while a bill's OCR and verification run in the
 * background. run first copies the source page and trace id from the page cache, then calls
 * checkRetryInfo once. It then polls the bill's fgptas_billaudit record, marking the page cache as
 * running on each pass. The loop stops once the statuses show the work is done or the page is
 * closed. The task then writes task_running as "false" and drops the cached source page and trace
 * id, so the page cache is the only state it shares with the page.
 */
package kd.fi.fgptas.business.audit;

import java.util.Arrays;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;
import kd.fi.fgptas.business.audit.helper.RetryOrmHelper;
import kd.fi.fgptas.business.audit.schedule.RagWaiting;

public class AuditProgressTaskV2 implements Runnable{

    private final String pageId;
    private final Long entityId;
    private final String entityObject;

    public AuditProgressTaskV2(String pageId, Long entityId, String entityObject) {
        this.pageId = pageId;
        this.entityId = entityId;
        this.entityObject = entityObject;
    }

    public static final String CACHE_SOURCE_PAGE = "CACHE_SOURCE_PAGE";
    public static final String CACHE_TRACE_ID = "CACHE_TRACE_ID";

    public static final String TASK_RUNNING = "task_running";

    private static final Log log = LogFactory.getLog(AuditProgressTaskV2.class);

    @Override
    public void run() {
        SessionManager sessionManager = SessionManager.getCurrent();
        boolean existView = sessionManager.existView(pageId);
        // Stays true when the view is missing, but then the loop never runs, so the value only
        // matters for an open page.
        boolean fromExceptionPage = true;//判定是否从异常单据页面进入的，否则为正在审核的界面。
        if(existView){//读取来源页面并拷贝跟踪号
            IPageCache pageCache = sessionManager.getPageCache(pageId);
            String sourcePage = pageCache.get(CACHE_SOURCE_PAGE);
            // Only the source "fgptas_no_audit_show" counts as the exception page; any other or
            // missing source is treated as the in-progress audit page.
            fromExceptionPage = StringUtils.equals("fgptas_no_audit_show", sourcePage);

            String traceId = pageCache.get(CACHE_TRACE_ID);
            if(StringUtils.isNotBlank(traceId)){
                // Puts the page's trace id on this thread so the logs and the RagWaiting context
                // below carry it.
                RequestContext.get().setTraceId(traceId);
            }
        }

        boolean running = true;
        long start = System.currentTimeMillis();

        // The first wait is 10 s; from the second pass on it drops to 5 s.
        int sleep = 10 * 1000;

        //启动时检查重试数据，在异常单页面的处理。
        checkRetryInfo();

        //embedding处理状态的检查任务只启动一次，启动后置为false
        boolean startCheckRag = true;
        // Any exception, including the RuntimeException that threadSleep throws on interrupt, ends
        // the loop here, and the running flag is still cleared below.
        try{
            log.info("start AuditProgressTaskV2 for page: " + pageId + ", bill: " + entityId + ", entity:" + entityObject);
            // existView is rechecked at the end of each pass, so a closed page ends the task after
            // at most one more sleep and query.
            while (existView && running){
                threadSleep(sleep);
                //更新前端页面为运行状态
                commitCache(sessionManager.getPageCache(pageId),"true");
                //查询
                QFilter[] qFilters = new QFilter[]{
                        new QFilter("entityid","=",entityId),
                        new QFilter("entityobject","=",entityObject),
                };

                DynamicObject billAudit = BusinessDataServiceHelper.loadSingle("fgptas_billaudit","ocr_status,runtimestatus",qFilters);


                OcrStatus ocrStatus = OcrStatus.keyOf(billAudit.getString("ocr_status"));
                FGPTASAuditStatus ragStatus = FGPTASAuditStatus.keyOf(billAudit.getString("runtimestatus"));

                //标记结束
                if(fromExceptionPage){//异常单页面发起判断是否完成
                    // From the exception page, either status reaching SUCCESS ends the loop, e.g.
                    // OCR "C" while the runtime status is still running.
                    running = !(FGPTASAuditStatus.SUCCESS == ragStatus|| OcrStatus.SUCCESS == ocrStatus);
                }

                //OCR和校验都不在处理中时结束
                if(running
                        && OcrStatus.RUNNING != ocrStatus
                        && !FGPTASAuditStatus.isRunning(ragStatus)
                ){
                    running = false;
                }

                // startCheckRag makes sure at most one RagWaiting is started per run of this task,
                // however many passes see EMBEDDING_PROCESSING.
                if(startCheckRag && FGPTASAuditStatus.EMBEDDING_PROCESSING == ragStatus){
                    log.info("AuditProgressTaskV2 find [embedding processing] and then start a waiting process.");
                    startCheckRag = false;
                    FGPTASAuditHelper context = new FGPTASAuditHelper(entityObject, false);
                    context.setBillPK(entityId);
                    context.setForced(false);
                    context.setTraceId(RequestContext.get().getTraceId());
                    RagWaiting.execute(context);
                }

                existView = sessionManager.existView(pageId);
                sleep = 5 * 1000;
            }
        }catch (Exception e){
            log.error(e);
        }

        log.info("end AuditProgressTaskV2 for page: " + pageId + ", bill: " + entityId + ", entity:" + entityObject);
        //退出了。
        commitCache(sessionManager.getPageCache(pageId),"false");

        // When the loop was left by an exception, existView holds its last value, so this message
        // only fires when the page was closed or never existed.
        if(!existView) {
            log.error(String.format("单据%s-%s，页面%s被关闭了导致退出。", entityObject, entityId, pageId));
        }

        // The measured time starts before the first sleep, so it includes every wait, e.g. three
        // passes take at least 10 + 5 + 5 = 20 s.
        log.info(String.format("单据%s-%s，在界面%s排队时长:%sms", entityObject, entityId, pageId, System.currentTimeMillis() - start));


    }

    /**
     * 记录单据的重试信息，并异步发起校验。
     */
    private void checkRetryInfo() {
        // Runs once before polling starts, whether or not the page is open.
        QFilter[] qFilters = new QFilter[]{
                new QFilter("entityid","=",entityId),
                new QFilter("entityobject","=",entityObject),
        };

        DynamicObject billAudit = QueryServiceHelper.queryOne("fgptas_billaudit","billno,runtimestatus,ocr_status,ocr_error", qFilters);

        RetryOrmHelper.insert(billAudit);

        // Starts the verification asynchronously, so polling begins without waiting for it.
        BillAuditHelper.gptCallAsync(entityObject, entityId, false, false);

    }


    private void threadSleep(long millis){
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * running is the string "true" or "false". On "false" the source page and trace id are removed
     * as well, and saveChanges commits the change to the page.
     */
    private void commitCache(IPageCache pageCache,String running){
        if(pageCache!=null){
            if("false".equals(running)){// 结束时，删除掉数据
                pageCache.batchRemove(Arrays.asList(AuditProgressTaskV2.CACHE_SOURCE_PAGE,
                        AuditProgressTaskV2.CACHE_TRACE_ID));
            }
            pageCache.put(AuditProgressTaskV2.TASK_RUNNING,running);
            pageCache.saveChanges();
        }
    }





}
