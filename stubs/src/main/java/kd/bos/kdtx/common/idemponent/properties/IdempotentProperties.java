package kd.bos.kdtx.common.idemponent.properties;

import kd.bos.db.DBRoute;

/** Stand-in for the platform type of this name: only the members this module calls. */
public class IdempotentProperties {
    public IdempotentProperties() {
    }
    public void setAlivedTime(int p0) {
    }
    public void setConcurrentPolicy(ConcurrentPolicyEnum p0) {
    }
    public void setDbRoute(DBRoute p0) {
    }
    public void setIdempotentKey(String p0) {
    }
    public void setStorageStrategy(StorageStrategyEnum p0) {
    }
}
