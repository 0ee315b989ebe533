package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;

/**
 * Stand-in for the host's request context: the current user, tenant session and trace id of a thread.
 * A thread without one gets a copy of the context the host started with ({@link #setDefault}).
 */
public class RequestContext implements Serializable {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private static volatile RequestContext defaultContext = new RequestContext();

    private String userId = "0";
    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private String globalSessionId = UUID.randomUUID().toString();

    public static RequestContext get() {
        RequestContext context = CURRENT.get();
        if (context == null) {
            context = copy(defaultContext);
            CURRENT.set(context);
        }
        return context;
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public static RequestContext copy(RequestContext source) {
        RequestContext context = new RequestContext();
        context.userId = source.userId;
        context.traceId = source.traceId;
        context.globalSessionId = source.globalSessionId;
        return context;
    }

    /** The host's start: the context every new thread begins with. */
    public static void setDefault(RequestContext context) {
        defaultContext = context;
        CURRENT.set(copy(context));
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }
}
