/*
 * Opens the manufacturing serial-number relation form from different parent bills and checks how
 * each parent shapes it. Inspection and bad-product parents trim the inspect-type combo and refuse
 * a save unless the source entry already has a relation. Process reports lock the inspect type for
 * types other than 1011. A type-A feed order with a source bill locks the toolbar and rows, while
 * a type-B feed bill with a link row locks nothing. Any save with more numbers than the quantity
 * fails.
 */
package kd.scmc.sbs.formplugin.mmc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.HostRunner;

class BillSNRelationEditPluginTest {
    /** A manufacturing inspection bill whose entry comes from entry 5210000001 of bill 5200000001. */
    private static final String DATA = "{'data':{'bos_org':[{'id':1,'number':'O1'}],'bd_material':[{'id':21,'number':'MAT01'}],"
            + "'bd_materialinventoryinfo':[{'id':31,'number':'MAT01','masterid':21}],"
            + "'qcpp_manuinspec':[{'id':5100000001,'billno':'QC001','billentry':[{'id':5110000001,'material':31,"
            + "'srcbillid':5200000001,'srcbillentryid':5210000001}]}]";
    /**
     * STEPS opens with '}' to close the data object, so extra tables can be spliced between DATA
     * and STEPS.
     */
    private static final String STEPS = "},'steps':[{'open':'qcpp_manuinspec','pk':5100000001},{'open':'sbs_billsnrelation_mmc',"
            + "'params':{'billid':5100000001,'billtype':'qcpp_manuinspec','entrykey':'billentry','entryid':5110000001,'material':31,"
            + "'qty':2,'invorg':1}},{'addRow':'entryentity'},{'set':'snnumber','value':'SN-Q1','row':0},{'operate':'save'}]}";

    @Test
    void anInspectionParentTrimsTheTypesAndNeedsPreGeneratedNumbers() {
        String out = HostRunner.run(DATA + STEPS);
        // An inspection parent leaves only the PASS and FAIL types.
        assertTrue(out.contains("combo inspecttype items [PASS=合格, FAIL=不合格]"), out);
        // No relation exists for the source entry, so a hand-entered number is refused.
        assertTrue(out.contains("error: 生产检验单只能预先生成序列号。\noperation save cancelled"), out);
    }

    @Test
    void theSaveGoesOnWhenTheSourceEntryHasItsRelation() {
        // This relation carries bill 5200000001 and entry 5210000001, the source ids of the
        // inspection entry, so the save passes.
        String out = HostRunner.run(DATA + ",'sbs_billsnrelation':[{'id':81,'billid':5200000001,'billtype':'qcpp_manuinspecapply',"
                + "'entrykey':'billentry','entryid':5210000001,'qty':2}]" + STEPS);
        assertTrue(out.contains("operation save: success"), out);
    }

    /** Manufacturing parents: a process report, feed orders of request types A and B, a bad-product deal, an order report. */
    private static final String PARENTS = "{'data':{'bos_org':[{'id':1,'number':'O1'}],'bd_materialinventoryinfo':[{'id':31,'number':'MAT01'}],"
            + "'sfc_processreportbill':[{'id':6100000001,'entryentity':[{'id':6110000001,'inspectiontype':'1012'},{'id':6110000002,'inspectiontype':'1011'}]}],"
            + "'im_mdc_mftfeedorder':[{'id':6200000001,'reqtype':'A','billentry':[{'id':6210000001}]}],"
            + "'im_mdc_omfeedbill':[{'id':6300000001,'reqtype':'B','billentry':[{'id':6310000001,'billentry_lk':[{'billentry_lk_stableid':900002}]}]}],"
            + "'qcpp_manubaddeal':[{'id':6400000001,'materialentry':[{'id':6410000001,'srcbillid':5200000001,'srcbillentryid':5210000001}]}],"
            + "'pom_mftorderreport':[{'id':6500000001,'entryentity':[{'id':6510000001}]}],'sbs_billsnrelation_mmc':["
            + "{'id':8201,'billtype':'im_mdc_mftfeedorder','entryid':6210000001,'srcbillid':5,'qty':2,'entryentity':[{'snnumber':'SN1'}]},"
            + "{'id':8301,'billtype':'im_mdc_omfeedbill','entryid':6310000001,'srcbillid':5,'qty':2,'entryentity':[{'snnumber':'SN3'}]}]},'steps':[";

