package kd.bos.form.control.events;

/**
 * Stand-in for the host's tree node listener.
 */
public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent evt);
}
