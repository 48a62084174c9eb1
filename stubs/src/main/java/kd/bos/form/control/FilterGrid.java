package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.mvc.form.FormView;

/** Stand-in for the platform's filter grid: the entity it filters and the columns it offers are recorded. */
public class FilterGrid extends Control {

    public void setEntityNumber(String entityNumber) {
        FormView.record(getView(), "filter grid " + getKey() + " entity " + entityNumber);
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        FormView.record(getView(), "filter grid " + getKey() + " columns " + (filterColumns == null ? 0 : filterColumns.size()));
    }
}
