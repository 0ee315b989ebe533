/*
 * Carries the outcome of auditing one bill: a success flag, an error code and an exception.
 * toError and isOccupied build failed results. Setting a non-null error forces success to false,
 * while setting a null error leaves the flag unchanged.
 */
package kd.fi.fgptas.business.audit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 单据审核结果：设置错误即视为失败
 */
public class BillAuditResult {

    private boolean success;
    private ErrorCode error;
    /**
     * Marked transient, so Java serialization leaves the exception out.
     */
    private transient Exception exception;

    public static BillAuditResult toError(ErrorCode error) {
        BillAuditResult result = new BillAuditResult();
        result.setError(error);
        return result;
    }

    /**
     * 单据已被其他审核占用
     */
    public static BillAuditResult isOccupied() {
        return toError(new ErrorCode("fgptas.audit.occupied",
                ResManager.loadKDString("单据正在被其他审核处理", "BillAuditResult_0", "fi-fgptas-business")));
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public ErrorCode getError() {
        return error;
    }

    public void setError(ErrorCode error) {
        this.error = error;
        if (error != null) {
            this.success = false;
        }
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
