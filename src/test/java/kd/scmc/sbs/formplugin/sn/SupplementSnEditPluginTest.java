/*
 * Drives the serial number supplement form (sbs_snsupplement) opened from an inventory balance row
 * and checks how it fills the gap between the balance quantity and the numbers already in stock
 * there. DATA leaves the step list open, and run closes it after inserting the open steps with an
 * optional pk and the test's own steps. Numbers come from batch generation, from the picker and
 * from an import, and deleting or clearing rows must keep the rows already marked handled.
 */
package kd.scmc.sbs.formplugin.sn;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.HostRunner;

class SupplementSnEditPluginTest {
    /**
     * Balance row 9001 of quantity 3 (org 1, material M1, W1, L1): M100001 is in stock there already; S1 and S2 are
     * free in stock. Supplement 7001 (of another row) has a handled row A1 and two rows to handle.
     */
    private static final String DATA = "{'data':{'bos_org':[{'id':1,'number':'O1'}],'bd_material':[{'id':100,'number':'M1'}],"
            + "'bd_warehouse':[{'id':200,'number':'W1'}],'bd_location':[{'id':300,'number':'L1'}],"
            + "'bd_sndimension':[{'id':1,'number':'SNUMBER','sncheckrange':',2,'}],'im_invdbparam':[{'key':'isSnMainCurOrgUp','value':'1'}],"
            + "'im_inv_realbalance':[{'id':9001,'org':1,'material':100,'warehouse':200,'baseqty':3}],"
            + "'bd_snmainfile':[{'id':601,'number':'M100001','snstatus':'B','material':100,'invorg':1,'masterfiletype':1401417099242528768,"
            + "'finalaudittrailid':801},{'id':602,'number':'S1','snstatus':'B','material':100,'invorg':1,'curinvorg':1,"
            + "'masterfiletype':1401417099242528768},{'id':603,'number':'S2','snstatus':'B','material':100,'invorg':1,'curinvorg':1,"
            + "'masterfiletype':1401417099242528768}],"
            + "'bd_snmovetrack':[{'id':701,'nowinvaccid':9001,'billstatus':'C'}],'bd_snmovetrack_rel':[{'id':801,'trackid':701,'snmainfileid':601}],"
            + "'sbs_snsupplement':[{'id':7001,'invaccid':9002,'invorg':1,'material':100,'baseqty':3,'entryentity':["
            + "{'sn':'A1','createorg':1,'ishandle':true},{'sn':'A2','createorg':1},{'sn':'A3','createorg':1}]}]},'steps':[";
    /** The balance row's page, and the supplement opened from it. */
    private static final String OPEN = "{'open':'im_inv_realbalance','pk':9001,'status':'VIEW'},{'open':'sbs_snsupplement',%s"
            + "'params':{'invaccid':9001,'invorg':1,'warehouseid':200,'locationid':300,'material':100,'qty':3,'lotnum':'',"
            + "'billtype':'sbs_snsupplement','formId':'sbs_snsupplement'}},";

    /**
     * The pk text goes in front of params: an empty string opens a new supplement, while
     * "'pk':7001," opens the stored one.
     */
    private static String run(String pk, String steps) {
        return HostRunner.run(DATA + String.format(OPEN, pk) + steps + "]}");
    }

