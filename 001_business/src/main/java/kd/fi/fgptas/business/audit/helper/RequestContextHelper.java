/*
 * Installs a copy of the given request context as the current thread's context and returns it.
 * When the user id is not blank, the copy runs as that user instead of the source context's user.
 */
package kd.fi.fgptas.business.audit.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 请求上下文帮助类
 */
public class RequestContextHelper {

    /**
     * 当前线程使用上下文的副本运行，指定用户时以该用户身份运行
     *
     * @param context 源上下文
     * @param userId  用户id，为空时沿用源上下文的用户
     * @return 当前线程的上下文
     */
    public static RequestContext copy(RequestContext context, String userId) {
        RequestContext copy = RequestContext.copy(context);
        if (StringUtils.isNotBlank(userId)) {
            copy.setUserId(userId);
        }
        RequestContext.set(copy);
        return copy;
    }
}
