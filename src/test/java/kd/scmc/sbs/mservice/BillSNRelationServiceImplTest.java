/*
 * Calls the BillSNRelationService jobs through the runner's invoke step and reads the relation and
 * track tables back with show steps. The push tests copy serial numbers from linked source entries
 * to target bill entries along the t_botp_link rows. That copy depends on whether the material is
 * serial-managed, on carrying configs and on master file and track filters. The other tests
 * delete, read and write relations directly against RELATION_DATA. The data constants leave their
 * objects open so that each test can append tables before closing them.
 */
package kd.scmc.sbs.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.HostRunner;

/**
 * The BillSNRelationService jobs on the runner: sales issues (im_saloutbill 5 and 6) pushed from
 * sales orders (sm_salorder 7 and 8) whose entries hold serial numbers.
 */
class BillSNRelationServiceImplTest {

    /**
     * An entry is serial-managed when its material is inventory info 301, since 303 has
     * enableserial false. Links map order entries 71, 72, 73 and 81 to issue entries 51, 52, 53
     * and 61, and entry 73 has no relation of its own. The string stops inside the data object, so
     * callers append '}' or more tables.
     */
    private static final String PUSH_DATA = "{'data':{"
        + "'bos_org':[{'id':100,'number':'ORG1'}],"
        + "'bos_entityobject':[{'id':'sm_salorder','number':'sm_salorder'},{'id':'im_saloutbill','number':'im_saloutbill'}],"
        + "'bd_material':[{'id':201,'number':'M1'},{'id':203,'number':'M3'}],"
        + "'bd_materialinventoryinfo':[{'id':301,'masterid':201,'createorg':100,'enableserial':true},"
        + "  {'id':303,'masterid':203,'createorg':100,'enableserial':false}],"
        + "'sbs_snbillconfig':[{'id':1001,'number':'CFG-SO','srcbillobj':'sm_salorder','srcbillentry':'billentry','enable':true,"
        + "  'snreqbill':true,'invflu':'3','materialcol':'','materialmastercol':'billentry.material',"
        + "  'snmainfentry':[{'snmainfcol':'invorg','snmainfsrcbillcol':'org'}]},"
        + " {'id':1002,'number':'CFG-SAL','srcbillobj':'im_saloutbill','srcbillentry':'billentry','enable':true,'invflu':'2',"
        + "  'materialcol':'billentry.material','snmainfentry':[{'snmainfcol':'invorg','snmainfsrcbillcol':'org'}]}],"
        + "'sm_salorder':[{'id':7,'billno':'SO-7','org':100,'billentry':[{'id':71,'material':201},{'id':72,'material':203},{'id':73,'material':201}]},"
        + "  {'id':8,'billno':'SO-8','org':100,'billentry':[{'id':81,'material':201}]}],"
        + "'im_saloutbill':[{'id':5,'billno':'OUT-5','org':100,'billentry':[{'id':51,'material':301,'baseqty':2},"
        + "    {'id':52,'material':303,'baseqty':1},{'id':53,'material':301,'baseqty':1}]},"
        + "  {'id':6,'billno':'OUT-6','org':100,'billentry':[{'id':61,'material':301,'baseqty':1}]}],"
        + "'sbs_billsnrelation':["
        + "  {'id':9071,'billtype':'sm_salorder','billid':7,'entrykey':'billentry','entryid':71,'qty':2,'entryentity':[{'snnumber':'SN001','invorg':100},{'snnumber':'SN002','invorg':100}]},"
        + "  {'id':9072,'billtype':'sm_salorder','billid':7,'entrykey':'billentry','entryid':72,'qty':1,'entryentity':[{'snnumber':'SN010'}]},"
        + "  {'id':9081,'billtype':'sm_salorder','billid':8,'entrykey':'billentry','entryid':81,'qty':1,'entryentity':[{'snnumber':'SN020'}]}],"
        + "'t_botp_link':[" + link(7, 71, 5, 51) + "," + link(7, 72, 5, 52) + "," + link(7, 73, 5, 53) + "," + link(8, 81, 6, 61) + "]";

    /**
     * Loads issues 5 and 6 and passes them together as one list argument.
     */
    private static final String PUSH = "{'invoke':'BillSNRelationService','method':'generateSNByBotpPush',"
        + "'args':[[{'$load':'im_saloutbill','id':5},{'$load':'im_saloutbill','id':6}]]}";

