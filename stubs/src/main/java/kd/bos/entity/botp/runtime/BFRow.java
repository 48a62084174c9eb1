package kd.bos.entity.botp.runtime;

/**
 * Stand-in for the platform's BOTP link row: a target entry row (id) and the source entry row it
 * was pushed from (sId).
 */
public class BFRow {

    private final BFRowId id;
    private final BFRowId sId;

    public BFRow(BFRowId id, BFRowId sId) {
        this.id = id;
        this.sId = sId;
    }

    public BFRowId getId() {
        return id;
    }

    public BFRowId getSId() {
        return sId;
    }
}
