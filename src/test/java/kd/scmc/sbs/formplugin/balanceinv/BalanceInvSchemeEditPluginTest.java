/*
 * Drives the balanceinv_scheme edit form through pickers, dialogs and saves on seeded orgs,
 * models, field mappings and convert rules, and checks the values, locks, tips and errors it
 * emits. DATA is a text block with three %s slots that run fills in order: the PHLK001 enable
 * flag, the total-reserve flag, and extra rows inside the data object. SCHEME is one such extra, a
 * stored scheme 9 opened by pk. Each test chains many steps in one run, so each expected fragment
 * depends on the steps before it.
 */
package kd.scmc.sbs.formplugin.balanceinv;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.HostRunner;

public class BalanceInvSchemeEditPluginTest {
    /** Two orgs (1002 has two supply relations), entity objects, models, field mappings, convert rules, reserve settings. */
    static final String DATA = """
            {'bos_org':[{'id':1001,'number':'ORG1'},{'id':1002,'number':'ORG2'}],
             'bos_entityobject':[{'id':'im_balanceinv_advice','number':'im_balanceinv_advice'},{'id':'im_transapply','number':'im_transapply'},
               {'id':'im_inv_realbalance','number':'im_inv_realbalance'},{'id':'invp_safestock_record','number':'invp_safestock_record'},
               {'id':'balanceinv_demandbill','number':'balanceinv_demandbill'},{'id':'balanceinv_supplybill','number':'balanceinv_supplybill'}],
             'msplan_invlevel':[{'id':11,'number':'L1','createorg':1001}],
             'balanceinv_supplyrelation':[{'id':21,'number':'SR1','demandorgunit':1001,'enable':'1'},
               {'id':22,'number':'SR2','demandorgunit':1002,'enable':'1'},{'id':23,'number':'SR3','demandorgunit':1002,'enable':'1'}],
             'balanceinv_supply_policy':[{'id':31,'number':'SP1','demandorgunit':1001,'enable':'1'}],
             'sbs_billfieldmapping':[
               {'id':41,'number':'FM-DEM','targetobj':'balanceinv_demandbill','sourcebill':'im_transapply','colsmap':[
                 {'targetobjcol':'entryentity.demandorg','targetobjcolno':'需求组织','sourcebillcol':'billentry.org'},
                 {'targetobjcol':'entryentity.qty','targetobjcolno':'数量','sourcebillcol':'billentry.qty'},
                 {'targetobjcol':'entryentity.material','targetobjcolno':'物料','sourcebillcol':'billentry.material'}]},
               {'id':42,'number':'FM-MATCH','bizapp':'=9Q86DR2P+Q','isenable':'1','targetobj':'balanceinv_supplybill','sourcebill':'balanceinv_demandbill',
                'colsmap':[{'targetobjcol':'entryentity.material','targetobjcolno':'物料','sourcebillcol':'entryentity.material','sourcebillcolno':'物料'}]},
               {'id':43,'number':'FM-SUP','targetobj':'balanceinv_supplybill','sourcebill':'im_inv_realbalance',
                'colsmap':[{'targetobjcol':'entryentity.material','targetobjcolno':'物料','sourcebillcol':'material'}]},
               {'id':44,'number':'FM-NOORG','targetobj':'balanceinv_demandbill','sourcebill':'im_transapply',
                'colsmap':[{'targetobjcol':'entryentity.material','targetobjcolno':'物料','sourcebillcol':'billentry.material'}]}],
             'msplan_planmodel':[
               {'id':51,'number':'DM1','modeltype':'2','enable':'1','outputtype':'im_balanceinv_advice',
                'entryentityds':[{'srcbillds':'im_transapply','billfieldmap':41},{'srcbillds':'invp_safestock_record','billfieldmap':41}]},
               {'id':52,'number':'SM1','modeltype':'1','enable':'1','entryentityds':[{'srcbillds':'im_inv_realbalance','billfieldmap':43}]},
               {'id':53,'number':'DM3','modeltype':'2','enable':'0','outputtype':'im_balanceinv_advice',
                'entryentityds':[{'srcbillds':'im_transapply','billfieldmap':44}]}],
             'botp_crlist':[{'id':61,'number':'CR1','sourceentitynumber':'im_transapply','targetentitynumber':'im_balanceinv_advice','enabled':'1'},
               {'id':62,'number':'CR2','sourceentitynumber':'im_balanceinv_advice','targetentitynumber':'im_transapply','enabled':'1'}],
             'sbs_scmcapplevelparam':[{'id':71,'number':'PHLK001','enable':'%s'}],
             'msmod_total_reserveset':[{'id':1406552222187325440,'isenable':%s}]
             %s}""";

