package kd.bd.sbd.business.helper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in for the serial-number module's main-file upgrade helper: the "current organization"
 * upgrade of the serial number main files.
 */
public class SnMainfileNewHelp {
    private static final String UPGRADE_PARAM = "isSnMainCurOrgUp";

    /**
     * Fills the current inventory organization of every main file that has none: the keeping
     * organization of its last audited track, or else its own inventory organization. Then the
     * parameter isSnMainCurOrgUp is stored as 1, which tells the forms the upgrade is done.
     */
    public static void snMainFlieUpgradleExecute() {
        DBRoute route = DBRoute.of("basedata");
        DB.execute(route, "update t_bd_snmainfile t set fcurinvorg = coalesce("
                + "(select max(t2.fkeeporgid) from t_bd_snmovetrack_rel r join t_bd_snmovetrack t2 on r.ftrackid = t2.fid"
                + " where r.fid = t.ffinalaudittrailid and t2.fkeeporgid <> 0), t.finvorgid)"
                + " where t.fcurinvorg is null or t.fcurinvorg = 0", new Object[0]);
        DBRoute scm = DBRoute.of("scm");
        DB.execute(scm, "delete from t_im_invdbparam where fkey = ?", new Object[] {UPGRADE_PARAM});
        DB.execute(scm, "insert into t_im_invdbparam (fid, fkey, fvalue) values (?, ?, ?)",
                new Object[] {DB.genLongId("t_im_invdbparam"), UPGRADE_PARAM, "1"});
    }
}
