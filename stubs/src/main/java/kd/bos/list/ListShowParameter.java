package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Stand-in for the platform's list show parameter (a list or an F7 picker) with its filter. */
public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
