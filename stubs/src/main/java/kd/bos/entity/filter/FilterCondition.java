package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's saved filter condition (the JSON a configuration keeps, read with
 * SerializationUtils.fromJsonString). The stand-in's format is a list of rows, each one comparison
 * joined to the rows before it:
 * {"filterRow":[{"fieldName":"billstatus","compareType":"=","value":"C"},
 * {"logic":"or","fieldName":"billentry.baseqty","compareType":">","value":10}]}.
 * compareType is one of =, !=, &gt;, &gt;=, &lt;, &lt;=, in, not in (value a list for the last two)
 * and logic is "and" (the default) or "or"; "and" binds tighter than "or".
 */
public class FilterCondition {

    private List<Map<String, Object>> filterRow = new ArrayList<>();

    public List<Map<String, Object>> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<Map<String, Object>> filterRow) {
        this.filterRow = filterRow == null ? new ArrayList<>() : filterRow;
    }
}
