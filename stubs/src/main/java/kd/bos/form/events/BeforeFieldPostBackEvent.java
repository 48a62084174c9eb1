package kd.bos.form.events;

/** Stand-in for the platform's before-field-post-back event (cancellable): the value a person typed, before it reaches the model. */
public class BeforeFieldPostBackEvent {
    private final String key;
    private final int rowIndex;
    private final Object value;
    private boolean cancel;

    public BeforeFieldPostBackEvent(String key, int rowIndex, Object value) {
        this.key = key;
        this.rowIndex = rowIndex;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getValue() {
        return value;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
