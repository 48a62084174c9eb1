/*
 * Exercises the save of sbs_snsupplement, which records serial numbers against inventory balance
 * row 9001, and reads back main files, move tracks, track relations and entry flags. A successful
 * save gives each new number a main file in status B at the supplement's org, warehouse and
 * location, and adds one audited track (status C) holding the balance row. It also writes one
 * track relation per number and marks each entry as handled. Every refused save ends with no track
 * relation, including a batch where only the second supplement fails.
 */
package kd.scmc.sbs.opplugin.sn;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.HostRunner;

class SnPlementSaveOpTest {
    /** Balance row 9001 (org 1, material 100, warehouse 200, location 300); SN3 is out of stock, SN4 tracked, SN5 in stock untracked. */
    private static final String DATA = "{'data':{'bos_org':[{'id':1,'number':'O1'}],'bd_material':[{'id':100,'number':'M1'}],"
            + "'bd_warehouse':[{'id':200,'number':'W1'}],'bd_location':[{'id':300,'number':'L1'}],"
            + "'bd_sndimension':[{'id':1,'number':'SNUMBER','sncheckrange':',2,'}],"
            + "'im_inv_realbalance':[{'id':9001,'org':1,'material':100,'baseqty':5}],"
            + "'bd_snmainfile':[{'id':601,'number':'SN3','snstatus':'D','material':100,'invorg':1,'masterfiletype':1401417099242528768},"
            + "{'id':602,'number':'SN4','snstatus':'B','material':100,'invorg':1,'masterfiletype':1401417099242528768,'finalaudittrailid':777},"
            + "{'id':603,'number':'SN5','snstatus':'B','material':100,'invorg':1,'masterfiletype':1401417099242528768}],"
            + "'sbs_snsupplement':[{'id':7001,'invaccid':9001,'invorg':1,'warehouse':200,'location':300,'material':100,"
            + "'baseqty':%s,'createorg':1,'entryentity':[%s]}]},'steps':[{'op':'save','entity':'sbs_snsupplement','ids':[7001]},"
            + "{'show':'bd_snmainfile','fields':'number,snstatus,invorg,curinvorg,curwarehous,curlocation,sourcebilltype,billid','order':'number'},"
            + "{'show':'bd_snmovetrack','fields':'billid,billtype,billstatus,nowinvaccid'},{'show':'t_bd_snmovetrack_rel','fields':'count(*) rels'},"
            + "{'show':'t_sbs_snsupplement_e','fields':'fsn,fishandle','order':'fsn'}]}";

    /**
     * DATA has two %s holes, one for the supplement's baseqty and one for its entry rows; each
     * call runs the whole script.
     */
    private static String run(int baseqty, String entries) {
        return HostRunner.run(String.format(DATA, baseqty, entries));
    }

    /**
     * Builds an entry row for one number under org 1; without ishandle it counts as unhandled.
     */
    private static String sn(String number) {
        return "{'sn':'" + number + "','createorg':1}";
    }

    @Test
    void savingRecordsEachNewNumberInStockAtTheBalanceRow() {
        // A base quantity of 5 leaves room for both numbers.
        String out = run(5, sn("SN1") + "," + sn("SN2"));
        assertTrue(out.contains("success ids=[7001]"), out);
        for (String number : new String[] {"SN1", "SN2"}) {
            assertTrue(out.contains("{billid=9001, curinvorg=1, curlocation=300, curwarehous=200, invorg=1, number=" + number
                    + ", snstatus=B, sourcebilltype=sbs_snsupplement}"), out);
            assertTrue(out.contains("{fsn=" + number + ", fishandle=1}"), out);
        }
        // One track serves the whole supplement, and the two relations tie it to SN1 and SN2.
        assertTrue(out.contains("{billid=9001, billstatus=C, billtype=sbs_snsupplement, nowinvaccid=9001}"), out);
        assertTrue(out.contains("{rels=2}"), out);
    }

