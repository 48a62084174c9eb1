/*
 * Exercises SerialNumberService.handleSNBySupple and handleSNBySuppleDelete against seeded tables,
 * checking both the returned error lists and the rows left behind. supple seeds one supplement for
 * balance row 9001 plus an existing number SN3. delete seeds the state of a finished supplement
 * with its tracks, master files and relations. Both helpers append dump steps after the given
 * invokes, so the dumps show the state after every call. Each test chains several invokes in one
 * run, so later calls see the rows changed by earlier ones.
 */
package kd.scmc.sbs.business.sn.biz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.HostRunner;

/** SerialNumberService.handleSNBySupple / handleSNBySuppleDelete, which run SerialNumberSupOperator. */
class SerialNumberSupOperatorTest {
    /**
     * Shared org, material and serial-dimension rows; the string ends in a comma so the next table
     * follows directly.
     */
    private static final String BASE = "'bos_org':[{'id':1,'number':'O1'}],'bd_material':[{'id':100,'number':'M1'}],"
            + "'bd_sndimension':[{'id':1,'number':'SNUMBER','sncheckrange':',2,'}],";

    /**
     * Seeds supplement 7001 with the given entry rows, and SN3 on file with status D. It then
     * dumps master files, the relation count and supplement entry rows ordered by number.
     */
    private static String supple(String entries, String steps) {
        return HostRunner.run("{'data':{" + BASE
                + "'bd_snmainfile':[{'id':601,'number':'SN3','snstatus':'D','material':100,'invorg':1,'masterfiletype':1401417099242528768}],"
                + "'sbs_snsupplement':[{'id':7001,'invaccid':9001,'invorg':1,'material':100,'baseqty':5,'createorg':1,'entryentity':[" + entries
                + "]}]},'steps':[" + steps + "{'show':'bd_snmainfile','fields':'number,snstatus,invorg,billid','order':'number'},"
                + "{'show':'t_bd_snmovetrack_rel','fields':'count(*) rels'},{'show':'t_sbs_snsupplement_e','fields':'fsn,fishandle','order':'fsn'}]}");
    }

    /**
     * The id is pasted in as raw text, so null becomes a JSON null and 0 a zero.
     */
    private static String invokeSupple(Object invaccid) {
        return "{'invoke':'SerialNumberService','method':'handleSNBySupple','args':[" + invaccid + "]},";
    }

    @Test
    void handleSNBySuppleRecordsTheNumbersAndReturnsNoError() {
        String out = supple("{'sn':'SN1','createorg':1},{'sn':'SN2','createorg':1}", invokeSupple(9001));
        // An empty list means no errors.
        assertTrue(out.contains("= []"), out);
        // Each new number gets a master file with status B that points back at balance row 9001.
        assertTrue(out.contains("{billid=9001, invorg=1, number=SN1, snstatus=B}") && out.contains("{billid=9001, invorg=1, number=SN2, snstatus=B}"), out);
        // One relation is written per number, and each entry row is marked handled.
        assertTrue(out.contains("{rels=2}") && out.contains("{fsn=SN1, fishandle=1}") && out.contains("{fsn=SN2, fishandle=1}"), out);
    }

    @Test
    void handleSNBySuppleReturnsTheErrorsAndRecordsNothing() {
        // The entries hold SN1 twice and the already-used SN3; the same call is then made with
        // null and with 0 as the id.
        String out = supple("{'sn':'SN1','createorg':1},{'sn':'SN1','createorg':1},{'sn':'SN3','createorg':1}",
                invokeSupple(9001) + invokeSupple(null) + invokeSupple(0));
        // Both problems come back in one list: first the duplicate, then SN3 reported together
        // with its status text.
        assertTrue(out.contains("= [\"序列号“SN1”重复。\",\"引用了错误状态的序列号：SN3-出库。\"]"), out);
        // Splitting on the empty-parameter message and subtracting one counts its occurrences, one
        // each for null and for 0.
        assertEquals(2, out.split("error: KDBizException: 调用参数不能为空。").length - 1, out);
        // The failed call records nothing: no master file for SN1, no handled entry row and no
        // relation.
        assertFalse(out.contains("number=SN1") || out.contains("fishandle=1"), out);
        assertTrue(out.contains("{rels=0}"), out);
    }

