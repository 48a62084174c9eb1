package kd.bos.svc.util;

import java.util.List;
import kd.bos.entity.tree.TreeNode;

/** Stand-in for the platform type of this name: only the members this module calls. */
public class TreeNodeFilter {
    public TreeNodeFilter() {
    }
    public List<TreeNode> filterAppTreeNode(List<TreeNode> p0) {
        return null;
    }
    public List<TreeNode> filterCloudTreeNode(List<TreeNode> p0) {
        return null;
    }
}
