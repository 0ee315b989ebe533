package kd.fi.fgptas.service;

/**
 * 单据附件审核服务
 */
public interface IBillAuditService {

    /**
     * 发起单据附件审核
     *
     * @param entityNumber 单据实体
     * @param entityId     单据主键
     * @param forced       即使审核成功也进行GPT总结
     * @return 是否已发起
     */
    boolean gptAudit(String entityNumber, Object entityId, boolean forced);
}
