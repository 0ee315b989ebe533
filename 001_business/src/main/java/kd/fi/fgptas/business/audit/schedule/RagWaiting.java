/*
 * Waits for a bill audit's knowledge repository to finish embedding before its audit runs. execute
 * copies the audit settings and the caller's request context into a new instance, then schedules
 * it after a configured delay. The shared scheduler thread only hands the instance to a two-thread
 * pool, which calls run. run reads the repository status, then either processes the audit, saves a
 * processing status and reschedules with a higher count, or saves an error status.
 */
package kd.fi.fgptas.business.audit.schedule;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.fgptas.business.audit.FGPTASAuditHelper;
import kd.fi.fgptas.business.audit.FGPTASAuditStatus;
import kd.fi.fgptas.business.audit.GaiRepoStatus;
import kd.fi.fgptas.business.audit.helper.RequestContextHelper;
import kd.fi.fgptas.business.audit.helper.RetryOrmHelper;

/**
 * Rag已知情况下的Embedding专用阻塞器
 */
public class RagWaiting implements Runnable {

	/**
	 * Numbers the scheduler's threads; with a single-thread executor this normally stays at 1.
	 */
	private static final AtomicLong AL = new AtomicLong(0);
	private static final Log log = LogFactory.getLog(RagWaiting.class);
	/**
	 * Shared by every instance, so all pending waits queue on this one timer thread.
	 */
	private static final ScheduledExecutorService ses =
			Executors.newSingleThreadScheduledExecutor(r ->
					new Thread(r, "Execute_RagWaiting-" + AL.incrementAndGet()));
	private static final ThreadPool POOL = ThreadPools.newFixedThreadPool("RagWaiting", 2);
	private RequestContext requestContext;
	private String entityNumber;
	private Object billPK;
	private boolean useFGPTASUser;
	private boolean forced;
	/**
	 * Attempt number starting at 0; run stops once it reaches 3, so the repository is queried at
	 * most three times per chain.
	 */
	private int count;

	public void setRequestContext(RequestContext requestContext) {
		this.requestContext = requestContext;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public void setBillPK(Object billPK) {
		this.billPK = billPK;
	}

	public void setUseFGPTASUser(boolean useFGPTASUser) {
		this.useFGPTASUser = useFGPTASUser;
	}

	public void setForced(boolean forced) {
		this.forced = forced;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public void run() {
		try {
			log.info(billPK + ":try rag waiting process:" + count);
			// run executes on a pool thread, so the context captured in execute is applied here
			// before any data access.
			if (requestContext != null)
				RequestContextHelper.copy(requestContext, "");
			//The maximum count for pseudo waiting is 3 times.
			if (count >= 3) {
				log.info("[count = 3]stop the waiting");
				return;
			}
			FGPTASAuditHelper context = new FGPTASAuditHelper(entityNumber, useFGPTASUser);
			context.setBillPK(billPK);
			context.setForced(forced);

			QFilter[] qFilters = new QFilter[]{new QFilter("id", "=", context.getBillAuditPk())};
			DynamicObject obj = BusinessDataServiceHelper.loadSingle("fgptas_billaudit",
					"gairepo.id,runtimestatus", qFilters);
			long repoId = obj.getLong("gairepo.id");
			FGPTASAuditStatus status = FGPTASAuditStatus.keyOf(obj.getString("runtimestatus"));
			// Without a linked repository or a recognised runtime status there is nothing to wait
			// for, and returning here ends the chain without rescheduling.
			if (repoId == 0 || status == null)
				return;

			GaiRepoStatus repoStatus = GaiRepoStatus.keyOf((context.queryRepoInfo(repoId,
					data -> data.get("status"))) + "");
			log.info("current repo status:" + repoStatus.name()
					+ ", current runtime status:" + FGPTASAuditStatus.keyOf(obj.getString("runtimestatus")));
			if (repoStatus == GaiRepoStatus.SUCCESS) {
				context.process();
			} else if (repoStatus == GaiRepoStatus.RUNNING) {
				// The status is saved only when it changes, so repeated polls while running do not
				// rewrite the record.
				if (status != FGPTASAuditStatus.EMBEDDING_PROCESSING) {
					obj.set("runtimestatus", FGPTASAuditStatus.EMBEDDING_PROCESSING.getKey());
					FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{obj});
				}
				//schedule the next waiting attempt after the configured timeout.
				execute(context, count + 1);
			} else {// failure or unknown status, processed as an error
				// The error is recorded only once; a record already marked as an embedding error
				// is left as is.
				if (status != FGPTASAuditStatus.EMBEDDING_ERROR) {
					obj.set("runtimestatus", FGPTASAuditStatus.EMBEDDING_ERROR.getKey());
					FGPTASAuditHelper.saveRequiresNew(new DynamicObject[]{obj});
					// Reloads the record with the bill number and OCR fields before handing it to
					// the retry save.
					obj = BusinessDataServiceHelper.loadSingle("fgptas_billaudit",
							"billno,runtimestatus,ocr_status,ocr_error",
							qFilters);
					RetryOrmHelper.save(obj);
				}
			}
		} catch (Exception e) {
			log.error(e);
		}
	}

	public static void execute(FGPTASAuditHelper context) {
		execute(context, 0);
	}

	public static void execute(FGPTASAuditHelper context, int count) {
		RagWaiting ragWaiting = new RagWaiting();
		ragWaiting.entityNumber = context.getEntityNumber();
		ragWaiting.billPK = context.getBillPK();
		ragWaiting.useFGPTASUser = context.isUseFgptasUser();
		ragWaiting.forced = context.isForced();
		ragWaiting.count = count;
		// The copy is taken now, on the calling thread, because run later executes on a different
		// thread.
		ragWaiting.requestContext = RequestContext.copy(RequestContext.get());

		DynamicObject config = context.getAuditConfig().getDataEntity();
		int timeout = config.getInt("embbeding_timeout");
		// A missing or non-positive setting falls back to 5000 ms; for example, 0 becomes a
		// five-second delay.
		timeout = timeout <= 0 ? 5000 : timeout;
		// The timer thread only submits the task, so a long process() call runs on the pool and
		// cannot delay other scheduled waits.
		ses.schedule(() -> POOL.execute(ragWaiting), timeout, TimeUnit.MILLISECONDS);
	}
}
