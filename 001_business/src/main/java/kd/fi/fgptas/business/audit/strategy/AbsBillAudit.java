/*
 * Runs one attachment type of a bill audit as a fixed pipeline. processBillAudit reads the
 * context's attachment infos for type, then loads the fgptas_billaudit record and calls
 * excludeAttachment, bindAttachment, enhance, afterEnhance and gptCall in that order. Subclasses
 * must supply enhance and gptCall and may override the other hooks, and the steps share data
 * through the fields. setContext must be called before processBillAudit. A step that clears the
 * result's success flag or throws ends the run, and beforeFinally runs afterwards in every case.
 */
package kd.fi.fgptas.business.audit.strategy;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fgptas.business.audit.BillAuditResult;
import kd.fi.fgptas.business.audit.FGPTASAuditHelper;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;

/**
 * 单据审核业务抽象核心类：
 *  1、单据获取
 *  2、附件获取与转换
 *  3、RAG转换与检索
 *  4、OCR识别
 *  5、发送请求数据到agent重构
 */
public abstract class AbsBillAudit {

	protected String type;
	protected FGPTASAuditHelper context;
	/**
	 * Starts out successful; a step marks it unsuccessful to stop the pipeline, and this same
	 * object is returned to the caller.
	 */
	protected final BillAuditResult result = new BillAuditResult();
	protected DynamicObject billAudit;

	public AbsBillAudit() {
		this.result.setSuccess(true);
	}

	public void setContext(FGPTASAuditHelper context) {
		this.context = context;
	}

	public final BillAuditResult processBillAudit() {
		List<Map<String, Object>> attachInfos = context.getAttachInfosByType(type);
		doRunnable(
				new NamedRunnable("loadSingleBillAudit", this::loadSingleBillAudit),
				new NamedRunnable("excludeAttachment", () -> excludeAttachment(attachInfos)),
				new NamedRunnable("bindAttachment", () -> bindAttachment(attachInfos)),
				new NamedRunnable("enhance", () -> enhance(attachInfos)),
				new NamedRunnable("afterEnhance", this::afterEnhance),
				new NamedRunnable("gptCall", this::gptCall)
		);
		return result;
	}

	private void loadSingleBillAudit() {
		this.billAudit = BusinessDataServiceHelper.loadSingle(context.getBillAuditPk(), "fgptas_billaudit");
	}

	protected void excludeAttachment(List<Map<String, Object>> attachInfos) {
	}

	protected void bindAttachment(List<Map<String, Object>> attachInfos) {
	}

	protected abstract void enhance(List<Map<String, Object>> attachInfos);

	protected void afterEnhance() {
	}

	protected abstract void gptCall();

	protected void beforeFailureReturn() {
	}

	private static final Log log = LogFactory.getLog(AbsBillAudit.class);

	/**
	 * name is rebuilt before each step so the log and the error code identify the step that
	 * failed, e.g. RagBillAudit#enhance#bill-1001#audit-2002.
	 */
	private void doRunnable(NamedRunnable... runs) {
		String name = "";
		try {
			for (NamedRunnable run : runs) {
				name = this.getClass().getSimpleName() + "#"
						+ run.name + "#bill-" + context.getBillPK()
						+ "#audit-" + context.getBillAuditPk();
				run.run();
				if (!result.isSuccess()) {
					log.error("fail to " + name);
					beforeFailureReturn();
					return;//always return when result.success == false.
				}
			}
		} catch (Exception ex) {
			log.error("fail to " + name + "\n" + ex);
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			// The error text carries the step name and the full stack trace, and
			// beforeFailureReturn then runs just as on a soft failure.
			ErrorCode errorCode = AuditErrorCode.UNEXPECTED_ERROR_BUILDER.apply(name + ":\n" + sw);
			result.setError(errorCode);
			beforeFailureReturn();
		} finally {
			beforeFinally();
		}
	}

	protected void beforeFinally() {
	}

	/**
	 * Its steps do nothing, and beforeFinally resets the result to success with no error, so a run
	 * of this instance always reports success.
	 */
	public static final AbsBillAudit NullBillAudit = new AbsBillAudit() {

		@Override
		protected void enhance(List<Map<String, Object>> attachInfos) {
		}

		@Override
		protected void gptCall() {
		}

		@Override
		protected void beforeFinally() {
			result.setSuccess(true);
			result.setError(null);
		}
	};

	private static class NamedRunnable {
		String name;
		Runnable runnable;

		public NamedRunnable(String name, Runnable runnable) {
			this.name = name;
			this.runnable = runnable;
		}

		public void run() {
			runnable.run();
		}
	}
}
