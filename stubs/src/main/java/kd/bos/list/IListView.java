package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** Stand-in for the platform's list view: the rows the person has selected. */
public interface IListView {
    ListSelectedRowCollection getSelectedRows();
}
