package kd.bos.metadata.treebuilder;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

/**
 * Stand-in for the platform's property tree builder: an entity's fields as a tree for a field
 * picker. The root's id is the entity number; its children are the node "billhead" with the head
 * fields, then one node per entry (id = entry key) with the entry's fields and sub-entries. A
 * field's node id is its key, its text its display name.
 */
public class FormTreeBuilder {
    public static TreeNode buildDynamicPropertyTree(MainEntityType entityType, PropTreeBuildOption option) {
        String number = entityType.getName();
        TreeNode root = new TreeNode(null, number, text(entityType.getDisplayName(), number));
        root.setIsOpened(true);
        TreeNode head = new TreeNode(number, "billhead", "单据头");
        root.addChild(head);
        Map<String, TreeNode> entryNodes = new LinkedHashMap<>();
        entryNodes.put(number, head);
        if (entityType.getAllEntities() != null) {
            for (Map.Entry<String, EntityType> entry : entityType.getAllEntities().entrySet()) {
                if (entry.getValue() instanceof MainEntityType || number.equals(entry.getKey())) {
                    continue;
                }
                entryNodes.put(entry.getKey(), new TreeNode(null, entry.getKey(),
                        text(entry.getValue().getDisplayName(), entry.getKey())));
            }
            for (Map.Entry<String, EntityType> entry : entityType.getAllEntities().entrySet()) {
                TreeNode entryNode = entryNodes.get(entry.getKey());
                if (entryNode == null || entryNode == head) {
                    continue;
                }
                IDataEntityType parent = entry.getValue().getParent();
                TreeNode parentNode = parent == null || parent instanceof MainEntityType ? root : entryNodes.get(parent.getName());
                if (parentNode == null) {
                    parentNode = root;
                }
                entryNode.setParentid(parentNode.getId());
                parentNode.addChild(entryNode);
            }
        }
        if (entityType.getAllFields() != null) {
            for (IDataEntityProperty field : entityType.getAllFields().values()) {
                IDataEntityType parent = field.getParent();
                TreeNode parentNode = parent == null || parent instanceof MainEntityType ? head : entryNodes.get(parent.getName());
                if (parentNode == null) {
                    parentNode = head;
                }
                parentNode.addChild(new TreeNode(parentNode.getId(), field.getName(), text(field.getDisplayName(), field.getName())));
            }
        }
        return root;
    }

    private static String text(LocaleString name, String key) {
        return name == null || name.getLocaleValue() == null ? key : name.getLocaleValue();
    }
}
