/*
 * Chooses the audit strategy for a type code: "1" (long text) gives a new RagBillAudit, "2"
 * (image) a new OcrBillAudit, and any other value, null included, is logged and gets the shared
 * NullBillAudit.
 */
package kd.fi.fgptas.business.audit.strategy;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BillAuditFactory {

	private static final Log log = LogFactory.getLog(BillAuditFactory.class);
	public static final String LONG_TEXT = "1";
	public static final String IMAGE = "2";

	public static AbsBillAudit newBillAudit(String type) {
		if (LONG_TEXT.equals(type))
			return new RagBillAudit();
		if (IMAGE.equals(type))
			return new OcrBillAudit();
		log.error("unsupported file type:" + type);
		return AbsBillAudit.NullBillAudit;
	}
}
