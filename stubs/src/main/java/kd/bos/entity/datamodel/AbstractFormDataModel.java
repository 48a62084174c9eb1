package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the platform's form data model: one DynamicObject of the form's entity, its entries
 * with a current row each, and the model events (propertyChanged, afterAddRow) raised to the
 * form's plug-ins. Values set on basedata fields may be ids: they are loaded as the referred
 * object. Between beginInit and endInit values are set without events.
 */
public class AbstractFormDataModel implements IDataModel {
    private final FormView view;
    private final MainEntityType entityType;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initLevel;

    public AbstractFormDataModel(FormView view, MainEntityType entityType) {
        this.view = view;
        this.entityType = entityType;
    }

    /** A new object of the form's entity, with its defaults. */
    public void createNewData() {
        dataEntity = (DynamicObject) entityType.createInstance();
        currentRows.clear();
        // an entry's default row count ("defaultRows" in the form's metadata): a new object starts with that many blank rows
        com.alibaba.fastjson.JSONObject meta = kd.bos.stub.form.FormMeta.get(entityType.getName());
        com.alibaba.fastjson.JSONObject entries = meta == null ? null : meta.getJSONObject("entries");
        if (entries != null) {
            for (String entryKey : entries.keySet()) {
                int count = entries.getJSONObject(entryKey).getIntValue("defaultRows");
                for (int i = 0; i < count; i++) {
                    getEntryEntity(entryKey).addNew();
                }
                renumber(entryKey);
            }
        }
    }

    /** The stored object with this pk. */
    public void loadData(Object pk) {
        dataEntity = BusinessDataServiceHelper.loadSingle(pk, entityType.getName());
        currentRows.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return entityType;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        if (initLevel > 0) {
            initLevel--;
        }
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        // the stand-in asks nobody about unsaved changes when a form closes: no changed flag is kept
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        // the rows are the model's own collection: nothing is cached apart from it
    }

    // ---- fields ----

    /** The property of a field key, head or entry. */
    public IDataEntityProperty findProperty(String key) {
        IDataEntityProperty prop = entityType.findProperty(key);
        if (prop == null && entityType.getAllFields() != null) {
            prop = entityType.getAllFields().get(key);
        }
        return prop;
    }

    /** The entry a field belongs to, or null for a head field. */
    public String entryKeyOf(String key) {
        IDataEntityProperty prop = findProperty(key);
        if (prop == null) {
            throw new IllegalArgumentException("no field " + key + " on " + entityType.getName());
        }
        return entryNameOf(prop.getParent());
    }

    /** The name of the entry a level (a property's or an entry's parent) is, or null for the head. */
    private String entryNameOf(IDataEntityType parent) {
        if (parent == null || parent instanceof MainEntityType || entityType.getName().equals(parent.getName())) {
            return null;
        }
        return parent.getName();
    }

    @Override
    public Object getValue(String key) {
        String entryKey = entryKeyOf(key);
        if (entryKey == null) {
            return dataEntity.get(key);
        }
        return getValue(key, getEntryCurrentRowIndex(entryKey));
    }

    @Override
    public Object getValue(String key, int row) {
        String entryKey = entryKeyOf(key);
        if (entryKey == null) {
            return dataEntity.get(key);
        }
        DynamicObject rowEntity = getEntryRowEntity(entryKey, row);
        return rowEntity == null ? null : rowEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entryKey = entryKeyOf(key);
        setValue(key, value, entryKey == null ? -1 : getEntryCurrentRowIndex(entryKey));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        IDataEntityProperty prop = findProperty(key);
        String entryKey = entryKeyOf(key);
        DynamicObject target = entryKey == null ? dataEntity : getEntryRowEntity(entryKey, row);
        if (target == null) {
            throw new IndexOutOfBoundsException("no row " + row + " in entry " + entryKey);
        }
        Object newValue = toFieldValue(prop, value);
        Object oldValue = target.get(key);
        // a multi-basedata value is refilled in place: compare with a copy of its old rows
        Object oldRows = oldValue instanceof DynamicObjectCollection ? new ArrayList<>((DynamicObjectCollection) oldValue) : oldValue;
        target.set(key, newValue);
        newValue = target.get(key);
        if (sameValue(oldRows, newValue)) {
            return;
        }
        int shownRow = entryKey == null ? -1 : row;
        FormView.record(view, "value " + key + (shownRow < 0 ? "" : "[" + shownRow + "]") + " = " + FormView.format(newValue));
        if (initLevel == 0 && view != null) {
            ChangeData change = new ChangeData(entryKey == null ? 0 : row, target, oldValue, newValue);
            view.firePropertyChanged(new PropertyChangedArgs(prop, new ChangeData[] {change}));
        }
    }