    /**
     * Joins each relation header to its serial number rows, giving one output line per number,
     * ordered by entry and then by number.
     */
    private static final String SHOW_PUSHED = "{'show':'t_sbs_billsqnrelation r join t_sbs_billsqnrelation_e e on e.fid = r.fid',"
        + "'fields':'r.fentryid,r.fsrcentryid,r.fsrcisreq,r.fqty,e.fsnnumber,e.fhandlestatus','order':'r.fentryid,e.fsnnumber'}";

    /**
     * Holds relations for issue 5 (entries 51 and 52), for issue 6 (entry 61) and for a purchase
     * receipt that also has bill id 5, with entry 11. Each issue entry has one track, and the step
     * list is left open for the invoke steps.
     */
    private static final String RELATION_DATA = "{'data':{"
        + "'bd_materialinventoryinfo':[{'id':301,'number':'M1'}],"
        + "'im_saloutbill':[{'id':6,'billno':'OUT-6','billentry':[{'id':61}]}],"
        + "'sbs_billsnrelation':["
        + "  {'id':9051,'billtype':'im_saloutbill','billid':5,'entrykey':'billentry','entryid':51,'qty':2,'entryentity':[{'snnumber':'SN001'},{'snnumber':'SN002'}]},"
        + "  {'id':9052,'billtype':'im_saloutbill','billid':5,'entrykey':'billentry','entryid':52,'qty':1,'entryentity':[{'snnumber':'SN003'}]},"
        + "  {'id':9061,'billtype':'im_saloutbill','billid':6,'entrykey':'billentry','entryid':61,'qty':1,'entryentity':[{'snnumber':'SN004'}]},"
        + "  {'id':9011,'billtype':'im_purinbill','billid':5,'entrykey':'billentry','entryid':11,'qty':1,'entryentity':[{'snnumber':'SN005'}]}],"
        + "'bd_snmovetrack':[{'id':701,'billtype':'im_saloutbill','billid':5,'billentryid':51,'billstatus':'A'},"
        + "  {'id':702,'billtype':'im_saloutbill','billid':5,'billentryid':52,'billstatus':'A'},"
        + "  {'id':703,'billtype':'im_saloutbill','billid':6,'billentryid':61,'billstatus':'A'}],"
        + "'bd_snmovetrack_rel':[{'id':801,'trackid':701,'snmainfileid':1},{'id':802,'trackid':702,'snmainfileid':3},{'id':803,'trackid':703,'snmainfileid':4}]},"
        + "'steps':[";

    /**
     * Shows every relation and track id, with no ordering.
     */
    private static final String SHOW_RELATIONS = "{'show':'sbs_billsnrelation','fields':'id,billtype,billid'},"
        + "{'show':'bd_snmovetrack','fields':'id'}";

    /**
     * Builds a link from a sales order entry to a sales issue entry, both under entry key
     * billentry.
     */
    private static String link(long srcBillId, long srcEntryId, long billId, long entryId) {
        return "{'fsbilltype':'sm_salorder','fsentrykey':'billentry','fsbillid':" + srcBillId + ",'fsentryid':" + srcEntryId
            + ",'ftbilltype':'im_saloutbill','ftentrykey':'billentry','ftbillid':" + billId + ",'ftentryid':" + entryId + "}";
    }

    private static String invoke(String method, String args) {
        return "{'invoke':'BillSNRelationService','method':'" + method + "','args':" + args + "}";
    }

    @Test
    void pushCarriesTheSourceSerialNumbersOfEachLinkedSerialManagedEntryOnce() {
        // Pushes twice to check that the second push adds nothing.
        String out = HostRunner.run(PUSH_DATA + "},'steps':[" + PUSH + "," + PUSH + "," + SHOW_PUSHED + "]}");
        // Only the output of the last step, the show, is searched.
        String shown = out.substring(out.lastIndexOf("> "));
        // entry 52 is not serial-managed, entry 53's source entry has no serial numbers
        assertTrue(shown.contains("{fentryid=51, fsrcentryid=71, fsrcisreq=1, fqty=2.0000000000, fsnnumber=SN001, fhandlestatus=A}\n"
            + "{fentryid=51, fsrcentryid=71, fsrcisreq=1, fqty=2.0000000000, fsnnumber=SN002, fhandlestatus=A}\n"
            + "{fentryid=61, fsrcentryid=81, fsrcisreq=1, fqty=1.0000000000, fsnnumber=SN020, fhandlestatus=A}\n"
            + "{fentryid=71,"), out);
        assertFalse(shown.contains("fentryid=52") || shown.contains("fentryid=53"), out);
    }

