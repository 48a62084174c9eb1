/*
 * Emulates the platform form view for a test runner. open builds the plug-ins named for the form
 * and then fires initialize, registerListener, preOpenForm, loadCustomControlMetas, the data
 * events (getEntityType, then afterCreateNewData or afterLoadData) and the bind events; it stops
 * after preOpenForm when a plug-in cancels. Runner methods such as postBack, click, itemClick, f7,
 * deleteRows and doOperation play a person's actions and fire the matching plug-in events, the
 * cancellable ones first. A control made for a key is cached and returned again, while a key with
 * no control is looked up anew on each call. Messages, confirms, shown forms and enable or visible
 * changes become text lines in the shared FormSession instead of reaching a client.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.form.FormMeta;
import kd.bos.stub.form.FormSession;
import kd.bos.stub.runtime.Operations;

/**
 * Stand-in for the platform's form view: its show parameter, its data model (one object of the
 * form's entity), its controls by key, its plug-ins (from the form's metadata plus those the show
 * parameter adds) and page cache. Opening fires the plug-in events in the platform's order. What
 * the view does for a person (messages, confirms, forms shown, enabled/visible states, data
 * returned, closing) is recorded in its session for the runner to print.
 */
public class FormView implements IFormView {
    protected final FormSession session;
    protected final FormShowParameter showParameter;
    protected final FormView parent;
    protected final String pageId;
    protected AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, List<AbstractFormPlugin>> clickListeners = new LinkedHashMap<>();
    private final Map<String, List<AbstractFormPlugin>> itemClickListeners = new LinkedHashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private Object returnData;
    private boolean closed;

    public FormView(FormSession session, FormShowParameter showParameter, FormView parent) {
        this.session = session;
        this.showParameter = showParameter;
        this.parent = parent;
        this.pageId = showParameter.getPageId() != null ? showParameter.getPageId() : session.nextPageId();
        if (parent != null && showParameter.getParentPageId() == null) {
            showParameter.setParentPageId(parent.getPageId());
        }
    }

    // ---- recording ----

    /** Records a line of what a view did, for the runner to print. */
    public static void record(IFormView view, String line) {
        if (view instanceof FormView) {
            ((FormView) view).session.record(line);
        }
    }

