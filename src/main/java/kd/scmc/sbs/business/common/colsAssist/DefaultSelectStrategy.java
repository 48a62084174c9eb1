/*
 * Builds the nodes of a field-selection tree from entity properties. A head or entry property is
 * skipped unless both fixedFilter and filterPro accept it. A base-data property that
 * filterBaseDataPro accepts gets its own node, with child nodes for the columns from
 * getNeedColsOfBaseData. Every other property becomes a leaf. Head leaf ids are the bare property
 * name, and entry leaf ids carry the entry node id as a prefix.
 */
package kd.scmc.sbs.business.common.colsAssist;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 字段选择树的默认策略：头字段的节点id为字段标识，分录字段为“分录标识.字段标识”，
 * 基础资料字段下挂其需要加载的固定字段（名称、编码），节点id为“基础资料字段id.字段标识”。
 */
public class DefaultSelectStrategy implements IColsSelectStrategy
{
	@Override
	public void buildNode4Head(TreeNode headNode, IDataEntityProperty pro)
	{
		// Both checks must pass; if either rejects the property, no node is added.
		if (!(fixedFilter(pro) && filterPro(pro)))
		{
			return;
		}
		if (pro instanceof BasedataProp && filterBaseDataPro((BasedataProp) pro))
		{
			buildNode4BaseData(headNode, (BasedataProp) pro, true);
			return;
		}
		// The head leaf id is just the property name, for example "billno".
		headNode.addChild(getTreeNode(headNode.getId(), pro.getName(), getText(pro)));
	}

	@Override
	public void buildNode4Entry(TreeNode entryNode, IDataEntityProperty pro)
	{
		if (!(fixedFilter(pro) && filterPro(pro)))
		{
			return;
		}
		if (pro instanceof BasedataProp && filterBaseDataPro((BasedataProp) pro))
		{
			buildNode4BaseData(entryNode, (BasedataProp) pro, true);
			return;
		}
		// Entry leaf ids are prefixed, for example entry node "billentry" and property "qty" give
		// "billentry.qty".
		entryNode.addChild(getTreeNode(entryNode.getId(), entryNode.getId() + "." + pro.getName(), getText(pro)));
	}

	@Override
	public TreeNode buildNode4BaseData(TreeNode node, BasedataProp pro, boolean needBaseDataSubAttr)
	{
		// 头下的基础资料挂在根节点（无父节点），id为字段标识；分录下的带分录标识前缀
		String id = node.getParentid() == null ? pro.getName() : node.getId() + "." + pro.getName();
		TreeNode baseDataNode = getTreeNode(node.getId(), id, getText(pro));
		if (needBaseDataSubAttr)
		{
			Set<String> cols = getNeedColsOfBaseData(pro.getBaseEntityId(), pro);
			if (cols != null)
			{
				MainEntityType baseMeta = MetadataServiceHelper.getDataEntityType(pro.getBaseEntityId());
				List<String> sortedCols = new ArrayList<>(cols);
				// Sorting by natural string order gives the child columns a stable order, whatever
				// order the set iterates in.
				sortedCols.sort(null);
				for (String col : sortedCols)
				{
					IDataEntityProperty colPro = baseMeta.findProperty(col);
					// A column missing from the base entity's metadata is shown by its key. Child
					// ids extend the base-data node id, for example "material.number".
					baseDataNode.addChild(getTreeNode(id, id + "." + col, colPro == null ? col : getText(colPro)));
				}
			}
		}
		// The base-data node is attached only after its children are built. It is returned so the
		// caller can use it further.
		node.addChild(baseDataNode);
		return baseDataNode;
	}

	private String getText(IDataEntityProperty pro)
	{
		// Falls back to the property name when there is no display name.
		return pro.getDisplayName() == null ? pro.getName() : pro.getDisplayName().toString();
	}
}