    @Test
    void anEntryWithNoMaterialIsNotSerialManagedAndTheOthersAreStillCarried() {
        // Adds entry 62, which has no material, to issue 6.
        String data = PUSH_DATA.replace("{'id':61,'material':301,'baseqty':1}", "{'id':61,'material':301,'baseqty':1},{'id':62,'baseqty':1}");
        String out = HostRunner.run(data + "},'steps':[" + PUSH + "," + SHOW_PUSHED + "]}");
        // The push neither fails nor writes a relation for 62.
        assertFalse(out.contains("error:") || out.contains("fentryid=62"), out);
        assertTrue(out.contains("{fentryid=61, fsrcentryid=81, fsrcisreq=1, fqty=1.0000000000, fsnnumber=SN020, fhandlestatus=A}"), out);
    }

    @Test
    void aCarryingConfigCarriesOnlyTheNumbersInItsRangeToTheBillsItMatches() {
        // C1 applies only to the issue numbered OUT-5 and carries every number except SN002.
        String config = ",'sbs_sncarryingconfig':[{'id':4001,'name':'C1','enable':true,'sourcebilltype':'sm_salorder',"
            + "'targetbilltype':'im_saloutbill',"
            + "'preconditionfilter_tag':'{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"=\",\"value\":\"OUT-5\"}]}',"
            + "'snrangefilter_tag':'{\"filterRow\":[{\"fieldName\":\"entryentity.snnumber\",\"compareType\":\"!=\",\"value\":\"SN002\"}]}'}";
        // The appended config leaves its array open, and ']}' closes both the array and the data.
        String out = HostRunner.run(PUSH_DATA + config + "]},'steps':[" + PUSH + "," + SHOW_PUSHED + "]}");
        // Entry 51 gets SN001 only, while OUT-6, which is outside C1's precondition, still gets
        // SN020.
        assertTrue(out.contains("{fentryid=51, fsrcentryid=71, fsrcisreq=1, fqty=2.0000000000, fsnnumber=SN001, fhandlestatus=A}\n"
            + "{fentryid=61, fsrcentryid=81, fsrcisreq=1, fqty=1.0000000000, fsnnumber=SN020, fhandlestatus=A}\n"), out);

        // C2 has no filters, so it also matches OUT-5.
        String second = ",{'id':4002,'name':'C2','enable':true,'sourcebilltype':'sm_salorder','targetbilltype':'im_saloutbill'}";
        out = HostRunner.run(PUSH_DATA + config + second + "]},'steps':[" + PUSH + "," + SHOW_PUSHED + "]}");
        // Two configs matching one bill make the push fail, and the error names the bill and both
        // configs.
        assertTrue(out.contains("error: KDBizException: 单据“OUT-5”携带上游单据的序列号失败，同时匹配到多条序列号携带配置（C1,C2）"), out);
        // The failure also keeps issue 6 from getting its relation.
        assertFalse(out.contains("fentryid=61"), out);
    }

