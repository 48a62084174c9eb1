package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;

/**
 * Stand-in for the platform's BOTP link tracker: which source entry rows a bill's entry rows were
 * pushed from.
 * <p>
 * The stand-in keeps one row per link in table t_botp_link (metadata/botp_link.sql): the source
 * row (fsbilltype, fsentrykey, fsbillid, fsentryid) and the target row (ftbilltype, ftentrykey,
 * ftbillid, ftentryid).
 */
public class BFTrackerServiceHelper {

    private static final String SELECT_LINKS = "select fsbilltype,fsentrykey,fsbillid,fsentryid,"
        + "ftbilltype,ftentrykey,ftbillid,ftentryid from t_botp_link where ";

    /**
     * The direct source rows of the given bills' entries, keyed by the target bill id.
     */
    public static Map<Long, List<BFRow>> findDirtSourceBills(String billType, Long[] billIds) {
        Map<Long, List<BFRow>> result = new LinkedHashMap<>();
        Object[] ids = Arrays.stream(billIds).filter(id -> id != null).toArray();
        if (ids.length == 0) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append(SELECT_LINKS + "ftbilltype = ? and ", billType).appendIn("ftbillid", ids);
        for (BFRow row : queryLinks(sql)) {
            result.computeIfAbsent(row.getId().getBillId(), k -> new ArrayList<>()).add(row);
        }
        return result;
    }

    /**
     * One node per given entry row that has source rows, holding its source tree.
     */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String billType, String entryKey, Long[] billIds,
        Long[] entryIds, Object option) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>();
        for (int i = 0; i < billIds.length; i++) {
            BFRowLinkUpNode node = new BFRowLinkUpNode(new BFRowId(billType, entryKey, billIds[i], entryIds[i]));
            addSourceNodes(node, new HashSet<>());
            if (!node.getSNodes().isEmpty()) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * The source rows of the given entry rows: the direct ones when the option has the variable
     * "botp_track_only_dirt_link", otherwise every row up the chain.
     */
    public static List<BFRow> loadSourceRowIds(String billType, String entryKey, Long[] billIds, Long[] entryIds,
        OperateOption option) {
        boolean onlyDirt = option != null && option.tryGetVariableValue("botp_track_only_dirt_link", new RefObject<>());
        List<BFRow> rows = new ArrayList<>();
        for (int i = 0; i < billIds.length; i++) {
            BFRowId target = new BFRowId(billType, entryKey, billIds[i], entryIds[i]);
            List<BFRowId> targets = new ArrayList<>(Arrays.asList(target));
            Set<BFRowId> seen = new HashSet<>();
            while (!targets.isEmpty()) {
                List<BFRowId> next = new ArrayList<>();
                for (BFRowId current : targets) {
                    for (BFRow link : directSources(current)) {
                        if (seen.add(link.getSId())) {
                            rows.add(new BFRow(target, link.getSId()));
                            next.add(link.getSId());
                        }
                    }
                }
                targets = onlyDirt ? new ArrayList<>() : next;
            }
        }
        return rows;
    }

    private static void addSourceNodes(BFRowLinkUpNode node, Set<BFRowId> path) {
        if (!path.add(node.getRowId())) {
            return;
        }
        for (BFRow link : directSources(node.getRowId())) {
            BFRowLinkUpNode sourceNode = new BFRowLinkUpNode(link.getSId());
            node.getSNodes().put(link.getSId(), sourceNode);
            addSourceNodes(sourceNode, path);
        }
        path.remove(node.getRowId());
    }

    private static List<BFRow> directSources(BFRowId target) {
        SqlBuilder sql = new SqlBuilder();
        sql.append(SELECT_LINKS + "ftbilltype = ? and ftentrykey = ? and ftbillid = ? and ftentryid = ?",
            target.getBillType(), target.getEntryKey(), target.getBillId(), target.getEntryId());
        return queryLinks(sql);
    }

    private static List<BFRow> queryLinks(SqlBuilder sql) {
        List<BFRow> rows = new ArrayList<>();
        try (DataSet links = DB.queryDataSet(BFTrackerServiceHelper.class.getName(), DBRoute.of("sys"), sql)) {
            for (Row link : links) {
                rows.add(new BFRow(
                    new BFRowId(link.getString("ftbilltype"), link.getString("ftentrykey"), link.getLong("ftbillid"),
                        link.getLong("ftentryid")),
                    new BFRowId(link.getString("fsbilltype"), link.getString("fsentrykey"), link.getLong("fsbillid"),
                        link.getLong("fsentryid"))));
            }
        }
        return rows;
    }
}
