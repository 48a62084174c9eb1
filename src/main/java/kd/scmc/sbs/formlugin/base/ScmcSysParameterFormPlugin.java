/*
 * Form plugin that fills a tree of clouds and their apps for the system parameter console and
 * opens one app on load. afterBindData hides two panels, activates the app tab, builds and adds
 * the tree, registers itself as the click listener and then clicks a start app under the first
 * cloud. The tree comes from the subsystem tree filtered by TreeNodeFilter and is then pruned
 * against the enabled rows of t_bas_sysparaconsole and the deployed bizapp records. Choosing the
 * start node reads and may rewrite the user's last_selected_param setting, and it consumes the
 * switchToApp custom parameter.
 */
package kd.scmc.sbs.formlugin.base;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.dataentity.SingleORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.svc.util.TreeNodeFilter;
import kd.bos.util.CollectionUtils;

public class ScmcSysParameterFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    public static final Log log = LogFactory.getLog(ScmcSysParameterFormPlugin.class);
    private static final String FLEXPANELAP = "flexpanelap";
    private static final String SPLITPANELAP = "splitpanelap";
    private static final String TABGROUPAP = "tabgroupap";
    private static final String TABPAGEAPP = "tabpageapp";
    private static final String APPTREEVIEWAP = "apptreeviewap";
    private static final String APPRIGHTPANEL = "apprightpanel";
    /**
     * User setting key whose JSON value carries paramType and selectedNodeId, the last app chosen
     * by the current user.
     */
    private static final String LAST_SELECTED_PARAM = "last_selected_param";
    private static final String SWITCHTOAPP = "switchToApp";
    private static final String SELECTEDNODEID = "selectedNodeId";
    private static final String PARAMTYPE = "paramType";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Hides the two panels and opens the app tab before the tree is filled.
        getView().setVisible(Boolean.FALSE, FLEXPANELAP);
        getView().setVisible(Boolean.FALSE, SPLITPANELAP);
        Tab tab = getView().getControl(TABGROUPAP);
        tab.selectTab(TABPAGEAPP);
        tab.activeTab(TABPAGEAPP);

        TreeNode treeNode = buildRootNode();
        TreeView tree = getControl(APPTREEVIEWAP);
        tree.addNode(treeNode);
        tree.addTreeNodeClickListener(this);
        // Only the apps under the first cloud of the filtered tree are candidates for the start
        // node.
        clickFirstCloudNode(treeNode.getChildren().get(0), tree);
    }

    /**
     * The start app is chosen in three steps, each able to replace the last: the cloud's first
     * app, then the user's saved app if it is still under this cloud, then the switchToApp
     * parameter. With no apps the right panel is hidden and nothing is clicked.
     */
    private void clickFirstCloudNode(TreeNode root, TreeView tree) {
        List<TreeNode> appNodes = root.getChildren();
        if (CollectionUtils.isEmpty(appNodes)) {
            getView().setVisible(Boolean.FALSE, APPRIGHTPANEL);
        } else {
            TreeNode firstNode = appNodes.get(0);
            firstNode = getUserSelectedNode(root, firstNode);
            firstNode = getCustomInitApp(root, firstNode);
            tree.focusNode(firstNode);
            tree.expand(firstNode.getParentid());
            tree.treeNodeClick(root.getId(), firstNode.getId());
        }
    }

    /**
     * Returns the saved node only when its id is a direct child of root. A saved id that is
     * absent, for example an app since filtered out, is cleared and replaced by {paramType: app,
     * selectedNodeId: first node's id}, and the first node is returned; with no saved setting
     * nothing is written.
     */
    private TreeNode getUserSelectedNode(TreeNode root, TreeNode srcFirstNode) {
        TreeNode firstNode = srcFirstNode;
        List<TreeNode> treeNodes = root.getChildren();
        if (treeNodes != null && treeNodes.size() > 0) {
            Map<String, TreeNode> nodeIds = new HashMap<>(treeNodes.size());
            for (TreeNode node : treeNodes) {
                nodeIds.put(node.getId(), node);
            }
            String setting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(),
                    LAST_SELECTED_PARAM);
            if (!StringUtils.isEmpty(setting)) {
                Map<String, String> map = JSONObject.parseObject(setting, Map.class);
                String nodeId = map.get(SELECTEDNODEID);
                if (nodeIds.containsKey(nodeId)) {
                    firstNode = nodeIds.get(nodeId);
                } else {
                    UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(), LAST_SELECTED_PARAM);
                    Map<String, String> newMap = new HashMap<>(2);
                    newMap.put(PARAMTYPE, "app");
                    newMap.put(SELECTEDNODEID, srcFirstNode.getId());
                    UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), LAST_SELECTED_PARAM,
                            SerializationUtils.toJsonString(newMap));
                }
            }
        }
        return firstNode;
    }

    /**
     * switchToApp, an app number in the form's custom parameters, overrides the earlier choice. If
     * it can't be mapped to a node, or the lookup throws, the cloud's first app is used and the
     * user's saved app is discarded. The parameter is removed afterwards, so a later call on the
     * same show parameter keeps the normal choice.
     */
    private TreeNode getCustomInitApp(TreeNode root, TreeNode firstNode) {
        Object switchToApp = getView().getFormShowParameter().getCustomParam(SWITCHTOAPP);
        if (StringUtils.isNotBlank(switchToApp)) {
            try {
                String bizAppId = BizAppServiceHelp.getAppIdByAppNumber((String) switchToApp);
                TreeNode appNode = root.getTreeNode(bizAppId);
                if (appNode != null) {
                    firstNode = appNode;
                } else {
                    firstNode = root.getChildren().get(0);
                }
            } catch (Exception e) {
                log.error(e);
                firstNode = root.getChildren().get(0);
            }
            getView().getFormShowParameter().getCustomParams().remove(SWITCHTOAPP);
        }
        return firstNode;

    }

    /**
     * Names the root /biz and keeps it open, then prunes it with two lists from the parameter
     * console table: enabled cloud ids, and enabled app ids narrowed to apps whose bizapp record
     * has deploystatus 2 and the given bizcloud.
     */
    private TreeNode buildRootNode() {
        TreeNode root = getCloudAndAppTree();
        if (root != null) {
            root.setId("/biz");
            root.setParentid("");
            root.setIsOpened(true);
            List<String> clouds = getExistCloudApps(true);
            List<String> apps = getExistCloudApps(false);
            Map<Object, DynamicObject> bizApps = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", new QFilter[]{new QFilter("id", "in", apps).and(new QFilter("deploystatus", "=", "2")).and(new QFilter("bizcloud", "=", "/I7NEN/7XUFC"))});
            Iterator<Map.Entry<Object, DynamicObject>> it = bizApps.entrySet().iterator();
            // Only membership is checked later, so the map's iteration order does not matter.
            List<String> realApps = new ArrayList<String>(10);
            while (it.hasNext()) {
                DynamicObject app = it.next().getValue();
                realApps.add(app.getPkValue().toString());
            }
            filterCloudAndApp(root, clouds, realApps);
        }
        return root;
    }

    private TreeNode getCloudAndAppTree() {
        TreeNode treeRoot = (TreeNode) BizAppServiceHelp.getSubsysTree(null, null, null, "app", true, true, true);
        filterCloudAndAppNodes(treeRoot);
        return treeRoot;
    }

    /**
     * Filters the clouds, then the apps of each remaining cloud, through TreeNodeFilter; clouds
     * without app children are left as they are.
     */
    private void filterCloudAndAppNodes(TreeNode root) {
        List<TreeNode> cloudNodes = root.getChildren();
        TreeNodeFilter treeNodeFilter = new TreeNodeFilter();
        cloudNodes = treeNodeFilter.filterCloudTreeNode(cloudNodes);
        root.setChildren(cloudNodes);
        for (TreeNode cloudNode : cloudNodes) {
            List<TreeNode> appNodes = cloudNode.getChildren();
            if (CollectionUtils.isEmpty(appNodes)) {
                continue;
            }
            appNodes = treeNodeFilter.filterAppTreeNode(appNodes);
            cloudNode.setChildren(appNodes);
        }
    }

    /**
     * Selects distinct FCLOUDID or FAPPID values from rows with FENABLED = '1' and skips blank
     * ones. The column comes from the boolean, never from caller text, so the SQL takes one of two
     * fixed forms.
     */
    private List<String> getExistCloudApps(boolean isCloud) {
        List<String> result = new ArrayList<>();
        String field = "FCLOUDID";
        if (!isCloud) {
            field = "FAPPID";
        }
        String sql = "select distinct " + field + " from t_bas_sysparaconsole where FENABLED ='1'";
        DynamicObjectCollection systems = SingleORM.query(null, sql, null);
        if (systems != null) {
            for (int i = 0; i < systems.size(); i++) {
                String system = systems.get(i).getString(0);
                if (StringUtils.isNotBlank(system)) {
                    result.add(system);
                }
            }
        }
        return result;
    }

    /**
     * The public_parameter cloud, matched ignoring case, is kept whole. Every other cloud loses
     * the apps whose id is not in apps, and is removed when it has none left and its id is not in
     * clouds. Example: a cloud with apps A1 and A2 and apps = [A1] keeps only A1; with apps = []
     * it survives only if it is listed in clouds. Removal goes through the iterators, so the child
     * lists must allow removal.
     */
    private void filterCloudAndApp(TreeNode root, List<String> clouds, List<String> apps) {
        if (root.getChildren() != null) {
            Iterator<TreeNode> cloudit = root.getChildren().iterator();
            while (cloudit.hasNext()) {
                TreeNode cloud = cloudit.next();
                if (cloud.getId().equalsIgnoreCase("public_parameter")) {
                    continue;
                }
                Iterator<TreeNode> appit = cloud.getChildren().iterator();
                while (appit.hasNext()) {
                    TreeNode app = appit.next();
                    if (!apps.contains(app.getId())) {
                        appit.remove();
                    }
                }
                if (cloud.getChildren().isEmpty() && !clouds.contains(cloud.getId())) {
                    cloudit.remove();
                }
            }
        }
    }
}
