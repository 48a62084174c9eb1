/*
 * Saves schemes 81 and 82 in one batch through BalanceInvSchemeEditPluginTest.run and checks that
 * each gets its own mapping or supply message and that neither is saved.
 */
package kd.scmc.sbs.validator.balanceinv;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.scmc.sbs.formplugin.balanceinv.BalanceInvSchemeEditPluginTest;

class BalanceInvSchemeSaveValidatorTest {
    /** S81: a real-balance supply taking part, a priority field its demand mapping lacks; S82: demand model DM3, whose mapping lacks the demand org, and no supply taking part. */
    private static final String SCHEMES = """
            ,'balanceinv_scheme':[
              {'id':81,'number':'S81','balanceinvorg':1001,'demandmodel':51,'supplymodel':52,'mappingdimen':42,
               'demandsrcentry':[{'demandsrc':'im_transapply','deminbalanceinv':true,'demoutputbotp':61}],
               'supplysrcentry':[{'supplysrc':'im_inv_realbalance','supplyinbalanceinv':true}],
               'dempriorityentry':[{'demandentity':'balanceinv_demandbill','entrydemandname':'需求日期','entrydemandlogo':'entryentity.demanddate'}]},
              {'id':82,'number':'S82','balanceinvorg':1002,'demandmodel':53,'supplymodel':52,'mappingdimen':42,
               'demandsrcentry':[{'demandsrc':'im_transapply','deminbalanceinv':true,'demoutputbotp':61}],
               'supplysrcentry':[{'supplysrc':'im_inv_realbalance'}]}]""";

    @Test
    void mappingsAndTotalReserveAreCheckedAcrossTheBatch() {
        // SCHEMES begins with a comma, so run can append it after the data entries it builds
        // itself.
        String out = BalanceInvSchemeEditPluginTest.run(true, true, SCHEMES,
                "{'op':'save','entity':'balanceinv_scheme','ids':[81,82]}");
        // S81 lets the real-balance supply take part while total reserve is on, which is refused.
        assertTrue(out.contains("S81: 启用总量预留，供应模型“SM1”的供应来源实体“即时库存余额表”不能开启参与平衡利库运算，请关闭。"), out);
        // The only supply row of S82 leaves supplyinbalanceinv unset, so no supply takes part.
        assertTrue(out.contains("S82: 供应参数的供应数据来源，必须有一行的 “参与平衡利库运算”为是。"), out);
        assertTrue(out.contains("S82: 需求参数的需求模型引用的供需模型字段映射”FM-NOORG“，目标业务实体的“需求组织”为必须映射的字段。"), out);
        assertTrue(out.contains("S81: 需求优先级排序的字段“需求日期”，在供需模型字段映射“FM-DEM”中为必须映射的字段。"), out);
        // Both schemes fail, so the batch saves no id.
        assertTrue(out.contains("ids=[]"), out);
    }
}
