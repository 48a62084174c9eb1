package kd.bos.entity.botp.runtime;

import java.util.Objects;

import kd.bos.entity.EntityMetadataCache;

/**
 * Stand-in for the platform's BOTP row id: one entry row of a bill (bill type, entry key, bill id,
 * entry id). Its main table id is the one EntityMetadataCache.loadTableDefine gives for the bill
 * type and entry key.
 */
public class BFRowId {

    private final String billType;
    private final String entryKey;
    private final Long billId;
    private final Long entryId;

    public BFRowId(String billType, String entryKey, Long billId, Long entryId) {
        this.billType = billType;
        this.entryKey = entryKey;
        this.billId = billId;
        this.entryId = entryId;
    }

    public String getBillType() {
        return billType;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public Object getMainTableId() {
        TableDefine table = EntityMetadataCache.loadTableDefine(billType, entryKey);
        return table == null ? null : table.getTableId();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BFRowId)) {
            return false;
        }
        BFRowId other = (BFRowId)obj;
        return Objects.equals(billType, other.billType) && Objects.equals(entryKey, other.entryKey)
            && Objects.equals(billId, other.billId) && Objects.equals(entryId, other.entryId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(billType, entryKey, billId, entryId);
    }

    @Override
    public String toString() {
        return billType + "." + entryKey + "[" + billId + "," + entryId + "]";
    }
}