    /** As left by a supplement of balance row 9001: SN1 made by it, SN2 made by it and occupied since, SN3 made by a purchase and tracked again by it. */
    private static String delete(String steps) {
        // Track 501 belongs to the supplement and 502 to a purchase, both on balance row 9001. SN3
        // (603) has relations to both, and its latest trail 703 is the supplement's. Supplement
        // 7002 is for another balance row and holds SN9.
        return HostRunner.run("{'data':{" + BASE
                + "'bd_snmovetrack':[{'id':501,'billid':9001,'billtype':'sbs_snsupplement','billstatus':'C','nowinvaccid':9001},"
                + "{'id':502,'billid':4001,'billtype':'im_purinbill','billstatus':'C','nowinvaccid':9001}],"
                + "'bd_snmainfile':[{'id':601,'number':'SN1','snstatus':'B','invorg':1,'finalaudittrailid':701,'billid':9001,'sourcebilltype':'sbs_snsupplement'},"
                + "{'id':602,'number':'SN2','snstatus':'B','invorg':1,'finalaudittrailid':702,'billid':9001,'sourcebilltype':'sbs_snsupplement','occupybillid':88},"
                + "{'id':603,'number':'SN3','snstatus':'B','invorg':1,'finalaudittrailid':703,'billid':4001,'sourcebilltype':'im_purinbill'}],"
                + "'bd_snmovetrack_rel':[{'id':701,'snmainfileid':601,'trackid':501},{'id':702,'snmainfileid':602,'trackid':501},"
                + "{'id':713,'snmainfileid':603,'trackid':502},{'id':703,'snmainfileid':603,'trackid':501}],"
                + "'sbs_snsupplement':[{'id':7001,'invaccid':9001,'invorg':1,'material':100,'baseqty':5,'createorg':1,'entryentity':["
                + "{'sn':'SN1','createorg':1,'ishandle':true},{'sn':'SN2','createorg':1,'ishandle':true},{'sn':'SN3','createorg':1,'ishandle':true}]},"
                + "{'id':7002,'invaccid':9002,'invorg':1,'material':100,'baseqty':5,'createorg':1,'entryentity':[{'sn':'SN9','createorg':1,'ishandle':true}]}]},"
                + "'steps':[" + steps + "{'show':'bd_snmainfile','fields':'id,finalaudittrailid'},{'show':'bd_snmovetrack_rel','fields':'id'},"
                + "{'show':'t_sbs_snsupplement_e','fields':'fsn','order':'fsn'}]}");
    }

    /**
     * Argument order: master file id, relation id, balance row id, each pasted as raw text.
     */
    private static String invokeDelete(Object snMainId, Object relId, Object invaccId) {
        return "{'invoke':'SerialNumberService','method':'handleSNBySuppleDelete','args':[" + snMainId + "," + relId + "," + invaccId + "]},";
    }

    @Test
    void handleSNBySuppleDeleteRemovesTheNumberAndTheMasterFileItMade() {
        // The third call: 603 has no latest trail left, so the purchase's trail 713 is not the supplement's to delete.
        String out = delete(invokeDelete(601, 701, 9001) + invokeDelete(603, 703, 9001) + invokeDelete(603, 713, 9001));
        // The first two calls succeed with empty lists.
        assertEquals(2, out.split("= \\[\\]").length - 1, out);
        // The third call is refused with the trail-changed message.
        assertTrue(out.contains("= [\"补录序列号轨迹已发生变化，不允许删除。\"]"), out);
        // SN1's master file and relation 701 are gone, and so is relation 703.
        assertFalse(out.contains("{finalaudittrailid=701, id=601}") || out.contains("{id=701}") || out.contains("{id=703}"), out);
        // 603 came from the purchase, so it survives with its latest trail cleared to 0, and the
        // purchase's relation 713 stays.
        assertTrue(out.contains("{finalaudittrailid=0, id=603}") && out.contains("{id=713}"), out);
        // The supplement entries for SN1 and SN3 are removed, while SN2 and the other supplement's
        // SN9 remain.
        assertTrue(out.contains("{fsn=SN2}\n{fsn=SN9}\n"), out);
    }

    @Test
    void handleSNBySuppleDeleteRefusesAUsedMovedOrForeignNumberAndMissingIds() {
        // Five calls: occupied SN2, SN1 with a relation that is not its latest, SN1 against
        // another balance row, a null balance row and a zero master file id.
        String out = delete(invokeDelete(602, 702, 9001) + invokeDelete(601, 999, 9001) + invokeDelete(601, 701, 9002)
                + invokeDelete(601, 701, null) + invokeDelete(0, 701, 9001));
        // Three refusals each return a single message (occupied, trail changed, not a trail added
        // by the supplement); the checks do not tie messages to calls.
        assertTrue(out.contains("= [\"补录序列号已被占用，不允许删除。\"]"), out);
        assertTrue(out.contains("= [\"补录序列号轨迹已发生变化，不允许删除。\"]"), out);
        assertTrue(out.contains("= [\"不是补录新增轨迹，不允许删除。\"]"), out);
        // The null and zero ids raise the empty-parameter exception instead of returning a list.
        assertEquals(2, out.split("error: KDBizException: 调用参数不能为空。").length - 1, out);
        // Nothing was deleted: both master files keep their trails, and relation 701 remains.
        assertTrue(out.contains("{finalaudittrailid=701, id=601}\n{finalaudittrailid=702, id=602}") && out.contains("{id=701}"), out);
        assertTrue(out.contains("{fsn=SN1}\n{fsn=SN2}\n{fsn=SN3}\n{fsn=SN9}\n"), out);
    }
}