    @Test
    void batchGeneratedNumbersFillTheShortfallAndTheSaveRecordsThemInStock() {
        // Generates, returns two numbers from the dialog, saves and shows the results, then closes
        // and opens a new supplement to try generating once more.
        String out = run("", "{'operate':'batchgenerate'},{'close':true,'returnData':{'qty':2,'invorg':1}},{'operate':'save'},"
                + "{'show':'bd_snmainfile','fields':'number,snstatus,curinvorg,curwarehous,curlocation','order':'number'},"
                + "{'show':'t_sbs_snsupplement_e','fields':'fsn,fishandle','order':'fsn'},"
                + "{'close':true}," + String.format(OPEN, "") + "{'operate':'batchgenerate'}");
        // Balance 9001 holds 3 and already tracks M100001 through track 701, so 1 number is
        // counted and 2 remain to supply.
        assertTrue(out.contains("value snqty = 1\nvalue supplementqty = 2\nvalue createorg[0] = 1(O1)"), out);
        assertTrue(out.contains("shows form sbs_batchcreatesn (Modal)") && out.contains("qty=2"), out);
        // The two generated numbers follow on from M100001: they fill the blank row 0 first, and
        // one row is added for the second.
        assertTrue(out.contains("adds rows entryentity[1]\nvalue createorg[1] = 1(O1)\nvalue sn[0] = M100002\nvalue sn[1] = M100003\n"), out);
        assertTrue(out.contains("operation save: success"), out);
        // Saving creates the files in stock at the org, warehouse 200 and location 300 passed in
        // the open parameters.
        assertTrue(out.contains("{curinvorg=1, curlocation=300, curwarehous=200, number=M100002, snstatus=B}\n"
                + "{curinvorg=1, curlocation=300, curwarehous=200, number=M100003, snstatus=B}"), out);
        // The saved rows are marked handled.
        assertTrue(out.contains("{fsn=M100002, fishandle=1}\n{fsn=M100003, fishandle=1}"), out);
        // opened again, the row holds all three numbers: nothing is left to generate
        assertTrue(out.contains("value snqty = 3\nvalue createorg[0]"), out);
        // A new generation is refused because the entered count already reaches the base quantity.
        assertTrue(out.endsWith("tip: 当前录入序列号数量已等于或超过分录基本数量，无法批量生成序列号。\n"), out);
    }

    @Test
    void pickedAndImportedNumbersFillTheBlankRowFirst() {
        // Picks one number in the picker, then imports one row with a note.
        String out = run("", "{'operate':'selectsn'},{'click':'query'},{'click':'confirm','gridSelect':{'entryentity':[0]}},"
                + "{'operate':'importsn'},{'close':true,'returnRows':[{'sn':'I1','invorg':1,'note':'from file'}]}");
        assertTrue(out.contains("value snstatushead = 1102(IN_INV)"), out);
        // S1 fills the existing blank row 0 instead of adding a row.
        assertTrue(out.contains("closes sbs_selectedsn returning {S1={invorg=1, snmainfileid=602}}\nvalue sn[0] = S1\n"), out);
        // The import adds row 1 because row 0 is taken.
        assertTrue(out.contains("adds rows entryentity[1]\nvalue createorg[1] = 1(O1)\nvalue sn[1] = I1\nvalue note[1] = from file\n"), out);
    }

    @Test
    void deletingRowsNeedsASelectionAndKeepsHandledRows() {
        // Deletes once with nothing selected, then with row 0 (the handled A1) and row 2 selected.
        String out = run("'pk':7001,", "{'itemClick':'deleterow','toolbar':'advcontoolbarap'},"
                + "{'itemClick':'deleterow','toolbar':'advcontoolbarap','gridSelect':{'entryentity':[0,2]}}");
        assertTrue(out.contains("tip: 请选择需要删除的数据。"), out);
        // The handled row is refused, with its number in the tip, and only row 2 is deleted.
        assertTrue(out.contains("tip: A1:您选择删除的数据为已关联主档数据，不允许删除。\ndeletes rows entryentity[2]"), out);
    }

    @Test
    void clearingAsksFirstAndKeepsHandledRows() {
        // Answers Cancel to the first prompt and OK to the second.
        String out = run("'pk':7001,", "{'operate':'clear'},{'confirm':'Cancel'},{'operate':'clear'},{'confirm':'OK'}");
        assertTrue(out.contains("confirm [OKCancel]: 是否清除已填？"), out);
        // Cancel deletes nothing, so no deletion comes before the second prompt.
        assertFalse(out.contains("deletes rows entryentity[1, 2]\nconfirm"), out);
        // OK deletes rows 1 and 2 and keeps the handled row 0.
        assertTrue(out.endsWith("answers Yes\ndeletes rows entryentity[1, 2]\n"), out);
    }
}
