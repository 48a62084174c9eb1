/*
 * Edits a split rule whose entry rows name fields of the source entity selected in "srcentity". On
 * new data, one locked, system-flagged row is added per DEFAULT_FIELDS key. Clicking a field name
 * opens botp_selectfield as a modal dialog with a property tree of the source entity, minus its
 * header node and the excluded entry fields. The close callback writes the chosen field's caption
 * and key into the current row. Clearing a field name also clears its key, and deleting system
 * rows is cancelled with a message listing their row numbers.
 */
package kd.scmc.sbs.formplugin.balanceinv;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

public class SplitRuleEditPlugin extends AbstractFormPlugin {

    /**
     * These keys become locked system rows on new data. They never reappear in the picker, because
     * every key already in the entry is excluded from the tree.
     */
    public static final String[] DEFAULT_FIELDS = {"invorg", "advicetype", "demandkind", "demandbilltype",
            "supplytype", "biztype", "supplyorg", "supplyowner"};

    @Override
    public void registerListener(EventObject e) {
        // Clicks on the fieldname cell open the field picker.
        this.addClickListeners("fieldname");
    }

    @Override
    public void click(EventObject evt) {
        String clickKey = ((Control) evt.getSource()).getKey();
        switch (clickKey) {
            case "fieldname":
                fieldNameClick(evt);
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject srcEntity = (DynamicObject) getModel().getValue("srcentity");
        // The id of srcentity is used as the entity number for loading the source metadata.
        MainEntityType srcEntityType = MetadataServiceHelper.getDataEntityType((String) srcEntity.get("id"));
        // 默认带出的字段
        for (String fieldKey : DEFAULT_FIELDS) {
            // 创建新行， 并给字段名称和字段key赋值
            int rowIndex = this.getModel().createNewEntryRow("entryentity");
            IDataEntityProperty property = srcEntityType.findProperty(fieldKey);
            String entryName = srcEntityType.findProperty("entryentity").getDisplayName().getLocaleValue();
            String fieldName = property.getDisplayName().getLocaleValue();
            // The caption joins the entry's and the field's display names with a dot, so entry
            // "Details" and field "Org" give "Details.Org".
            getModel().setValue("fieldname", entryName + "." + fieldName, rowIndex);
            getModel().setValue("fieldkey", fieldKey, rowIndex);
            // The sysfield flag is what beforeDoOperation checks to refuse deleting the row.
            // Disabling the name cell keeps the default field from being swapped by hand.
            getModel().setValue("sysfield", true, rowIndex);
            this.getView().setEnable(false, rowIndex, "fieldname");
        }
    }

    private void fieldNameClick(EventObject evt) {
        DynamicObject srcEntity = (DynamicObject) getModel().getValue("srcentity");
        MainEntityType srcEntityType = MetadataServiceHelper.getDataEntityType((String) srcEntity.get("id"));
        // 根据源单构建字段树
        PropTreeBuildOption ops = new PropTreeBuildOption();
        TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(srcEntityType, ops);

        // 去掉单据头， 查找单据体节点
        Iterator<TreeNode> iterator = srcBillNode.getChildren().iterator();
        TreeNode entryNode = null;
        while (iterator.hasNext()) {
            TreeNode next = iterator.next();
            if (next.getId().equals("billhead")) {
                // Removing the header node through the iterator drops it from the tree sent to the
                // picker. The same pass also finds the entry node.
                iterator.remove();
            }
            if (next.getId().equals("entryentity")) {
                entryNode = next;
            }
        }

        // 只能选择某些字段：清除不必要的字段
        Set<String> removeFields = new HashSet<>();
        // Fixed set of quantity, unit, id and link fields that cannot be used as split fields.
        removeFields.addAll(Arrays.asList("baseunit", "previousbaseqty", "demandbaseqty", "matchbaseqty", "supplyunit",
                "matchqty", "supplyunit2nd", "matchqty2nd", "srcsupplybaseqty", "demandbillid", "demandentryid",
                "supplybillid", "supplybillentryid", "extrainfonum", "extrainfo", "level", "demandownertype",
                "demandowner", "supplybillno", "supplybilldate", "supplybillseq", "supplytypelevel", "supplymateriel",
                "supplydetaillevel", "supplyauxpty", "invadvice", "invadviceseq", "netdemandbaseqty", "adjustbaseqty"));

        DynamicObjectCollection entries = getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : entries) {
            // Keys already in the entry, including the current row's, are excluded so a field
            // cannot be picked twice. Any "entryentity." prefix is stripped so the key compares
            // with the node ids.
            removeFields.add(entry.getString("fieldkey").replace("entryentity.", ""));
        }

        if (entryNode != null) {
            List<TreeNode> entryNodeChildren = entryNode.getChildren();
            // 移除字段
            Iterator<TreeNode> nodeIterator = entryNodeChildren.iterator();
            while (nodeIterator.hasNext()) {
                // 清除子节点
                TreeNode entryNodeChild = nodeIterator.next();
                List<TreeNode> entryFieldNodes = entryNodeChild.getChildren();
                if (entryFieldNodes != null && !entryFieldNodes.isEmpty()) {
                    // Nested nodes under each entry field are cut, so only the entry's direct
                    // fields can be chosen.
                    entryNodeChild.setChildren(null);
                }

                // Excluded fields are removed through the iterator so the list is not modified
                // during the loop.
                if (removeFields.contains(entryNodeChild.getId())) {
                    nodeIterator.remove();
                }
            }
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");
        // The pruned tree is passed to the picker as JSON in the "treenodes" custom parameter.
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        // The action id "fieldname" routes the picker's result back through closedCallBack to
        // fieldNameCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "fieldname"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // A dialog closed without a choice returns null, and the row stays unchanged.
        if (returnData == null)
            return;

        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "fieldname":
                fieldNameCallBack(closedCallBackEvent);
                break;
        }
    }

