package kd.bos.kdtx.common.idemponent.properties;

import kd.bos.db.DBRoute;

/**
 * Stand-in for the platform's idempotency settings of an eventual-consistency service: the key that
 * identifies a repeated call, how long it is remembered, where and what a repeat gets.
 */
public class IdempotentProperties {
    private String idempotentKey;
    private int alivedTime;
    private DBRoute dbRoute;
    private StorageStrategyEnum storageStrategy;
    private ConcurrentPolicyEnum concurrentPolicy;

    public IdempotentProperties() {
    }
    public String getIdempotentKey() {
        return idempotentKey;
    }
    public void setIdempotentKey(String idempotentKey) {
        this.idempotentKey = idempotentKey;
    }
    public int getAlivedTime() {
        return alivedTime;
    }
    public void setAlivedTime(int alivedTime) {
        this.alivedTime = alivedTime;
    }
    public DBRoute getDbRoute() {
        return dbRoute;
    }
    public void setDbRoute(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
    }
    public StorageStrategyEnum getStorageStrategy() {
        return storageStrategy;
    }
    public void setStorageStrategy(StorageStrategyEnum storageStrategy) {
        this.storageStrategy = storageStrategy;
    }
    public ConcurrentPolicyEnum getConcurrentPolicy() {
        return concurrentPolicy;
    }
    public void setConcurrentPolicy(ConcurrentPolicyEnum concurrentPolicy) {
        this.concurrentPolicy = concurrentPolicy;
    }
}
