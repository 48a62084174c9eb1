package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** Stand-in for the platform's before-operation event (cancellable): the operation and, on a list, the selected rows. */
public class BeforeDoOperationEventArgs {
    private final Object source;
    private final ListSelectedRowCollection listSelectedData;
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        this.source = source;
        this.listSelectedData = listSelectedData;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public Object getSource() {
        return source;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
