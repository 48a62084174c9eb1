package kd.bos.kdtx.common.idemponent.properties;

import kd.bos.db.DB;

/** Stand-in for the platform type of this name: only the members this module calls. */
public enum StorageStrategyEnum {
    DB;
}
