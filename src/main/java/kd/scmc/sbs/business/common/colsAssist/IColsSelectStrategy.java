/*
 * Defines the callbacks that decide which entity fields appear in a field-selection tree and how
 * their nodes are built. MetaHelper creates entry nodes through getTreeNode, checks filterEntryPro
 * once per entry field, and passes each field to a head or entry builder. Three builders must be
 * implemented. The other methods have defaults that pass properties through, add name and number
 * columns, or hand sub-entry cases to the first-level builders.
 */
package kd.scmc.sbs.business.common.colsAssist;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 树单选控件字段选择树 策略
 *
 */


@SdkDeprecated
public interface IColsSelectStrategy
{
    /**
     * 固定的filter
     * 目前去掉了 多基础资料类型
     */
    default boolean fixedFilter(IDataEntityProperty pro)
    {
        // A MulBasedataProp is rejected, while every other property passes, including a single
        // BasedataProp.
        return !(pro instanceof MulBasedataProp);
    }
    /**
     * 过滤基础资料属性。
     * 默认返回true。
     */
    default boolean filterBaseDataPro(BasedataProp pro)
    {
        return true;
    }
    /**
     * 过滤分录属性。
     * 若返回true时，保留分录。默认case：true不过滤。
     */
    default boolean filterEntryPro(EntryType pro)
    {
        return true;
    }

    /**
     * 过滤属性。
     * 默认case：true不过滤。
     */
    default boolean filterPro(IDataEntityProperty pro)
    {
        return true;
    }

    /**
     * 获取基础资料属性下需要加载的固定字段。默认case：null。
     * @param baseDataNo 基础资料编码，如 aos_user,aos_mkt_jdcusview,bd_groupstdcoderel
     */
    default Set<String> getNeedColsOfBaseData(String baseDataNo)
    {
        // No set is built here, so callers must handle a null result.
        return null;
    }

    /**
     *
     * 获取基础资料属性下需要加载的固定字段。默认case：name、number。
     * @param baseDataNo  基础资料编码，如 aos_user,aos_mkt_jdcusview,bd_groupstdcoderel
     * @param basedataProp 基础资料属性对象
     */
    default Set<String> getNeedColsOfBaseData(String baseDataNo,BasedataProp basedataProp)
    {
        // A new mutable set is built on each call, so a caller can add columns without affecting
        // later calls; both arguments are ignored by this default.
        Set<String> cols = new HashSet<String>();
        cols.add("name");
        cols.add("number");
        return cols;
    }


    /**
     * 创建选择对象。默认case 如下
     * new TreeNode(parentId, id, text)
     */
    default TreeNode getTreeNode(String parentId, String id, String text)
    {
        // MetaHelper creates every entry and sub-entry node through this factory and passes the
        // root id as parentId.
        return new TreeNode(parentId, id, text);
    }

    /**
     * 构造头属性选项。
     */
    void buildNode4Head(TreeNode headNode, IDataEntityProperty pro);

    /**
     * 构造一级分录属性选项（主体分录）。
     */
    void buildNode4Entry(TreeNode entryNode, IDataEntityProperty pro);

    /**
     * 构造二级分录属性选项（子分录），默认会用一级分录的方法来构造二级分录。
     */
    default void buildNode4Entry(TreeNode parentEntryNode, TreeNode entryNode, IDataEntityProperty pro){
        // The parent entry node is dropped, so a sub-entry field is built into its own node just
        // as a first-level field would be.
        this.buildNode4Entry(entryNode, pro);
    };

    /**
     * 构造一级分录及头下基础资料属性选项。
     */
    TreeNode buildNode4BaseData(TreeNode node,BasedataProp pro, boolean needBaseDataSubAttr);

    /**
     * 构造二级分录下基础资料属性选项。
     * 默认case，使用一级分录同一方法加载
     * @param parentEntryNode 父分录节点
     * @param entryNode 当前分录节点
     * @param pro 二级分录中的基础资料属性
     */
    default TreeNode buildNode4BaseData(TreeNode parentEntryNode, TreeNode entryNode, BasedataProp pro, boolean needBaseDataSubAttr) {
        return  this.buildNode4BaseData(entryNode,pro,needBaseDataSubAttr);
    };
}
