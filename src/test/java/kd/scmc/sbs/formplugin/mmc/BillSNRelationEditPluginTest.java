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
    private static final String STEPS = "},'steps':[{'open':'qcpp_manuinspec','pk':5100000001},{'open':'sbs_billsnrelation_mmc',"
            + "'params':{'billid':5100000001,'billtype':'qcpp_manuinspec','entrykey':'billentry','entryid':5110000001,'material':31,"
            + "'qty':2,'invorg':1}},{'addRow':'entryentity'},{'set':'snnumber','value':'SN-Q1','row':0},{'operate':'save'}]}";

    @Test
    void anInspectionParentTrimsTheTypesAndNeedsPreGeneratedNumbers() {
        String out = HostRunner.run(DATA + STEPS);
        assertTrue(out.contains("combo inspecttype items [PASS=合格, FAIL=不合格]"), out);
        assertTrue(out.contains("error: 生产检验单只能预先生成序列号。\noperation save cancelled"), out);
    }

    @Test
    void theSaveGoesOnWhenTheSourceEntryHasItsRelation() {
        String out = HostRunner.run(DATA + ",'sbs_billsnrelation':[{'id':81,'billid':5200000001,'billtype':'qcpp_manuinspecapply',"
                + "'entrykey':'billentry','entryid':5210000001,'qty':2}]" + STEPS);
        assertTrue(out.contains("operation save: success"), out);
    }
}
