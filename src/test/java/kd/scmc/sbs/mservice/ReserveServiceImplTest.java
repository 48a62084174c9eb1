/*
 * Tests ReserveService by running JSON scenarios through HostRunner. Each scenario is the shared
 * DATA plus optional extra entities and a list of steps. An invoke step calls a service method,
 * and a show step prints rows of a table. Assertions search the printed text for result lines ("=
 * ...") and row dumps. Steps in one scenario run in order, so later calls see the reservation and
 * release records written by earlier ones, and most tests begin with the automatic reservation in
 * AUTO.
 */
package kd.scmc.sbs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.HostRunner;

class ReserveServiceImplTest {
    /** Org 1 has an automatic scheme for sm_salorder matching org and material; org 2 has none. */
    private static final String DATA = "{'data':{'bos_org':[{'id':1,'number':'O1'},{'id':2,'number':'O2'}],"
            + "'bd_material':[{'id':11,'number':'M1'},{'id':12,'number':'M2'}],'bd_warehouse':[{'id':21,'number':'W1'},{'id':22,'number':'W2'}],"
            + "'im_inv_realbalance':[{'id':101,'org':1,'material':11,'warehouse':21,'baseqty':5},{'id':102,'org':1,'material':11,'warehouse':22,'baseqty':10},"
            + "{'id':103,'org':1,'material':12,'warehouse':21,'baseqty':3},{'id':104,'org':2,'material':11,'warehouse':22,'baseqty':50}],"
            + "'sbs_reserve_st':[{'id':201,'number':'RS1','org':1,'requirebill':'sm_salorder','billentry':'billentry','autoreserve':true,"
            + "'colsentry':[{'balancecol':'org','billcol':'org'},{'balancecol':'material','billcol':'billentry.material'},"
            + "{'balancecol':'baseqty','billcol':'billentry.baseqty'},{'balancecol':'qty','billcol':'billentry.qty'}]}],"
            + "'sm_salorder':[{'id':301,'billno':'SO1','org':1,'billentry':[{'id':3011,'seq':1,'material':11,'warehouse':22,'baseqty':8,'qty':4},"
            + "{'id':3012,'seq':2,'material':12,'baseqty':4,'qty':4}]},"
            + "{'id':302,'billno':'SO2','org':1,'billentry':[{'id':3021,'seq':1,'material':11,'baseqty':20,'qty':20}]},"
            + "{'id':303,'billno':'SO3','org':2,'billentry':[{'id':3031,'seq':1,'material':11,'baseqty':1,'qty':1}]}]";

    /**
     * Reserves SO1, SO2 and SO3 in one call. The only scheme belongs to org 1 and maps org,
     * material and quantities but no warehouse, so SO1 and SO2 draw on any org-1 warehouse for
     * their material, and SO3 (org 2) gets nothing.
     */
    private static final String AUTO = "{'invoke':'ReserveService','method':'autoReserveByIds','args':['sm_salorder',[301,302,303]]},";
    /**
     * Ordering by id lists records in the order they were written, which is the order the expected
     * row dumps below depend on.
     */
    private static final String RECORDS = "{'show':'msmod_reserve_record','fields':'billentry_id,bal_id,base_qty','order':'id'}";

    /**
     * DATA leaves its 'data' object open, so extraData must be empty or start with a comma, and
     * the "}" closes 'data' before the steps. The replaces turn a whole decimal such as
     * 5.0000000000 into 5 and 0E-10 into 0, while a fraction such as 2.5000000000 stays as
     * printed.
     */
    private static String run(String extraData, String steps) {
        return HostRunner.run(DATA + extraData + "},'steps':[" + steps + "]}").replace(".0000000000", "").replace("0E-10", "0");
    }

    @Test
    void autoReserveByIdsReservesEachEntryFromMatchingBalancesUpToItsQuantity() {
        // The second show prints the bill number, entry seq and qty of the same records, so each
        // qty can be checked against the base_qty above: 5 × 4/8 = 2.5 and 3 × 4/8 = 1.5.
        String out = run("", AUTO + RECORDS + ",{'show':'msmod_reserve_record','fields':'bill_no,billentry_seq,qty','order':'id'}");
        assertTrue(out.contains("= success: 单据SO1预留了2个分录。,单据SO2预留了1个分录。"), out);
        // 3011 takes 5 of 101 and 3 of 102; 3012 only finds 3 of 103; 3021 gets what 102 has left; SO3's org has no scheme
        assertTrue(out.contains("{bal_id=101, base_qty=5, billentry_id=3011}\n{bal_id=102, base_qty=3, billentry_id=3011}\n"
                + "{bal_id=103, base_qty=3, billentry_id=3012}\n{bal_id=102, base_qty=7, billentry_id=3021}\n>"), out);
        // the entry's quantity is in proportion to its base quantity (3011: qty 4 for base 8)
        assertTrue(out.contains("{bill_no=SO1, billentry_seq=1, qty=2.5000000000}\n{bill_no=SO1, billentry_seq=1, qty=1.5000000000}"), out);
    }

