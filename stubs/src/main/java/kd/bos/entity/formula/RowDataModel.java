package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the platform's row data model: the data object (and row index) an expression is
 * evaluated against.
 */
public class RowDataModel {

    private final String entityNumber;
    private final MainEntityType entityType;
    private DynamicObject rowContext;
    private int rowIndex;

    public RowDataModel(String entityNumber, MainEntityType entityType) {
        this.entityNumber = entityNumber;
        this.entityType = entityType;
    }

    public void setRowContext(DynamicObject rowContext, int rowIndex) {
        this.rowContext = rowContext;
        this.rowIndex = rowIndex;
    }

    DynamicObject getRowContext() {
        return rowContext;
    }
}
