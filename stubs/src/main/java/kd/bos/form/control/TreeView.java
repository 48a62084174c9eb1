package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.mvc.form.FormView;

/** Stand-in for the platform's tree view: the nodes added, the focused and expanded node and the clicks are recorded. */
public class TreeView extends Control {

    public void addNode(TreeNode node) {
        FormView.record(getView(), "tree " + getKey() + " node " + node.getId() + " " + node.getText() + children(node));
    }

    /** The node's children as the tree shows them: " [id text [grandchildren], ...]", or nothing. */
    private static String children(TreeNode node) {
        if (node.getChildren() == null || node.getChildren().isEmpty()) {
            return "";
        }
        List<String> shown = new ArrayList<>();
        for (TreeNode child : node.getChildren()) {
            shown.add(child.getId() + " " + child.getText() + children(child));
        }
        return " " + shown;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        // the listener type has no event method here (the module's listener defines none): nothing is raised to it
    }

    public void expand(Object nodeId) {
        FormView.record(getView(), "tree " + getKey() + " expands " + nodeId);
    }

    public void focusNode(TreeNode node) {
        FormView.record(getView(), "tree " + getKey() + " focuses " + (node == null ? null : node.getId()));
    }

    public void treeNodeClick(String parentId, String nodeId) {
        FormView.record(getView(), "tree " + getKey() + " clicks " + nodeId + " (parent " + parentId + ")");
    }
}
