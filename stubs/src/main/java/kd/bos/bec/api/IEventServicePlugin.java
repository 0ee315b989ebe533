package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

/**
 * Stand-in for the host's contract of a business-event service.
 */
public interface IEventServicePlugin {
    Object handleEvent(KDBizEvent evt);
}
