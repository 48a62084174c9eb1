/*
 * Saves three serial number relations of one sales-out bill and checks that only relation 11
 * passes the save validation.
 */
package kd.scmc.sbs.opplugin.sn;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.HostRunner;

class BillSNRelationSaveValidatorTest {

    /**
     * The id is used as the entry id too, so each relation is a separate entry of bill 5.
     */
    private static String relation(int id, int qty, String numbers) {
        return "{'id':" + id + ",'billtype':'im_saloutbill','billid':5,'entrykey':'billentry','entryid':" + id + ",'qty':" + qty
            + ",'entryentity':[" + numbers + "]}";
    }

    @Test
    void moreNumbersThanTheQuantityOrARepeatedNumberIsRefused() {
        String out = HostRunner.run("{'data':{'sbs_billsnrelation':["
            + relation(11, 2, "{'snnumber':'SN1'},{'snnumber':'SN2'}") + ","
            + relation(12, 1, "{'snnumber':'SN3'},{'snnumber':'SN4'}") + ","
            + relation(13, 3, "{'snnumber':'SN5'},{'snnumber':'SN6'},{'snnumber':'SN5'}") + "]},"
            + "'steps':[{'op':'save','entity':'sbs_billsnrelation','ids':[11,12,13]}]}");
        // Relation 12 lists 2 numbers against quantity 1. Relation 13 repeats SN5 in its third
        // row.
        assertTrue(out.contains("ids=[11] errors=[12: 序列号数量“2”应小于或等于物料数量“1”。\n, 13: 第3行序列号“SN5”重复。\n]"), out);
    }
}
