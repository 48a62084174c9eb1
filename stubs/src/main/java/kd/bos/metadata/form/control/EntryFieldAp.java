package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;

/** Stand-in for the platform type of this name: only the members this module calls. */
public class EntryFieldAp extends ControlAp<Object> {
    public EntryFieldAp() {
    }
    public void setField(TextField p0) {
    }
    public void setFireUpdEvt(boolean p0) {
    }
    public void setId(String p0) {
    }
    public void setKey(String p0) {
    }
    public void setName(LocaleString p0) {
    }
}
