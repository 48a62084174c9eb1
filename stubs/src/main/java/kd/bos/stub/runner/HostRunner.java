/*
 * Reads a scenario, resets the H2 database, loads the data section and then hands each step to the
 * first handler in STEPS whose key the step contains, checking keys in registration order. Every
 * line any step prints goes into one buffer, which run returns. A failing step prints its
 * exception, unwound through its causes until one has a message, and the scenario goes on with the
 * next step. Entity rows are built through fill and convert and saved through Orm, while rows for
 * other names become SQL inserts on the basedata route.
 */
package kd.bos.stub.runner;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.db.H2;
import kd.bos.stub.orm.Orm;
import kd.bos.stub.runtime.Operations;
import kd.bos.stub.runtime.Services;

/**
 * Part of the platform stand-in: the program's start, playing the platform's part for this module
 * on this machine. A scenario is one JSON file: "data" (rows per entity, basedata given by id and
 * entries as arrays; or rows per table that no entity maps to) is loaded into a fresh database,
 * then each of "steps" runs and what followed is printed:
 * {"op": key, "entity": number, "ids": [...], "option": {...}} runs an entity operation;
 * {"invoke": service name or class, "method": name, "args": [...]} calls a micro-service method
 * (an argument {"$load": entity, "id": id} is that stored object, {"$new": entity, field: value}
 * a new unsaved one, {"$param": {key: value}} an eventual-consistency CommonParam);
 * {"show": entity or table, "fields": "a,b", "order": "a"} prints rows.
 * Later steps register themselves in {@link #STEPS}.
 */
public class HostRunner {
    /** A kind of step: its handler reads the step and prints what followed. */
    public interface Step {
        void run(JSONObject step, HostRunner runner) throws Exception;
    }

    public static final Map<String, Step> STEPS = new LinkedHashMap<>();

    static {
        STEPS.put("op", HostRunner::operate);
        STEPS.put("invoke", HostRunner::invoke);
        STEPS.put("show", HostRunner::show);
        FormSteps.register(STEPS);
        ImportSteps.register(STEPS);
    }

