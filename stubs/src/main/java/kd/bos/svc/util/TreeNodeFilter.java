package kd.bos.svc.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the platform's cloud/application tree filter: keeps the nodes of the clouds and
 * applications that are shown to users (stored with visible set), in their order.
 */
public class TreeNodeFilter {
    public TreeNodeFilter() {
    }

    public List<TreeNode> filterAppTreeNode(List<TreeNode> appNodes) {
        return visible("bos_devportal_bizapp", appNodes);
    }

    public List<TreeNode> filterCloudTreeNode(List<TreeNode> cloudNodes) {
        return visible("bos_devportal_bizcloud", cloudNodes);
    }

    private static List<TreeNode> visible(String entity, List<TreeNode> nodes) {
        List<TreeNode> kept = new ArrayList<>();
        if (nodes == null) {
            return kept;
        }
        Set<String> shown = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter("visible", "=", true).toArray())) {
            shown.add(row.getString("id"));
        }
        for (TreeNode node : nodes) {
            if (shown.contains(node.getId())) {
                kept.add(node);
            }
        }
        return kept;
    }
}
