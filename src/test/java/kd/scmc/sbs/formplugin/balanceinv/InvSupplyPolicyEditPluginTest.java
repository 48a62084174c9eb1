/*
 * Exercises the supply policy edit form through scripted host runs. Choosing a demand org fills
 * its single enabled supply relation and turns that relation's supply orgs into inventory-org
 * rows, ordered by supply order. The warehouse picker is limited to warehouses started under those
 * orgs. Switching to all warehouses asks for confirmation first. Imports are checked against the
 * demand org and the relation's inventory orgs. Type and status pickers hide disabled or already
 * chosen entries.
 */
package kd.scmc.sbs.formplugin.balanceinv;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.HostRunner;

class InvSupplyPolicyEditPluginTest {
    /**
     * Relation R1 of demand org D1: supply org S10 (order 1, not an inventory org, related to the
     * inventory org I12) and I11 (order 2, an inventory org). I12 has started W1 and W2.
     */
    private static final String DATA = "{'data':{'bos_org':[{'id':1,'number':'D1'},{'id':2,'number':'D2'},{'id':10,'number':'S10'},"
            + "{'id':11,'number':'I11','name':'库存十一'},{'id':12,'number':'I12','name':'库存十二'}],"
            + "'t_org_duty':[{'forgid':11,'fviewtype':'05'},{'forgid':12,'fviewtype':'05'}],"
            + "'t_org_bizrelation':[{'forgid':10,'ffromviewtype':'10','ftoorgid':12,'ftoviewtype':'05'}],"
            + "'balanceinv_supplyrelation':[{'id':31,'number':'R1','demandorgunit':1,'enable':'1',"
            + "'entryentity':[{'supplyorgunit':11,'supplyorder':2},{'supplyorgunit':10,'supplyorder':1}]},"
            + "{'id':32,'number':'R2','demandorgunit':2,'enable':'1'},{'id':33,'number':'R3','demandorgunit':2,'enable':'1'}],"
            + "'bd_warehouse':[{'id':41,'number':'W1','detailaddress':'一号路'},{'id':42,'number':'W2','isopenlocation':true}],"
            + "'im_invstart':[{'id':61,'org':12,'warehouse':41,'startstatus':'B'},{'id':62,'org':12,'warehouse':42,'startstatus':'B'},"
            + "{'id':63,'org':11,'warehouse':42,'startstatus':'A'}]},'steps':[";

