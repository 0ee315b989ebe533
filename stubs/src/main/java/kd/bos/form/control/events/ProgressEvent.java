package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in for the host's progress bar tick.
 */
public class ProgressEvent extends EventObject {
    public ProgressEvent(Object source) {
        super(source);
    }
}
