/*
 * Turns a serialized filter condition into one readable sentence. The JSON is parsed into a
 * FilterCondition and the entity's metadata is looked up. Each filter row becomes "field compare
 * value", and rows are joined by a localized "and" or "or". Field paths are resolved one
 * dot-separated segment at a time against the main entity's entries and properties; a segment with
 * no usable display name shows its key. Comparison operators and values get their own display
 * text.
 */
package kd.scmc.sbs.business.balanceinv;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;

import org.apache.commons.lang3.StringUtils;

/**
 * 平衡利库筛选条件帮助类
 */
public class FilterConditionHelper {

    /**
     * 将筛选条件（FilterCondition JSON）翻译为可读的文字描述，如：单据状态 等于 C 或者 分录.数量 大于 10
     *
     * @param filterJson   筛选条件JSON
     * @param entityNumber 筛选条件所属实体标识
     * @return 筛选条件描述，没有条件时为空字符串
     */
    public static String translateJsonString(String filterJson, String entityNumber) {
        // Null, empty or whitespace-only JSON returns early, so the entity metadata is never
        // looked up.
        if (StringUtils.isBlank(filterJson)) {
            return "";
        }
        FilterCondition condition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        StringBuilder desc = new StringBuilder();
        for (Map<String, Object> row : condition.getFilterRow()) {
            // 第一行之后的每一行按其逻辑关系（默认“并且”）接在前面的条件后
            if (desc.length() > 0) {
                // A missing logic key becomes the text "null", so any value other than "or" (in
                // any case) joins as "and". The first row's logic is never read, because nothing
                // has been appended yet.
                boolean or = "or".equalsIgnoreCase(String.valueOf(row.get("logic")));
                desc.append(or ? ResManager.loadKDString(" 或者 ", "FilterConditionHelper_0", "scmc-sbs-form")
                        : ResManager.loadKDString(" 并且 ", "FilterConditionHelper_1", "scmc-sbs-form"));
            }
            // For example, fieldName "entryentity.qty" with compareType ">" and value 10 renders
            // as "<entry name>.<qty name> 大于 10".
            desc.append(getFieldName(entityType, (String) row.get("fieldName")))
                    .append(' ').append(getCompareName(row.get("compareType")))
                    .append(' ').append(getValueText(row.get("value")));
        }
        return desc.toString();
    }

    /**
     * 字段路径的显示名称，分录字段带分录名称，如：物料明细.数量
     */
    private static String getFieldName(MainEntityType entityType, String fieldPath) {
        if (StringUtils.isBlank(fieldPath)) {
            return "";
        }
        List<String> names = new ArrayList<>();
        // Every segment is looked up on the main entity type, not on the entry found by the
        // previous segment. When a segment is both an entry key and a property, the entry's name
        // wins.
        for (String key : fieldPath.split("\\.")) {
            EntityType entry = entityType.getAllEntities() == null ? null : entityType.getAllEntities().get(key);
            IDataEntityProperty prop = entityType.findProperty(key);
            LocaleString name = null;
            if (entry != null) {
                name = entry.getDisplayName();
            } else if (prop != null) {
                name = prop.getDisplayName();
            }
            // 找不到名称的字段（如基础资料的属性）显示其标识
            names.add(name == null || StringUtils.isBlank(name.getLocaleValue()) ? key : name.getLocaleValue());
        }
        return String.join(".", names);
    }

    /**
     * 比较符的显示名称
     */
    private static String getCompareName(Object compareType) {
        // A null compare type counts as equals. Other types are trimmed and lowercased, so " IN "
        // and "in" give the same text.
        String type = compareType == null ? "=" : compareType.toString().trim().toLowerCase();
        switch (type) {
            case "=":
                return ResManager.loadKDString("等于", "FilterConditionHelper_2", "scmc-sbs-form");
            case "!=":
            case "<>":
                return ResManager.loadKDString("不等于", "FilterConditionHelper_3", "scmc-sbs-form");
            case ">":
                return ResManager.loadKDString("大于", "FilterConditionHelper_4", "scmc-sbs-form");
            case ">=":
                return ResManager.loadKDString("大于或等于", "FilterConditionHelper_5", "scmc-sbs-form");
            case "<":
                return ResManager.loadKDString("小于", "FilterConditionHelper_6", "scmc-sbs-form");
            case "<=":
                return ResManager.loadKDString("小于或等于", "FilterConditionHelper_7", "scmc-sbs-form");
            case "in":
                return ResManager.loadKDString("包含", "FilterConditionHelper_8", "scmc-sbs-form");
            case "not in":
                return ResManager.loadKDString("不包含", "FilterConditionHelper_9", "scmc-sbs-form");
            default:
                // An unrecognized operator is shown as its normalized text, for example "LIKE"
                // shows as "like".
                return type;
        }
    }

    /**
     * 比较值的显示文字，多个值以“、”分隔
     */
    private static String getValueText(Object value) {
        // Each element of a collection goes through String.valueOf, so a null element shows as
        // "null". A list [1, 2] renders as "1、2".
        if (value instanceof Collection) {
            List<String> values = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                values.add(String.valueOf(item));
            }
            return String.join("、", values);
        }
        // A null scalar value renders as empty text instead of "null".
        return value == null ? "" : value.toString();
    }
}