    /** Opens the parent bill, then the relation form on its entry row (the stored relation pk, or new with one row added). */
    private static String open(String parent, long billId, String entryKey, long entryId, Long relationPk) {
        // Without relationPk a new form is opened and one row is added; with it the stored
        // relation is opened and no row is added.
        return "{'open':'" + parent + "','pk':" + billId + "},{'open':'sbs_billsnrelation_mmc'," + (relationPk == null ? "" : "'pk':" + relationPk + ",")
                + "'params':{'billid':" + billId + ",'billtype':'" + parent + "','entrykey':'" + entryKey + "','entryid':" + entryId
                + ",'material':31,'qty':1,'invorg':1}}" + (relationPk == null ? ",{'addRow':'entryentity'}" : "");
    }

    @Test
    void aProcessReportLocksTheInspectTypeUnlessItIs1011() {
        // The second open omits billid and targets entry 6110000002, whose inspectiontype is 1011.
        String out = HostRunner.run(PARENTS + open("sfc_processreportbill", 6100000001L, "entryentity", 6110000001L, null) + ",{'close':true},"
                + "{'open':'sbs_billsnrelation_mmc','params':{'billtype':'sfc_processreportbill','entrykey':'entryentity','entryid':6110000002}},"
                + "{'addRow':'entryentity'}]}");
        // For entry 6110000001, with type 1012, the new row gets the invorg O1 and a locked
        // inspecttype.
        assertTrue(out.contains("adds rows entryentity[0]\nvalue invorg[0] = 1(O1)\nenable false row 0: inspecttype\n"), out);
        // The transcript ends at the added row, so nothing is locked for type 1011.
        assertTrue(out.endsWith("adds rows entryentity[0]\n"), out);
    }

    @Test
    void aFeedOrderOfRequestTypeAWithASourceBillLocksTheToolbarAndRows() {
        // Relation 8201 has srcbillid 5, and its feed order has reqtype 'A'.
        String out = HostRunner.run(PARENTS + open("im_mdc_mftfeedorder", 6200000001L, "billentry", 6210000001L, 8201L) + "]}");
        assertTrue(out.contains("enable false: add, batchgenerate, selectsn\nenable false row 0: snnumber, remark, invorg, snmainfileid"), out);
    }

    @Test
    void aFeedBillFromAComponentEntryLocksNothing() {
        // The feed bill has reqtype 'B', and its entry carries a link row with a stable id.
        String out = HostRunner.run(PARENTS + open("im_mdc_omfeedbill", 6300000001L, "billentry", 6310000001L, 8301L) + "]}");
        // The form opens, and no enable-false line appears anywhere.
        assertTrue(out.contains("opens form sbs_billsnrelation_mmc") && !out.contains("enable false"), out);
    }

    @Test
    void aBadProductDealOffersTheOtherTypesAndRefusesTheSave() {
        // The bad-product entry names a source entry, but PARENTS holds no relation for it.
        String out = HostRunner.run(PARENTS + open("qcpp_manubaddeal", 6400000001L, "materialentry", 6410000001L, null)
                + ",{'set':'snnumber','row':0,'value':'SN9'},{'operate':'save'}]}");
        // This parent offers SCRAP and CONCESSION instead of PASS and FAIL.
        assertTrue(out.contains("combo inspecttype items [SCRAP=报废, CONCESSION=让步接收]"), out);
        assertTrue(out.contains("error: 生产不良品处置单只能预先生成序列号。\noperation save cancelled"), out);
    }

    @Test
    void theSaveRefusesMoreSerialNumbersThanTheQuantity() {
        // Quantity is 1 and two numbers are entered, so the count check fails with 2 against 1.
        String out = HostRunner.run(PARENTS + open("pom_mftorderreport", 6500000001L, "entryentity", 6510000001L, null)
                + ",{'addRow':'entryentity'},{'set':'snnumber','row':0,'value':'SN7'},{'set':'snnumber','row':1,'value':'SN8'},{'operate':'save'}]}");
        assertTrue(out.contains("operation save: failed: 0: 序列号数量“2”应小于或等于物料数量“1”。"), out);
    }
}
