package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform's table value setter: field keys and rows of values for creating entry rows in one go. */
public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> columns = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter() {
    }

    /** A field whose values come with addRow, in the order the fields were added. */
    public void addField(String field) {
        fields.add(field);
        columns.add(null);
    }

    /** A field with its values for each row given at once. */
    public void addField(String field, Object[] values) {
        fields.add(field);
        columns.add(values);
    }

    public void addRow(Object[] values) {
        rows.add(values);
    }

    /** The number of rows: the rows added, or the longest column given with its field. */
    public int getCount() {
        int count = rows.size();
        for (Object[] column : columns) {
            if (column != null) {
                count = Math.max(count, column.length);
            }
        }
        return count;
    }

    public List<String> getFields() {
        return fields;
    }

    /** The value of the field at fieldIndex in the given row. */
    public Object getValue(int fieldIndex, int row) {
        Object[] column = columns.get(fieldIndex);
        if (column != null) {
            return row < column.length ? column[row] : null;
        }
        int position = 0;
        for (int i = 0; i < fieldIndex; i++) {
            if (columns.get(i) == null) {
                position++;
            }
        }
        if (row < rows.size() && position < rows.get(row).length) {
            return rows.get(row)[position];
        }
        return null;
    }
}
