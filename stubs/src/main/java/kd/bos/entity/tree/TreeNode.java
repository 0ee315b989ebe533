package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's tree node (JSON bean).
 */
public class TreeNode {
    private String id;
    private String parentid;
    private String text;
    private String longText;
    private List<TreeNode> children = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** The text with the texts of its parents, as built; the text when none was built. */
    public String getLongText() {
        return longText == null ? text : longText;
    }

    public void setLongText(String longText) {
        this.longText = longText;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChildren(List<TreeNode> nodes) {
        children.addAll(nodes);
    }

    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /** The node with that id in this node or its children, down to the given depth. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId.equals(id)) {
            return this;
        }
        for (int i = 0; depth > 0 && i < children.size(); i++) {
            TreeNode found = children.get(i).getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void deleteChildNode(String nodeId) {
        children.removeIf(child -> nodeId.equals(child.getId()));
    }
}
