/*
 * Reads all stored objects of an entity from the H2 tables, entries included, and evaluates
 * QFilters, select paths, ordering and top in Java over those objects, so load and query read the
 * whole entity on every call. A query fans each bill out into one row per row of the deepest entry
 * chain its selected paths reach, and a bill with no rows there still yields one row. Save upserts
 * each object with H2's MERGE, then deletes and rewrites its entry rows with seq renumbered from
 * 1; an object whose id is null, zero or empty takes one from H2.nextId.
 */
package kd.bos.stub.orm;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.algo.MemDataSet;
import kd.bos.stub.db.H2;

/**
 * Part of the platform stand-in: the object-relational layer behind the ORM helpers. Objects are
 * read from and written to the entity's tables (header, entries, sub-entries) in the H2 database;
 * filters are evaluated against the loaded objects; queries flatten a bill into one row per entry
 * row when they select entry fields.
 */
public final class Orm {
    private static final Pattern ALIAS = Pattern.compile("(?i)^(.+?)\\s+(?:as\\s+)?([\\w.]+)$");

    private Orm() {
    }

    // ----- reading objects -----

    /** Every stored object of the entity, with entries. */
    public static List<DynamicObject> loadAll(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type.getTableName() == null) {
            return new ArrayList<>();
        }
        return readRows(type, null, null);
    }

    /** The stored objects of the entity that pass the filters. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject object : loadAll(entity)) {
            if (matches(new Context(object), filters)) {
                result.add(object);
            }
        }
        return result;
    }

    public static DynamicObject loadById(String entity, Object pk) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type.getTableName() == null || pk == null) {
            return null;
        }
        List<DynamicObject> rows = readRows(type, type.getPkColumn() + " = ?", new Object[]{type.isStringPk() ? pk.toString() : toLong(pk)});
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The object a reference value refers to, or null when there is none (or no metadata for it). */
    public static DynamicObject loadReference(String entity, Object pk) {
        if (entity == null || !EntityMetadataCache.exists(entity)) {
            return null;
        }
        return loadById(entity, pk);
    }

    private static List<DynamicObject> readRows(EntityType type, String where, Object[] params) {
        List<DynamicObject> objects = new ArrayList<>();
        String sql = "SELECT * FROM " + type.getTableName() + (where == null ? "" : " WHERE " + where)
                + (type.getParentColumn() == null ? " ORDER BY " + type.getPkColumn() : " ORDER BY fseq, " + type.getPkColumn());
        try (PreparedStatement ps = H2.connection().prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject object = new DynamicObject(type);
                    for (IDataEntityProperty p : type.getProperties()) {
                        DynamicProperty property = (DynamicProperty) p;
                        if (property instanceof EntryProp || property.isDbIgnore()) {
                            continue;
                        }
                        object.set(property.getName(), fromColumn(property, rs.getObject(property.getAlias())));
                    }
                    objects.add(object);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Reading " + type.getName() + " failed: " + e.getMessage(), e);
        }
        for (DynamicObject object : objects) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp) {
                    EntryType entry = ((EntryProp) p).getItemType();
                    if (entry.getTableName() != null) {
                        object.getDynamicObjectCollection(entry.getName())
                                .addAll(readRows(entry, entry.getParentColumn() + " = ?", new Object[]{object.getPkValue()}));
                    }
                }
            }
        }
        return objects;
    }

    private static Object fromColumn(DynamicProperty property, Object value) {
        switch (property.getType()) {
            case "boolean":
                return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
            case "mulbasedata":
                DynamicObjectCollection rows = new DynamicObjectCollection(mulBasedataType(property), null);
                if (value != null) {
                    for (String id : value.toString().split(",")) {
                        if (!id.isBlank()) {
                            DynamicObject row = rows.addNew();
                            row.set("fbasedataid", Long.valueOf(id.trim()));
                        }
                    }
                }
                return rows;
            case "long":
                return value == null ? 0L : ((Number) value).longValue();
            case "integer":
                return value == null ? 0 : ((Number) value).intValue();
            case "mltext":
                return value == null ? "" : value;
            default:
                if (value instanceof Timestamp) {
                    return new Date(((Timestamp) value).getTime());
                }
                return value;
        }
    }

    private static final Map<String, EntryType> MUL_TYPES = new HashMap<>();

    /** The row type of a multi-reference value: fbasedataid (the reference) and pkid. */
    public static synchronized EntryType mulBasedataType(DynamicProperty property) {
        return MUL_TYPES.computeIfAbsent(property.getRefEntity(), ref -> {
            EntryType type = new EntryType(property.getName());
            DynamicProperty id = new DynamicProperty();
            id.setName("pkid");
            id.setType("long");
            id.setPropertyType(Long.class);
            type.addProperty(id);
            DynamicProperty basedata = new DynamicProperty();
            basedata.setName("fbasedataid");
            basedata.setType("basedata");
            basedata.setRefEntity(ref);
            basedata.setPropertyType(DynamicObject.class);
            type.addProperty(basedata);
            return type;
        });
    }

    // ----- writing objects -----

    /** Inserts or updates the objects with their entries; new objects and rows get ids. */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            EntityType type = (EntityType) object.getDataEntityType();
            if (type.getTableName() != null) {
                writeRow(type, object, null);
            }
        }
    }

    private static void writeRow(EntityType type, DynamicObject object, Object parentId) {
        Object pk = object.getPkValue();
        if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L) || "".equals(pk)) {
            pk = H2.nextId();
            object.set("id", pk);
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        columns.add(type.getPkColumn());
        values.add(pk);
        if (type.getParentColumn() != null) {
            columns.add(type.getParentColumn());
            values.add(parentId);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            if (property instanceof EntryProp || property.isDbIgnore() || "id".equals(property.getName())) {
                continue;
            }
            columns.add(property.getAlias());
            values.add(toColumn(property, object));
        }
        String marks = String.join(",", java.util.Collections.nCopies(columns.size(), "?"));
        DB.execute(null, "MERGE INTO " + type.getTableName() + " (" + String.join(",", columns) + ") KEY (" + type.getPkColumn() + ") VALUES (" + marks + ")", values.toArray());
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntryType entry = ((EntryProp) p).getItemType();
                if (entry.getTableName() == null) {
                    continue;
                }
                DynamicObjectCollection rows = object.getDynamicObjectCollection(entry.getName());
                deleteRows(entry, entry.getParentColumn() + " = ?", new Object[]{pk});
                int seq = 1;
                for (DynamicObject row : rows) {
                    row.set("seq", seq++);
                    writeRow(entry, row, pk);
                }
            }
        }
    }

    private static Object toColumn(DynamicProperty property, DynamicObject object) {
        String key = property.getName();
        if (property.isReference()) {
            Object id = object.getRawReferenceId(key);
            return id == null ? (property.getAlias() != null && isStringRef(property) ? "" : 0L) : id;
        }
        Object value = object.get(key);
        switch (property.getType()) {
            case "boolean":
                return object.getBoolean(key) ? "1" : "0";
            case "mulbasedata":
                StringBuilder ids = new StringBuilder(",");
                for (DynamicObject row : (Collection<DynamicObject>) value) {
                    ids.append(row.get("fbasedataid_id")).append(',');
                }
                return ids.toString();
            case "decimal":
                return value == null || "".equals(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
            case "long":
                return value == null || "".equals(value) ? 0L : toLong(value);
            case "integer":
                return value == null || "".equals(value) ? 0 : new BigDecimal(value.toString()).intValue();
            case "date":
                return value == null || "".equals(value) ? null : value instanceof Date ? new Timestamp(((Date) value).getTime()) : value;
            default:
                return value == null ? "" : value instanceof LocaleString ? value.toString() : value;
        }
    }

    private static boolean isStringRef(DynamicProperty property) {
        return EntityMetadataCache.exists(property.getRefEntity()) && EntityMetadataCache.getDataEntityType(property.getRefEntity()).isStringPk();
    }

    /** Deletes the stored objects with these ids, with their entries. */
    public static int delete(MainEntityType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            if (type.getTableName() != null) {
                count += deleteRows(type, type.getPkColumn() + " = ?", new Object[]{type.isStringPk() ? pk.toString() : toLong(pk)});
            }
        }
        return count;
    }

    private static int deleteRows(EntityType type, String where, Object[] params) {
        List<Object> ids = new ArrayList<>();
        try (DataSet rows = DB.queryDataSet(Orm.class.getName(), null,
                "SELECT " + type.getPkColumn() + " FROM " + type.getTableName() + " WHERE " + where, params)) {
            for (Row row : rows) {
                ids.add(row.get(0));
            }
        }
        for (Object id : ids) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp && ((EntryProp) p).getItemType().getTableName() != null) {
                    EntryType entry = ((EntryProp) p).getItemType();
                    deleteRows(entry, entry.getParentColumn() + " = ?", new Object[]{id});
                }
            }
            DB.execute(null, "DELETE FROM " + type.getTableName() + " WHERE " + type.getPkColumn() + " = ?", new Object[]{id});
        }
        return ids.size();
    }

    // ----- queries -----

    /** One selected column: the path it reads and the name it is given. */
    public static final class Column {
        final String path;
        final String alias;

        Column(String path, String alias) {
            this.path = path;
            this.alias = alias;
        }
    }

    public static List<Column> parseSelect(String selectFields) {
        List<Column> columns = new ArrayList<>();
        if (selectFields == null) {
            return columns;
        }
        for (String part : selectFields.split(",")) {
            String text = part.trim();
            if (text.isEmpty()) {
                continue;
            }
            Matcher m = ALIAS.matcher(text);
            if (m.matches()) {
                columns.add(new Column(m.group(1).trim(), m.group(2)));
            } else {
                columns.add(new Column(text, text));
            }
        }
        return columns;
    }

    /** Rows of the query, each as alias -> value, in the order asked for. */
    public static List<Map<String, Object>> query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<Column> columns = parseSelect(selectFields);
        List<String> chain = new ArrayList<>();
        for (Column column : columns) {
            List<String> c = entryChain(type, column.path);
            if (c.size() > chain.size()) {
                chain = c;
            }
        }
        List<Context> contexts = new ArrayList<>();
        for (DynamicObject object : loadAll(entity)) {
            expand(new Context(object), object, type, chain, 0, contexts);
        }
        contexts.removeIf(ctx -> !matches(ctx, filters));
        if (orderBy != null && !orderBy.isBlank()) {
            List<String[]> keys = new ArrayList<>();
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                String path = words[0];
                for (Column column : columns) {
                    if (column.alias.equalsIgnoreCase(path)) {
                        path = column.path;
                    }
                }
                keys.add(new String[]{path, words.length > 1 ? words[1].toLowerCase() : "asc"});
            }
            contexts.sort((a, b) -> {
                for (String[] key : keys) {
                    int c = compareValues(first(a.resolve(key[0])), first(b.resolve(key[0])));
                    if (c != 0) {
                        return "desc".equals(key[1]) ? -c : c;
                    }
                }
                return 0;
            });
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Context ctx : contexts) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            for (Column column : columns) {
                row.put(column.alias, first(ctx.resolve(column.path)));
            }
            rows.add(row);
        }
        return rows;
    }

    /** The query as flat objects whose properties are the selected names. */
    public static DynamicObjectCollection queryObjects(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<Map<String, Object>> rows = query(entity, selectFields, filters, orderBy, top);
        EntityType rowType = new EntityType(entity);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        for (Column column : parseSelect(selectFields)) {
            DynamicProperty property = new DynamicProperty();
            property.setName(column.alias);
            Class<?> valueType = valueTypeOf(type, column.path);
            property.setPropertyType(valueType);
            property.setType(valueType == Long.class ? "long" : valueType == BigDecimal.class ? "decimal" : valueType == Integer.class ? "integer" : valueType == Boolean.class ? "boolean" : "text");
            property.setDefaultValue(null);
            rowType.addProperty(property);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Map<String, Object> row : rows) {
            DynamicObject object = new DynamicObject(rowType);
            for (Map.Entry<String, Object> value : row.entrySet()) {
                object.set(value.getKey(), value.getValue());
            }
            result.add(object);
        }
        return result;
    }

    /** The query as an in-memory data set. */
    public static DataSet queryDataSet(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<Map<String, Object>> rows = query(entity, selectFields, filters, orderBy, top);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<Column> columns = parseSelect(selectFields);
        Field[] fields = new Field[columns.size()];
        for (int i = 0; i < fields.length; i++) {
            Class<?> valueType = valueTypeOf(type, columns.get(i).path);
            fields[i] = new Field(columns.get(i).alias, valueType == Long.class ? kd.bos.algo.DataType.LongType
                    : valueType == BigDecimal.class ? kd.bos.algo.DataType.BigDecimalType
                    : valueType == Integer.class ? kd.bos.algo.DataType.IntegerType
                    : valueType == Boolean.class ? kd.bos.algo.DataType.BooleanType
                    : valueType == Date.class ? kd.bos.algo.DataType.DateType : null);
        }
        List<Object[]> data = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            data.add(row.values().toArray());
        }
        return new MemDataSet(new RowMeta(fields), data);
    }

    private static Class<?> valueTypeOf(MainEntityType type, String path) {
        EntityType current = type;
        DynamicProperty property = null;
        for (String segment : path.split("\\.")) {
            if (current == null) {
                return Object.class;
            }
            property = current.getProperty(segment);
            if (property == null) {
                return segment.endsWith("_id") ? Long.class : Object.class;
            }
            if (property instanceof EntryProp) {
                current = ((EntryProp) property).getItemType();
            } else if (property.isReference() && EntityMetadataCache.exists(property.getRefEntity())) {
                current = EntityMetadataCache.getDataEntityType(property.getRefEntity());
            } else {
                current = null;
            }
        }
        if (property == null) {
            return Object.class;
        }
        if (property.isReference()) {
            return isStringRef(property) ? String.class : Long.class;
        }
        return property.getPropertyType() == kd.bos.dataentity.entity.ILocaleString.class ? String.class : property.getPropertyType();
    }

    private static List<String> entryChain(MainEntityType type, String path) {
        List<String> chain = new ArrayList<>();
        EntityType current = type;
        for (String segment : path.split("\\.")) {
            DynamicProperty property = current.getProperty(segment);
            if (!(property instanceof EntryProp)) {
                break;
            }
            chain.add(segment);
            current = ((EntryProp) property).getItemType();
        }
        return chain;
    }

    private static void expand(Context ctx, DynamicObject current, EntityType type, List<String> chain, int level, List<Context> out) {
        if (level == chain.size()) {
            out.add(ctx);
            return;
        }
        String entry = chain.get(level);
        DynamicObjectCollection rows = current.getDynamicObjectCollection(entry);
        EntryType entryType = ((EntryProp) type.getProperty(entry)).getItemType();
        if (rows == null || rows.isEmpty()) {
            out.add(ctx);
            return;
        }
        for (DynamicObject row : rows) {
            Context next = ctx.with(entry, row);
            expand(next, row, entryType, chain, level + 1, out);
        }
    }

    // ----- filters -----

    /** Where a filter is evaluated: the bill, and the entry rows the query is at. */
    public static final class Context {
        final DynamicObject root;
        final Map<String, DynamicObject> rows = new HashMap<>();

        public Context(DynamicObject root) {
            this.root = root;
        }

        Context with(String entry, DynamicObject row) {
            Context next = new Context(root);
            next.rows.putAll(rows);
            next.rows.put(entry.toLowerCase(), row);
            return next;
        }

        /** Every value the path reaches (several where it fans out over entry rows). */
        List<Object> resolve(String path) {
            List<Object> current = new ArrayList<>();
            current.add(root);
            String[] segments = path.split("\\.");
            for (int i = 0; i < segments.length; i++) {
                String segment = segments[i];
                List<Object> next = new ArrayList<>();
                for (Object o : current) {
                    if (!(o instanceof DynamicObject)) {
                        next.add(null);
                        continue;
                    }
                    DynamicObject object = (DynamicObject) o;
                    DynamicProperty property = ((EntityType) object.getDataEntityType()).getProperty(segment);
                    if (property instanceof EntryProp) {
                        DynamicObject row = rows.get(segment.toLowerCase());
                        if (row != null) {
                            next.add(row);
                        } else {
                            next.addAll(object.getDynamicObjectCollection(segment));
                        }
                    } else if (property != null && "mulbasedata".equals(property.getType())) {
                        for (DynamicObject item : object.getDynamicObjectCollection(segment)) {
                            next.add(item.get("fbasedataid"));
                        }
                    } else if (property != null && property.isReference() && i == segments.length - 1) {
                        next.add(object.getRawReferenceId(segment));
                    } else {
                        next.add(object.get(segment));
                    }
                }
                current = next;
            }
            List<Object> values = new ArrayList<>();
            for (Object o : current) {
                values.add(o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o);
            }
            return values;
        }
    }

    public static boolean matches(Context ctx, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !matches(ctx, filter)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matches(Context ctx, QFilter filter) {
        boolean result = matchesSelf(ctx, filter);
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            if ("or".equals(nest.getOp())) {
                result = result || matches(ctx, nest.getFilter());
            } else {
                result = result && matches(ctx, nest.getFilter());
            }
        }
        return result;
    }

    private static boolean matchesSelf(Context ctx, QFilter filter) {
        String cp = filter.getCP();
        if ("true".equals(cp)) {
            return true;
        } else if ("false".equals(cp)) {
            return false;
        }
        List<Object> values = ctx.resolve(filter.getProperty());
        if (values.isEmpty()) {
            values.add(null);
        }
        for (Object value : values) {
            if (compare(value, cp, filter.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static boolean compare(Object left, String cp, Object right) {
        switch (cp) {
            case "=":
                return same(left, right);
            case "!=":
            case "<>":
                return !same(left, right);
            case ">":
                return left != null && compareValues(left, right) > 0;
            case ">=":
                return left != null && compareValues(left, right) >= 0;
            case "<":
                return left != null && compareValues(left, right) < 0;
            case "<=":
                return left != null && compareValues(left, right) <= 0;
            case "in":
                return inValues(left, right);
            case "not in":
                return !inValues(left, right);
            case "like":
                return left != null && left.toString().matches(likePattern(right));
            case "not like":
                return left == null || !left.toString().matches(likePattern(right));
            case "is null":
                return left == null;
            case "is not null":
                return left != null;
            case "empty":
                return left == null || left.toString().isBlank() || same(left, 0);
            default:
                throw new IllegalArgumentException("Filter operator not handled by the stand-in: " + cp);
        }
    }

    private static String likePattern(Object pattern) {
        StringBuilder regex = new StringBuilder("(?s)");
        for (char c : String.valueOf(pattern).toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return regex.toString();
    }

    private static boolean inValues(Object left, Object right) {
        Collection<?> candidates;
        if (right instanceof Collection) {
            candidates = (Collection<?>) right;
        } else if (right instanceof Object[]) {
            candidates = Arrays.asList((Object[]) right);
        } else if (right != null && right.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(right); i++) {
                list.add(java.lang.reflect.Array.get(right, i));
            }
            candidates = list;
        } else {
            candidates = java.util.Collections.singletonList(right);
        }
        for (Object candidate : candidates) {
            if (same(left, candidate)) {
                return true;
            }
        }
        return false;
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        } else if (value instanceof LocaleString) {
            return value.toString();
        }
        return value;
    }

    private static boolean same(Object left, Object right) {
        Object a = plain(left);
        Object b = plain(right);
        if (a == null || b == null) {
            return a == b || (a == null && "".equals(b)) || (b == null && "".equals(a));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y) == 0;
        }
        return a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareValues(Object left, Object right) {
        Object a = plain(left);
        Object b = plain(right);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof Number) {
            return new BigDecimal(value.toString());
        } else if (value instanceof String && ((String) value).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) value).trim());
        }
        return null;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    public static Long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }
}
