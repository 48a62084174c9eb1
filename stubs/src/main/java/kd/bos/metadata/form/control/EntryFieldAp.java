package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;

/** Stand-in for the platform's entry column metadata: the column's field and whether edits raise events. */
public class EntryFieldAp extends ControlAp<Object> {
    private TextField field;
    private boolean fireUpdEvt;

    public EntryFieldAp() {
    }

    public void setField(TextField field) {
        this.field = field;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }
}
