package kd.bos.entity.botp.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's BOTP table definition: one table (entry) of a bill and its id, by
 * which link rows name their source table. The id is the entry's "tableId" in the bill's metadata,
 * else one computed from the bill's number and the entry key; each definition handed out is kept,
 * so it can be looked up again by its id.
 */
public class TableDefine {
    private static final Map<Object, TableDefine> DEFINED = new ConcurrentHashMap<>();

    private final Long tableId;
    private final String entityKey;

    private TableDefine(Long tableId, String entityKey) {
        this.tableId = tableId;
        this.entityKey = entityKey;
    }

    /** The definition of that bill's entry table (kept for {@link #find}), with the id given or one computed. */
    public static TableDefine of(String entityKey, String entryKey, Long givenId) {
        Long tableId = givenId != null ? givenId : ((entityKey + "." + entryKey).hashCode() & 0xffffffffL);
        return DEFINED.computeIfAbsent(tableId, id -> new TableDefine(tableId, entityKey));
    }

    /** The definition handed out with that id, or null. */
    public static TableDefine find(Object tableId) {
        return tableId == null ? null : DEFINED.get(tableId);
    }

    public String getEntityKey() {
        return entityKey;
    }

    public Object getTableId() {
        return tableId;
    }
}
