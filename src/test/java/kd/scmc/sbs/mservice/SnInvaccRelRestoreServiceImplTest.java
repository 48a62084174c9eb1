/*
 * Checks that beforeExecuteSqlWithResult of SnInvaccRelRestoreServiceImpl, called with four null
 * arguments, fills a track's current balance row (fnowinvaccid) from the balance update row of its
 * bill entry, and reports {"success":true}.
 */
package kd.scmc.sbs.mservice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.HostRunner;

class SnInvaccRelRestoreServiceImplTest {
    @Test
    void tracksWithoutAccountGetTheBalanceRowOfTheirEntry() {
        // Tracks 501 to 503 all belong to bill 9001. Track 501 has no balance row, 502 already
        // holds 777, and 503 is in bill status B rather than C. Entries 9101 to 9103 map to
        // balance rows 8001 to 8003.
        String track = "{'billtype':'im_purinbill','billid':9001,'billstatus':'C','balancetype':'im_inv_realbalance','increaseinvcounter':1,";
        String bal = "{'fbalancetype':'im_inv_realbalance','fbilltype':'im_purinbill','fbillid':9001,";
        String out = HostRunner.run("{'data':{'bd_snmovetrack':["
                + track + "'id':501,'billentryid':9101}," + track + "'id':502,'billentryid':9102,'nowinvaccid':777},"
                + track + "'id':503,'billentryid':9103,'billstatus':'B'}],"
                + "'t_bal_updateinfo':[" + bal + "'fentryid':9101,'fbalid':8001,'fbaseqty':2}," + bal + "'fentryid':9102,'fbalid':8002,'fbaseqty':1},"
                + bal + "'fentryid':9103,'fbalid':8003,'fbaseqty':1}]},"
                + "'steps':[{'invoke':'kd.scmc.sbs.mservice.SnInvaccRelRestoreServiceImpl','method':'beforeExecuteSqlWithResult','args':[null,null,null,null]},"
                + "{'show':'t_bd_snmovetrack','fields':'fid,fnowinvaccid'}]}");
        // Only 501 changes, to 8001. Track 502 keeps 777, and 503 stays at 0.
        assertTrue(out.contains("= {\"success\":true}"), out);
        assertTrue(out.contains("{fid=501, fnowinvaccid=8001}") && out.contains("{fid=502, fnowinvaccid=777}")
                && out.contains("{fid=503, fnowinvaccid=0}"), out);
    }
}
