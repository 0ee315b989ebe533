package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * Stand-in for the host's schedule task: the scheduler calls execute with the task's parameters.
 */
public abstract class AbstractTask {
    public abstract void execute(RequestContext context, Map<String, Object> params) throws KDException;
}
