/*
 * Opens the sbs_scmcsysparameter form on seeded clouds, apps and parameter-console rows, then
 * checks the app tree it draws and the node it focuses. The focused app comes from the switchToApp
 * parameter, otherwise from the user's saved last_selected_param setting. When the chosen value
 * names nothing in the tree, the first app is used and a stale saved setting is rewritten. The
 * last test adds a public cloud and a console row for another cloud's app; there both clouds show
 * as bare nodes and nothing is focused.
 */
package kd.scmc.sbs.formlugin.base;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.HostRunner;

class ScmcSysParameterFormPluginTest {
    /**
     * Cloud id shared by the cloud row, its apps, the console rows and the expected tree.
     */
    private static final String SCMC = "/I7NEN/7XUFC";
    /** Clouds SCMC and FI; inventory and sales have enabled parameters, purchase only a disabled one, ledger none. */
    private static final String DATA = "{'data':{'bos_devportal_bizcloud':[{'id':'" + SCMC + "','number':'SCMC','name':'供应链云','seq':1},"
            + "{'id':'/C2','number':'FI','name':'财务云','seq':2}],"
            + "'bos_devportal_bizapp':[{'id':'A1','number':'im','name':'库存管理','bizcloud':'" + SCMC + "','deploystatus':'2'},"
            + "{'id':'A2','number':'sm','name':'销售管理','bizcloud':'" + SCMC + "','deploystatus':'2'},"
            + "{'id':'A3','number':'pm','name':'采购管理','bizcloud':'" + SCMC + "','deploystatus':'2'},"
            + "{'id':'B1','number':'gl','name':'总账','bizcloud':'/C2','deploystatus':'2'}],"
            + "'t_bas_sysparaconsole':[{'fid':1,'fcloudid':'" + SCMC + "','fappid':'A1','fenabled':'1'},"
            + "{'fid':2,'fcloudid':'" + SCMC + "','fappid':'A2','fenabled':'1'},{'fid':3,'fcloudid':'" + SCMC + "','fappid':'A3','fenabled':'0'}]";
    /**
     * A user-setting row whose selectedNodeId is filled in by String.format. It is appended after
     * DATA inside the data object, which is why it opens with a comma.
     */
    private static final String SAVED = ",'t_bas_usersetting':[{'fuserid':1,'fkey':'last_selected_param','fsetting':'{\"selectedNodeId\":\"%s\"}'}]";
    /**
     * Expected tree: the root, then the SCMC cloud with its two enabled apps; purchase (disabled
     * row) and ledger (no row) are absent.
     */
    private static final String TREE = "tree apptreeviewap node /biz  [" + SCMC + " 供应链云 [A1 库存管理, A2 销售管理]]\n";

    @Test
    void openingSelectsTheAskedAppElseTheLastSelected() {
        // switchToApp is given as the app number sm and must resolve to id A2.
        String asked = HostRunner.run(DATA + "},'steps':[{'open':'sbs_scmcsysparameter','params':{'switchToApp':'sm'}}]}");
        // Expected order: panels hidden, tab selected and activated, tree drawn, A2 focused, its
        // cloud expanded, and A2 clicked.
        assertTrue(asked.contains("visible false: flexpanelap\nvisible false: splitpanelap\ntab tabgroupap selects tabpageapp\n"
                + "tab tabgroupap activates tabpageapp\n" + TREE + "tree apptreeviewap focuses A2\ntree apptreeviewap expands " + SCMC + "\n"
                + "tree apptreeviewap clicks A2 (parent " + SCMC + ")"), asked);
        // With no switchToApp, the saved A2 is focused.
        String saved = HostRunner.run(DATA + String.format(SAVED, "A2") + "},'steps':[{'open':'sbs_scmcsysparameter'}]}");
        assertTrue(saved.contains(TREE + "tree apptreeviewap focuses A2\n"), saved);
    }

    @Test
    void aStaleSavedAppOrAnUnknownAskedAppGivesTheFirstApp() {
        String stale = HostRunner.run(DATA + String.format(SAVED, "X9") + "},'steps':[{'open':'sbs_scmcsysparameter'},"
                + "{'show':'t_bas_usersetting','fields':'fuserid,fkey,fsetting'}]}");
        // The saved X9 is not in the tree, so the first app A1 is focused.
        assertTrue(stale.contains(TREE + "tree apptreeviewap focuses A1\n"), stale);
        // The setting is rewritten with A1 and paramType app; the check accepts either key order.
        assertTrue(stale.contains("{fuserid=1, fkey=last_selected_param, fsetting={\"selectedNodeId\":\"A1\",\"paramType\":\"app\"}}")
                || stale.contains("{fuserid=1, fkey=last_selected_param, fsetting={\"paramType\":\"app\",\"selectedNodeId\":\"A1\"}}"), stale);
        // The unknown asked app zz overrides the saved A2, yet still falls back to A1.
        String unknown = HostRunner.run(DATA + String.format(SAVED, "A2") + "},'steps':[{'open':'sbs_scmcsysparameter','params':{'switchToApp':'zz'}}]}");
        assertTrue(unknown.contains(TREE + "tree apptreeviewap focuses A1\n"), unknown);
    }

    @Test
    void publicParametersAndCloudsWithParametersOfTheirOwnStayWithoutApps() {
        // Adds a public_parameter cloud ahead of the others and an enabled console row for ledger
        // app B1 under cloud /C2.
        String out = HostRunner.run(DATA.replace("'bos_devportal_bizcloud':[", "'bos_devportal_bizcloud':[{'id':'public_parameter','number':'PUB','name':'公共参数','seq':0},")
                .replace("'t_bas_sysparaconsole':[", "'t_bas_sysparaconsole':[{'fid':4,'fcloudid':'/C2','fappid':'B1','fenabled':'1'},")
                + "},'steps':[{'open':'sbs_scmcsysparameter'}]}");
        // The public cloud comes first and /C2 shows with no B1 beneath it; the right panel is
        // hidden.
        assertTrue(out.contains("tree apptreeviewap node /biz  [public_parameter 公共参数, " + SCMC + " 供应链云 [A1 库存管理, A2 销售管理], /C2 财务云]\n"
                + "visible false: apprightpanel\n"), out);
        assertTrue(!out.contains("focuses"), out);
    }
}