    /**
     * Runs AUTO, then reserves 301 and 302 again. The second call adds nothing, so exactly four
     * records exist and its result lists no ids. A second scenario enables the total-reservation
     * setting, which makes the same call fail before any record is written.
     */
    @Test
    void billsAlreadyReservedAreLeftAloneAndTotalReservationStopsTheOldReservation() {
        String out = run("", AUTO + "{'invoke':'ReserveService','method':'autoReserveByIds','args':['sm_salorder',[301,302]]}," + RECORDS);
        // Splitting on "base_qty=" yields one more piece than there are occurrences, so this
        // counts printed records.
        assertEquals(4, out.split("base_qty=").length - 1, out);
        assertTrue(out.contains("= success ids=[]"), out);
        out = run(",'msmod_total_reserveset':[{'id':1406552222187325440,'isenable':true}]", AUTO + RECORDS);
        assertTrue(out.contains("= failed: 已启用总量预留，请使用新预留功能。"), out);
        assertFalse(out.contains("base_qty="), out);
    }

    /**
     * Reserves a bill given as a new, unsaved object, with full balances because AUTO is not run.
     * Entry 3051 needs 12: it takes all 5 of 101 and then 7 of 102's 10. Entry 3052 needs 2 of
     * 103's 3.
     */
    @Test
    void autoReserveByDynamicObjectReservesTheUnsavedBill() {
        String out = run("", "{'invoke':'ReserveService','method':'autoReserveByDynamicObject','args':['sm_salorder',"
                + "{'$new':'sm_salorder','id':305,'billno':'SO5','org':1,'billentry':[{'id':3051,'seq':1,'material':11,'baseqty':12},"
                + "{'id':3052,'seq':2,'material':12,'baseqty':2}]}]}," + RECORDS);
        assertTrue(out.contains("= success: 单据SO5预留了2个分录。"), out);
        assertTrue(out.contains("{bal_id=101, base_qty=5, billentry_id=3051}\n{bal_id=102, base_qty=7, billentry_id=3051}\n"
                + "{bal_id=103, base_qty=2, billentry_id=3052}"), out);
    }

    /**
     * After AUTO, balance 102 is used up (3 to 3011, 7 to 3021), and SO3's entry 3031 has nothing.
     * The first call reserves 1 of 104 for 3031. The second asks for 40 of 104 and 1 of 102 in one
     * batch and is refused whole, so the 40 is not written either. An empty list yields a null
     * message and false.
     */
    @Test
    void onReserveViewCreatingReservesTheChosenRowsOnlyWhenTheBalanceHasEnough() {
        String row = "{'formId':'sm_salorder','entryKey':'billentry','entryId':3031,'balObj':'im_inv_realbalance',";
        String out = run("", AUTO
                + "{'invoke':'ReserveService','method':'onReserveViewCreating','args':[[" + row + "'balId':104,'baseQty':1}]]},"
                + "{'invoke':'ReserveService','method':'onReserveViewCreating','args':[[" + row + "'balId':104,'baseQty':40},"
                + row + "'balId':102,'baseQty':1}]]},"
                + "{'invoke':'ReserveService','method':'onReserveViewCreating','args':[[]]},"
                + "{'show':'msmod_reserve_record','fields':'bill_no,billentry_id,bal_id,base_qty','order':'id'}");
        assertTrue(out.contains("= {\"message\":\"已预留1行。\",\"suceese\":true}"), out);
        // 102 has 0 left after the automatic reservation, so the second choice fails whole
        assertTrue(out.contains("库存余额102可预留数量0，不足以预留1。\",\"suceese\":false}"), out);
        assertTrue(out.contains("= {\"message\":null,\"suceese\":false}"), out);
        // Ending with this line shows that 3031 holds only the record from the first call.
        assertTrue(out.endsWith("{bal_id=104, base_qty=1, bill_no=SO3, billentry_id=3031}\n"), out);
    }

    /**
     * Passes its own column map with a warehouse but no org, and reads back the planned records
     * without writing any. Entry 3011 (warehouse 22, 8 wanted) is planned 8 of 102's 10. Entry
     * 3021 (20 wanted, no warehouse) then gets 5 of 101, the 2 left in 102 and 13 of 104 (20 − 5 −
     * 2).
     */
    @Test
    void getReserceCreateInfosTellsWhatWouldBeReservedWithoutWriting() {
        String info = "{'formId':'sm_salorder','entryKey':'billentry','entryID':";
        String out = run("", "{'invoke':'ReserveService','method':'getReserceCreateInfos','args':[[" + info + "'3011'}," + info + "'3021'}],"
                + "{'requireBillName':'sm_salorder','colsMap':{'billentry':'billentry','material':'billentry.material',"
                + "'warehouse':'billentry.warehouse','baseqty':'billentry.baseqty'}}]},"
                + RECORDS);
        assertTrue(out.contains("= {\"3011\":[{\"bill_obj\":\"sm_salorder\",\"bill_id\":301,\"bill_no\":\"SO1\",\"billentry_id\":3011,"
                + "\"billentry_seq\":1,\"bal_obj\":\"im_inv_realbalance\",\"bal_id\":102,\"base_qty\":8,"), out);
        // 3021 names no warehouse and the scheme no org: any warehouse, org 2's balance too, after what 3011 took of 102
        assertTrue(out.contains("\"3021\":[{") && out.contains("\"bal_id\":101,\"base_qty\":5,")
                && out.contains("\"bal_id\":102,\"base_qty\":2,") && out.contains("\"bal_id\":104,\"base_qty\":13,"), out);
        // No "base_qty=" means the RECORDS step printed no rows, so nothing was written, and 3012
        // appears nowhere because it was not asked for.
        assertFalse(out.contains("3012") || out.contains("base_qty="), out);
    }

