package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.stub.algo.MemDataSet;
import kd.bos.stub.db.H2;

/** Stand-in for the platform's SQL access: every route runs on the one H2 database. */
public class DB {
    public static void execute(DBRoute route, String sql) {
        execute(route, sql, new Object[0]);
    }

    public static void execute(DBRoute route, SqlBuilder sql) {
        execute(route, sql.getSql(), sql.getParams());
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = H2.connection().prepareStatement(sql)) {
            bind(ps, params);
            ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = H2.connection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    public static long[] genGlobalLongIds(int count) {
        return genLongIds("global", count);
    }

    public static long genLongId(String table) {
        return H2.nextId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = H2.nextId();
        }
        return ids;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        Connection conn = H2.connection();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                // The result set closes as this returns, so the returned DataSet must already hold
                // every row, unlike the platform's DataSet, which reads rows as they are used and
                // must be closed by the caller.
                return MemDataSet.of(rs);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof Date) {
                value = new Timestamp(((Date) value).getTime());
            } else if (value instanceof Boolean) {
                value = (Boolean) value ? "1" : "0";
            }
            ps.setObject(i + 1, value);
        }
    }
}
