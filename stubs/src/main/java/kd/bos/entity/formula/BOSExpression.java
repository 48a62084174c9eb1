package kd.bos.entity.formula;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

/**
 * Stand-in for the platform's expression: holds a script made by kd.bos.entity.filter.FilterBuilder
 * (the filter rows as JSON), for CalcExprParser to evaluate.
 */
public class BOSExpression {

    private final List<Map<String, Object>> rows;

    public BOSExpression(String script) {
        this.rows = JSON.parseObject(script, new TypeReference<List<Map<String, Object>>>() {});
    }

    List<Map<String, Object>> getRows() {
        return rows;
    }
}
