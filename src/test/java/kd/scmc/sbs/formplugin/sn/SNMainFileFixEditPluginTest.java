/*
 * Drives the serial number master file repair form (sbs_snmainfilefix) on the host runner and
 * checks the transcript the runner prints. Each test picks a seed constant, and run wraps it with
 * the test's steps into one script whose first step opens the form. Assertions search the
 * transcript for exact fragments, embedded newlines included, so changing a message or the order
 * of printed lines fails a test. The transcript is also passed as the assertion message, so JUnit
 * prints it when a check fails.
 */
package kd.scmc.sbs.formplugin.sn;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.HostRunner;

class SNMainFileFixEditPluginTest {
    /** Master files S1 and S2, each received once (in stock), not audited nor enabled, without current position. */
    private static final String MAIN_FILES = "'bos_org':[{'id':1,'number':'O1'}],'bd_warehouse':[{'id':200,'number':'W1'}],"
            + "'bd_location':[{'id':300,'number':'L1'}],'bd_snmainfile':[" + file(601, "S1", 801) + "," + file(602, "S2", 802) + "]";
    /** Two purchase receipts with one serial number each, processed on submit and audit. */
    private static final String BILLS = "'bos_org':[{'id':100,'number':'ORG1'}],'bos_entityobject':[{'id':'im_purinbill','number':'im_purinbill'}],"
            + "'bd_material':[{'id':201,'number':'M1'}],'bd_materialinventoryinfo':[{'id':301,'masterid':201,'createorg':100,"
            + "'enableserial':true,'sngentimepoint':'2'}],'bd_snmasterfiletype':[{'id':1401417099242528768,'number':'SN'}],"
            + "'bd_sndimension':[{'id':1,'number':'SNUMBER','enable':true,'sncheckrange':',2,','relcolumn':'entryentity.snnumber'}],"
            + "'sbs_snbillconfig':[{'id':1001,'number':'CFG-PUR','srcbillobj':'im_purinbill','srcbillentry':'billentry','enable':true,"
            + "'masterfiletype':1401417099242528768,'invflu':'1','gensn':true,'snstatus':',D,','materialcol':'billentry.material',"
            + "'snbaseqtycol':'billentry.baseqty','operateentry':[{'operate':'submit','snservices':',1,'},{'operate':'audit','snservices':',3,'}],"
            + "'snmainfentry':[{'snmainfcol':'invorg','snmainfsrcbillcol':'org'}]}],"
            + "'im_purinbill':[" + bill(1, "L1") + "," + bill(2, "L2") + "],'sbs_billsnrelation':[" + relation(1) + "," + relation(2) + "]";
    /**
     * Picks the purchase receipt bill type and adds three list rows but numbers only the first
     * two, so row 2 stays blank; the trailing comma lets more steps follow directly.
     */
    private static final String BILL_LIST = "{'set':'billtype','value':'im_purinbill'},{'addRow':'billlist','count':3},"
            + "{'set':'billno','row':0,'value':'PI-001'},{'set':'billno','row':1,'value':'PI-002'},";

    /**
     * Every file starts in snstatus B with one increase and no decrease; finalTrail ties it to the
     * track relation rows seeded in the toolbar test, for example 601 to 801.
     */
    private static String file(long id, String number, long finalTrail) {
        return "{'id':" + id + ",'number':'" + number + "','snstatus':'B','status':'A','enable':false,'sbillinvfluctuation':'1',"
                + "'increaseinvcounter':1,'substractinvcounter':0,'traincreaseinvcounter':0,'trasubstractinvcounter':0,'finalaudittrailid':" + finalTrail + "}";
    }

    /**
     * The entry id is the bill id with a 1 appended as text, so bill 1 gets entry 11 and number
     * PI-001; that number pattern only holds for ids below 10.
     */
    private static String bill(long id, String lot) {
        return "{'id':" + id + ",'billno':'PI-00" + id + "','org':100,'billentry':[{'id':" + id + "1,'seq':1,'material':301,'baseqty':1,'lotnumber':'" + lot + "'}]}";
    }

