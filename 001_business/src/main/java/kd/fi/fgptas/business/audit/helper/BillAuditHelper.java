/*
 * Starts an attachment audit of one bill on a shared fixed pool of four threads. gptCallSync
 * submits through gptCallAsync and then waits on the returned future. Each task builds its own
 * FGPTASAuditHelper, gives it the bill key, the forced flag and the caller's trace id, then
 * returns the result of process.
 */
package kd.fi.fgptas.business.audit.helper;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.fgptas.business.audit.BillAuditResult;
import kd.fi.fgptas.business.audit.FGPTASAuditHelper;

/**
 * 单据附件审核调用入口
 */
public class BillAuditHelper {

    private static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("FGPTAS_BILL_AUDIT", 4);

    /**
     * 异步发起附件审核，沿用调用方的上下文和跟踪号
     *
     * @param entityNumber  单据实体
     * @param billPK        单据主键
     * @param forced        即使审核成功也进行GPT总结
     * @param useFgptasUser 是否使用审核配置的GPT用户
     */
    public static Future<List<BillAuditResult>> gptCallAsync(String entityNumber, Object billPK, boolean forced, boolean useFgptasUser) {
        // The trace id is read on the calling thread before the task is submitted, then handed to
        // the helper inside the task.
        String traceId = RequestContext.get().getTraceId();
        return THREAD_POOL.submit(() -> {
            FGPTASAuditHelper helper = new FGPTASAuditHelper(entityNumber, useFgptasUser);
            helper.setBillPK(billPK);
            helper.setForced(forced);
            helper.setTraceId(traceId);
            return helper.process();
        });
    }

    /**
     * 同步发起附件审核
     *
     * @param timeoutSeconds 等待秒数，-1不限
     */
    public static List<BillAuditResult> gptCallSync(String entityNumber, Object billPK, boolean forced, boolean useFgptasUser, int timeoutSeconds)
            throws InterruptedException, ExecutionException, TimeoutException {
        Future<List<BillAuditResult>> future = gptCallAsync(entityNumber, billPK, forced, useFgptasUser);
        // Any negative timeout waits without limit, not only -1. Zero throws TimeoutException
        // unless the task has already finished. After a timeout the task keeps running, because
        // the future is not cancelled here.
        return timeoutSeconds < 0 ? future.get() : future.get(timeoutSeconds, TimeUnit.SECONDS);
    }
}
