/*
 * Opens two operation-parameter dialogs for several bills and checks the choices they offer, the
 * JSON they return on OK and their validation errors. The serial-number dialog lists the target
 * bill's entries and returns the chosen one as entryid. The balance-inventory dialog lists org
 * fields, returns planorgunitfield, and refuses OK while that field is blank. A stored parameter
 * passed in params is shown as the current value on reopening.
 */
package kd.scmc.sbs.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.HostRunner;

/** The operation-parameter dialogs SNOperateConfigPlugin and BalanceInventorySettingPlugin. */
class OperationParameterDialogTest {

    @Test
    void serialNumberDialogOffersTheEntriesAndStoresTheChoice() {
        // The dialog is opened for im_purinbill and accepted as preset, then for balanceinv_scheme
        // with a stored parameter, then for bos_org.
        String out = HostRunner.run("{'data':{},'steps':["
                + "{'open':'sbs_snoperateconfig','opParameterOf':'im_purinbill'},{'click':'btnok'},"
                + "{'open':'sbs_snoperateconfig','opParameterOf':'balanceinv_scheme','params':{'parameter':'{\"entryid\":\"matchentry\"}'}},"
                + "{'close':true},"
                + "{'open':'sbs_snoperateconfig','opParameterOf':'bos_org'},{'click':'btnok'}]}");
        // The only entry is offered and preselected.
        assertTrue(out.contains("combo operateparam items [billentry=物料明细]\nvalue operateparam = billentry"), out);
        assertTrue(out.contains("closes sbs_snoperateconfig returning {\"entryid\":\"billentry\"}"), out);
        assertTrue(out.contains("value operateparam = matchentry"), out);
        // With no entries to offer, OK fails with the prompt to specify the operation entry.
        assertTrue(out.contains("combo operateparam items []\n> {\"click\":\"btnok\"}\nerror: 请指定操作分录。"), out);
    }

    @Test
    void balanceInventoryDialogOffersTheOrgFieldsAndNeedsOne() {
        // OK is pressed with no choice, then again after setting the field, and the dialog is then
        // reopened with the stored value.
        String out = HostRunner.run("{'data':{},'steps':["
                + "{'open':'balanceinv_setting','opParameterOf':'balanceinv_scheme'},{'click':'btnok'},"
                + "{'set':'planorgunitfield','value':'balanceinvorg'},{'click':'btnok'},"
                + "{'open':'balanceinv_setting','opParameterOf':'balanceinv_scheme','params':{'parameter':'{\"planorgunitfield\":\"balanceinvorg\"}'}}]}");
        assertTrue(out.contains("combo planorgunitfield items [balanceinvorg=balanceinvorg]"), out);
        // OK with a blank field gives the error asking for the org field.
        assertTrue(out.contains("error: 请指定利库组织字段。"), out);
        assertTrue(out.contains("closes balanceinv_setting returning {\"planorgunitfield\":\"balanceinvorg\"}"), out);
        // The reopened dialog shows the stored value as the transcript's last line; a trailing
        // newline is optional.
        assertTrue(out.endsWith("value planorgunitfield = balanceinvorg\n") || out.trim().endsWith("value planorgunitfield = balanceinvorg"), out);
    }
}