    /**
     * Relation 90 plus the bill id (901, 902) points at that bill's single entry, for example 11,
     * and holds serial number SN001 or SN002.
     */
    private static String relation(long billId) {
        return "{'id':90" + billId + ",'billtype':'im_purinbill','billid':" + billId + ",'entrykey':'billentry','entryid':" + billId + "1,"
                + "'entryentity':[{'snnumber':'SN00" + billId + "'}]}";
    }

    private static String run(String data, String steps) {
        return HostRunner.run("{'data':{" + data + "},'steps':[{'open':'sbs_snmainfilefix'}," + steps + "]}");
    }

    @Test
    void editedCountersRecomputeTheStatusAndTheFixWritesThem() {
        // Fixes with nothing selected, picks both files in reverse id order, edits the counters on
        // both rows, fixes with both grid rows selected, shows the saved files, then clears the
        // entry from the advanced toolbar.
        String out = run(MAIN_FILES, "{'click':'fixdata'},{'set':'selectsnmainfile','value':[602,601]},"
                + "{'set':'substractinvcounter','row':0,'value':1},{'set':'substractinvcounter','row':1,'value':1},{'set':'increaseinvcounter','row':1,'value':2},"
                + "{'click':'fixdata','gridSelect':{'snmainfileinfo':[0,1]}},"
                + "{'show':'bd_snmainfile','fields':'number,snstatus,increaseinvcounter,substractinvcounter','order':'number'},"
                + "{'itemClick':'clearinfo','toolbar':'advcontoolbarap'}");
        assertTrue(out.contains("filter grid filtergridap entity bd_snmainfile"), out);
        assertTrue(out.contains("> {\"click\":\"fixdata\"}\ntip: 请选择序列号主档。"), out);
        // The picked files land as S1 in row 0 and S2 in row 1, although the value was set as 602
        // then 601.
        assertTrue(out.contains("value snmainfile[0] = 601(S1)") && out.contains("value snmainfile[1] = 602(S2)"), out);
        // Row 0 has one increase and one decrease, so its status is recomputed to D; row 1 has two
        // increases against one decrease and stays B.
        assertTrue(out.contains("value substractinvcounter[0] = 1\nvalue fixsnstatus[0] = D\n")
                && out.contains("value increaseinvcounter[1] = 2\nvalue fixsnstatus[1] = B\n"), out);
        // The entry is cleared right after the success message.
        assertTrue(out.contains("success: 更新成功\nclears entry snmainfileinfo\n"), out);
        assertTrue(out.contains("value srcsubstractinvcounter[0] = 1\nvalue srcfixsnstatus[0] = D"), out);
        // The saved files carry the edited counters and the recomputed statuses.
        assertTrue(out.contains("{increaseinvcounter=1, number=S1, snstatus=D, substractinvcounter=1}\n"
                + "{increaseinvcounter=2, number=S2, snstatus=B, substractinvcounter=1}"), out);
        // The clearinfo item clears the entry again, and nothing is printed after it.
        assertTrue(out.endsWith("clears entry snmainfileinfo\n"), out);
    }

