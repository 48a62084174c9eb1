package kd.bos.servicehelper.user;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in for the platform's user settings service: one text setting per user and key, kept in
 * the table t_bas_usersetting (metadata/bas_usersetting.sql).
 */
public class UserConfigServiceHelper {
    public static void clearSetting(Object userId, String key) {
        DB.execute(DBRoute.basedata, "DELETE FROM t_bas_usersetting WHERE fuserid = ? AND fkey = ?", new Object[] {userId, key});
    }

    public static String getSetting(Object userId, String key) {
        try (DataSet rows = DB.queryDataSet(UserConfigServiceHelper.class.getName(), DBRoute.basedata,
                "SELECT fsetting FROM t_bas_usersetting WHERE fuserid = ? AND fkey = ?", new Object[] {userId, key})) {
            for (Row row : rows) {
                return row.getString("fsetting");
            }
        }
        return null;
    }

    public static void setSetting(Object userId, String key, String setting) {
        clearSetting(userId, key);
        DB.execute(DBRoute.basedata, "INSERT INTO t_bas_usersetting (fuserid, fkey, fsetting) VALUES (?, ?, ?)",
                new Object[] {userId, key, setting});
    }
}
