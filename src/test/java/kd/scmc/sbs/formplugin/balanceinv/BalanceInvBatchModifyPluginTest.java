/*
 * Runs the batch-modify operations supply, demandpriority and supplyadjust from the
 * balanceinv_scheme list on selected schemes, and checks what each dialog writes back. scenario
 * seeds shared entities, supply model SM1, the total-reserve switch and the given schemes, opens
 * the list, and appends the steps. Depending on the switch, a save is cancelled with a tip when a
 * forbidden source is ticked to take part. A valid save closes the dialog with success and changes
 * only the selected schemes.
 */
package kd.scmc.sbs.formplugin.balanceinv;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.HostRunner;

class BalanceInvBatchModifyPluginTest {
    /**
     * SM1 lists its source entities in this order: real-time balance, reserve aggregate, purchase
     * in. Supply dialog rows are addressed by these indexes.
     */
    private static final String ENTITIES = "'bos_org':[{'id':1,'number':'O1'}],"
            + "'bos_entityobject':[{'id':'im_inv_realbalance','number':'im_inv_realbalance'},{'id':'msmod_reserveaggre','number':'msmod_reserveaggre'},"
            + "{'id':'im_purinbill','number':'im_purinbill'},{'id':'balanceinv_demandbill','number':'balanceinv_demandbill'}],"
            + "'msplan_planmodel':[{'id':51,'number':'SM1','modeltype':'1','enable':'1','entryentityds':[{'srcbillds':'im_inv_realbalance'},"
            + "{'srcbillds':'msmod_reserveaggre'},{'srcbillds':'im_purinbill'}]}],"
            + "'sbs_scmcapplevelparam':[{'id':7,'number':'PHLK001','enable':true}],";

    /**
     * totalReserve is pasted as isenable of the only total-reserve row. The list is always opened
     * first, so each step's select refers to it.
     */
    private static String scenario(boolean totalReserve, String schemes, String steps) {
        return "{'data':{" + ENTITIES + "'msmod_total_reserveset':[{'id':1406552222187325440,'isenable':" + totalReserve + "}],"
                + "'balanceinv_scheme':[" + schemes + "]},'steps':[{'open':'balanceinv_scheme','list':true}," + steps + "]}";
    }

    /**
     * Three schemes on org 1 with no supply or priority rows.
     */
    private static final String THREE_SCHEMES = "{'id':11,'number':'S11','balanceinvorg':1},{'id':12,'number':'S12','balanceinvorg':1},"
            + "{'id':13,'number':'S13','balanceinvorg':1}";

    @Test
    void supplyModelAndDemandPriorityAreWrittenOntoBothChosenSchemes() {
        // The first save ticks row 0 (real-time balance) and is cancelled. The second unticks it,
        // ticks row 2 (purchase in) and succeeds. The priority dialog then gets three rows, of
        // which only row 1 is filled.
        String out = HostRunner.run(scenario(true, THREE_SCHEMES,
                "{'operate':'supply','select':[11,12]},{'f7':'supplymodel','value':51},"
                        + "{'set':'supplyinbalanceinv','row':0,'value':true},{'operate':'save'},"
                        + "{'set':'supplyinbalanceinv','row':0,'value':false},{'set':'supplyinbalanceinv','row':2,'value':true},{'operate':'save'},"
                        + "{'operate':'demandpriority','select':[11,12]},{'addRow':'dempriorityentry','count':3},"
                        + "{'click':'entrydemandname','row':1},{'close':true,'returnData':'demandorg'},{'set':'sorttype','row':1,'value':'B'},"
                        + "{'operate':'save'},"
                        + "{'show':'balanceinv_scheme','fields':'id,supplymodel.number,supplysrcentry.supplysrc,supplysrcentry.supplyinbalanceinv'},"
                        + "{'show':'balanceinv_scheme','fields':'id,dempriorityentry.entrydemandlogo,dempriorityentry.sorttype'}"));
        // With total reserve on, the real-time balance source may not take part.
        assertTrue(out.contains("tip: 启用总量预留，供应模型“SM1”的供应来源实体“即时库存余额表”不能开启参与平衡利库运算，请关闭。\noperation save cancelled"), out);
        assertTrue(out.contains("closes balanceinv_supply_modify returning success"), out);
        for (String id : new String[] {"11", "12"}) {
            // Each selected scheme gets the source rows with the final ticks: real-time balance
            // false, purchase in true.
            assertTrue(out.contains("{id=" + id + ", supplymodel.number=SM1, supplysrcentry.supplyinbalanceinv=false, supplysrcentry.supplysrc=im_inv_realbalance}")
                    && out.contains("{id=" + id + ", supplymodel.number=SM1, supplysrcentry.supplyinbalanceinv=true, supplysrcentry.supplysrc=im_purinbill}"), out);
            // The picked demand field is stored with the entryentity prefix.
            assertTrue(out.contains("{dempriorityentry.entrydemandlogo=entryentity.demandorg, dempriorityentry.sorttype=B, id=" + id + "}"), out);
        }
        // Blank rows 0 and 2 are deleted on save.
        assertTrue(out.contains("deletes rows dempriorityentry[0, 2]"), out);
        // Scheme 13 was not selected and keeps no supply model.
        assertTrue(out.contains("{id=13, supplymodel.number=null"), out);
    }

