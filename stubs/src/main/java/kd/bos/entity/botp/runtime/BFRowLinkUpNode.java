package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the platform's upstream link tree node: an entry row and, keyed by their row ids,
 * the nodes of the source rows it was pushed from (recursively up to the first bills).
 */
public class BFRowLinkUpNode {

    private final BFRowId rowId;
    private final Map<BFRowId, BFRowLinkUpNode> sNodes = new LinkedHashMap<>();

    public BFRowLinkUpNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    public Map<BFRowId, BFRowLinkUpNode> getSNodes() {
        return sNodes;
    }
}
