/*
 * Shared error codes for attachment-audit failures. Each pairs a fixed code with a localized
 * message, and that message is loaded once when the class initializes.
 */
package kd.fi.fgptas.business.audit.error;

import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 附件审核错误码
 */
public class AuditErrorCode {

    private static final String RESOURCE = "fi-fgptas-business";

    public static final ErrorCode NO_ATTACHMENT = new ErrorCode("fgptas.audit.no_attachment",
            ResManager.loadKDString("没有可分析的附件", "AuditErrorCode_0", RESOURCE));

    public static final ErrorCode EMBEDDING_NOT_OK = new ErrorCode("fgptas.audit.embedding_not_ok",
            ResManager.loadKDString("附件向量化未完成", "AuditErrorCode_1", RESOURCE));

    public static final ErrorCode RAG_CALL_NOT_OK = new ErrorCode("fgptas.audit.rag_call_not_ok",
            ResManager.loadKDString("附件GPT总结失败", "AuditErrorCode_2", RESOURCE));

    public static final ErrorCode NO_OCR_PROMPT = new ErrorCode("fgptas.audit.no_ocr_prompt",
            ResManager.loadKDString("审核要素配置未设置图片提示词", "AuditErrorCode_3", RESOURCE));

    /**
     * 未预期异常，按异常信息构造错误码
     */
    public static final Function<String, ErrorCode> UNEXPECTED_ERROR_BUILDER =
            message -> new ErrorCode("fgptas.audit.unexpected_error", message);
}
