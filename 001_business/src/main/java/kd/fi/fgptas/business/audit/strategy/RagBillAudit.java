/*
 * Audits a bill through embeddings of the source content instead of image OCR. enhance only asks
 * the context whether embeddings exist, and gptCall hands the whole audit to
 * context.attachmentAudit with the forced flag; each failure is recorded as an error code on
 * result. When the bill audit's runtimestatus is still EMBEDDING_PROCESSING at the end, the
 * context is passed to RagWaiting.
 */
package kd.fi.fgptas.business.audit.strategy;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fgptas.business.audit.FGPTASAuditStatus;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;
import kd.fi.fgptas.business.audit.schedule.RagWaiting;

/**
 * RAG审核
 */
public class RagBillAudit extends AbsBillAudit {
	private static final Log log = LogFactory.getLog(RagBillAudit.class);

	public RagBillAudit() {
		super.type = BillAuditFactory.LONG_TEXT;
	}

	/**
	 * RAG审核之前检测源单据向量是否生成，没生成则记录错误
	 */
	@Override
	protected void enhance(List<Map<String, Object>> attachInfos) {
		boolean embedding = context.embedding();
		if (!embedding) {
			result.setError(AuditErrorCode.EMBEDDING_NOT_OK);
		}
	}

	@Override
	protected void gptCall() {
		boolean b = context.attachmentAudit(context.isForced());
		if (!b) {
			result.setError(AuditErrorCode.RAG_CALL_NOT_OK);
		}
	}

	/**
	 * 向量仍在生成中时，转入内部等待调度
	 */
	@Override
	protected void beforeFinally() {
		// The bill audit is read from the context; a null one skips the hand-off.
		DynamicObject billAudit = context.getBillAudit();
		if (billAudit != null && FGPTASAuditStatus.EMBEDDING_PROCESSING.getKey()
				.equals(billAudit.getString("runtimestatus"))) {
			log.info(context.getBillPK() + ": rag embedding is not ready and turn to inner waiting schedule.");
			RagWaiting.execute(context);
		}
	}
}
