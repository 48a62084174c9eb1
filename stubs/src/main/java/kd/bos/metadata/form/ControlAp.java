package kd.bos.metadata.form;


/** Stand-in for the platform type of this name: only the members this module calls. */
public class ControlAp<T> {
    public String getKey() {
        return null;
    }
}
