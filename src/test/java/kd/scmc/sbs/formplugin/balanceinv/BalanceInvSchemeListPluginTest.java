/*
 * Runs the balance-inventory scheme list through a scripted host session and checks the returned
 * transcript. Batch supply and demand-priority changes open their modal modify forms, with the
 * selected ids mapped to scheme numbers. Selecting more than ten thousand rows is refused with a
 * tip. Setting a default scheme reloads the list and keeps the selection.
 */
package kd.scmc.sbs.formplugin.balanceinv;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.HostRunner;

class BalanceInvSchemeListPluginTest {
    @Test
    void batchChangeOpensItsModifyFormUpToTenThousandRowsAndSetDefaultRefreshes() {
        // Scheme 1 is the default, and the loop adds schemes 2 to 10001, so the list holds 10001
        // rows, one more than the batch limit.
        StringBuilder schemes = new StringBuilder("{'id':1,'number':'S1','balanceinvorg':1,'isdefault':true}");
        StringBuilder tenThousand = new StringBuilder("1");
        for (int id = 2; id <= 10001; id++) {
            schemes.append(",{'id':").append(id).append(",'number':'S").append(id).append("','balanceinvorg':1}");
            // Only ids 1 to 10000 are collected, which is exactly the limit; the earlier 'all'
            // selection of 10001 rows is the one that produces the tip.
            tenThousand.append(id <= 10000 ? "," + id : "");
        }
        String out = HostRunner.run("{'data':{'bos_org':[{'id':1,'number':'O1'}],'balanceinv_scheme':[" + schemes + "]},'steps':["
                + "{'open':'balanceinv_scheme','list':true},{'operate':'supply','select':[2,3]},{'close':true},"
                + "{'operate':'demandpriority','select':'all'},{'operate':'demandpriority','select':[" + tenThousand + "]},{'close':true},"
                + "{'operate':'defaultset','select':[2]}]}");
        assertTrue(out.contains("shows form balanceinv_supply_modify (Modal) status ADDNEW params {billid={\"2\":\"S2\",\"3\":\"S3\"}} "
                + "callback batchmodifycb"), out);
        assertTrue(out.contains("operation demandpriority: success\ntip: 单次批量修改允许的最大数量为10000，请减少所选数据。\n>"), out);
        // Id 10000 must be in the billid map and 10001 must not, so the cut falls exactly at the
        // limit.
        assertTrue(out.contains("shows form balance_priority_modify (Modal) status ADDNEW params {billid={") && out.contains("\"10000\":\"S10000\"") && !out.contains("\"10001\":"), out);
        assertTrue(out.contains("operation defaultset: success\nlist balanceinv_scheme: 10001 rows\noperation refresh: success\n"
                + "list balanceinv_scheme selects [2]"), out);
    }
}
