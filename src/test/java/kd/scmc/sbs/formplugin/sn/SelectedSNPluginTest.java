/*
 * Exercises the serial number picker (sbs_selectedsn), which the selectsn operation opens from the
 * relation page that BillSNRelationEditPluginTest sets up; its data, opening steps and runner are
 * reused. The seed adds six master files, of which only SN-A1 and SN-A2 should be listed, and the
 * tests narrow the listing by status, by a number range or by a space-separated list. Confirmed
 * rows come back as a map keyed by serial number and fill the relation rows. Without the upgrade
 * flag the picker never opens.
 */
package kd.scmc.sbs.formplugin.sn;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SelectedSNPluginTest {
    /**
     * The purchase-in bill of BillSNRelationEditPluginTest with its serial number configuration (statuses A and B,
     * master file type 7) and master files of material MAT01 in org 1 (SN-A1 in stock, SN-A2 waiting for it), and
     * some that the picker must not list: out of stock, in another org, of another material, occupied by a bill.
     */
    private static final String DATA = BillSNRelationEditPluginTest.DATA
            + ",'bd_material':[{'id':21,'number':'MAT01'},{'id':22,'number':'MAT02'}],'bos_org':[{'id':1,'number':'O1'},{'id':2,'number':'O2'}],"
            + "'bos_entityobject':[{'id':'im_purinbill','number':'im_purinbill'}],'bd_snmasterfiletype':[{'id':7,'number':'T7'}],"
            + "'sbs_snbillconfig':[{'id':61,'number':'C1','srcbillobj':'im_purinbill','srcbillentry':'billentry','enable':true,"
            + "'masterfiletype':7,'invflu':'1','snstatus':',A,B,'}],'bd_snmainfile':["
            + file(71, "SN-A1", 21, 1, "B", "0") + "," + file(72, "SN-A2", 21, 1, "A", "0") + "," + file(73, "SN-A3", 21, 1, "D", "0") + ","
            + file(74, "SN-A4", 21, 2, "B", "0") + "," + file(75, "SN-B1", 22, 1, "B", "0") + "," + file(76, "SN-A5", 21, 1, "B", "99") + "]";
    /**
     * Marks the current-org upgrade as done; a test that leaves it out sees the open cancelled.
     */
    private static final String UPGRADED = ",'im_invdbparam':[{'key':'isSnMainCurOrgUp','value':'1'}]";
    /**
     * The relation page's opening steps followed by the selectsn operation, ending in a comma so
     * more steps can follow.
     */
    private static final String OPEN = BillSNRelationEditPluginTest.OPEN + "{'operate':'selectsn'},";

    /**
     * An occupyBill other than 0 marks the file as held by a bill; all files share type 7 and lot
     * L1, so only the org, material, status and occupation vary.
     */
    private static String file(long id, String number, long material, long org, String status, String occupyBill) {
        return "{'id':" + id + ",'number':'" + number + "','material':" + material + ",'curinvorg':" + org + ",'invorg':" + org
                + ",'snstatus':'" + status + "','masterfiletype':7,'lotnumber':'L1','occupybillid':" + occupyBill + "}";
    }

    private static String run(String data, String steps) {
        return BillSNRelationEditPluginTest.run(data, steps);
    }

    @Test
    void pickFromStockFillsTheRelationRows() {
        // one serial number dimension, shown in the remark column: its value rides along and is locked
        String dimension = ",'bd_sndimension':[{'id':95,'number':'COLOR','name':'颜色','enable':true,'relcolumn':'entryentity.remark'}],"
                + "'t_bd_sndimensionentry':[{'fentryid':96,'fid':71,'fsndimitem':95,'fsndimnumber':'RED'}]";
        String out = run(DATA + UPGRADED + dimension, OPEN + "{'click':'query'},{'click':'confirm'},"
                + "{'click':'confirm','gridSelect':{'entryentity':[0,1]}}");
        assertTrue(out.contains("shows form sbs_selectedsn (Modal)") && out.contains("value allowsnstatus = A,B")
                && out.contains("value materialhead = 21(MAT01)"), out);
        // The query lists exactly two rows, SN-A1 and SN-A2.
        assertTrue(out.contains("> {\"click\":\"query\"}\nadds rows entryentity[0, 1]\n"), out);
        // Confirming with no row selected throws instead of closing the picker.
        assertTrue(out.contains("exception: KDBizException: 请至少选择一行分录。"), out);
        // The returned map carries the dimension value as dim1, which is empty for SN-A2 because
        // it has no dimension entry.
        assertTrue(out.contains("closes sbs_selectedsn returning {SN-A1={invorg=1, snmainfileid=71, dim1=RED}, SN-A2={invorg=1, snmainfileid=72, dim1=}}"), out);
        assertTrue(out.contains("value snnumber[0] = SN-A1\nvalue snmainfileid[0] = 71(SN-A1)\nvalue remark[0] = RED\nenable false row 0: remark")
                && out.contains("value snnumber[1] = SN-A2\nvalue snmainfileid[1] = 72(SN-A2)") && out.contains("value invorg[1] = 1(O1)"), out);
    }

    @Test
    void theStatusChosenAndTheNumberRangeNarrowTheQuery() {
        // After choosing 1102 in the status F7, row 0 of the query is SN-A1.
        String out = run(DATA + UPGRADED, OPEN + "{'f7':'snstatushead','value':1102},{'click':'query'},{'click':'confirm','gridSelect':{'entryentity':[0]}}");
        assertTrue(out.contains("f7 snstatushead filter [id in [1101, 1102]]\nf7 snstatushead lists [1101, 1102]"), out);
        assertTrue(out.contains("closes sbs_selectedsn returning {SN-A1={invorg=1, snmainfileid=71}}"), out);
        // The upper bound rejects a space-separated value, then accepts ' SN-A3' trimmed; the
        // range SN-A2 to SN-A3 then returns SN-A2 alone.
        out = run(DATA + UPGRADED, OPEN + "{'set':'snfrom','value':'SN-A2'},{'set':'snto','value':'SN-A1 SN-A2'},{'set':'snto','value':' SN-A3'},"
                + "{'click':'query'},{'click':'confirm','gridSelect':{'entryentity':[0]}}");
        assertTrue(out.contains("value snto = SN-A1 SN-A2\nvalue snto = \ntip: 序列号至不能填入多个以空格分开的值。"), out);
        assertTrue(out.contains("value snto = SN-A3") && out.contains("returning {SN-A2={invorg=1, snmainfileid=72}}"), out);
    }

    @Test
    void severalFromValuesDisableTheUpperBoundAndListTheNumbers() {
        // Several from values, even separated by runs of spaces, disable and empty the upper
        // bound; clearing the from value enables it again.
        String out = run(DATA + UPGRADED, OPEN + "{'set':'snto','value':'SN-A9'},{'set':'snfrom','value':'SN-A2   SN-A5'},{'set':'snfrom','value':''}");
        // The from value is rewritten with single spaces and a trailing space.
        assertTrue(out.contains("enable false: snto\nvalue snto = \nvalue snfrom = SN-A2 SN-A5 \n"), out);
        assertTrue(out.endsWith("value snfrom = \nenable true: snto\n"), out);
        // The listed numbers need not be in order: both come back, keyed in ascending order.
        out = run(DATA + UPGRADED, OPEN + "{'set':'snfrom','value':'SN-A2 SN-A1'},{'click':'query'},{'click':'confirm','gridSelect':{'entryentity':[0,1]}}");
        assertTrue(out.contains("returning {SN-A1={invorg=1, snmainfileid=71}, SN-A2={invorg=1, snmainfileid=72}}"), out);
    }

    @Test
    void theOpenWaitsForTheCurrentOrgUpgrade() {
        // Without UPGRADED, selectsn is requested twice, once by OPEN and once here.
        String out = run(DATA, OPEN + "{'operate':'selectsn'}");
        // The open is cancelled with the upgrade-pending message, and the transcript still ends
        // with the picker's parameter values.
        assertTrue(out.contains("open of sbs_selectedsn cancelled: 序列号主档正在升级“当前组织”，请稍等几分钟后重试。"), out);
        assertTrue(out.endsWith("value allowsnstatus = A,B\nvalue org = 1(O1)\nvalue materialhead = 21(MAT01)\n"), out);
    }
}