    private static boolean sameValue(Object oldValue, Object newValue) {
        if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) oldValue).getPkValue(), ((DynamicObject) newValue).getPkValue());
        }
        if (oldValue instanceof LocaleString || newValue instanceof LocaleString) {
            return Objects.equals(String.valueOf(oldValue), String.valueOf(newValue));
        }
        return Objects.equals(oldValue, newValue);
    }

    /** A basedata field given an id gets the referred object; other values are kept as given. */
    private Object toFieldValue(IDataEntityProperty prop, Object value) {
        String baseEntity = baseEntityOf(prop);
        if (value == null && prop instanceof DynamicProperty && "text".equals(((DynamicProperty) prop).getType())) {
            // a text field set to nothing holds the empty text
            return "";
        }
        if (baseEntity == null && value instanceof Number && prop instanceof DynamicProperty) {
            // a number is stored as the field's own number type
            Class<?> type = ((DynamicProperty) prop).getPropertyType();
            if (type == Long.class) {
                return ((Number) value).longValue();
            } else if (type == Integer.class) {
                return ((Number) value).intValue();
            } else if (type == java.math.BigDecimal.class && !(value instanceof java.math.BigDecimal)) {
                return new java.math.BigDecimal(value.toString());
            }
        }
        if (value instanceof String && prop instanceof DynamicProperty && "boolean".equals(((DynamicProperty) prop).getType())) {
            // a check box set from text ("0"/"1", "false"/"true") holds a Boolean
            return "1".equals(value) || "true".equalsIgnoreCase((String) value);
        }
        if (value == null || value instanceof DynamicObject || baseEntity == null) {
            return value;
        }
        Object pk = value instanceof Number ? (Object) ((Number) value).longValue() : value;
        if (pk instanceof String && ((String) pk).isEmpty()) {
            return null;
        }
        DynamicObject referred = BusinessDataServiceHelper.loadSingle(pk, baseEntity);
        if (referred == null) {
            FormView.record(view, "no " + baseEntity + " with id " + pk);
        }
        return referred;
    }

    /** The entity a basedata field (org and material fields included) refers to; null for other fields. */
    private static String baseEntityOf(IDataEntityProperty prop) {
        if (prop instanceof BasedataProp) {
            return ((BasedataProp) prop).getBaseEntityId();
        }
        return null;
    }

    // ---- entries ----

    /** The entry's parent entry, or null for an entry on the head. */
    private String parentEntryOf(String entryKey) {
        EntityType entryType = entityType.getAllEntities() == null ? null : entityType.getAllEntities().get(entryKey);
        return entryType == null ? null : entryNameOf(entryType.getParent());
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parentEntry = parentEntryOf(entryKey);
        if (parentEntry == null) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = getEntryRowEntity(parentEntry, getEntryCurrentRowIndex(parentEntry));
        return parentRow == null ? new DynamicObjectCollection() : parentRow.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        // an entry the form does not have has no rows
        return rows == null ? 0 : rows.size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row < 0 || row >= rows.size()) {
            return null;
        }
        return rows.get(row);
    }

    /** The focused row: the one last added or chosen, row 0 by default, -1 for an empty entry. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int count = getEntryRowCount(entryKey);
        Integer row = currentRows.get(entryKey);
        if (row == null) {
            return count == 0 ? -1 : 0;
        }
        return Math.min(row, count - 1);
    }

    /** Moves the focus of an entry to a row, as a person clicking it does. */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        List<RowDataEntity> added = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            indexes[i] = rows.size() - 1;
            added.add(new RowDataEntity(indexes[i], row));
        }
        afterRowsAdded(entryKey, added);
        return indexes;
    }

    /** New rows with the values of the setter, set without change events. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<RowDataEntity> added = new ArrayList<>();
        List<String> fields = setter.getFields();
        for (int r = 0; r < setter.getCount(); r++) {
            DynamicObject row = rows.addNew();
            for (int f = 0; f < fields.size(); f++) {
                Object value = toFieldValue(findProperty(fields.get(f)), setter.getValue(f, r));
                row.set(fields.get(f), value);
            }
            added.add(new RowDataEntity(rows.size() - 1, row));
        }
        afterRowsAdded(entryKey, added);
    }

    /** Rows keep their 1-based position in seq, as the platform's model keeps it. */
    private void renumber(String entryKey) {
        int seq = 1;
        for (DynamicObject row : getEntryEntity(entryKey)) {
            if (row.containsProperty("seq")) {
                row.set("seq", seq);
            }
            seq++;
        }
    }

    private void afterRowsAdded(String entryKey, List<RowDataEntity> added) {
        if (added.isEmpty()) {
            return;
        }
        renumber(entryKey);
        int last = added.get(added.size() - 1).getRowIndex();
        currentRows.put(entryKey, last);
        List<Integer> indexes = new ArrayList<>();
        for (RowDataEntity row : added) {
            indexes.add(row.getRowIndex());
        }
        FormView.record(view, "adds rows " + entryKey + indexes);
        if (view != null) {
            view.fireAfterAddRow(new AfterAddRowEventArgs(entryProperty(entryKey), added.toArray(new RowDataEntity[0])));
        }
    }

    /** The property of an entry (its rows' collection), found by key. */
    public IDataEntityProperty entryProperty(String entryKey) {
        IDataEntityProperty prop = entityType.findProperty(entryKey);
        if (prop != null) {
            return prop;
        }
        if (entityType.getProperties() != null) {
            for (IDataEntityProperty p : entityType.getProperties()) {
                if (entryKey.equals(p.getName())) {
                    return p;
                }
            }
        }
        throw new IllegalArgumentException("no entry " + entryKey + " on " + entityType.getName());
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (!rows.isEmpty()) {
            rows.clear();
            FormView.record(view, "clears entry " + entryKey);
        }
        currentRows.remove(entryKey);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        List<Integer> deleted = new ArrayList<>();
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size() && !deleted.contains(sorted[i])) {
                rows.remove(sorted[i]);
                deleted.add(0, sorted[i]);
            }
        }
        if (!deleted.isEmpty()) {
            renumber(entryKey);
            FormView.record(view, "deletes rows " + entryKey + deleted);
        }
    }
}
