package kd.bos.entity.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's expression calculator. It evaluates a filter script (see
 * kd.bos.entity.filter.FilterBuilder) against the current row object of the context: each row
 * compares the value at its field path (dotted; a basedata value compares by its id; an entry
 * path matches when any entry row does) with its value. Rows join with "and" / "or", "and"
 * binding tighter. The result is a Boolean.
 */
public class CalcExprParser {

    /**
     * The functions argument is ignored in this stub, and only a script of filter rows as JSON can
     * be evaluated, unlike the platform's parser, which evaluates formula scripts and resolves
     * their function calls through the functions passed in.
     */
    public static Object getExpressionValue(BOSExpression expression, BOSExpressionContext context,
        Object functions) {
        DynamicObject row = context.getRowDataModel().getRowContext();
        boolean result = false;
        Boolean group = null;
        for (Map<String, Object> filterRow : expression.getRows()) {
            boolean match = matches(row, filterRow);
            if (group == null) {
                group = match;
            } else if ("or".equalsIgnoreCase((String)filterRow.get("logic"))) {
                result = result || group;
                group = match;
            } else {
                group = group && match;
            }
        }
        return group == null || result || group;
    }

    private static boolean matches(DynamicObject row, Map<String, Object> filterRow) {
        String field = (String)filterRow.get("fieldName");
        Object compareType = filterRow.get("compareType");
        String op = compareType == null ? "=" : compareType.toString().trim().toLowerCase();
        Object expected = filterRow.get("value");
        List<Object> actuals = new ArrayList<>();
        collect(row, field.split("\\."), 0, actuals);
        for (Object actual : actuals) {
            if (compare(actual, op, expected)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object current, String[] path, int index, List<Object> values) {
        if (current instanceof Collection) {
            for (Object item : (Collection<?>)current) {
                collect(item, path, index, values);
            }
            return;
        }
        if (index == path.length) {
            values.add(current instanceof DynamicObject ? ((DynamicObject)current).getPkValue() : current);
            return;
        }
        if (current instanceof DynamicObject) {
            collect(((DynamicObject)current).get(path[index]), path, index + 1, values);
        } else {
            values.add(null);
        }
    }

    private static boolean compare(Object actual, String op, Object expected) {
        switch (op) {
            case "in":
                return contains(expected, actual);
            case "not in":
                return !contains(expected, actual);
            case "=":
                return equal(actual, expected);
            case "!=":
            case "<>":
                return !equal(actual, expected);
            default:
                if (actual == null || expected == null) {
                    return false;
                }
                int order = new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString()));
                switch (op) {
                    case ">":
                        return order > 0;
                    case ">=":
                        return order >= 0;
                    case "<":
                        return order < 0;
                    case "<=":
                        return order <= 0;
                    default:
                        throw new IllegalArgumentException("Unknown compare type: " + op);
                }
        }
    }

    private static boolean contains(Object expected, Object actual) {
        Collection<?> values = expected instanceof Collection ? (Collection<?>)expected
            : Collections.singletonList(expected);
        for (Object value : values) {
            if (equal(actual, value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean equal(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == expected;
        }
        if (actual instanceof Boolean || expected instanceof Boolean) {
            return toBoolean(actual) == toBoolean(expected);
        }
        if (actual instanceof Number || expected instanceof Number) {
            try {
                return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return actual.toString().equals(expected.toString());
    }

    private static boolean toBoolean(Object value) {
        return value instanceof Boolean ? (Boolean)value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }
}
