// Stand-in of the kd.bos platform: builds the field tree of an entity type from its properties.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {

    /**
     * Root (the entity) with a "billhead" node for the header fields and a node per entry, a
     * sub-entry's node inside its entry's node; nodes of entities left without fields are left out.
     * Field ids are the field keys, prefixed with "entryKey." when the option asks for it. Base-data
     * fields are not expanded into the referenced entity's fields (the callers turn that off).
     */
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode(null, type.getName(), type.getDisplayName());
        TreeNode head = node(type, "billhead", type.getDisplayName(), root.getId(), option, null);
        if (head.getChildren() != null) {
            root.addChild(head);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                addEntry(root, (EntryProp) p, option);
            }
        }
        return root;
    }

    private static void addEntry(TreeNode parent, EntryProp entry, PropTreeBuildOption option) {
        TreeNode node = node(entry.getDynamicCollectionItemPropertyType(), entry.getName(), entry.getDisplayName(),
                parent.getId(), option, entry.getName());
        if (node.getChildren() != null) {
            parent.addChild(node);
        }
    }

    private static TreeNode node(DynamicObjectType type, String id, String text, String parentId,
            PropTreeBuildOption option, String entryKey) {
        TreeNode node = new TreeNode(parentId, id, text);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                if (entryKey != null) {
                    addEntry(node, (EntryProp) p, option);
                }
            } else if (p != type.getPrimaryKey()) {
                String key = entryKey != null && option.isIncludeEntryEntityAsKeyPrefix() ? entryKey + "." + p.getName() : p.getName();
                node.addChild(new TreeNode(id, key, p.getDisplayName()));
            }
        }
        return node;
    }
}
