package kd.bos.form.control.events;


/** Stand-in for the platform type of this name: only the members this module calls. */
public interface EntryGridBindDataListener {
    void entryGridBindData(EntryGridBindDataEvent p0);
}