    @Test
    void withoutTotalReserveTheReserveAggregateMayNotTakePart() {
        // Total reserve off; rows 0 and 1 are ticked, so the reserve aggregate takes part.
        String out = HostRunner.run(scenario(false, THREE_SCHEMES,
                "{'operate':'supply','select':[11]},{'f7':'supplymodel','value':51},"
                        + "{'set':'supplyinbalanceinv','row':0,'value':true},{'set':'supplyinbalanceinv','row':1,'value':true},{'operate':'save'}"));
        // Without total reserve, the reserve aggregate may not take part, and the save is
        // cancelled.
        assertTrue(out.contains("tip: 不启用总量预留，供应模型“SM1”的供应来源实体“总量预留余额表”不能开启参与平衡利库运算，请关闭。\noperation save cancelled"), out);
        // The dialog never closes with success.
        assertFalse(out.contains("returning success"), out);
    }

    @Test
    void allBlankPriorityRowsKeepTheFirstOne() {
        String out = HostRunner.run(scenario(true, THREE_SCHEMES,
                "{'operate':'demandpriority','select':[13]},{'addRow':'dempriorityentry','count':2},{'operate':'save'},"
                        + "{'show':'balanceinv_scheme','fields':'id,dempriorityentry.demandentity'}"));
        // When all rows are blank, only the second is deleted and the first is kept.
        assertTrue(out.contains("deletes rows dempriorityentry[1]"), out);
        // The kept row shows demand entity balanceinv_demandbill, though no step set it.
        assertTrue(out.contains("{dempriorityentry.demandentity=balanceinv_demandbill, id=13}"), out);
    }

    @Test
    void supplyAdjustChangesOnlyTheSupplyRowsOfItsEntity() {
        // Scheme 11 already has two supply rows with strategy C.
        String schemes = "{'id':11,'number':'S11','balanceinvorg':1,'supplysrcentry':[{'supplysrc':'im_inv_realbalance','adjuststrategy':'C'},"
                + "{'supplysrc':'im_purinbill','adjuststrategy':'C'}]}";
        // A single adjust row for im_purinbill turns lead time on and sets strategy A.
        String out = HostRunner.run(scenario(true, schemes,
                "{'operate':'supplyadjust','select':[11]},{'addRow':'supadjustentry'},{'set':'entitytype','row':0,'value':'im_purinbill'},"
                        + "{'set':'allowleadtime','row':0,'value':true},{'set':'adjuststrategy','row':0,'value':'A'},{'operate':'save'},"
                        + "{'show':'balanceinv_scheme','fields':'id,supplysrcentry.supplysrc,supplysrcentry.allowleadtime,supplysrcentry.adjuststrategy'}"));
        assertTrue(out.contains("closes balanceinv_adjust_modify returning success"), out);
        // Only the purchase-in row takes the new values.
        assertTrue(out.contains("supplysrcentry.adjuststrategy=A, supplysrcentry.allowleadtime=true, supplysrcentry.supplysrc=im_purinbill"), out);
        // The real-time balance row keeps strategy C and lead time off.
        assertTrue(out.contains("supplysrcentry.adjuststrategy=C, supplysrcentry.allowleadtime=false, supplysrcentry.supplysrc=im_inv_realbalance"), out);
    }
}
