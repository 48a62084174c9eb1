package kd.bos.form.control.events;

import java.util.List;

import kd.bos.entity.datamodel.RowDataEntity;

/** Stand-in for the platform's entry-grid bind event: the rows being shown. */
public class EntryGridBindDataEvent {
    private final List<RowDataEntity> rows;

    public EntryGridBindDataEvent(List<RowDataEntity> rows) {
        this.rows = rows;
    }

    public List<RowDataEntity> getRows() {
        return rows;
    }
}
