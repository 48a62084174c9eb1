package kd.bos.stub.runner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.algo.MemDataSet;
import kd.bos.stub.form.FormSession;
import kd.bos.stub.form.OpParameterContext;

/**
 * Part of the stand-in platform: the runner's form steps, what a person does on the forms. Each
 * step acts on the page on top (the form or list opened or shown last and not closed yet) and
 * prints the lines telling what followed (values set, messages, confirms, forms shown, enabled and
 * visible states, operations and their results, data returned, closing).
 * <ul>
 * <li>{"open":"balanceinv_scheme"} a new object; with "pk":1 the stored one ("status":"EDIT" or
 * "VIEW", EDIT by default); "params":{...} custom params, "appId". {"open":"balanceinv_scheme",
 * "list":true} opens the entity's list. {"open":"sbs_snoperateconfig","opParameterOf":"im_purinbill",
 * "params":{"parameter":"..."}} opens an operation-parameter dialog of that bill's operation, with the
 * bill's field metadata as its context and the stored parameter.</li>
 * <li>{"set":"demandorg","value":1001,"row":0} sets a field as a person types it (a basedata
 * field takes the id); "row" (entry fields) also moves the entry's focus there.</li>
 * <li>{"click":"filtercondition","row":0} clicks a button or clickable field.</li>
 * <li>{"itemClick":"deleterow","toolbar":"tbmain"} clicks a toolbar item.</li>
 * <li>{"f7":"invlevel","row":0,"value":5} opens a field's picker (printing the filter the plug-ins
 * set and the ids it lists) and picks the value, if given and listed; "detail":true asks for
 * "view detail" of the field's value instead.</li>
 * <li>{"operate":"save"} runs a form or list operation; on a list "select":[ids] or "select":"all"
 * selects the rows first.</li>
 * <li>{"confirm":"Yes"} answers the confirm box shown last (Yes, OK, No or Cancel).</li>
 * <li>{"close":true,"returnData":{...}} closes the page on top, returning that data (a JSON
 * object, or a string) to its parent's closedCallBack; "returnRows":[{...}] returns those rows as a
 * data set instead, the way an import dialog returns the rows it read.</li>
 * <li>{"addRow":"orgentryentity","count":1} and {"deleteRow":"orgentryentity","rows":[0]}.</li>
 * </ul>
 * Any step on a form may carry "gridSelect":{"entry":[rows]}: the rows selected in that entry's
 * grid. An exception a plug-in throws is printed as the platform shows it, and the scenario goes on.
 */
public final class FormSteps {
    private static final String SESSION = "forms";

    private final FormSession session;

    private FormSteps(FormSession session) {
        this.session = session;
    }

    /** Registers the form steps in the runner's step map. */
    public static void register(Map<String, HostRunner.Step> steps) {
        for (String name : new String[] {"open", "set", "click", "itemClick", "f7", "operate", "confirm", "close",
                "addRow", "deleteRow"}) {
            steps.put(name, (step, runner) -> of(runner).run(name, step, runner));
        }
    }

    /** The pages open in this run of the runner. */
    public static FormSession session(HostRunner runner) {
        return (FormSession) runner.state.computeIfAbsent(SESSION, k -> new FormSession());
    }

    private static FormSteps of(HostRunner runner) {
        return new FormSteps(session(runner));
    }