    private void fieldNameCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 获取已选择的字段key
        String fieldKey = (String) closedCallBackEvent.getReturnData();
        DynamicObject srcEntity = (DynamicObject) getModel().getValue("srcentity");
        MainEntityType srcEntityType = MetadataServiceHelper.getDataEntityType((String) srcEntity.get("id"));
        // An empty key, the entry node itself, or the root entity node is not a field, so such a
        // selection is ignored.
        if (StringUtils.isEmpty(fieldKey) || "entryentity".equals(fieldKey)
                || srcEntityType.getName().equals(fieldKey))
            return;

        IDataEntityProperty property = srcEntityType.findProperty(fieldKey);
        String entryName = srcEntityType.findProperty("entryentity").getDisplayName().getLocaleValue();
        String fieldName = property.getDisplayName().getLocaleValue();
        // The choice goes into the entry's current row, which is normally the row whose cell was
        // clicked.
        int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        getModel().setValue("fieldname", entryName + "." + fieldName, rowIndex);
        getModel().setValue("fieldkey", fieldKey, rowIndex);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        switch (propName) {
            case "fieldname":
                fieldNameChanged(e);
                break;
        }
    }

    private void fieldNameChanged(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        Object fieldName = this.getModel().getValue("fieldname", rowIndex);
        // When a name is cleared, its key is cleared too, so the row does not keep a stale key.
        if (ObjectUtils.isEmpty(fieldName))
            getModel().setValue("fieldkey", null, rowIndex);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // 表单点击删除按钮进行删除行动作校验
        if ("deleteentry".equals(operateKey)) {
            EntryGrid control = this.getControl("entryentity");
            StringBuilder errorMsgBuilder = new StringBuilder();
            int[] selectRows = control.getSelectRows();
            if (selectRows.length > 0) {
                for (int selectRow : selectRows) {
                    if ((Boolean) getModel().getValue("sysfield", selectRow)) {
                        if (errorMsgBuilder.length() > 0) {
                            errorMsgBuilder.append(
                                    ResManager.loadKDString("、", "BalanceInvSchemeSaveValidator_6", "scmc-sbs-form"));
                        }
                        // Row numbers are shown 1-based and joined by the localized separator; for
                        // example, flagged selected rows 0 and 2 give "1、3".
                        errorMsgBuilder.append(selectRow + 1);
                    }
                }
                if (errorMsgBuilder.length() > 0) {
                    String message = ResManager.loadKDString("第{0}行，系统默认的分单规则字段不允许删除。",
                            "SplitRuleEditPlugin_0", "scmc-sbs-form", errorMsgBuilder.toString());
                    this.getView().showTipNotification(message);
                    // The whole delete is cancelled even if only some of the selected rows are
                    // system rows.
                    args.setCancel(true);
                }
            }
        }
    }
}
