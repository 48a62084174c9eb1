package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's filter builder: turns a FilterCondition into a QFilter for queries,
 * or into a script that BOSExpression / CalcExprParser evaluate against one bill. The stand-in's
 * script is the condition rows as JSON.
 */
public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /**
     * Builds the QFilter: the rows' comparisons joined with and / or, "and" binding tighter.
     * No rows give no filter (null).
     */
    public void buildFilter() {
        QFilter result = null;
        QFilter group = null;
        for (Map<String, Object> row : rows()) {
            QFilter rowFilter = new QFilter((String)row.get("fieldName"), compareType(row), value(row));
            if (group == null) {
                group = rowFilter;
            } else if ("or".equalsIgnoreCase((String)row.get("logic"))) {
                result = result == null ? group : result.or(group);
                group = rowFilter;
            } else {
                group = group.and(rowFilter);
            }
        }
        if (group != null) {
            result = result == null ? group : result.or(group);
        }
        qFilter = result;
    }

    /**
     * One script, the condition rows as JSON.
     */
    public String[] buildFilterScript() {
        return new String[] {JSON.toJSONString(rows())};
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    private List<Map<String, Object>> rows() {
        return condition == null ? new ArrayList<>() : condition.getFilterRow();
    }

    static String compareType(Map<String, Object> row) {
        Object compareType = row.get("compareType");
        return compareType == null ? "=" : compareType.toString().trim().toLowerCase();
    }

    private static Object value(Map<String, Object> row) {
        Object value = row.get("value");
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>)value);
        }
        return value;
    }
}
