/*
 * Builds QFilter conditions and comma-joined select strings for base-data queries, and attaches
 * filters to the list page that an F7 field opens. The getSelectCols overloads join keys, and
 * appendSelectCols merges a new list onto an existing string. Both addF7Filter overloads reach the
 * list filter through getFilter.
 */
package kd.scmc.sbs.common.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 基础资料的过滤条件
 */
public class F7Utils{

    /** 状态属性名：{@value} */
    public static final String STAUTS="status";
    /** 启用属性名：{@value} */
    public static final String ENABLE="enable";
    /**
     * <h6>获取启用F7过滤条件</h6>
     * 
     */
    public static QFilter getEnableFilter(){
        return new QFilter(ENABLE,QCP.equals,"1");
    }
    /**
     * <h6>获取已审核并启用F7过滤条件</h6>
     * 
     */
    public static QFilter getCommonStatusFilter(){
        // Both conditions must hold: status equals "C" and enable equals "1", joined with and on
        // the same filter object.
        QFilter fs=new QFilter(STAUTS,QCP.equals,"C");
        fs.and(ENABLE,QCP.equals,"1");
        return fs;
    }

    
    /**
     * <h6>拼接查询数据库时的select</h6>
     * 
     * @param List<String> colskey
     * @return String
     */
    public static String getSelectCols(List<String> colskey){
        // A null input returns null, while an empty list returns an empty string.
        if(colskey==null)
            return null;
        StringBuilder sb=new StringBuilder();
        for(int i=0,len=colskey.size();i<len;i++){
            // A comma goes before every key except the first, so ["a","b","c"] becomes "a,b,c"
            // with no trailing comma.
            if(i>0)sb.append(',');
            sb.append(colskey.get(i));
        }
        return sb.toString();
    }

    /**
     * <h6>拼接查询数据库时的select</h6>
     * 
     * @param String... colskey
     * @return String
     */
    public static String getSelectCols(String... colskey){
        // A call with no arguments passes an empty array and yields an empty string. Only an
        // explicit null array returns null.
        if(colskey==null)
            return null;
        StringBuilder sb=new StringBuilder();
        for(int i=0;i<colskey.length;i++){
            if(i>0)sb.append(',');
            sb.append(colskey[i]);
        }
        return sb.toString();
    }

    /**
     * <h6>追加拼接查询数据库时的select</h6>
     * 
     * @param String
     * @param String... colskey
     * @return String
     */
    public static String appendSelectCols(String existCols,String... cols){
        String selects=getSelectCols(cols);
        // For example, existCols "a" with cols "b","c" gives "a,b,c". A null or empty existCols
        // returns only the new selection.
        if(StringUtils.isEmpty(existCols))
            return selects;
        // selects is null only when cols is null, and empty when cols has no elements. In both
        // cases existCols comes back unchanged.
        if(StringUtils.isEmpty(selects))
            return existCols;
        else
            return existCols+","+selects;
    }
    
    /**
     * 设置基础资料F7页面的过滤条件（单个）
     * @param e BeforeF7SelectEvent
     * @param filter QFilter
     */
    @SdkDeprecated
    public static void addF7Filter(BeforeF7SelectEvent e, QFilter filter){
        // Sets one filter on the list parameter, while the list overload below sets the filter
        // list through setQFilters.
        getFilter(e).setFilter(filter);
    }
    /**
     * 设置基础资料F7页面的过滤条件（多个）
     * @param e BeforeF7SelectEvent
     * @param filter List<QFilter>
     */
    @SdkDeprecated
    public static void addF7Filter(BeforeF7SelectEvent e, List<QFilter> filter){
        getFilter(e).setQFilters(filter);
    }
    
    /**
     * 获取基础资料F7的过滤条件
     * @param e BeforeF7SelectEvent
     * @return ListFilterParameter
     */
    @SuppressWarnings("cast")
    public static ListFilterParameter getFilter(BeforeF7SelectEvent e){
        // The cast throws ClassCastException if the F7 opens a show parameter that is not a
        // ListShowParameter.
        ListShowParameter showParameter=(ListShowParameter) e.getFormShowParameter();
        return showParameter.getListFilterParameter();
    }
    /**
     * 获取基础资料模型类型F7过滤条件
     * @param String...这里是模型的编号
     * @return QFilter
     */
    @SdkDeprecated
    public static QFilter getMetaTypeFs(String... types){
        if(types!=null){
        	return new QFilter("modeltype", QCP.in, Arrays.asList(types));
        }
        // Only an explicit null array reaches here and gets the condition "1" equals 2. A call
        // with no arguments passes an empty array to the in filter above.
        return new QFilter("1", QCP.equals, 2);
    }
    
}
