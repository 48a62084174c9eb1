package kd.bos.orm.query.dataentity;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;

/**
 * Stand-in for the platform's plain-SQL ORM query: runs the SQL on the stand-in database and
 * gives each result row as an object whose properties are the result columns, in their order (so
 * that a row is readable by column name or by index).
 */
public class SingleORM {
    public static DynamicObjectCollection query(Object route, String sql, Object params) {
        Object[] values = params instanceof Object[] ? (Object[]) params : new Object[0];
        try (DataSet rows = DB.queryDataSet(SingleORM.class.getName(), DBRoute.basedata, sql, values)) {
            EntityType rowType = new EntityType("singleorm");
            String[] columns = rows.getRowMeta().getFieldNames();
            for (String column : columns) {
                DynamicProperty property = new DynamicProperty();
                property.setName(column);
                property.setPropertyType(Object.class);
                rowType.addProperty(property);
            }
            DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
            for (Row row : rows) {
                DynamicObject object = new DynamicObject(rowType);
                for (String column : columns) {
                    object.set(column, row.get(column));
                }
                result.add(object);
            }
            return result;
        }
    }
}
