package kd.bd.sbd.business.helper;


/** Stand-in for the platform type of this name: only the members this module calls. */
public class SnMainfileNewHelp {
    public static void snMainFlieUpgradleExecute() {
    }
}
