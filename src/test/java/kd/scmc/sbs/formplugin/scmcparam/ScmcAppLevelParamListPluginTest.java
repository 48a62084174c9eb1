/*
 * Enables and disables application-level supply chain parameters, first from the list and then as
 * direct operations. INV0009 must be handled alone and confirmed. KIT0001 and INV0012 ask for
 * confirmation and rerun the operation only on Yes. Validators refuse each parameter whose
 * prerequisite data is missing or whose existing data forbids the change.
 */
package kd.scmc.sbs.formplugin.scmcparam;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.HostRunner;

class ScmcAppLevelParamListPluginTest {
    /**
     * The kitchild sales order entry is the sales data that blocks or questions the kit parameter.
     */
    private static final String PARAMS = "'sbs_scmcapplevelparam':[{'id':1,'number':'INV0009','enable':'0'},{'id':2,'number':'KIT0001','enable':'1'},"
            + "{'id':3,'number':'EXPENSE001','enable':'0'},{'id':2098546048271268864,'number':'INV0012','enable':'0'}],"
            + "'sm_salorder':[{'id':100,'billno':'SO1','billentry':[{'producttype':'kitchild'}]}]";

    @Test
    void enableAndDisableFromTheList() {
        // The script enables 1 and 3 together, then 1 alone and answers Yes, then disables 2, then
        // disables 3, which is already disabled.
        String out = HostRunner.run("{'data':{" + PARAMS + ",'msmod_reserve_record':[{'id':7,'base_qty':0}]},'steps':["
                + "{'open':'sbs_scmcapplevelparam','list':true},"
                + "{'operate':'enable','select':[1,3]},{'operate':'enable','select':[1]},{'confirm':'Yes'},"
                + "{'operate':'disable','select':[2]},{'operate':'disable','select':[3]},"
                + "{'show':'sbs_scmcapplevelparam','fields':'number,enable'}]}");
        // A selection that includes INV0009 is refused whole, so EXPENSE001 stays at 0 as well.
        assertTrue(out.contains("message: 参数【INV0009】的启用/禁用需要单独进行确认，请单条操作。\noperation enable cancelled"), out);
        // The first operation is cancelled while the question is shown, and the Yes answer runs it
        // again to success.
        assertTrue(out.contains("confirm [YesNo]: INV0009：1、中途启用需要升级历史库存并释放所有预留记录；2、启用后将不允许禁用。确认启用？\n"
                + "operation enable cancelled\n> {\"confirm\":\"Yes\"}\nanswers Yes\noperation enable: success"), out);
        assertTrue(out.contains("operation disable: failed: KIT0001: 已存在套件销售数据，不允许禁用该参数。"), out);
        // KIT0001 stays at 1 because its disable failed.
        assertTrue(out.contains("{enable=1, number=INV0009}\n{enable=1, number=KIT0001}\n{enable=0, number=EXPENSE001}"), out);
    }

    @Test
    void kitAndInv0012ConfirmsRerunTheOperationOnlyOnYes() {
        // iswriteoffplan is set to '1'; KIT0001 is disabled and then re-enabled with Yes; INV0012
        // is disabled with No and then enabled with Yes.
        String out = HostRunner.run("{'data':{" + PARAMS + ",'im_invdbparam':[{'id':9,'key':'iswriteoffplan','value':'1'}]},'steps':["
                + "{'open':'sbs_scmcapplevelparam','list':true},{'operate':'disable','select':[2]},"
                + "{'operate':'enable','select':[2]},{'confirm':'Yes'},"
                + "{'operate':'disable','select':[2098546048271268864]},{'confirm':'No'},"
                + "{'operate':'enable','select':[2098546048271268864]},{'confirm':'Yes'},"
                + "{'show':'sbs_scmcapplevelparam','fields':'number,enable'}]}");
        assertTrue(out.contains("confirm [YesNo]: 已存在销售业务数据，请确认是否中途开启？ \n #{0} [【社区说明】"), out);
        assertTrue(out.contains("answers Yes\noperation enable: success"), out);
        // After No, no operation line follows, so INV0012 stays disabled until the later enable.
        assertTrue(out.contains("confirm [YesNo]: INV0012：中途启用/禁用需要升级历史库存并释放所有预留记录，确认操作？\r\n\n"
                + "operation disable cancelled\n> {\"confirm\":\"No\"}\nanswers No\n>"), out);
        assertTrue(out.contains("{enable=1, number=KIT0001}\n{enable=0, number=EXPENSE001}\n{enable=1, number=INV0012}"), out);
    }

    @Test
    void validatorsRefuseWhatTheirRulesForbid() {
        // 'op' steps run the operation on the given ids directly, without opening a form.
        String enable = HostRunner.run("{'data':{'sbs_scmcapplevelparam':[{'id':1,'number':'INV0003'},{'id':2,'number':'KIT0001'},"
                + "{'id':3,'number':'INV0010'},{'id':4,'number':'INV0009'},{'id':5,'number':'PHLK001'}],"
                + "'msmod_lotmfunirangeconf':[{'id':1,'uniquerange':0}],'bal_balanceinfo':[{'id':1,'number':'im_inv_periodbalance','updatepolicy':'C'}],"
                + "'msmod_reserve_record':[{'id':7,'base_qty':2}]},'steps':[{'op':'enable','entity':'sbs_scmcapplevelparam','ids':[1,2,3,4,5]}]}");
        // Only id 5, PHLK001, passes. In the data, the lot range is 0, the new write-off platform
        // is not enabled, the period balance update policy is 'C', and a reserve record holds
        // base_qty 2.
        assertTrue(enable.contains("failed: INV0003: 启用批号主档启用失败，请先配置批号唯一值范围。\nKIT0001: 启用套件管理必须先启用新核销平台。\n"
                + "INV0010: 启用失败，请到开发平台将“库存期间余额表”的“更新方式”设置为“部分异步”或者“同步”。\n"
                + "INV0009: INV0009：启用参数需要先解除预留，请到“ 供应链云>业务设置>预留配置>预留记录”下解除预留后重试。 ids=[5]"), enable);
        // An expense bill and a real balance exist, so EXPENSE001 and INV0009 are blocked.
        String disable = HostRunner.run("{'data':{'sbs_scmcapplevelparam':[{'id':11,'number':'EXPENSE001','enable':'1'},"
                + "{'id':12,'number':'INV0009','enable':'1'},{'id':13,'number':'KIT0001','enable':'0'}],"
                + "'msbd_expensebill':[{'id':8,'billno':'E1'}],'im_inv_realbalance':[{'id':9}],"
                + "'sm_quotationbill':[{'id':10,'billno':'Q1','billentry':[{'producttype':'kitparent'}]}]},'steps':["
                + "{'op':'disable','entity':'sbs_scmcapplevelparam','ids':[11,12,13]}]}");
        // Only id 13, KIT0001, is left in ids.
        assertTrue(disable.contains("failed: EXPENSE001: 存在费用清单，不允许禁用。\n"
                + "INV0009: INV0009：已存在库存余额，不允许禁用，否则会造成库存余额数据错误。 ids=[13]"), disable);
    }
}