    /** A value as the runner prints it: a referred object as its pk and number. */
    public static String format(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            String pk = String.valueOf(object.getPkValue());
            String number = numberOf(object);
            return number == null || number.equals(pk) ? pk : pk + "(" + number + ")";
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof List) {
            List<String> shown = new ArrayList<>();
            for (Object item : (List<?>) value) {
                shown.add(format(item));
            }
            return shown.toString();
        }
        return String.valueOf(value);
    }

    private static String numberOf(DynamicObject object) {
        if (object.getDataEntityType() instanceof MainEntityType
                && ((MainEntityType) object.getDataEntityType()).findProperty("number") != null) {
            return object.getString("number");
        }
        return null;
    }

    // ---- opening ----

    /** Runs the open events; false when a plug-in cancels the opening. */
    public boolean open(Object pk) {
        for (String className : pluginClasses()) {
            AbstractFormPlugin plugin = newPlugin(className);
            if (plugin != null) {
                plugin.setView(this);
                plugins.add(plugin);
            }
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.initialize();
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(new EventObject(this));
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(showParameter);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.preOpenForm(preOpen);
        }
        if (preOpen.isCancel()) {
            record(this, "open of " + getFormId() + " cancelled" + (preOpen.getCancelMessage() == null ? "" : ": " + preOpen.getCancelMessage()));
            return false;
        }
        LoadCustomControlMetasArgs customMetas = new LoadCustomControlMetasArgs(showParameter);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.loadCustomControlMetas(customMetas);
        }
        createData(pk);
        bindData();
        return true;
    }

    protected List<String> pluginClasses() {
        List<String> classes = new ArrayList<>(FormMeta.plugins(getFormId(), false));
        classes.addAll(showParameter.getCustPlugins());
        return classes;
    }

    private AbstractFormPlugin newPlugin(String className) {
        try {
            return (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            record(this, "plug-in " + className + " not available: " + e);
            return null;
        }
    }

    /** The form's data: a new object, or the stored one with the pk; none for a form with no metadata. */
    protected void createData(Object pk) {
        if (FormMeta.get(getFormId()) == null) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(getFormId());
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(type);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.getEntityType(typeArgs);
        }
        if (typeArgs.getNewEntityType() != null) {
            type = typeArgs.getNewEntityType();
        }
        model = new AbstractFormDataModel(this, type);
        Object pkToLoad = pk != null ? pk : showParameter.getPkId();
        if (pkToLoad == null || !FormMeta.hasTable(getFormId())) {
            model.beginInit();
            model.createNewData();
            model.endInit();
            for (AbstractFormPlugin plugin : plugins) {
                plugin.afterCreateNewData(new EventObject(model));
            }
        } else {
            model.loadData(pkToLoad);
            if (model.getDataEntity() == null) {
                throw new IllegalArgumentException("no " + getFormId() + " with id " + pkToLoad);
            }
            for (AbstractFormPlugin plugin : plugins) {
                plugin.afterLoadData(new EventObject(model));
            }
        }
        model.setDataChanged(false);
    }

    /** beforeBindData, the entry grids' bind listeners, afterBindData. */
    public void bindData() {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeBindData(new EventObject(this));
        }
        bindEntryGrids();
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterBindData(new EventObject(this));
        }
    }

    /** Fires the bind listeners of each entry grid with its rows. */
    public void bindEntryGrids() {
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof EntryGrid) {
                bindEntryGrid((EntryGrid) control);
            }
        }
    }

    private void bindEntryGrid(EntryGrid grid) {
        if (grid.getBindDataListeners().isEmpty()) {
            return;
        }
        List<RowDataEntity> rows = new ArrayList<>();
        int index = 0;
        for (DynamicObject row : model.getEntryEntity(grid.getKey())) {
            rows.add(new RowDataEntity(index++, row));
        }
        for (EntryGridBindDataListener listener : grid.getBindDataListeners()) {
            listener.entryGridBindData(new EntryGridBindDataEvent(rows));
        }
    }

    // ---- events a person raises (driven by the runner) ----

    public void firePropertyChanged(PropertyChangedArgs args) {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.propertyChanged(args);
        }
    }

    public void fireAfterAddRow(AfterAddRowEventArgs args) {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterAddRow(args);
        }
    }

    public void addClickListener(String key, AbstractFormPlugin plugin) {
        clickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
    }

    public void addItemClickListener(String toolbarKey, AbstractFormPlugin plugin) {
        List<AbstractFormPlugin> listeners = itemClickListeners.computeIfAbsent(toolbarKey, k -> new ArrayList<>());
        if (!listeners.contains(plugin)) {
            listeners.add(plugin);
        }
    }

    /** A person edits a field: beforeFieldPostBack (cancellable), then the value is set. */
    public void postBack(String key, int row, Object value) {
        BeforeFieldPostBackEvent event = new BeforeFieldPostBackEvent(key, row, value);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeFieldPostBack(event);
        }
        if (event.isCancel()) {
            record(this, "edit of " + key + (row < 0 ? "" : "[" + row + "]") + " cancelled");
            return;
        }
        if (row < 0) {
            model.setValue(key, value);
        } else {
            model.setValue(key, value, row);
        }
    }

    /** A click on a button or clickable field: the plug-ins that listen to it get click. */
    public void click(String key) {
        List<AbstractFormPlugin> listeners = clickListeners.get(key);
        if (listeners == null) {
            record(this, "nothing listens to clicks on " + key);
            return;
        }
        Control source = getControl(key);
        if (source == null) {
            source = new Control();
            source.setKey(key);
            source.setView(this);
        }
        for (AbstractFormPlugin plugin : listeners) {
            plugin.click(new EventObject(source));
        }
    }

    /** A click on a toolbar item: the plug-ins listening to that toolbar (or to any, when none is named) get itemClick. */
    public void itemClick(String toolbarKey, String itemKey) {
        List<AbstractFormPlugin> listeners = new ArrayList<>();
        for (Map.Entry<String, List<AbstractFormPlugin>> entry : itemClickListeners.entrySet()) {
            if (toolbarKey == null || toolbarKey.equals(entry.getKey())) {
                for (AbstractFormPlugin plugin : entry.getValue()) {
                    if (!listeners.contains(plugin)) {
                        listeners.add(plugin);
                    }
                }
            }
        }
        if (listeners.isEmpty()) {
            record(this, "nothing listens to toolbar items" + (toolbarKey == null ? "" : " of " + toolbarKey));
            return;
        }
        for (AbstractFormPlugin plugin : listeners) {
            plugin.itemClick(new ItemClickEvent(toolbarKey == null ? this : getControl(toolbarKey), itemKey));
        }
    }

    /**
     * A person opens the F7 picker of a basedata field: its listeners may filter or cancel it. The
     * filter and the ids it lists are recorded; a value given is then picked (set on the field)
     * when the list holds it.
     */
    public void f7(String key, int row, Object value) {
        BasedataEdit edit = getControl(key);
        IDataEntityProperty property = model.findProperty(key);
        ListShowParameter listParameter = new ListShowParameter();
        String baseEntity = baseEntityOf(property);
        listParameter.setFormId(baseEntity);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(property, row, listParameter);
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            record(this, "f7 " + key + " cancelled");
            return;
        }
        List<QFilter> filters = listParameter.getListFilterParameter().getAllFilters();
        record(this, "f7 " + key + " filter " + (filters.isEmpty() ? "none" : filters.toString()));
        List<String> ids = new ArrayList<>();
        for (DynamicObject item : QueryServiceHelper.query(baseEntity, "id", filters.toArray(new QFilter[0]), "id")) {
            ids.add(String.valueOf(item.get("id")));
        }
        record(this, "f7 " + key + " lists " + ids);
        if (value != null) {
            if (ids.contains(String.valueOf(value))) {
                model.setValue(key, value, row);
            } else {
                record(this, "f7 " + key + ": " + value + " is not in the list");
            }
        }
    }

    /** "View detail" on a basedata field's value: its listeners may cancel the default, which shows the value's form read-only. */
    public void f7ViewDetail(String key, int row) {
        BasedataEdit edit = getControl(key);
        Object value = row < 0 ? model.getValue(key) : model.getValue(key, row);
        Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        BeforeF7ViewDetailEvent event = new BeforeF7ViewDetailEvent(pk);
        for (Consumer<BeforeF7ViewDetailEvent> listener : edit.getBeforeF7ViewDetailListeners()) {
            listener.accept(event);
        }
        if (!event.isCancel() && pk != null) {
            FormShowParameter detail = new FormShowParameter();
            detail.setFormId(baseEntityOf(model.findProperty(key)));
            detail.setStatus(OperationStatus.VIEW);
            detail.setPkId(pk);
            showForm(detail);
        }
    }

    private static String baseEntityOf(IDataEntityProperty property) {
        if (property instanceof BasedataProp) {
            return ((BasedataProp) property).getBaseEntityId();
        }
        if (property instanceof MulBasedataProp) {
            return ((MulBasedataProp) property).getRefEntity();
        }
        throw new IllegalArgumentException(property.getName() + " is not a basedata field");
    }

    /** A person deletes entry rows: beforeDeleteRow may cancel it. */
    public void deleteRows(String entryKey, int[] rows) {
        BeforeDeleteRowEventArgs args = new BeforeDeleteRowEventArgs(model.entryProperty(entryKey), rows);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDeleteRow(args);
        }
        if (args.isCancel()) {
            record(this, "delete of rows " + entryKey + Arrays.toString(rows) + " cancelled");
            return;
        }
        model.deleteEntryRows(entryKey, rows);
    }

    /** Answers the confirm box this view showed. */
    public void answerConfirm(ConfirmCallBackListener listener, MessageBoxResult result, String customValue) {
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(listener.getCallBackId(), result, customValue));
    }

    /** Closes this form with the data given (or the data it returned itself). */
    public void closeWith(Object data) {
        if (data != null) {
            returnData = data;
        }
        close();
    }

    // ---- operations ----

    /** The selected list rows an operation works on; none on a form. */
    protected ListSelectedRowCollection selectedRowsForOperation() {
        return null;
    }

    /** beforeDoOperation (cancellable), the operation itself, afterDoOperation; null when cancelled. */
    public OperationResult doOperation(String opKey, OperateOption option) {
        OperateOption operateOption = option == null ? OperateOption.create() : option;
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(opKey, operateOption),
                selectedRowsForOperation());
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            record(this, "operation " + opKey + " cancelled");
            return null;
        }
        OperationStatus opened = showParameter.getStatus();
        OperationResult result = executeOperation(opKey, operateOption);
        record(this, "operation " + opKey + ": " + describe(result));
        // afterDoOperation still sees the status the form was opened with; a save's EDIT follows it
        OperationStatus saved = showParameter.getStatus();
        showParameter.setStatus(opened);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterDoOperation(new AfterDoOperationEventArgs(opKey, result));
        }
        showParameter.setStatus(saved);
        return result;
    }

    /** An operation's result as the runner prints it: success, or the failure with its messages. */
    public static String describe(OperationResult result) {
        if (result.isSuccess()) {
            return "success" + (result.getMessage() == null || result.getMessage().isEmpty() ? "" : ", " + result.getMessage());
        }
        return "failed" + (result.getMessage() == null ? "" : ": " + result.getMessage());
    }

    /** The server side named in the entity's metadata, run on the form's object; a form-only operation otherwise. */
    protected OperationResult executeOperation(String opKey, OperateOption option) {
        JSONObject operation = FormMeta.operation(getFormId(), opKey);
        if (operation == null || model == null) {
            return formOnlyOperation(opKey);
        }
        if ("deleteentry".equals(operation.getString("type"))) {
            // a form operation on an entry grid ("entry"): deletes the rows selected in it
            String entry = operation.getString("entry");
            model.deleteEntryRows(entry, ((EntryGrid) getControl(entry)).getSelectRows());
            return formOnlyOperation(opKey);
        }
        OperationResult result = Operations.execute(getFormId(), opKey, new DynamicObject[] {model.getDataEntity()}, option);
        if (result.isSuccess() && "save".equals(operation.getString("type"))) {
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setPkId(model.getDataEntity().getPkValue());
            model.setDataChanged(false);
        }
        return result;
    }

    /** Operations with no server side: close and refresh act on the view; others only raise their events. */
    protected OperationResult formOnlyOperation(String opKey) {
        if ("close".equals(opKey)) {
            close();
        } else if ("refresh".equals(opKey) && model != null && showParameter.getPkId() != null) {
            model.loadData(showParameter.getPkId());
            bindData();
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    // ---- IFormView ----

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        session.closed(this);
        record(this, "closes " + getFormId() + (returnData == null ? "" : " returning " + returnData));
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (callBack != null && parent != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(callBack.getActionId(), returnData));
        }
    }

    /**
     * The stub only records the url, while the platform has the client download it.
     */
    @Override
    public void download(String url) {
        record(this, "download " + url);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = newControl(key);
            if (control == null) {
                return null;
            }
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    /** A control of the kind the metadata declares, or of the field or entry with that key; null when the form has none. */
    protected Control newControl(String key) {
        String declared = FormMeta.control(getFormId(), key);
        if (declared != null) {
            switch (declared) {
                case "tab":
                    return new Tab();
                case "toolbar":
                    return new Toolbar();
                case "treeview":
                    return new TreeView();
                case "filtergrid":
                    return new FilterGrid();
                case "billlist":
                    return new BillList();
                case "entrygrid":
                    return new EntryGrid();
                case "basedata":
                    return new BasedataEdit();
                case "combo":
                    return new ComboEdit();
                default:
                    return new Control();
            }
        }
        MainEntityType type = model != null ? model.getDataEntityType()
                : FormMeta.get(getFormId()) != null ? EntityMetadataCache.getDataEntityType(getFormId()) : null;
        if (type == null) {
            return null;
        }
        if (type.getAllEntities().containsKey(key) && !key.equals(type.getName())) {
            return new EntryGrid();
        }
        IDataEntityProperty property = type.findProperty(key);
        if (property == null) {
            return null;
        }
        if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
            return new BasedataEdit();
        }
        if (property instanceof ComboProp) {
            return new ComboEdit();
        }
        return new Control();
    }

    @Override
    public String getEntityId() {
        return model == null ? getFormId() : model.getDataEntityType().getName();
    }

    public String getFormId() {
        return showParameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IFormView getParentViewNoPlugin() {
        return parent;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return session.find(pageId);
    }

    @Override
    public void invokeOperation(String opKey) {
        doOperation(opKey, null);
    }

    @Override
    public void invokeOperation(String opKey, OperateOption option) {
        doOperation(opKey, option);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        record(this, "returns data to parent: " + data);
    }

    @Override
    public void sendFormAction(IFormView view) {
        // the view's changes are recorded as they happen: nothing is left to send
    }

    /**
     * The stub only records this change and keeps no enabled state, as setVisible below keeps no
     * visible state, while the platform locks, unlocks, shows or hides the named controls on the
     * page.
     */
    @Override
    public void setEnable(Boolean enable, String... keys) {
        record(this, "enable " + enable + ": " + String.join(", ", keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        record(this, "enable " + enable + " row " + row + ": " + String.join(", ", keys));
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        record(this, "visible " + show + ": " + String.join(", ", keys));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String message, List<MessageBoxLink> links, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        showConfirm(message, links, options, types, listener, null, null);
    }

    /**
     * The stub ignores buttonNames, while the platform uses them to caption the buttons of the
     * box.
     */
    @Override
    public void showConfirm(String message, List<MessageBoxLink> links, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        record(this, "confirm [" + options + "]: " + message + (links == null || links.isEmpty() ? "" : " " + links));
        session.setPendingConfirm(new FormSession.PendingConfirm(this, listener, customValue));
    }

    @Override
    public void showErrorNotification(String message) {
        record(this, "error: " + message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        StringBuilder line = new StringBuilder("shows form ").append(parameter.getFormId());
        if (parameter.getOpenStyle().getShowType() != null) {
            line.append(" (").append(parameter.getOpenStyle().getShowType()).append(")");
        }
        line.append(" status ").append(parameter.getStatus());
        if (!parameter.getCustomParams().isEmpty()) {
            line.append(" params ").append(parameter.getCustomParams());
        }
        if (parameter.getCloseCallBack() != null) {
            line.append(" callback ").append(parameter.getCloseCallBack().getActionId());
        }
        if (!parameter.getCustPlugins().isEmpty()) {
            line.append(" plug-ins ").append(parameter.getCustPlugins());
        }
        record(this, line.toString());
        session.open(parameter, this, null);
    }

    @Override
    public void showMessage(String message) {
        record(this, "message: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record(this, "success: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        record(this, "tip: " + message);
    }

    /** Values are recorded when they are set; the entry grids are bound again. */
    @Override
    public void updateView() {
        if (model != null) {
            bindEntryGrids();
        }
    }

    /** Values are recorded when they are set; an entry grid is bound again. */
    @Override
    public void updateView(String key) {
        Control control = controls.get(key);
        if (control instanceof EntryGrid && model != null) {
            bindEntryGrid((EntryGrid) control);
        }
    }

    @Override
    public void updateView(String key, int row) {
        // values are recorded when they are set: nothing is left to refresh
    }

    // ---- state ----

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public AbstractFormDataModel getFormModel() {
        return model;
    }

    public Object getReturnData() {
        return returnData;
    }

    public AbstractFormPlugin.PageCache getPageCache() {
        return new AbstractFormPlugin.PageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }
}
