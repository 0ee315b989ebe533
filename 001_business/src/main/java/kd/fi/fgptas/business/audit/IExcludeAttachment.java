package kd.fi.fgptas.business.audit;

import java.util.Map;

/**
 * 附件排除规则
 */
public interface IExcludeAttachment {

    /**
     * @param attachInfo 附件信息
     * @return 是否排除该附件
     */
    boolean exclude(Map<String, Object> attachInfo);
}
