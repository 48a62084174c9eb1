package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

/** Stand-in for the platform's bill list control: selecting rows and refreshing the list of its view. */
public class BillList extends Control {
    public void putSelectedRows(ListSelectedRowCollection rows) {
        if (getView() instanceof ListView) {
            ((ListView) getView()).selectRows(rows);
        }
    }

    public void refresh() {
        if (getView() instanceof ListView) {
            ((ListView) getView()).refresh();
        }
    }
}
