package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in for the host's tree node click.
 */
public class TreeNodeEvent extends EventObject {
    private final Object nodeId;

    public TreeNodeEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
