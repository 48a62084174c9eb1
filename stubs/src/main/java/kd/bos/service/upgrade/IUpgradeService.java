package kd.bos.service.upgrade;


/** Stand-in for the platform type of this name: only the members this module calls. */
public interface IUpgradeService {
    UpgradeResult beforeExecuteSqlWithResult(String p0, String p1, String p2, String p3);
}