    /**
     * The close template fills in the method name and the bill-id text. The steps are: close SO1,
     * show records and releases, undo the close of SO1, then close with a blank id text. Closing
     * zeroes SO1's three records and logs what each held. After the undo the records hold their
     * quantities again, and the final release show prints no rows.
     */
    @Test
    void closingABillReleasesItsReservationsAndUnclosingRestoresThem() {
        String close = "{'invoke':'ReserveService','method':'%s','args':['sm_salorder','close','%s']},";
        String out = run("", AUTO + String.format(close, "doReleaseReserve4Close", "[301]") + RECORDS
                + ",{'show':'msmod_release_record','fields':'op,release_type,billno,entryid,balid,base_qty','order':'id'},"
                + String.format(close, "unDoReleaseReserve4Close", "[301]") + String.format(close, "doReleaseReserve4Close", " ")
                + RECORDS + ",{'show':'msmod_release_record'}");
        assertTrue(out.contains("{bal_id=101, base_qty=0, billentry_id=3011}\n{bal_id=102, base_qty=0, billentry_id=3011}\n"
                + "{bal_id=103, base_qty=0, billentry_id=3012}\n{bal_id=102, base_qty=7, billentry_id=3021}"), out);
        assertTrue(out.contains("{balid=101, base_qty=5, billno=SO1, entryid=3011, op=close, release_type=remove}"), out);
        assertTrue(out.endsWith("{bal_id=101, base_qty=5, billentry_id=3011}\n{bal_id=102, base_qty=3, billentry_id=3011}\n"
                + "{bal_id=103, base_qty=3, billentry_id=3012}\n{bal_id=102, base_qty=7, billentry_id=3021}\n"
                + "> {\"show\":\"msmod_release_record\"}\n"), out);
    }

    /**
     * Releases entry 3011 under "rowclose", and releases entry 3021 through the link-close call
     * with opName "close". The undo then names both entries under "rowclose".
     */
    @Test
    void closingEntriesReleasesOnlyTheirReservationsAndUnclosingRestoresThem() {
        String out = run("", AUTO
                + "{'invoke':'ReserveService','method':'doReleaseReserveByEntryIds','args':['sm_salorder','rowclose','[3011]']},"
                + "{'invoke':'ReserveService','method':'releaseReserveLinkByClose','args':[[{'formId':'sm_salorder','entryKey':'billentry','entryID':'3021'}],{'opName':'close'}]},"
                + RECORDS + ",{'invoke':'ReserveService','method':'unDoReleaseReserveByEntryIds','args':['sm_salorder','rowclose','[3011,3021]']},"
                + RECORDS + ",{'show':'msmod_release_record','fields':'op,entryid,base_qty'}");
        assertTrue(out.contains("= success: 已释放1条预留记录。"), out);
        assertTrue(out.contains("{bal_id=101, base_qty=0, billentry_id=3011}\n{bal_id=102, base_qty=0, billentry_id=3011}\n"
                + "{bal_id=103, base_qty=3, billentry_id=3012}\n{bal_id=102, base_qty=0, billentry_id=3021}"), out);
        // only the releases made under "rowclose" are undone; 3021's "close" release stays
        assertTrue(out.endsWith("{bal_id=101, base_qty=5, billentry_id=3011}\n{bal_id=102, base_qty=3, billentry_id=3011}\n"
                + "{bal_id=103, base_qty=3, billentry_id=3012}\n{bal_id=102, base_qty=0, billentry_id=3021}\n"
                + "> {\"show\":\"msmod_release_record\",\"fields\":\"op,entryid,base_qty\"}\n{base_qty=7, entryid=3021, op=close}\n"), out);
    }

    /**
     * Bill 301 is passed twice. The call returns null, and only SO2's record is left.
     */
    @Test
    void unAutoReserveRemovesTheBillsReservations() {
        String out = run("", AUTO + "{'invoke':'ReserveService','method':'unAutoReserve','args':['sm_salorder',[301,301]]}," + RECORDS);
        assertTrue(out.endsWith("= null\n> " + "{\"show\":\"msmod_reserve_record\",\"fields\":\"billentry_id,bal_id,base_qty\",\"order\":\"id\"}\n"
                + "{bal_id=102, base_qty=7, billentry_id=3021}\n"), out);
    }
}
