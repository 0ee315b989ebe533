package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

/**
 * Stand-in for the host's field tree builder: a root node holding the "billhead" node with the head's
 * plain fields (id: field name, text: display name, or "display name(key)" when out text with key).
 * Only the bill head is built, without the fields of referenced objects (the options the project sets).
 */
public class FormTreeBuilder {
    public static TreeNode buildDynamicPropertyTree(MainEntityType entityType, EntityFieldTreeBuildOption option) {
        TreeNode root = new TreeNode();
        root.setId(entityType.getName());
        root.setText(entityType.getName());
        TreeNode billHead = new TreeNode();
        billHead.setId("billhead");
        billHead.setParentid(root.getId());
        billHead.setText("单据头");
        for (IDataEntityProperty property : entityType.getProperties()) {
            DynamicProperty field = (DynamicProperty) property;
            if (field.getItemType() != null) {
                continue;
            }
            TreeNode node = new TreeNode();
            node.setId(field.getName());
            node.setParentid(billHead.getId());
            String text = field.getDisplayName().getLocaleValue();
            node.setText(option.isOutTextWithKey() ? text + "(" + field.getName() + ")" : text);
            billHead.getChildren().add(node);
        }
        root.getChildren().add(billHead);
        return root;
    }
}
