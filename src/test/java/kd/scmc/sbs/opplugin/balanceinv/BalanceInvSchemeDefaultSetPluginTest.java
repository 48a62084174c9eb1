/*
 * Runs the defaultset operation on balanceinv_scheme and reads back each scheme's isdefault.
 * Marking a scheme as default clears the other default of its balancing org, and marking the
 * current default again keeps it. Picking two schemes of one org in a single call is refused.
 */
package kd.scmc.sbs.opplugin.balanceinv;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.HostRunner;

class BalanceInvSchemeDefaultSetPluginTest {
    /**
     * Org 1 owns schemes 11 (the default) and 12; org 2 owns 13 and 14 (the default). The steps
     * array is left open so each test can add its op, and SHOW closes it.
     */
    private static final String DATA = "{'data':{'bos_org':[{'id':1,'number':'O1'},{'id':2,'number':'O2'}],"
            + "'balanceinv_scheme':[{'id':11,'number':'S11','balanceinvorg':1,'isdefault':true},{'id':12,'number':'S12','balanceinvorg':1},"
            + "{'id':13,'number':'S13','balanceinvorg':2},{'id':14,'number':'S14','balanceinvorg':2,'isdefault':true}]},'steps':[";
    private static final String SHOW = "{'show':'balanceinv_scheme','fields':'id,isdefault'}]}";

    @Test
    void setDefaultClearsTheOtherDefaultsOfTheSameOrg() {
        // Scheme 12 takes over from 11 in org 1, and 13 takes over from 14 in org 2.
        String out = HostRunner.run(DATA + "{'op':'defaultset','entity':'balanceinv_scheme','ids':[12,13]}," + SHOW);
        assertTrue(out.contains("success ids=[12, 13]"), out);
        assertTrue(out.contains("{id=11, isdefault=false}") && out.contains("{id=12, isdefault=true}")
                && out.contains("{id=13, isdefault=true}") && out.contains("{id=14, isdefault=false}"), out);
    }

    @Test
    void settingTheDefaultAgainKeepsIt() {
        String out = HostRunner.run(DATA + "{'op':'defaultset','entity':'balanceinv_scheme','ids':[11]}," + SHOW);
        assertTrue(out.contains("{id=11, isdefault=true}"), out);
    }

    @Test
    void twoSchemesOfOneOrgAreRefusedAndNothingChanges() {
        // Schemes 11 and 12 both belong to org 1, so S12 gets the one-default-per-org message and
        // scheme 11 stays the default.
        String out = HostRunner.run(DATA + "{'op':'defaultset','entity':'balanceinv_scheme','ids':[11,12]}," + SHOW);
        assertTrue(out.contains("S12: 一个利库组织只能选择一条数据设为默认方案。"), out);
        assertTrue(out.contains("{id=11, isdefault=true}") && out.contains("{id=12, isdefault=false}"), out);
    }
}