    private final StringBuilder out = new StringBuilder();
    /** What the steps of one scenario share (e.g. the forms open). */
    public final Map<String, Object> state = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: HostRunner <scenario.json>");
            System.exit(2);
        }
        System.out.print(run(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)));
    }

    /** Runs a scenario on a fresh database and returns what it printed. */
    public static String run(String scenarioJson) {
        H2.reset();
        HostRunner runner = new HostRunner();
        JSONObject scenario = JSON.parseObject(scenarioJson, Feature.OrderedField);
        JSONObject data = scenario.getJSONObject("data");
        if (data != null) {
            runner.load(data);
        }
        JSONArray steps = scenario.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            runner.step(steps.getJSONObject(i));
        }
        return runner.out.toString();
    }

    public void print(String line) {
        out.append(line).append('\n');
    }

    private void step(JSONObject step) {
        for (Map.Entry<String, Step> kind : STEPS.entrySet()) {
            if (step.containsKey(kind.getKey())) {
                print("> " + step.toJSONString());
                try {
                    kind.getValue().run(step, this);
                } catch (Exception e) {
                    Throwable cause = e;
                    while (cause.getCause() != null && cause.getMessage() == null) {
                        cause = cause.getCause();
                    }
                    print("error: " + cause.getClass().getSimpleName() + ": " + cause.getMessage());
                }
                return;
            }
        }
        print("> unknown step " + step.toJSONString());
    }

    // ----- data -----

    private void load(JSONObject data) {
        for (String key : data.keySet()) {
            JSONArray rows = data.getJSONArray(key);
            if (EntityMetadataCache.exists(key)) {
                List<DynamicObject> objects = new ArrayList<>();
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject object = BusinessDataServiceHelper.newDynamicObject(key);
                    fill(object, rows.getJSONObject(i));
                    objects.add(object);
                }
                Orm.save(objects.toArray(new DynamicObject[0]));
            } else {
                for (int i = 0; i < rows.size(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    List<String> columns = new ArrayList<>(row.keySet());
                    List<Object> values = new ArrayList<>();
                    for (String column : columns) {
                        values.add(row.get(column));
                    }
                    DB.execute(DBRoute.basedata, "INSERT INTO " + key + " (" + String.join(",", columns) + ") VALUES ("
                            + String.join(",", java.util.Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
                }
            }
        }
    }

    /** Sets the object's fields from JSON: entries from arrays, references from ids. */
    public static void fill(DynamicObject object, JSONObject values) {
        EntityType type = (EntityType) object.getDataEntityType();
        for (Map.Entry<String, Object> value : values.entrySet()) {
            DynamicProperty property = type.getProperty(value.getKey());
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(value.getKey());
                JSONArray given = (JSONArray) value.getValue();
                for (int i = 0; i < given.size(); i++) {
                    fill(rows.addNew(), given.getJSONObject(i));
                }
            } else {
                object.set(value.getKey(), convert(property, value.getValue()));
            }
        }
    }

    public static Object convert(DynamicProperty property, Object value) {
        if (property == null || value == null) {
            return value;
        }
        switch (property.getType()) {
            case "decimal":
                return new BigDecimal(value.toString());
            case "long":
                return Long.valueOf(value.toString());
            case "integer":
                return Integer.valueOf(value.toString());
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equals(value.toString());
            case "date":
                try {
                    String text = value.toString();
                    return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
                } catch (ParseException e) {
                    throw new IllegalArgumentException(e);
                }
            case "mulbasedata":
                DynamicObjectCollection rows = new DynamicObjectCollection(Orm.mulBasedataType(property), null);
                for (Object id : (Collection<?>) value) {
                    rows.addNew().set("fbasedataid", Long.valueOf(id.toString()));
                }
                return rows;
            default:
                return value instanceof Integer && property.isReference() ? ((Integer) value).longValue() : value;
        }
    }

    /** A primary key as a scenario gives it: a number is a long pk, text stays text. */
    public static Object pk(Object id) {
        return id instanceof Number ? (Object) ((Number) id).longValue() : id;
    }

    // ----- steps -----

    private static void operate(JSONObject step, HostRunner runner) {
        String entity = step.getString("entity");
        List<DynamicObject> objects = new ArrayList<>();
        for (Object id : step.getJSONArray("ids")) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(pk(id), entity);
            if (object == null) {
                throw new IllegalArgumentException("No " + entity + " with id " + id);
            }
            objects.add(object);
        }
        OperateOption option = OperateOption.create();
        JSONObject variables = step.getJSONObject("option");
        if (variables != null) {
            variables.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        runner.print(String.valueOf(Operations.execute(entity, step.getString("op"), objects.toArray(new DynamicObject[0]), option)));
    }

    private static void invoke(JSONObject step, HostRunner runner) {
        JSONArray args = step.getJSONArray("args");
        Object[] values = new Object[args == null ? 0 : args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = argument(args.get(i));
        }
        Object result = Services.invoke(step.getString("invoke"), step.getString("method"), values);
        runner.print("= " + text(result));
    }

    private static Object argument(Object value) {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            if (json.containsKey("$load")) {
                Object id = json.get("id");
                return BusinessDataServiceHelper.loadSingle(pk(id), json.getString("$load"));
            }
            if (json.containsKey("$param")) {
                kd.bos.kdtx.common.CommonParam param = new kd.bos.kdtx.common.CommonParam();
                json.getJSONObject("$param").forEach((k, v) -> param.put(k, argument(v)));
                return param;
            }
            if (json.containsKey("$new")) {
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject(json.getString("$new"));
                JSONObject fields = new JSONObject(new LinkedHashMap<>(json));
                fields.remove("$new");
                fill(object, fields);
                return object;
            }
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) value) {
                list.add(argument(item));
            }
            return list;
        }
        return value;
    }

    /** A value as a person reads it: objects by their fields, collections and maps as JSON. */
    public static String text(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        if (value instanceof DynamicObject || value instanceof DataSet || value.getClass().getName().startsWith("kd.bos.entity.operate")) {
            return value.toString();
        }
        if (value instanceof Collection && !((Collection<?>) value).isEmpty() && ((Collection<?>) value).iterator().next() instanceof DynamicObject) {
            return value.toString();
        }
        if (value instanceof Map && !((Map<?, ?>) value).isEmpty() && ((Map<?, ?>) value).values().iterator().next() instanceof DynamicObject) {
            return value.toString();
        }
        try {
            return JSON.toJSONString(value, SerializerFeature.SortField, SerializerFeature.MapSortField, SerializerFeature.WriteMapNullValue);
        } catch (RuntimeException e) {
            return value.toString();
        }
    }

    private static void show(JSONObject step, HostRunner runner) {
        String name = step.getString("show");
        String fields = step.getString("fields");
        if (EntityMetadataCache.exists(name)) {
            for (DynamicObject row : QueryServiceHelper.query(name, fields == null ? "id" : fields, null, step.getString("order") == null ? "id" : step.getString("order"))) {
                runner.print(row.toString().substring(name.length()));
            }
        } else {
            String sql = "SELECT " + (fields == null ? "*" : fields) + " FROM " + name + (step.getString("order") == null ? " ORDER BY 1" : " ORDER BY " + step.getString("order"));
            try (DataSet rows = DB.queryDataSet("show", DBRoute.basedata, sql)) {
                String[] names = rows.getRowMeta().getFieldNames();
                for (Row row : rows) {
                    List<String> line = new ArrayList<>();
                    for (String column : names) {
                        line.add(column + "=" + row.get(column));
                    }
                    runner.print("{" + String.join(", ", line) + "}");
                }
            }
        }
    }
}
