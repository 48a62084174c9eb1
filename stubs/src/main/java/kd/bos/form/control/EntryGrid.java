package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.EntryGridBindDataListener;

/** Stand-in for the platform's entry grid: the rows of one entry of the form's model, the selected rows and bind listeners. */
public class EntryGrid extends Control {
    private final List<EntryGridBindDataListener> bindDataListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindDataListeners.add(listener);
    }

    public List<EntryGridBindDataListener> getBindDataListeners() {
        return bindDataListeners;
    }

    public EntryGrid.EntryData getEntryData() {
        DynamicObjectCollection rows = getModel().getEntryEntity(getKey());
        return new EntryData(rows == null ? new DynamicObject[0] : rows.toArray(new DynamicObject[0]));
    }

    public EntryGrid.EntryState getEntryState() {
        return new EntryState(getSelectRows());
    }

    public IDataModel getModel() {
        return getView().getModel();
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** The rows the person has selected in the grid. */
    public void setSelectRows(int[] selectRows) {
        this.selectRows = selectRows == null ? new int[0] : selectRows.clone();
    }

    /** The rows shown in the grid: all of them, from row 0. */
    public static class EntryData {
        private final DynamicObject[] dataEntitys;

        public EntryData(DynamicObject[] dataEntitys) {
            this.dataEntitys = dataEntitys;
        }

        public DynamicObject[] getDataEntitys() {
            return dataEntitys;
        }

        public int getStartIndex() {
            return 0;
        }
    }

    /** The grid's selection. */
    public static class EntryState {
        private final int[] selectedRows;

        public EntryState(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }
    }
}