    @Test
    void demandOrgFillsRelationOrgsAndWarehousesAndThePolicyIsSaved() {
        // The script picks warehouse 41 on row 0, clears row 1's inventory org before opening its
        // picker, gives both rows priority 1, confirms the switch of warehousesetup to '1', saves,
        // and then imports P2 with relation R9, which the data does not hold.
        String out = HostRunner.run(DATA + "{'open':'balanceinv_supply_policy'},{'set':'number','value':'P1'},"
                + "{'set':'demandorgunit','value':1},{'f7':'warehouse','row':0,'value':41},"
                + "{'set':'warehouseinvorg','row':1,'value':null},{'f7':'warehouse','row':1},"
                + "{'set':'supplypriority','row':0,'value':1},{'set':'supplypriority','row':1,'value':1},"
                + "{'set':'warehousesetup','value':'1'},{'confirm':'Yes'},{'operate':'save'},"
                + "{'show':'balanceinv_supply_policy','fields':'number,supplyrelation.number,warehousesetup,orgentity.invorg,orgentity.seq'},"
                + "{'import':'balanceinv_supply_policy','rows':[{'number':'P2','demandorgunit':{'number':'D1','importprop':'number'},"
                + "'supplyrelation':{'number':'R9','importprop':'number'}}]}]}");
        // D1 has exactly one enabled relation, R1, so it is filled in and each of its two supply
        // orgs adds one org row and one warehouse row.
        assertTrue(out.contains("value supplyrelation = 31(R1)\nadds rows orgentity[0, 1]\nadds rows warehouseentry[0, 1]"), out);
        // In the data, 41 and 42 are the warehouses with start status 'B' under I12; warehouse 42
        // under I11 has status 'A' and adds nothing new.
        assertTrue(out.contains("f7 warehouse filter [id in [41, 42]]"), out);
        assertTrue(out.contains("value warehouse[0] = 41(W1)") && out.contains("value warehouseaddr[0] = 一号路"), out);
        // Row 1's inventory org was set to null, so its warehouse picker is refused.
        assertTrue(out.contains("tip: 仓库设置第2行，请先选择库存组织。\nf7 warehouse cancelled"), out);
        // The second row repeats priority 1 and its edit is undone.
        assertTrue(out.contains("tip: 供货优先级重复，请重新输入。\nedit of supplypriority[1] cancelled"), out);
        assertTrue(out.contains("confirm [OKCancel]: 切换为“全部仓库”将清除当前仓库设置分录信息，是否切换？"), out);
        // Answering Yes disables the warehouse entry and its buttons before clearing the entry.
        assertTrue(out.contains("answers Yes\nenable false: warehouseentry, addsetup, deletesetup, deletesetup, addsetup\nclears entry warehouseentry"), out);
        assertTrue(out.contains("operation save: success"), out);
        // inventory orgs in supply order: the org related to S10 first, then I11
        assertTrue(out.contains("{number=P1, orgentity.invorg=12, orgentity.seq=1, supplyrelation.number=R1, warehousesetup=1}")
                && out.contains("{number=P1, orgentity.invorg=11, orgentity.seq=2, supplyrelation.number=R1, warehousesetup=1}"), out);
        // The import fails because no relation numbered R9 exists in the data.
        assertTrue(out.contains("import row 1 refused: [[没有查询到编码为R9的内部供应关系。]]"), out);
    }

    @Test
    void twoRelationsLeaveTheRelationEmptyAndNoKeepsTheWarehouseSetup() {
        // D2 has two enabled relations, R2 and R3, so the relation must stay empty; the script
        // then switches to D1, answers No to the warehouse switch, and tries to delete org row 1.
        String out = HostRunner.run(DATA + "{'open':'balanceinv_supply_policy'},{'set':'demandorgunit','value':2},"
                + "{'set':'demandorgunit','value':1},{'set':'warehousesetup','value':'1'},{'confirm':'No'},"
                + "{'operate':'deleteorgentry','gridSelect':{'orgentity':[1]}}]}");
        // The next prompt follows the demand org value directly, so no relation value and no added
        // rows are written for D2.
        assertTrue(out.contains("value demandorgunit = 2(D2)\n> "), out);
        // Answering No sets warehousesetup back to '2'.
        assertTrue(out.contains("answers No\nvalue warehousesetup = 2"), out);
        // Row 2, index 1, is I11, which has a warehouse row from the relation fill, so deleting it
        // is refused.
        assertTrue(out.contains("tip: 第2行的库存组织“库存十一”设置了仓库分录行，请先清除对应的仓库分录行。"), out);
        assertTrue(out.contains("operation deleteorgentry cancelled"), out);
    }

