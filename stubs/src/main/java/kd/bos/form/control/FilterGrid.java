package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.mvc.form.FormView;

/** Stand-in for the platform's filter grid: the entity it filters and the columns it offers. */
public class FilterGrid extends Control {
    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        FormView.record(getView(), "filter grid " + getKey() + " entity " + entityNumber);
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
        FormView.record(getView(), "filter grid " + getKey() + " columns " + (filterColumns == null ? 0 : filterColumns.size()));
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }
}
