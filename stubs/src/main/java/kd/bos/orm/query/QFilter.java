package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's query filter: property, operator and value, with further filters
 * joined by and/or in the order given. {@link kd.bos.stub.orm.Orm} evaluates it against loaded
 * objects, dotted paths and entry paths included.
 */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    /** A filter of the form "1=1" (always true) or "property op value" with a literal value. */
    public static QFilter of(String expression) {
        String text = expression.trim().replace(" ", "");
        if ("1=1".equals(text)) {
            return new QFilter(null, "true", null);
        }
        if ("1=0".equals(text) || "1!=1".equals(text)) {
            return new QFilter(null, "false", null);
        }
        String[] parts = expression.trim().split("\\s*(=)\\s*", 2);
        return new QFilter(parts[0], "=", parts[1].replace("'", ""));
    }

    /** True where the property is null, blank or 0. */
    public static QFilter emptyOrNotExists(String property) {
        return new QFilter(property, "empty", null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public List<QFilterNest> getNests(boolean recursive) {
        if (!recursive) {
            return nests;
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            all.addAll(nest.getFilter().getNests(true));
        }
        return all;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    @Override
    public String toString() {
        Object shown = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : value;
        StringBuilder text = new StringBuilder(property == null ? cp : property + " " + cp + " " + shown);
        for (QFilterNest nest : nests) {
            text.append(' ').append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
        }
        return text.toString();
    }

    /** A filter joined to another by and/or. */
    public static class QFilterNest implements Serializable {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
