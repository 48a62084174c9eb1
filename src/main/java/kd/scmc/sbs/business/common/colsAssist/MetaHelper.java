/*
 * Turns the field metadata of one main entity into a TreeNode tree. The root is named after the
 * entity and receives the head fields; first-level entries hang under the root and second-level
 * entries hang under their parent entry. The parent type of each field decides which strategy
 * builder receives it. A per-call map from entry name to node lets fields of the same entry share
 * one node. buildTree(boolean) differs only in when entry nodes get attached.
 */
package kd.scmc.sbs.business.common.colsAssist;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 设计意图： 构建字段树
 *
 */
@SdkDeprecated
public class MetaHelper
{
	/**
	 * Never null after construction, because a null argument is replaced with
	 * DefaultSelectStrategy.
	 */
	private IColsSelectStrategy strategy;
	private MainEntityType meta;

	public MetaHelper(IColsSelectStrategy strategy, MainEntityType meta)
	{
		super();
		// If MetadataServiceHelper returns null for a metaNo, the string constructors also end up
		// here and throw.
		if (meta == null)
		{
			throw new KDBizException(getMsgMetaHelperError());
		}
		this.meta = meta;
		this.strategy = strategy == null ? new DefaultSelectStrategy() : strategy;
	}

	private String getMsgMetaHelperError()
	{
		return ResManager.loadKDString("MetaHelper:传入的实体对象不能为空。", "MetaHelper_0", "scmc-sbs-form");
	}

	public MetaHelper(IColsSelectStrategy strategy, String metaNo)
	{
		this(strategy, MetadataServiceHelper.getDataEntityType(metaNo));
	}

	public MetaHelper(String metaNo)
	{
		this(null, metaNo);
	}

	public MetaHelper(MainEntityType meta)
	{
		this(null, meta);
	}

	private String getRootId()
	{
		return "0";
	}

	/**
	 * 获取树形json
	 */
	@SdkDeprecated
	public String buildTree2JSON()
	{
		return SerializationUtils.toJsonString(buildTree());
	}

	/**
	 * 构建字段树
	 */
	public TreeNode buildTree()
	{
		final Map<String, IDataEntityProperty> allFields = this.meta.getAllFields();

		final Map<String, TreeNode> nodeMap = new HashMap<>();
		final String rootId = getRootId();
		final TreeNode root = new TreeNode(null, rootId, this.meta.getDisplayName().getLocaleValue());
		nodeMap.put(rootId, root);
		root.setIsOpened(true);
		IDataEntityType parent = null;
		for (final IDataEntityProperty pro : allFields.values())
		{
			// Placement depends on the parent type: the main entity, an entry directly under it,
			// or an entry under another entry. Fields that match none of these add nothing.
			parent = pro.getParent();
			// 头字段
			if (parent instanceof MainEntityType)
			{
				this.strategy.buildNode4Head(root, pro);
			}
			// 一级分录字段
			else if (parent instanceof EntryType && parent.getParent() instanceof MainEntityType)
			{
				// The filter is asked for every field, so a rejected entry contributes no fields
				// and never gets a node.
				if (!this.strategy.filterEntryPro((EntryType) parent))
				{
					continue;
				}
				final TreeNode entryNode = getEntryNode(nodeMap, parent);
				this.strategy.buildNode4Entry(entryNode, pro);
				// The entry is attached to the root only the first time it is seen. Later fields
				// of the same entry find it in nodeMap and only add content.
				if (!nodeMap.containsKey(entryNode.getId()))
				{
					nodeMap.put(entryNode.getId(), entryNode);
					root.addChild(entryNode);
				}
			}
			// 二级分录
			else if (parent instanceof EntryType && parent.getParent() instanceof EntryType)
			{
				final EntryType grandParent = (EntryType) parent.getParent();
				if (!this.strategy.filterEntryPro((EntryType) parent))
				{
					continue;
				}
				final TreeNode subEntryNode = getEntryNode(nodeMap, parent);
				// The parent entry is looked up by name. If none of its own fields has been
				// handled yet, getEntryNode returns a fresh node that is not in nodeMap or under
				// the root.
				final TreeNode entryNode = getEntryNode(nodeMap, grandParent);
				this.strategy.buildNode4Entry(entryNode, subEntryNode, pro);
				if (!nodeMap.containsKey(subEntryNode.getId()))
				{
					nodeMap.put(subEntryNode.getId(), subEntryNode);
					entryNode.addChild(subEntryNode);
				}
			}

		}
		return root;
	}