    /** The scenario: the data above (plus more rows) with reserve off, and the steps. */
    static String run(String moreData, String steps) {
        // Reserve and total reserve both off.
        return run(false, false, moreData, steps);
    }

    /** The scenario with reserve (PHLK001) and total reserve on or off. */
    public static String run(boolean reserve, boolean totalReserve, String moreData, String steps) {
        // reserve becomes the string 1 or 0, and totalReserve is written as a bare boolean.
        // moreData must start with a comma, because it follows the last table.
        return HostRunner.run("{'data':" + String.format(DATA, reserve ? "1" : "0", totalReserve, moreData) + ",'steps':[" + steps + "]}");
    }

    @Test
    void newSchemeIsFilledThroughItsPickersAndDialogsAndSavedOnceComplete() {
        // The invlevel picker is tried before the org is set. The form is then filled; the first
        // save lacks the BOTP rules, and the second follows after they and the target bill are
        // set.
        String out = run("", """
                {'open':'balanceinv_scheme'},{'f7':'invlevel'},{'set':'number','value':'S1'},
                {'set':'balanceinvorg','value':1001},{'f7':'invlevel','value':11},
                {'addRow':'orgentryentity'},{'set':'demandorg','value':1001,'row':0},
                {'f7':'demandmodel','value':51},{'f7':'supplymodel','value':52},
                {'set':'deminbalanceinv','value':true,'row':0},{'set':'supplyinbalanceinv','value':true,'row':0},
                {'addRow':'autoputparamentry'},{'set':'autoput','value':true,'row':0},
                {'click':'filtercondition','row':0},
                {'close':true,'returnData':{'filter':'{"filterRow":[{"fieldName":"billstatus","value":"C"},{"logic":"or","fieldName":"billentry.qty","compareType":">","value":10}]}','number':'im_balanceinv_advice','row':0}},
                {'addRow':'dempriorityentry'},{'click':'entrydemandname','row':0},{'close':true,'returnData':'qty'},
                {'f7':'mappingdimen','value':42},{'addRow':'matchentry'},{'click':'demandfield','row':0},{'close':true,'returnData':'material'},
                {'operate':'save'},
                {'f7':'demoutputbotp','row':0,'value':61},{'set':'targetputbill','value':'im_transapply','row':0},{'f7':'autoputbotp','row':0,'value':62},
                {'operate':'save'},
                {'show':'balanceinv_scheme','fields':'number,invlevel,demoutputtype,supplysrcentry.adjuststrategy,autoputparamentry.filtercondition'}""");
        // The invlevel picker needs the balance org first, so it is cancelled with a tip.
        assertTrue(out.contains("tip: 请录入利库组织。\nf7 invlevel cancelled"), out);
        // Demand org 1001 has one supply relation and one supply policy, and both are filled into
        // row 0.
        assertTrue(out.contains("value supplyrelation[0] = 21(SR1)\nvalue invstrategy[0] = 31(SP1)"), out);
        // Demand model 51 fills the output type and adds one demand source row; the step marker
        // follows right after it, so no second row is added.
        assertTrue(out.contains("value demoutputtype = im_balanceinv_advice\nadds rows demandsrcentry[0]\nvalue demandsrc[0] = im_transapply\n>"), out);
        // A new auto-push row starts with its target bill, rule and operation locked.
        assertTrue(out.contains("enable false row 0: targetputbill, autoputbotp, targetbillop"), out);
        // Ticking autoput sets auto-audit true and operation A, then unlocks the row.
        assertTrue(out.contains("value autoaudittarget[0] = true\nvalue targetbillop[0] = A\nenable true row 0"), out);
        // The filter dialog opens modally with an empty filter and the output type as number.
        assertTrue(out.contains("shows form balanceinv_conditionsetup (Modal) status ADDNEW params {filter=, number=im_balanceinv_advice, row=0}"), out);
        // The returned filter rows become text with field captions, operators and the or joiner.
        assertTrue(out.contains("value filtercondition[0] = 单据状态 等于 C 或者 建议明细.数量 大于 10"), out);
        // Picking qty stores the entryentity-prefixed key and its caption.
        assertTrue(out.contains("value entrydemandlogo[0] = entryentity.qty\nvalue entrydemandname[0] = 数量"), out);
        // With mapping 42 chosen, picking material fills the supply field key and caption and the
        // demand field key.
        assertTrue(out.contains("value supplyfieldkey[0] = entryentity.material\nvalue supplyfield[0] = 物料\nvalue demandfieldkey[0] = entryentity.material"), out);
        // The first save fails with both missing-rule messages, each prefixed with the scheme
        // number.
        assertTrue(out.contains("operation save: failed: S1: 需求参数的需求数据来源第1行，“BOTP规则”为必填。\n"
                + "S1: 投放参数第1行，自动投放为是时，“目标单据”、“BOTP规则”为必填。"), out);
        assertTrue(out.contains("operation save: success"), out);
        // The stored scheme holds adjust strategy C, though no step set it.
        assertTrue(out.contains("adjuststrategy=C") && out.contains("invlevel=11") && out.contains("filtercondition=单据状态 等于 C"), out);
    }

