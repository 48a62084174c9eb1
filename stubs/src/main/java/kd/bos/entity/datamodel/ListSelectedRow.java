package kd.bos.entity.datamodel;

/** Stand-in for the platform's selected list row: its primary key and bill number. */
public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final String number;

    public ListSelectedRow(Object primaryKeyValue, String number) {
        this.primaryKeyValue = primaryKeyValue;
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}
