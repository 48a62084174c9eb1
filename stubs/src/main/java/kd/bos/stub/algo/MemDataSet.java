/*
 * Holds a data set's rows in a list with a read cursor, and answers filter, select, orderBy and
 * the joins built on it by copying the unread rows into a fresh table of a separate in-memory H2
 * database, running SQL over that table and reading the result back as a new MemDataSet. Dotted
 * field names travel through H2 as __dot__ names. Only rows from the cursor on take part in copy,
 * count, union and every query.
 */
package kd.bos.stub.algo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Part of the platform stand-in: a data set held in memory. Filter, select, order and join
 * expressions are evaluated by H2: the rows go into a scratch table of a second in-memory
 * database (so that no DDL touches the business database's transaction) and the query's result
 * comes back as a new data set.
 */
public class MemDataSet implements DataSet {
    private static final String DOT = "__dot__";
    private static final AtomicInteger TABLES = new AtomicInteger();
    private static Connection scratch;

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** Reads a JDBC result into memory; column names in lower case. */
    public static MemDataSet of(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Field[] fields = new Field[md.getColumnCount()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase().replace(DOT, "."), typeOf(md.getColumnType(i + 1)));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                Object value = rs.getObject(i + 1);
                if (value instanceof Timestamp) {
                    value = new java.util.Date(((Timestamp) value).getTime());
                } else if (value instanceof java.sql.Date) {
                    value = new java.util.Date(((java.sql.Date) value).getTime());
                } else if (value instanceof Integer && fields[i].getDataType() == DataType.LongType) {
                    value = ((Integer) value).longValue();
                }
                row[i] = value;
            }
            rows.add(row);
        }
        return new MemDataSet(new RowMeta(fields), rows);
    }

    private static DataType typeOf(int sqlType) {
        switch (sqlType) {
            case java.sql.Types.BIGINT:
                return DataType.LongType;
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.TINYINT:
                return DataType.IntegerType;
            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
            case java.sql.Types.DOUBLE:
            case java.sql.Types.FLOAT:
            case java.sql.Types.REAL:
                return DataType.BigDecimalType;
            case java.sql.Types.BOOLEAN:
                return DataType.BooleanType;
            case java.sql.Types.TIMESTAMP:
            case java.sql.Types.DATE:
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, new ArrayList<>(remainingRows()));
    }

    @Override
    public int count(String field, boolean distinct) {
        if (!distinct) {
            return rows.size() - cursor;
        }
        int index = meta.getFieldIndex(field);
        Set<Object> seen = new HashSet<>();
        for (Object[] row : remainingRows()) {
            seen.add(row[index]);
        }
        return seen.size();
    }

    @Override
    public DataSet filter(String expression) {
        return query("SELECT * FROM %s WHERE " + sqlNames(expression, meta), this);
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return MemDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return MemDataSet.this.next();
            }
        };
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return new MemJoinDataSet(this, (MemDataSet) other, "JOIN");
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return new MemJoinDataSet(this, (MemDataSet) other, "LEFT JOIN");
    }

    @Override
    public DataSet orderBy(String[] fields) {
        return query("SELECT * FROM %s ORDER BY " + sqlNames(String.join(",", fields), meta), this);
    }

    @Override
    public DataSet select(String... expressions) {
        return query("SELECT " + sqlNames(String.join(",", expressions), meta) + " FROM %s", this);
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(remainingRows());
        all.addAll(((MemDataSet) other).remainingRows());
        return new MemDataSet(meta, all);
    }

    List<Object[]> remainingRows() {
        return rows.subList(cursor, rows.size());
    }

    /** Runs a query over the data sets' scratch tables; each %s is replaced by one table name. */
    static MemDataSet query(String sqlTemplate, MemDataSet... sets) {
        List<String> tables = new ArrayList<>();
        try {
            Connection conn = scratch();
            for (MemDataSet set : sets) {
                tables.add(set.toTable(conn));
            }
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(String.format(sqlTemplate, tables.toArray()))) {
                return of(rs);
            }
        } catch (SQLException e) {
            throw new IllegalArgumentException("Data set expression failed: " + sqlTemplate + ": " + e.getMessage(), e);
        } finally {
            for (String table : tables) {
                try (Statement st = scratch().createStatement()) {
                    st.execute("DROP TABLE IF EXISTS " + table);
                } catch (SQLException ignored) {
                    // the scratch table is gone already
                }
            }
        }
    }

    private static synchronized Connection scratch() throws SQLException {
        if (scratch == null) {
            scratch = DriverManager.getConnection("jdbc:h2:mem:algo;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY,USER,TOP,ROW,SECOND,MINUTE,HOUR", "sa", "");
        }
        return scratch;
    }

    private String toTable(Connection conn) throws SQLException {
        String table = "ds" + TABLES.incrementAndGet();
        Field[] fields = meta.getFields();
        List<Object[]> data = remainingRows();
        StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(table).append(" (");
        for (int i = 0; i < fields.length; i++) {
            DataType type = fields[i].getDataType();
            if (type == null) {
                type = DataType.StringType;
                for (Object[] row : data) {
                    if (row[i] != null) {
                        type = DataType.of(row[i]);
                        break;
                    }
                }
            }
            ddl.append(i == 0 ? "" : ", ").append(sqlName(fields[i].getName())).append(' ').append(type.getSqlType());
        }
        try (Statement st = conn.createStatement()) {
            st.execute(ddl.append(')').toString());
        }
        if (!data.isEmpty()) {
            String marks = String.join(",", java.util.Collections.nCopies(fields.length, "?"));
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")")) {
                for (Object[] row : data) {
                    for (int i = 0; i < fields.length; i++) {
                        ps.setObject(i + 1, row[i] instanceof java.util.Date ? new Timestamp(((java.util.Date) row[i]).getTime()) : row[i]);
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        }
        return table;
    }

    static String sqlName(String name) {
        return name.replace(".", DOT);
    }

    /** Rewrites dotted column names of the data set to their scratch-table names. */
    static String sqlNames(String expression, RowMeta... metas) {
        List<String> dotted = new ArrayList<>();
        for (RowMeta m : metas) {
            for (String name : m.getFieldNames()) {
                if (name.contains(".")) {
                    dotted.add(name);
                }
            }
        }
        dotted.sort(Comparator.comparingInt(String::length).reversed());
        String result = expression;
        for (String name : dotted) {
            result = Pattern.compile("(?i)(?<![\\w.])" + Pattern.quote(name) + "(?![\\w])").matcher(result).replaceAll(Matcher.quoteReplacement(sqlName(name)));
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(String.join(" | ", meta.getFieldNames()));
        for (Object[] row : remainingRows()) {
            text.append('\n').append(Arrays.toString(row));
        }
        return text.toString();
    }
}
