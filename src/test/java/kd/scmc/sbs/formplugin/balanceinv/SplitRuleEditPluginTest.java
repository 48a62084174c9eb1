/*
 * Drives the split rule edit form through scripted host runs. A new rule starts with eight system
 * field rows, indexes 0 to 7, each locked and marked sysfield. The field picker offers the balance
 * advice entry's unused fields minus fixed exclusions. A delete that includes any system row is
 * refused in full.
 */
package kd.scmc.sbs.formplugin.balanceinv;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.HostRunner;

class SplitRuleEditPluginTest {

    @Test
    void newRuleGetsTheSystemFieldsAndOnlyOtherRowsMayBeDeleted() {
        // The added row gets index 8; clicking its fieldname opens the picker, which returns
        // 'warehouse'; the first delete mixes system rows 0 and 3 with row 8.
        String out = HostRunner.run("{'data':{'bos_entityobject':[{'id':'im_balanceinv_advice','number':'im_balanceinv_advice'}]},'steps':["
                + "{'open':'balanceinv_splitrule'},{'addRow':'entryentity'},{'click':'fieldname','row':8},"
                + "{'close':true,'returnData':'warehouse'},"
                + "{'operate':'deleteentry','gridSelect':{'entryentity':[0,3,8]}},"
                + "{'operate':'deleteentry','gridSelect':{'entryentity':[8]}}]}");
        assertTrue(out.contains("value fieldname[0] = 利库明细.库存组织\nvalue fieldkey[0] = invorg\nvalue sysfield[0] = true\nenable false row 0: fieldname"), out);
        assertTrue(out.contains("value fieldkey[7] = supplyowner\nvalue sysfield[7] = true\nenable false row 7: fieldname"), out);
        // the picker offers the entry's fields not used yet, minus the fixed exclusions
        assertTrue(out.contains("\"id\":\"warehouse\""), out);
        // invorg is already used by row 0, and baseunit is among the exclusions.
        assertFalse(out.contains("\"id\":\"invorg\"") || out.contains("\"id\":\"baseunit\""), out);
        assertTrue(out.contains("value fieldname[8] = 利库明细.仓库\nvalue fieldkey[8] = warehouse"), out);
        // The tip numbers rows from 1, so indexes 0 and 3 appear as rows 1 and 4, and row 8 is
        // kept as well.
        assertTrue(out.contains("tip: 第1、4行，系统默认的分单规则字段不允许删除。\noperation deleteentry cancelled"), out);
        assertTrue(out.contains("deletes rows entryentity[8]\noperation deleteentry: success"), out);
    }

    @Test
    void pickingTheEntryNodeChangesNothingAndBlankingANameClearsItsKey() {
        String out = HostRunner.run("{'data':{'bos_entityobject':[{'id':'im_balanceinv_advice','number':'im_balanceinv_advice'}]},'steps':["
                + "{'open':'balanceinv_splitrule'},{'addRow':'entryentity'},{'click':'fieldname','row':8},"
                + "{'close':true,'returnData':'entryentity'},{'set':'fieldname','row':7,'value':''}]}");
        // Returning the entry node itself ('entryentity') sets no key on row 8.
        assertFalse(out.contains("value fieldkey[8]"), out);
        // Either a null or an empty key is accepted for the blanked row 7.
        assertTrue(out.contains("value fieldkey[7] = null\n") || out.contains("value fieldkey[7] = \n"), out);
    }
}