    @Test
    void theMasterFileAndTrackFiltersCarryOnlyTheNumbersWhoseMasterFileAndTrackMatch() {
        // SN001's file is in status B and its track 701 in C; SN002's track 702 is in A; SN020's
        // file is in D. The array is closed here, so only '}' follows.
        String data = ",'bd_snmainfile':[{'id':1,'number':'SN001','snstatus':'B'},{'id':2,'number':'SN002','snstatus':'B'},"
            + "{'id':3,'number':'SN020','snstatus':'D'}],"
            + "'bd_snmovetrack':[{'id':701,'billstatus':'C'},{'id':702,'billstatus':'A'},{'id':703,'billstatus':'C'}],"
            + "'bd_snmovetrack_rel':[{'id':801,'trackid':701,'snmainfileid':1},{'id':802,'trackid':702,'snmainfileid':2},"
            + "{'id':803,'trackid':703,'snmainfileid':3}],"
            + "'sbs_sncarryingconfig':[{'id':4001,'name':'C1','enable':true,'sourcebilltype':'sm_salorder','targetbilltype':'im_saloutbill',"
            + "'mainfilefilter_tag':'{\"filterRow\":[{\"fieldName\":\"snstatus\",\"compareType\":\"=\",\"value\":\"B\"}]}',"
            + "'trackfilter_tag':'{\"filterRow\":[{\"fieldName\":\"billstatus\",\"compareType\":\"=\",\"value\":\"C\"}]}'}]";
        String out = HostRunner.run(PUSH_DATA + data + "},'steps':[" + PUSH + "," + SHOW_PUSHED + "]}");
        String shown = out.substring(out.lastIndexOf("> "));
        // Only SN001 passes both filters, and the next row is the order's relation at 71.
        assertTrue(shown.contains("{fentryid=51, fsrcentryid=71, fsrcisreq=1, fqty=2.0000000000, fsnnumber=SN001, fhandlestatus=A}\n"
            + "{fentryid=71,"), out);
    }

    @Test
    void deletingByBillOrBillIdsRemovesOnlyThoseBillsRelationsAndTracks() {
        // Deletes issue 5 by id and shows the tables, then deletes the loaded issue 6 and shows
        // them again.
        String out = HostRunner.run(RELATION_DATA + invoke("deleteRelationByBillIds", "['im_saloutbill',[5]]") + ","
            + SHOW_RELATIONS + "," + invoke("deleteRelationByBill", "[[{'$load':'im_saloutbill','id':6}]]") + ","
            + SHOW_RELATIONS + "]}");
        // Cuts out the first show's output, from the purchase receipt row up to the echo of the
        // next invoke.
        String afterIds = out.substring(out.indexOf("{billid=5, billtype=im_purinbill"), out.indexOf("> {\"invoke\":\"BillSNRelationService\",\"method\":\"deleteRelationByBill\""));
        // After the delete by id, only the receipt and issue 6 relations remain, with track 703;
        // the receipt survives despite sharing bill id 5 because its bill type differs.
        assertEquals("{billid=5, billtype=im_purinbill, id=9011}\n{billid=6, billtype=im_saloutbill, id=9061}\n"
            + "> {\"show\":\"bd_snmovetrack\",\"fields\":\"id\"}\n{id=703}\n", afterIds, out);
        // After the second delete only the receipt remains, and no track is listed.
        assertTrue(out.endsWith("{billid=5, billtype=im_purinbill, id=9011}\n> {\"show\":\"bd_snmovetrack\",\"fields\":\"id\"}\n"), out);
    }

    @Test
    void deletingTheSurplusKeepsTheGivenRelationsAndTheTracksOfTheirEntries() {
        // Keeps relation 9051 of issue 5 and deletes that bill's other relations.
        String out = HostRunner.run(RELATION_DATA + invoke("deleteSurplusRelation", "['im_saloutbill',[5],[9051]]") + ","
            + SHOW_RELATIONS + "]}");
        // Relation 9052 and track 702 of its entry are gone; track 701 stays because its entry 51
        // belongs to the kept relation, and issue 6 and the receipt are untouched.
        assertTrue(out.contains("{billid=5, billtype=im_purinbill, id=9011}\n{billid=5, billtype=im_saloutbill, id=9051}\n"
            + "{billid=6, billtype=im_saloutbill, id=9061}\n> {\"show\":\"bd_snmovetrack\",\"fields\":\"id\"}\n{id=701}\n{id=703}\n"), out);
    }

    @Test
    void theRelationOfEachBillOrEntryIdIsRead() {
        // Passes ids 5, 61 and 11 for the issue bill type.
        String out = HostRunner.run(RELATION_DATA + invoke("getSNRelationDynamicObject", "['im_saloutbill',[5,61,11]]") + "]}");
        // Id 5 resolves as a bill id, and the map is keyed by the id that was passed in.
        assertTrue(out.contains("= {5=sbs_billsnrelation{billid=5, billtype=im_saloutbill, entryentity=[entryentity{"), out);
        // Id 61 resolves as an entry id, to issue 6's relation.
        assertTrue(out.contains("snnumber=SN001}, entryentity{") && out.contains("61=sbs_billsnrelation{billid=6,"), out);
        // 11 is an entry of another bill type
        assertFalse(out.contains("11=") || out.contains("SN005"), out);
    }

