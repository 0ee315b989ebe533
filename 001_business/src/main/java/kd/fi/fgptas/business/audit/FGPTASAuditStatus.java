/*
 * Pairs each audit state with a stored string key and groups states with static predicates; keyOf
 * turns a stored key back into a constant, and its null result for unknown keys feeds
 * isRepairable.
 */
package kd.fi.fgptas.business.audit;

import java.util.Arrays;
import java.util.Optional;

public enum FGPTASAuditStatus {

    NEW("0"),

    EMBEDDING_PROCESSING("1"),

    GPT_AUDIT_PROCESSING("2"),

    SUCCESS("3"),

    NO_ATTACHMENT("4"),

    GPT_ERROR("5"),

    //配置错误
    FGPTAS_CONFIG_ERROR("6"),

    //embedding异常
    EMBEDDING_ERROR("7"),

    PRICACY_ERROR("8"),

    CURR_PRICACY_ERROR("9"),

    ;


    public final String key;

    FGPTASAuditStatus(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public static FGPTASAuditStatus keyOf(String key){
        // Scans every constant in order; an unknown key, or a null key (equals(null) is false),
        // yields null.
        Optional<FGPTASAuditStatus> status =  Arrays.stream(FGPTASAuditStatus.values()).filter(v->v.key.equals(key)).findFirst();
        return status.orElse(null);
    }

    public static boolean isError(FGPTASAuditStatus status){
        // A null status returns false here.
        return EMBEDDING_ERROR == status
                || FGPTAS_CONFIG_ERROR == status
                || PRICACY_ERROR == status
                || CURR_PRICACY_ERROR == status
                || GPT_ERROR == status
                ;
    }

    public static boolean isRunning(FGPTASAuditStatus status){
        return EMBEDDING_PROCESSING == status
                || GPT_AUDIT_PROCESSING == status
                ;
    }

    public static boolean isRepairable(FGPTASAuditStatus status){
        // Null counts as repairable, so an unrecognised key from keyOf is treated like NEW or an
        // error state.
        return isError(status) || NEW == status || null == status;
    }

    public static boolean isFinished(FGPTASAuditStatus status){
        return SUCCESS == status || NO_ATTACHMENT == status;
    }

}
