package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/** Stand-in for the platform's form data model (implemented by AbstractFormDataModel): the form's object, its fields and entry rows. */
public interface IDataModel {
    int[] batchCreateNewEntryRow(String entryKey, int count);
    void beginInit();
    int createNewEntryRow(String entryKey);
    void deleteEntryData(String entryKey);
    void deleteEntryRows(String entryKey, int[] rowIndexes);
    void endInit();
    DynamicObject getDataEntity();
    DynamicObject getDataEntity(boolean includeEntries);
    MainEntityType getDataEntityType();
    int getEntryCurrentRowIndex(String entryKey);
    DynamicObjectCollection getEntryEntity(String entryKey);
    int getEntryRowCount(String entryKey);
    DynamicObject getEntryRowEntity(String entryKey, int row);
    Object getValue(String key);
    Object getValue(String key, int row);
    void setDataChanged(boolean dataChanged);
    void setValue(String key, Object value);
    void setValue(String key, Object value, int row);
    void updateEntryCache(DynamicObjectCollection rows);
}
