package kd.bos.stub.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;

/** Part of the platform stand-in: a join of two in-memory data sets, run by H2 when finished. */
public class MemJoinDataSet implements JoinDataSet {
    private final MemDataSet left;
    private final MemDataSet right;
    private final String joinType;
    private final List<String> conditions = new ArrayList<>();
    private final List<String> columns = new ArrayList<>();

    MemJoinDataSet(MemDataSet left, MemDataSet right, String joinType) {
        this.left = left;
        this.right = right;
        this.joinType = joinType;
    }

    @Override
    public JoinDataSet on(String leftField, String rightField) {
        conditions.add("l." + MemDataSet.sqlName(leftField) + " = r." + MemDataSet.sqlName(rightField));
        return this;
    }

    @Override
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        for (String field : leftFields) {
            columns.add(column("l.", field));
        }
        for (String field : rightFields) {
            columns.add(column("r.", field));
        }
        return this;
    }

    private static String column(String prefix, String field) {
        String[] parts = field.trim().split("(?i)\\s+as\\s+|\\s+");
        if (parts.length > 2) {
            // An expression such as "case when a is null then b else a end c": its last word is
            // the alias, its columns are named unqualified.
            String alias = parts[parts.length - 1];
            String expression = field.trim().substring(0, field.trim().length() - alias.length()).trim()
                .replaceFirst("(?i)\\s+as$", "");
            return expression + " AS " + MemDataSet.sqlName(alias);
        }
        String alias = parts.length > 1 ? parts[1] : parts[0];
        return prefix + MemDataSet.sqlName(parts[0]) + " AS " + MemDataSet.sqlName(alias);
    }

    @Override
    public DataSet finish() {
        String select = columns.isEmpty() ? "l.*, r.*" : String.join(", ", columns);
        String on = conditions.isEmpty() ? "1=1" : String.join(" AND ", conditions);
        return MemDataSet.query("SELECT " + select + " FROM %s l " + joinType + " %s r ON " + on, left, right);
    }
}