    @Test
    void writtenRelationsReplaceTheSerialNumbersOfTheirEntries() {
        // Maps entry ids to relation data, where a number is a plain string or an object with
        // extra fields such as remark; entry 51 already has a relation and entry 53 does not.
        String out = HostRunner.run(RELATION_DATA + invoke("writeSNrelations", "['im_saloutbill',{'51':{'billid':5,'entrykey':'billentry',"
            + "'qty':2,'material':301,'entryentity':['SN100',{'snnumber':'SN101','remark':'r'}]},'53':{'billid':5,'entrykey':'billentry',"
            + "'qty':1,'entryentity':['SN102']}}]") + ","
            + "{'show':'sbs_billsnrelation','fields':'entryid,material.number,entryentity.snnumber,entryentity.remark','order':'entryid'}]}");
        assertTrue(out.contains("= {\"result\":true}"), out);
        // Entry 51's numbers are replaced by SN100 and SN101, with material 301 shown by its
        // number M1; entry 52 is unchanged; entry 53 is created without a material.
        assertTrue(out.contains("{entryentity.remark=, entryentity.snnumber=SN100, entryid=51, material.number=M1}\n"
            + "{entryentity.remark=r, entryentity.snnumber=SN101, entryid=51, material.number=M1}\n"
            + "{entryentity.remark=, entryentity.snnumber=SN003, entryid=52, material.number=null}\n"
            + "{entryentity.remark=, entryentity.snnumber=SN102, entryid=53, material.number=null}\n"), out);
    }

    @Test
    void aPushedOrderReportTakesTheSerialNumbersOfEachEntrysSourceEntry() {
        // Links manufacturing order tree entries to order report entries, with the two entry ids
        // filled in by format.
        String link = "{'fsbilltype':'pom_mftorder','fsentrykey':'treeentryentity','fsbillid':7,'fsentryid':%d,"
            + "'ftbilltype':'pom_mftorderreport','ftentrykey':'entryentity','ftbillid':5,'ftentryid':%d}";
        // Runs the same push for another bill pair with other entry keys, using a config for the
        // report.
        String out = HostRunner.run("{'data':{'bos_org':[{'id':100,'number':'ORG1'}],"
            + "'bd_materialinventoryinfo':[{'id':301,'createorg':100,'enableserial':true}],"
            + "'sbs_snbillconfig':[{'id':1003,'number':'CFG-MR','srcbillobj':'pom_mftorderreport','srcbillentry':'entryentity','enable':true,"
            + "  'invflu':'1','materialcol':'entryentity.material','snmainfentry':[{'snmainfcol':'invorg','snmainfsrcbillcol':'org'}]}],"
            + "'pom_mftorderreport':[{'id':5,'billno':'MR-5','org':100,'entryentity':[{'id':51,'material':301,'baseqty':2},{'id':52,'material':301,'baseqty':1}]}],"
            + "'sbs_billsnrelation':[{'id':9071,'billtype':'pom_mftorder','billid':7,'entrykey':'treeentryentity','entryid':71,'qty':2,"
            + "  'entryentity':[{'snnumber':'SN001'},{'snnumber':'SN002'}]},"
            + " {'id':9072,'billtype':'pom_mftorder','billid':7,'entrykey':'treeentryentity','entryid':72,'qty':1,'entryentity':[{'snnumber':'SN003'}]}],"
            + "'t_botp_link':[" + String.format(link, 71, 51) + "," + String.format(link, 72, 52) + "]},'steps':["
            + "{'invoke':'BillSNRelationService','method':'generateSNByBotpPush','args':[[{'$load':'pom_mftorderreport','id':5}]]},"
            + "{'show':'sbs_billsnrelation','fields':'entryid,srcentryid,entryentity.snnumber','order':'entryid,entryentity.snnumber'}]}");
        // Each report entry gets its source entry's numbers and records that entry as srcentryid.
        assertTrue(out.contains("{entryentity.snnumber=SN001, entryid=51, srcentryid=71}\n{entryentity.snnumber=SN002, entryid=51, srcentryid=71}\n"
            + "{entryentity.snnumber=SN003, entryid=52, srcentryid=72}\n"), out);
    }
}
