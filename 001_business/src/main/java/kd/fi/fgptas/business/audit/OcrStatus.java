/*
 * Lists the OCR states stored as one-letter keys in ocr_status, with a lookup by key and two
 * checks that combine a state with an error message. A message containing the NO_ATTACHMENT code
 * counts as finished and is never repairable.
 */
package kd.fi.fgptas.business.audit;

import java.util.Arrays;
import java.util.Optional;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.fgptas.business.audit.error.AuditErrorCode;

public enum OcrStatus {

    NEW("A"), RUNNING("B"), SUCCESS("C"), FAIL("D")

    ;

    OcrStatus(String key) {
        this.key = key;
    }

    String key;

    /**
     * Returns null for a null or unknown key, since no constant's key equals it.
     */
    public static OcrStatus keyOf(String key){
        Optional<OcrStatus> exist = Arrays.stream(OcrStatus.values()).filter(s -> s.key.equals(key)).findFirst();
        return exist.orElse(null);
    }

    public String getKey() {
        return key;
    }

    public static boolean isRepairable(OcrStatus status,String errorMsg){
        boolean noAtt = false;
        if(StringUtils.isNotBlank(errorMsg)){
            noAtt = errorMsg.contains(AuditErrorCode.NO_ATTACHMENT.getCode());
        }
        // Repairable only on FAIL without the no-attachment code; a blank message counts as not
        // having it.
        return status == OcrStatus.FAIL && !noAtt;
    }

    /**
     * 是否完成，成功或没附件均视为结束
     */
    public static boolean isFinished(OcrStatus status,String errorMsg){
        boolean noAtt = false;
        if(StringUtils.isNotBlank(errorMsg)){
            noAtt = errorMsg.contains(AuditErrorCode.NO_ATTACHMENT.getCode());
        }
        // The no-attachment code alone counts as finished, whatever the status.
        return status == OcrStatus.SUCCESS || noAtt;
    }


}
