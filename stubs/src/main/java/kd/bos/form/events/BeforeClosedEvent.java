package kd.bos.form.events;

import java.util.EventObject;

/**
 * Stand-in for the host's event before a form closes.
 */
public class BeforeClosedEvent extends EventObject {
    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
