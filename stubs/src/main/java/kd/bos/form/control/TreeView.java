package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

/**
 * Stand-in for the host's tree control: its nodes, multi-select, checked nodes, and the state the
 * client reports (focus node, selected nodes) set by the host ({@link #clickNode}, {@link #selectNodes}).
 */
public class TreeView extends Control {
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final List<TreeNode> roots = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    /** The node state the client reports: nodes as maps of id, text, parentid, isParent. */
    public static class TreeState {
        private Map<String, Object> focusNode;
        private List<Map<String, Object>> selectedNodes = new ArrayList<>();

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public List<Map<String, Object>> getSelectedNodes() {
            return selectedNodes;
        }
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addNode(TreeNode node) {
        roots.add(node);
        List<String> ids = new ArrayList<>();
        for (TreeNode root : roots) {
            collect(root, ids);
        }
        record("nodes", ids);
    }

    private static void collect(TreeNode node, List<String> ids) {
        ids.add(node.getId());
        for (TreeNode child : node.getChildren()) {
            collect(child, ids);
        }
    }

    public void setMulti(boolean multi) {
        record("multi", multi);
    }

    public void checkNodes(List<TreeNode> nodes) {
        List<String> ids = new ArrayList<>();
        treeState.selectedNodes = new ArrayList<>();
        for (TreeNode node : nodes) {
            if (node != null) {
                ids.add(node.getId());
                treeState.selectedNodes.add(toMap(node));
            }
        }
        record("checked", ids);
    }

    /** Host side: the user clicks a node. */
    public void clickNode(String nodeId) {
        treeState.focusNode = toMap(find(nodeId));
        for (TreeNodeClickListener listener : new ArrayList<>(listeners)) {
            listener.treeNodeClick(new TreeNodeEvent(this, nodeId));
        }
    }

    /** Host side: the user selects (checks) nodes. */
    public void selectNodes(List<String> nodeIds) {
        treeState.selectedNodes = new ArrayList<>();
        for (String nodeId : nodeIds) {
            treeState.selectedNodes.add(toMap(find(nodeId)));
        }
    }

    private TreeNode find(String nodeId) {
        for (TreeNode root : roots) {
            TreeNode node = root.getTreeNode(nodeId);
            if (node != null) {
                return node;
            }
        }
        throw new IllegalArgumentException("no tree node " + nodeId);
    }

    private static Map<String, Object> toMap(TreeNode node) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", node.getId());
        map.put("text", node.getText());
        map.put("parentid", node.getParentid());
        map.put("isParent", !node.getChildren().isEmpty());
        return map;
    }
}