	/**
	 * 构建字段树
	 * 
	 * @param buildNoChildrenNode
	 *            是否构造没有子节点的 分录信息
	 */
	public TreeNode buildTree(final boolean buildNoChildrenNode)
	{
		final Map<String, IDataEntityProperty> allFields = this.meta.getAllFields();

		final Map<String, TreeNode> nodeMap = new HashMap<>();
		final String rootId = getRootId();
		final TreeNode root = new TreeNode(null, rootId, this.meta.getDisplayName().getLocaleValue());
		nodeMap.put(rootId, root);
		root.setIsOpened(true);
		IDataEntityType parent = null;
		for (final IDataEntityProperty pro : allFields.values())
		{
			parent = pro.getParent();
			// 头字段
			if (parent instanceof MainEntityType)
			{
				this.strategy.buildNode4Head(root, pro);
			}
			// 一级分录字段
			else if (parent instanceof EntryType && parent.getParent() instanceof MainEntityType)
			{
				if (!this.strategy.filterEntryPro((EntryType) parent))
				{
					continue;
				}

				final TreeNode entryNode = getEntryNode(nodeMap, parent);
				this.strategy.buildNode4Entry(entryNode, pro);
				final List<TreeNode> children = entryNode.getChildren();
				// Unless buildNoChildrenNode is set, an entry is cached and attached only after a
				// field or a sub-entry has added a child to it; until then each field starts from a fresh node.
				if (!nodeMap.containsKey(entryNode.getId())
						&& (children != null && !children.isEmpty() || buildNoChildrenNode))
				{
					nodeMap.put(entryNode.getId(), entryNode);
					root.addChild(entryNode);
				}
			}
			// 二级分录
			else if (parent instanceof EntryType && parent.getParent() instanceof EntryType)
			{
				final EntryType grandParent = (EntryType) parent.getParent();
				if (!this.strategy.filterEntryPro((EntryType) parent))
				{
					continue;
				}
				final TreeNode subEntryNode = getEntryNode(nodeMap, parent);
				final TreeNode entryNode = getEntryNode(nodeMap, grandParent);
				this.strategy.buildNode4Entry(entryNode, subEntryNode, pro);
				final List<TreeNode> subChildren = subEntryNode.getChildren();
				// A sub-entry that gains children also attaches its parent entry to the root when
				// that entry is not yet cached. For example, if entry A keeps no own fields but
				// sub-entry B gets one, B goes under A here and A goes under the root.
				if (!nodeMap.containsKey(subEntryNode.getId())
						&& (subChildren != null && !subChildren.isEmpty() || buildNoChildrenNode))
				{
					nodeMap.put(subEntryNode.getId(), subEntryNode);
					entryNode.addChild(subEntryNode);
					if (!nodeMap.containsKey(entryNode.getId()))
					{
						nodeMap.put(entryNode.getId(), entryNode);
						root.addChild(entryNode);
					}
				}
			}

		}
		return root;
	}

	private TreeNode getEntryNode(final Map<String, TreeNode> nodeMap, IDataEntityType entryPro)
	{
		// The entry name serves as both the map key and the node id, so the containsKey checks in
		// buildTree compare on that name.
		final String entryName = entryPro.getName();
		TreeNode entryNode = nodeMap.get(entryName);
		// On a miss, a node is created through the strategy but not stored; the caller decides
		// whether to cache and attach it.
		if (entryNode == null)
		{
			entryNode = this.strategy.getTreeNode(getRootId(), entryName, entryPro.getDisplayName().toString());
			entryNode.setIsOpened(true);
		}
		return entryNode;
	}

}
