package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.form.FormMeta;
import kd.bos.stub.form.FormSession;
import kd.bos.stub.runtime.Operations;

/**
 * Stand-in for the platform's list view: the stored rows of an entity (as the list filter allows),
 * the rows a person selects, and list operations run on the selected objects. Its plug-ins are
 * the entity's "listPlugins".
 */
public class ListView extends FormView implements IListView {
    private final ListShowParameter listParameter;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private List<Object> rowIds = new ArrayList<>();
    private Map<String, String> rowNumbers = new HashMap<>();

    public ListView(FormSession session, ListShowParameter parameter, FormView parent) {
        super(session, parameter, parent);
        this.listParameter = parameter;
    }

    @Override
    protected List<String> pluginClasses() {
        List<String> classes = new ArrayList<>(FormMeta.plugins(getFormId(), true));
        classes.addAll(showParameter.getCustPlugins());
        return classes;
    }

    /** A list has no form data: its rows are read. */
    @Override
    protected void createData(Object pk) {
        loadRows();
    }

    @Override
    public void bindData() {
        // the list's rows are bound when they are read
    }

    private void loadRows() {
        rowIds = new ArrayList<>();
        rowNumbers = new HashMap<>();
        String numberField = numberField();
        List<QFilter> filters = listParameter.getListFilterParameter().getAllFilters();
        for (DynamicObject row : QueryServiceHelper.query(getFormId(), numberField == null ? "id" : "id," + numberField,
                filters.toArray(new QFilter[0]), "id")) {
            rowIds.add(row.get("id"));
            rowNumbers.put(String.valueOf(row.get("id")), numberField == null ? null : row.getString(numberField));
        }
        record(this, "list " + getFormId() + ": " + rowIds.size() + " rows");
    }

    /** Reads the rows again. */
    public void refresh() {
        loadRows();
    }

    public List<Object> getRowIds() {
        return rowIds;
    }

    /** The list's grid is the control billlistap, unless the metadata declares others. */
    @Override
    protected Control newControl(String key) {
        Control control = super.newControl(key);
        if (control == null && "billlistap".equals(key)) {
            return new BillList();
        }
        return control;
    }

    @Override
    public String getEntityId() {
        return getFormId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The person selects these rows (by pk) of the list: each gets its bill number. */
    public void select(List<Object> pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            Object key = pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
            rows.add(new ListSelectedRow(key, rowNumbers.get(String.valueOf(key))));
        }
        selectedRows = rows;
    }

    /** Selects these rows as given (a plug-in putting its selection back). */
    public void selectRows(ListSelectedRowCollection rows) {
        selectedRows = new ListSelectedRowCollection();
        if (rows != null) {
            selectedRows.addAll(rows);
        }
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow row : selectedRows) {
            pks.add(row.getPrimaryKeyValue());
        }
        record(this, "list " + getFormId() + " selects " + pks);
    }

    private String numberField() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(getFormId());
        if (type.findProperty("number") != null) {
            return "number";
        }
        if (type.findProperty("billno") != null) {
            return "billno";
        }
        return null;
    }

    @Override
    protected ListSelectedRowCollection selectedRowsForOperation() {
        return selectedRows;
    }

    /**
     * The operation named in the metadata, run on the selected objects; an operation of type
     * donothing with no plug-ins succeeds for them without loading them.
     */
    @Override
    protected OperationResult executeOperation(String opKey, OperateOption option) {
        JSONObject operation = FormMeta.operation(getFormId(), opKey);
        if (operation == null) {
            return formOnlyOperation(opKey);
        }
        if ("donothing".equals(operation.getString("type")) && operation.getJSONArray("plugins") == null) {
            OperationResult result = new OperationResult();
            result.setSuccess(true);
            result.getSuccessPkIds().addAll(Arrays.asList(selectedRows.getPrimaryKeyValues()));
            return result;
        }
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : selectedRows.getPrimaryKeyValues()) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(pk, getFormId());
            if (object != null) {
                objects.add(object);
            }
        }
        return Operations.execute(getFormId(), opKey, objects.toArray(new DynamicObject[0]), option);
    }

    @Override
    protected OperationResult formOnlyOperation(String opKey) {
        if ("refresh".equals(opKey)) {
            refresh();
            OperationResult result = new OperationResult();
            result.setSuccess(true);
            return result;
        }
        return super.formOnlyOperation(opKey);
    }
}