    @Test
    void repeatedWrongStatusAndTrackedNumbersAreRefusedAndNothingIsWritten() {
        // Each problem adds its own message to one failure, joined by newlines: SN1 is given
        // twice, SN3 has status D, and SN4 already has audit trail 777.
        String out = run(5, sn("SN1") + "," + sn("SN1") + "," + sn("SN3") + "," + sn("SN4"));
        assertTrue(out.contains("failed: 序列号“SN1”重复。\n引用了错误状态的序列号：SN3-出库。\n"
                + "序列号“SN4”已被其它库存记录引用,请到序列号主档查询当前位置。"), out);
        // None of the numbers is written, not even SN1, which was valid on its own.
        assertFalse(out.contains("number=SN1") || out.contains("billtype=sbs_snsupplement") || out.contains("fishandle=1"), out);
        assertTrue(out.contains("{rels=0}"), out);
    }

    @Test
    void anInStockNumberWithoutTrackGetsTheNewTrackInsteadOfASecondMasterFile() {
        String out = run(5, sn("SN5"));
        assertTrue(out.contains("success ids=[7001]"), out);
        // SN5 keeps its existing main file: its location fields stay 0 and its source bill type
        // stays empty. A relation still links it to the new track.
        assertTrue(out.contains("{billid=0, curinvorg=0, curlocation=0, curwarehous=0, invorg=1, number=SN5, snstatus=B, sourcebilltype=}"), out);
        assertTrue(out.contains("{rels=1}") && out.contains("{fsn=SN5, fishandle=1}"), out);
    }

    @Test
    void savingTwoSupplementsRecordsTheNumbersOfBothOrNoneWhenOneIsRefused() {
        // Defines a second supplement, 7002, on balance row 9002 with no warehouse or location. It
        // replaces the closing text of DATA's data block, so both supplements end up in
        // sbs_snsupplement.
        String second = "]},{'id':7002,'invaccid':9002,'invorg':1,'material':100,'baseqty':5,'createorg':1,'entryentity':[%s]}]},'steps'";
        // Widens the save step to both ids.
        String data = String.format(DATA, 5, sn("SN1")).replace("'ids':[7001]", "'ids':[7001,7002]");
        String out = HostRunner.run(data.replace("]}]},'steps'", String.format(second, sn("SN2"))));
        assertTrue(out.contains("success ids=[7001, 7002]") && out.contains("{fsn=SN2, fishandle=1}") && out.contains("{rels=2}"), out);
        assertTrue(out.contains("invorg=1, number=SN2, snstatus=B, sourcebilltype=sbs_snsupplement}"), out);

        // This time 7002 repeats SN2, so the batch fails and even SN1 of 7001 gets no relation.
        out = HostRunner.run(data.replace("]}]},'steps'", String.format(second, sn("SN2") + "," + sn("SN2"))));
        assertTrue(out.contains("failed: 序列号“SN2”重复。") && out.contains("{rels=0}"), out);
    }

    @Test
    void aSupplementWithNoUnhandledEntryIsRefused() {
        // The only entry is already handled, so the save finds nothing to process.
        String out = run(5, "{'sn':'SN1','createorg':1,'ishandle':true}");
        assertTrue(out.contains("failed: 没有需要处理的数据。"), out);
        assertTrue(out.contains("{rels=0}"), out);
    }

    @Test
    void theValidatorRefusesMoreNumbersThanTheBaseQuantityOrThanOneSaveMayHandle() {
        // Two numbers against base quantity 1 are refused by the validator.
        String out = run(1, sn("SN1") + "," + sn("SN2"));
        assertTrue(out.contains("7001: 序列号数量“2”应小于或等于物料数量“1”。"), out);
        assertTrue(out.contains("{rels=0}"), out);

        // X0 plus X1 to X1000 makes 1001 entries, one over the limit of 1000. Base quantity 2000
        // keeps the quantity check from refusing them first.
        StringBuilder entries = new StringBuilder(sn("X0"));
        for (int i = 1; i <= 1000; i++) {
            entries.append(',').append(sn("X" + i));
        }
        out = run(2000, entries.toString());
        assertTrue(out.contains("7001: 序列号单次处理的数量不能超过1000,请分批处理。"), out);
        assertTrue(out.contains("{rels=0}"), out);
    }
}