    @Test
    void viewDetailOfAConversionRuleOpensItLockedInViewStatus() {
        // Opens stored scheme 9 and asks for the detail of its demand row's rule 61.
        String out = run(SCHEME, "{'open':'balanceinv_scheme','pk':9},{'f7':'demoutputbotp','row':0,'detail':true},{'operate':'save'}");
        // The rule opens in a new tab in VIEW status, with rule 61's source and target bills and
        // the lock plug-in, after which controls are disabled.
        assertTrue(out.contains("shows form botp_convertrule (MainNewTabPage) status VIEW params {SourceBill=im_transapply, "
                + "TargetBill=im_balanceinv_advice, ruleId=61, checkRightAppId=bpm} plug-ins "
                + "[kd.scmc.sbs.formplugin.balanceinv.BalInvConvertRuleLockEditPlugin]\nenable false: "), out);
        // The following save is cancelled with the tip that the locked rule can only be viewed.
        assertTrue(out.contains("tip: 转换规则已锁定，只能查看，不能保存。\noperation save cancelled"), out);
    }

    /** A stored scheme: one demand row with its rule, an auto-push row on and one off. */
    static final String SCHEME = """
            ,'balanceinv_scheme':[{'id':9,'number':'S9','balanceinvorg':1001,'demandmodel':51,'demoutputtype':'im_balanceinv_advice',
              'demandsrcentry':[{'demandsrc':'im_transapply','deminbalanceinv':true,'demoutputbotp':61}],
              'autoputparamentry':[{'autoput':true,'autoaudittarget':true,'targetputbill':'im_transapply','autoputbotp':62},{'autoput':false}]}]""";

