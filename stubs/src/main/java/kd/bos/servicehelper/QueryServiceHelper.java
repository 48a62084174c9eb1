package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.orm.Orm;

/** Stand-in for the platform's query service: flat rows of the selected fields, see {@link Orm}. */
public class QueryServiceHelper {
    public static boolean exists(String entity, QFilter[] filters) {
        return !Orm.load(entity, filters).isEmpty();
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return Orm.queryObjects(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Orm.queryObjects(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Orm.queryObjects(entity, selectFields, filters, orderBy, -1);
    }

    /**
     * The algoKey argument, which the platform uses to tag the query, is ignored in this stub.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Orm.queryDataSet(entity, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, Object orderBy, int top) {
        return Orm.queryDataSet(entity, selectFields, filters, (String) orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Orm.queryObjects(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (Map<String, Object> row : Orm.query(entity, "id", filters, orderBy, top)) {
            if (!pks.contains(row.get("id"))) {
                pks.add(row.get("id"));
            }
        }
        return pks;
    }
}
