/*
 * Saves five serial-number bill configs for im_saloutbill and checks that only config 1 passes.
 * The others fail for a missing service, a missing material column, a refused service combination,
 * or a material column that is not a material inventory field.
 */
package kd.scmc.sbs.opplugin.sn;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.HostRunner;

class SNBillConfigSaveValidatorTest {

    /**
     * materialCol is spliced in as it stands, so it must be empty or end with a comma.
     */
    private static String config(int id, String materialCol, String operateEntry) {
        return "{'id':" + id + ",'number':'CFG-" + id + "','srcbillobj':'im_saloutbill','srcbillentry':'billentry','enable':true,"
            + materialCol + "'operateentry':[" + operateEntry + "],'snmainfentry':[{'snmainfcol':'invorg','snmainfsrcbillcol':'org'}]}";
    }

    @Test
    void aValidConfigSavesAndMissingServicesOrMaterialColumnsAreRefused() {
        // Config 1 pairs services 3 and 1 on its audit row and passes. Config 2 has no services on
        // row 2, config 3 has no material column at all, config 4 pairs 1 and 2, and config 5
        // points materialcol at billentry.org.
        String out = HostRunner.run("{'data':{'bos_entityobject':[{'id':'im_saloutbill','number':'im_saloutbill'}],'sbs_snbillconfig':["
            + config(1, "'materialcol':'billentry.material',", "{'operate':'submit','snservices':',1,'},{'operate':'audit','snservices':',3,1,'}") + ","
            + config(2, "'materialcol':'billentry.material',", "{'operate':'submit','snservices':',1,'},{'operate':'audit'}") + ","
            + config(3, "", "{'operate':'submit','snservices':',1,'}") + ","
            + config(4, "'materialmastercol':'billentry.material',", "{'operate':'audit','snservices':',1,2,'}") + ","
            + config(5, "'materialcol':'billentry.org',", "{'operate':'submit','snservices':',1,'}") + "]},"
            + "'steps':[{'op':'save','entity':'sbs_snbillconfig','ids':[1,2,3,4,5]}]}");
        assertTrue(out.contains("ids=[1] errors=[2: 请填写操作映射第2行的“序列号服务”。, 3: 请填写“物料库存信息字段标识“或 ”物料字段标识”。, "
            + "4: 操作映射行1选择多个序列号服务时只允许“占用”和“处理”的组合。, 5: “物料库存信息字段标识”不是物料库存信息，请重新选择。]"), out);
    }
}