    private void run(String name, JSONObject step, HostRunner runner) {
        try {
            switch (name) {
                case "open":
                    open(step);
                    break;
                case "set":
                    set(step);
                    break;
                case "click":
                    click(step);
                    break;
                case "itemClick":
                    current(step).itemClick(step.getString("toolbar"), step.getString("itemClick"));
                    break;
                case "f7":
                    f7(step);
                    break;
                case "operate":
                    operate(step);
                    break;
                case "confirm":
                    confirm(step);
                    break;
                case "close":
                    close(step);
                    break;
                case "addRow":
                    current(step).getFormModel().batchCreateNewEntryRow(step.getString("addRow"),
                            step.containsKey("count") ? step.getIntValue("count") : 1);
                    break;
                default:
                    current(step).deleteRows(step.getString("deleteRow"), ints(step.getJSONArray("rows")));
                    break;
            }
        } catch (KDException e) {
            session.record("exception: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } catch (RuntimeException e) {
            // a fault rather than a message for the person: where it happened is printed too
            StackTraceElement[] trace = e.getStackTrace();
            session.record("exception: " + e.getClass().getSimpleName() + ": " + e.getMessage()
                    + (trace.length == 0 ? "" : " (at " + trace[0] + ")"));
        }
        for (String line : session.takeLines()) {
            runner.print(line);
        }
    }

    private void open(JSONObject step) {
        FormShowParameter parameter;
        boolean list = step.getBooleanValue("list");
        if (list) {
            parameter = new ListShowParameter();
            parameter.setFormId(step.getString("open"));
        } else {
            parameter = new FormShowParameter();
            parameter.setFormId(step.getString("open"));
            if (step.containsKey("status")) {
                parameter.setStatus(OperationStatus.valueOf(step.getString("status")));
            }
            if (step.get("pk") != null) {
                Object pk = step.get("pk");
                parameter.setPkId(HostRunner.pk(pk));
                if (!step.containsKey("status")) {
                    parameter.setStatus(OperationStatus.EDIT);
                }
            }
        }
        parameter.setAppId(step.getString("appId"));
        JSONObject params = step.getJSONObject("params");
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                parameter.setCustomParam(param.getKey(), param.getValue());
            }
        }
        if (step.containsKey("opParameterOf")) {
            parameter.setCustomParam("MetaContext", OpParameterContext.of(step.getString("opParameterOf")));
        }
        FormView parent = session.current();
        session.record("opens " + (list ? "list " : "form ") + parameter.getFormId()
                + (list ? "" : " status " + parameter.getStatus()));
        session.open(parameter, parent, null);
    }

    /** The page on top, with the grid selections the step gives. */
    private FormView current(JSONObject step) {
        FormView view = session.current();
        if (view == null) {
            throw new IllegalStateException("no form is open");
        }
        JSONObject gridSelect = step.getJSONObject("gridSelect");
        if (gridSelect != null) {
            for (String entry : gridSelect.keySet()) {
                EntryGrid grid = view.getControl(entry);
                grid.setSelectRows(ints(gridSelect.getJSONArray(entry)));
            }
        }
        return view;
    }

    /** The row a step names for a field; it becomes the focused row of the field's entry. */
    private int focus(FormView view, String key, JSONObject step) {
        if (view.getFormModel() == null || view.getFormModel().findProperty(key) == null) {
            return -1;
        }
        String entry = view.getFormModel().entryKeyOf(key);
        if (entry == null) {
            return -1;
        }
        if (step.containsKey("row")) {
            view.getFormModel().setEntryCurrentRowIndex(entry, step.getIntValue("row"));
        }
        return view.getFormModel().getEntryCurrentRowIndex(entry);
    }

    private void set(JSONObject step) {
        FormView view = current(step);
        String field = step.getString("set");
        int row = focus(view, field, step);
        Object value = HostRunner.convert((DynamicProperty) view.getFormModel().findProperty(field), step.get("value"));
        view.postBack(field, row, value);
    }

    private void click(JSONObject step) {
        FormView view = current(step);
        focus(view, step.getString("click"), step);
        view.click(step.getString("click"));
    }

    private void f7(JSONObject step) {
        FormView view = current(step);
        String field = step.getString("f7");
        int row = focus(view, field, step);
        if (step.getBooleanValue("detail")) {
            view.f7ViewDetail(field, row);
        } else {
            view.f7(field, row, step.get("value"));
        }
    }

    private void operate(JSONObject step) {
        FormView view = current(step);
        Object select = step.get("select");
        if (select != null && view instanceof ListView) {
            ListView list = (ListView) view;
            List<Object> pks = "all".equals(select) ? list.getRowIds() : new ArrayList<>((JSONArray) select);
            list.select(pks);
        }
        view.doOperation(step.getString("operate"), null);
    }

    private void confirm(JSONObject step) {
        FormSession.PendingConfirm pending = session.takePendingConfirm();
        if (pending == null) {
            throw new IllegalStateException("no confirm box is waiting for an answer");
        }
        String answer = step.getString("confirm");
        MessageBoxResult result = "OK".equalsIgnoreCase(answer) || "Yes".equalsIgnoreCase(answer)
                ? MessageBoxResult.Yes
                : "No".equalsIgnoreCase(answer) ? MessageBoxResult.No : MessageBoxResult.Cancel;
        session.record("answers " + result);
        pending.getView().answerConfirm(pending.getListener(), result, pending.getCustomValue());
    }

    private void close(JSONObject step) {
        FormView view = current(step);
        view.closeWith(step.containsKey("returnRows") ? dataSet(step.getJSONArray("returnRows")) : step.get("returnData"));
    }

    /** Rows given as JSON objects, as a data set: a column per key, whole numbers as longs. */
    private static DataSet dataSet(JSONArray rows) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            for (String key : rows.getJSONObject(i).keySet()) {
                if (!names.contains(key)) {
                    names.add(key);
                }
            }
        }
        Field[] fields = new Field[names.size()];
        List<Object[]> values = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = new Object[fields.length];
            for (int f = 0; f < fields.length; f++) {
                Object value = rows.getJSONObject(i).get(names.get(f));
                row[f] = value instanceof Integer ? (Object) ((Integer) value).longValue() : value;
                if (value != null && fields[f] == null) {
                    fields[f] = new Field(names.get(f), row[f] instanceof Long ? DataType.LongType : DataType.StringType);
                }
            }
            values.add(row);
        }
        for (int f = 0; f < fields.length; f++) {
            fields[f] = fields[f] == null ? new Field(names.get(f), DataType.StringType) : fields[f];
        }
        return new MemDataSet(new RowMeta(fields), values);
    }

    private static int[] ints(JSONArray array) {
        int[] values = new int[array == null ? 0 : array.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getIntValue(i);
        }
        return values;
    }
}