    @Test
    void toolbarRepairsAuditEnablePlaceAndAccountEveryMasterFile() {
        // Both tracks share purchase bill 9001 in status C, keeper org 1, warehouse 200 and
        // location 300; only their entry ids 9101 and 9102 differ.
        String track = "'billtype':'im_purinbill','billid':9001,'billstatus':'C','balancetype':'im_inv_realbalance','increaseinvcounter':1,"
                + "'keeporg':1,'warehouse':200,'location':300";
        // Relations 801 and 802 link the tracks to the files and match each file's
        // finalaudittrailid; only entry 9101 has a balance update row, which points at balance
        // 8001.
        String out = run(MAIN_FILES + ",'bd_snmovetrack':[{'id':701,'billentryid':9101," + track + "},{'id':702,'billentryid':9102,"
                + track + "}],'bd_snmovetrack_rel':[{'id':801,'trackid':701,'snmainfileid':601},{'id':802,'trackid':702,'snmainfileid':602}],"
                + "'t_bal_updateinfo':[{'fbalancetype':'im_inv_realbalance','fbilltype':'im_purinbill','fbillid':9001,'fentryid':9101,'fbalid':8001,'fbaseqty':1}]",
                "{'itemClick':'updatedatastatus'},{'itemClick':'mianfileupgrade'},{'itemClick':'updateinvaccrel'},"
                + "{'show':'bd_snmainfile','fields':'number,status,enable,curinvorg,curwarehous,curlocation','order':'number'},"
                + "{'show':'t_bd_snmovetrack','fields':'fid,fnowinvaccid','order':'fid'}");
        // After the three toolbar items, each file is audited (C), enabled and placed in its
        // track's org, warehouse and location.
        assertTrue(out.contains("{curinvorg=1, curlocation=300, curwarehous=200, enable=true, number=S1, status=C}\n"
                + "{curinvorg=1, curlocation=300, curwarehous=200, enable=true, number=S2, status=C}"), out);
        // Track 702 keeps 0 because no balance update row names its entry 9102.
        assertTrue(out.contains("{fid=701, fnowinvaccid=8001}\n{fid=702, fnowinvaccid=0}"), out);
    }

    @Test
    void theSerialNumberServiceRerunsForTheBillsListedByNumber() {
        // Audits first without a bill type, then with a type but an empty list, then lists PI-001
        // and PI-002 and runs submit and audit; finally it sets row 0 to a bill that doesn't exist
        // and blanks row 1 before unaudit.
        String out = run(BILLS, "{'click':'srvaudit'},{'set':'billtype','value':'im_purinbill'},{'click':'srvaudit'}," + BILL_LIST
                + "{'click':'srvsubmit'},{'click':'srvaudit'},{'show':'bd_snmainfile','fields':'number,snstatus,increaseinvcounter','order':'number'},"
                + "{'set':'billno','row':0,'value':'PI-009'},{'set':'billno','row':1,'value':''},{'click':'srvunaudit'}");
        assertTrue(out.contains("> {\"click\":\"srvaudit\"}\ntip: 请选择单据类型。"), out);
        assertTrue(out.contains("tip: 单据列表为空，请先录入单据编号。"), out);
        // Submit then audit leaves each bill's serial number as a master file in status B with one
        // increase.
        assertTrue(out.contains("{increaseinvcounter=1, number=SN001, snstatus=B}\n{increaseinvcounter=1, number=SN002, snstatus=B}"), out);
        // With only an unknown number and a blank row left, unaudit finds no bill, and that tip is
        // the last output.
        assertTrue(out.endsWith("tip: 未找到单据,无需执行。\n"), out);
    }

    @Test
    void theLotButtonsAuditAndUnauditTheBillsLotMasterFiles() {
        String lots = "{'show':'bd_lot','fields':'number,material,billid','order':'number'}";
        // Audit runs twice before the lots are shown; unaudit then runs with row 1 blank, so only
        // PI-001 is unaudited.
        String out = run(BILLS, BILL_LIST + "{'click':'lotsrvaudit'},{'click':'lotsrvaudit'}," + lots
                + ",{'set':'billno','row':1,'value':''},{'click':'lotsrvunaudit'}," + lots);
        // The runner echoes steps with double quotes, hence the replace; exactly one lot per bill
        // right after the echo shows that the second audit added none, and the lot's material is
        // the master id 201, not the inventory info 301.
        assertTrue(out.contains("> {\"click\":\"lotsrvaudit\"}\n> {\"click\":\"lotsrvaudit\"}\n> " + lots.replace('\'', '"')
                + "\n{billid=1, material=201, number=L1}\n{billid=2, material=201, number=L2}\n"), out);
        // Ending on L2 alone shows that the unaudit of PI-001 removed L1.
        assertTrue(out.endsWith("\n{billid=2, material=201, number=L2}\n"), out);
    }
}
