package kd.bos.dataentity;

/** Stand-in for the platform's out-parameter holder. */
public class RefObject<T> {
    private T value;

    public RefObject() {
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
