package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the platform's business-application service: applications and the tree of clouds
 * and applications, read from the stored bos_devportal_bizcloud and bos_devportal_bizapp objects.
 */
public class BizAppServiceHelp {
    /** The id of the application with that number, or null. */
    public static String getAppIdByAppNumber(String appNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter("number", "=", appNumber).toArray());
        return app == null ? null : app.getString("id");
    }

    /**
     * The tree of clouds (children of a root with empty id), each with the list of its
     * applications when the level is "app", in seq then number order. The first three arguments and the flags are not
     * used by the stand-in: it always gives every stored cloud and application.
     */
    public static Object getSubsysTree(Object p0, Object p1, Object p2, String level, boolean p4, boolean p5, boolean p6) {
        TreeNode root = new TreeNode(null, "", "");
        Map<String, TreeNode> clouds = new HashMap<>();
        for (DynamicObject cloud : QueryServiceHelper.query("bos_devportal_bizcloud", "id,name", null, "seq,number")) {
            TreeNode node = new TreeNode(root.getId(), cloud.getString("id"), cloud.getString("name"));
            if ("app".equals(level)) {
                // at the application level every cloud has its list of applications, empty or not
                node.setChildren(new ArrayList<>());
            }
            clouds.put(node.getId(), node);
            root.addChild(node);
        }
        if ("app".equals(level)) {
            List<DynamicObject> apps = QueryServiceHelper.query("bos_devportal_bizapp", "id,name,bizcloud", null, "seq,number");
            for (DynamicObject app : apps) {
                TreeNode cloud = clouds.get(app.getString("bizcloud"));
                if (cloud != null) {
                    cloud.addChild(new TreeNode(cloud.getId(), app.getString("id"), app.getString("name")));
                }
            }
        }
        return root;
    }
}