    @Test
    void importChecksTheDemandOrgAndTheInventoryOrgsOfTheRelation() {
        // Each row gives the policy number, the demand org number and one inventory org number;
        // the relation is R1 in all three rows.
        String row = "{'number':'%s','demandorgunit':{'number':'%s','importprop':'number'},'supplyrelation':{'number':'R1','importprop':'number'},"
                + "'orgentity':[{'rowNum':0,'invorg':{'number':'%s'}}]}";
        String out = HostRunner.run(DATA + "{'import':'balanceinv_supply_policy','rows':[" + String.format(row, "P2", "D2", "I11") + ","
                + String.format(row, "P3", "D1", "S10") + "," + String.format(row, "P4", "D1", "I11") + "]},"
                + "{'show':'balanceinv_supply_policy','fields':'number,orgentity.invorg'}]}");
        // R1 belongs to D1, not D2.
        assertTrue(out.contains("import row 1 refused: [[编码为R1的内部供应关系不是编码为D2的需求组织的内部供应关系。]]"), out);
        // S10 is a supply org of R1 but has no inventory duty in the data; I12 is only reached
        // through its business relation, so S10 itself is refused.
        assertTrue(out.contains("import row 2 refused: [[编码为S10的库存组织不是编码为R1的内部供应关系的供应组织下的库存组织。]]"), out);
        // P4 pairs D1 with I11, an inventory-duty supply org of R1, and is stored.
        assertTrue(out.contains("import row 3: success") && out.contains("{number=P4, orgentity.invorg=11}"), out);
    }

    @Test
    void pickersListOnlyEnabledTypesAndStatusesNotYetChosen() {
        // T2 is disabled; row 1 first tries 72 and then 73, and the two statuses are picked in
        // reverse id order.
        String out = HostRunner.run("{'data':{'bd_invtype':[{'id':71,'number':'T1'},{'id':72,'number':'T2','enable':'0'},{'id':73,'number':'T3'}],"
                + "'bd_invstatus':[{'id':81,'number':'S1'},{'id':82,'number':'S2'}]},'steps':[{'open':'balanceinv_supply_policy'},"
                + "{'set':'number','value':'P1'},{'addRow':'invtypeentry','count':2},{'f7':'invtype','row':0,'value':71},"
                + "{'f7':'invtype','row':1,'value':72},{'f7':'invtype','row':1,'value':73},{'addRow':'invstatusentry','count':2},"
                + "{'f7':'invstatus','row':0,'value':82},{'f7':'invstatus','row':1,'value':81},{'operate':'save'},"
                + "{'show':'t_sbs_supplypolicy_type','fields':'fseq,finvtypeid'},{'show':'t_sbs_supplypolicy_status','fields':'fseq,finvstatusid'}]}");
        // Row 0's picker lists only the enabled types, 71 and 73.
        assertTrue(out.contains("f7 invtype lists [71, 73]\nvalue invtype[0] = 71(T1)"), out);
        // Row 1's picker also drops 71, which row 0 already holds, so picking 72 fails.
        assertTrue(out.contains("f7 invtype lists [73]\nf7 invtype: 72 is not in the list"), out);
        assertTrue(out.contains("value invtype[1] = 73(T3)") && out.contains("f7 invstatus lists [81]\nvalue invstatus[1] = 81(S1)"), out);
        assertTrue(out.contains("{fseq=1, finvtypeid=71}\n{fseq=2, finvtypeid=73}\n"), out);
        // The stored seq follows the row order, not the id order: 82 is 1 and 81 is 2.
        assertTrue(out.contains("{fseq=1, finvstatusid=82}\n{fseq=2, finvstatusid=81}\n"), out);
    }

    @Test
    void deleteButtonShowsAfterTheFirstSaveOnly() {
        // A new policy is saved first, then the stored policy 90 is opened and saved.
        String out = HostRunner.run("{'data':{'balanceinv_supply_policy':[{'id':90,'number':'P0'}]},'steps':["
                + "{'open':'balanceinv_supply_policy'},{'set':'number','value':'P1'},{'operate':'save'},"
                + "{'open':'balanceinv_supply_policy','pk':90},{'operate':'save'}]}");
        // Saving a new bill makes the delete button visible.
        assertTrue(out.contains("operation save: success\nvisible true: bar_delete\n"), out);
        // The search starts at the stored policy's EDIT status, and indexOf greater than 0
        // requires its save to re-enable deletesetup and addsetup.
        assertTrue(out.substring(out.indexOf("status EDIT")).indexOf("operation save: success\nenable true: deletesetup, addsetup\n") > 0, out);
    }
}
