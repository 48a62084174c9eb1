package kd.bos.form.field.events;

/** Stand-in for the platform's before-F7-view-detail event (cancellable): the pk of the value whose detail is asked for. */
public class BeforeF7ViewDetailEvent {
    private final Object pkId;
    private boolean cancel;

    public BeforeF7ViewDetailEvent(Object pkId) {
        this.pkId = pkId;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
