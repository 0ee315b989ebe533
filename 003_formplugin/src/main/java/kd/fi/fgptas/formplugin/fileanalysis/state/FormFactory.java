/*
 * Chooses which form shows a bill audit. It returns the result form when either the runtime (RAG)
 * status or the OCR status decodes to SUCCESS. Otherwise it returns the waiting form, which is
 * also used for a null audit.
 */
package kd.fi.fgptas.formplugin.fileanalysis.state;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fgptas.business.audit.FGPTASAuditStatus;
import kd.fi.fgptas.business.audit.OcrStatus;

/**
 * 按单据审核状态决定展示的页面
 */
public class FormFactory {

    public static final String AUDIT_SHOW = "fgptas_audit_show";
    public static final String NO_AUDIT_SHOW = "fgptas_no_audit_show";

    /**
     * @param billAudit 单据审核
     * @return 附件审核(RAG)或图片识别(OCR)成功时展示审核结果，否则展示等待页面
     */
    public static String getTarget(DynamicObject billAudit) {
        if (billAudit != null && (FGPTASAuditStatus.SUCCESS == FGPTASAuditStatus.keyOf(billAudit.getString("runtimestatus"))
                || OcrStatus.SUCCESS == OcrStatus.keyOf(billAudit.getString("ocr_status")))) {
            return AUDIT_SHOW;
        }
        return NO_AUDIT_SHOW;
    }
}