    @Test
    void loadingAppliesTheAutoPushLocksAndUntickingClearsTheRow() {
        // Unticks auto-audit on row 0, then ticks and unticks autoput on row 1.
        String out = run(SCHEME, """
                {'open':'balanceinv_scheme','pk':9},{'set':'autoaudittarget','value':false,'row':0},
                {'set':'autoput','value':true,'row':1},{'set':'autoput','value':false,'row':1}""");
        // On load, row 0 (autoput on) is unlocked and row 1 (autoput off) is locked.
        assertTrue(out.contains("enable true row 0: targetputbill, autoputbotp, targetbillop\nenable false row 1: targetputbill, autoputbotp, targetbillop"), out);
        // Unticking auto-audit on row 0 also clears autoput and that row's target bill and rule.
        assertTrue(out.contains("value autoaudittarget[0] = false\nvalue autoput[0] = false\nvalue targetputbill[0] = null\nvalue autoputbotp[0] = null"), out);
        // Unticking autoput on row 1 clears its operation and locks the row again.
        assertTrue(out.contains("value autoput[1] = false\nvalue targetbillop[1] = null\nenable false row 1"), out);
    }

    @Test
    void conditionTextJoinsItsRowsAndABlankConditionClearsTheFilter() {
        // Row 1 gets a two-row filter. The dialog is then reopened and closed without data, and
        // finally the text is set to blanks.
        String out = run(SCHEME, """
                {'open':'balanceinv_scheme','pk':9},{'click':'filtercondition','row':1},
                {'close':true,'returnData':{'filter':'{"filterRow":[{"fieldName":"billentry.material.number","compareType":"in","value":["M1","M2"]},{"fieldName":"billno","compareType":"!=","value":"X"}]}','number':'im_balanceinv_advice','row':1}},
                {'click':'filtercondition','row':1},{'close':true},{'set':'filtercondition','value':'  ','row':1}""");
        // In-list values are joined with an enumeration comma; a row without logic is joined with
        // and.
        assertTrue(out.contains("value filtercondition[1] = 建议明细.物料.number 包含 M1、M2 并且 单据编号 不等于 X"), out);
        // Reopening passes the stored filter JSON back to the dialog.
        assertTrue(out.contains("params {filter={\"filterRow\":[{\"fieldName\":\"billentry.material.number\""), out);
        // Blank condition text clears the stored filter value.
        assertTrue(out.contains("value filtercondition[1] =   \nvalue filtervalue[1] = "), out);
    }

    @Test
    void orgRowsTakeOnlyASingleRelationAndPickersNeedTheirPrerequisites() {
        String out = run("", """
                {'open':'balanceinv_scheme'},{'addRow':'orgentryentity','count':2},{'f7':'supplyrelation','row':0},
                {'set':'demandorg','value':1002,'row':0},{'f7':'demandorg','row':1},{'set':'demandorg','value':1001,'row':1},
                {'set':'demandorg','value':null,'row':1},
                {'addRow':'demandsrcentry'},{'f7':'demoutputbotp','row':0},
                {'addRow':'autoputparamentry'},{'click':'filtercondition','row':0},{'f7':'autoputbotp','row':0},
                {'addRow':'dempriorityentry'},{'set':'demandentity','value':null,'row':0},{'click':'entrydemandname','row':0}""");
        // The supply relation picker needs the row's demand org first.
        assertTrue(out.contains("tip: 请填写组织参数第1行的“需求组织”。\nf7 supplyrelation cancelled"), out);
        // Org 1002 has two relations, 22 and 23, so neither is filled in.
        assertFalse(out.contains("supplyrelation[0] = 2"), out);
        // The second row's org picker excludes 1002, which row 0 already uses.
        assertTrue(out.contains("f7 demandorg filter [id not in [1002]]"), out);
        // Clearing an org also clears that row's relation and policy.
        assertTrue(out.contains("value demandorg[1] = null\nvalue supplyrelation[1] = null\nvalue invstrategy[1] = null"), out);
        // In step order: the demand rule picker needs the source entity, the filter needs the
        // output type, and the push rule picker needs the target bill.
        assertTrue(out.contains("tip: 需求参数第1行，请先填写需求来源实体。"), out);
        assertTrue(out.contains("tip: 请填写“输出结果类型”。"), out);
        assertTrue(out.contains("tip: 请先选择“目标单据”。"), out);
        // With the demand entity cleared, the field dialog throws a business exception instead of
        // showing a tip.
        assertTrue(out.contains("exception: KDBizException: 先选择需求实体"), out);
    }
}
