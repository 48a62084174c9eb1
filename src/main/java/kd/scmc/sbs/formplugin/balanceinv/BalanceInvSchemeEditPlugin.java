/*
 * Edit form for a balance-inventory scheme. registerListener wires F7 listeners onto base-data
 * fields and click listeners onto four controls. Each click opens a dialog through
 * BalanceInvSchemeHelper, and closedCallBack routes the returned value back to the helper by
 * action id. beforeF7Select narrows or cancels lookups: inventory levels follow the header org,
 * supply relations and strategies follow the row's demand org, and each demand org may be picked
 * on only one row. propertyChanged clears dependent fields, fills in a supply relation and a
 * strategy when a query finds exactly one enabled record, and wipes the match entry when the
 * mapping dimension changes. Editability of the auto-push entry is refreshed after load, after
 * copy and on new rows.
 */
package kd.scmc.sbs.formplugin.balanceinv;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.sbs.formplugin.balanceinv.helper.BalanceInvSchemeHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 利库方案编辑界面插件
 */
public class BalanceInvSchemeEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first, and then this plugin adds its own listeners.
        super.registerListener(e);

        // 注册基础资料字段下拉框事件
        addBaseDataF7Listener("invlevel", "supplyrelation",
                "invstrategy", "demandmodel", "supplymodel",
                "mappingdimen", "autoputbotp",
                "demoutputbotp",
                "demandorg");

        // 注册按钮点击事件
        addClickListeners("entrydemandname", "filtercondition",
                "demandfield", "supplyfield");

        // 单据转换规则点击配置转换规则
        BalanceInvSchemeHelper.showConvertRuleEdit(getView(), "autoputbotp");
        BalanceInvSchemeHelper.showConvertRuleEdit(getView(), "demoutputbotp");
    }

    /**
     * 给基础资料字段注册F7下拉监听事件
     */
    private void addBaseDataF7Listener(String... keys) {
        for (String key : keys) {
            // Each key must name a base-data field control, because the result is typed as
            // BasedataEdit and this plugin is attached to it.
            BasedataEdit basedataEdit = getControl(key);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The event source is cast to Control and dispatched on its key. Keys not listed in the
        // switch do nothing.
        Control source = (Control) evt.getSource();
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        switch (source.getKey()) {
            case "entrydemandname":
                BalanceInvSchemeHelper.clickSrcCol(model, view, this);
                break;
            case "filtercondition":
                BalanceInvSchemeHelper.openConditionSet(model, view, this);
                break;
            case "demandfield":
                // The same helper serves both field pickers. The bill entity and the pair of
                // field/key property names are what tell demand and supply apart.
                BalanceInvSchemeHelper.openFieldSelect(model, view,
                        this, "balanceinv_demandbill", "demandfield", "demandfieldkey");
                break;
            case "supplyfield":
                BalanceInvSchemeHelper.openFieldSelect(model, view,
                        this, "balanceinv_supplybill", "supplyfield", "supplyfieldkey");
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();

        // A null result is dropped before the action id is read, so none of the callbacks below
        // has to handle null.
        if (returnData == null) {
            return;
        }

        String actionId = e.getActionId();
        IDataModel model = getModel();

        // The action ids match the clicked control keys, except the filter dialog, which comes
        // back as "conditionsetcallback".
        switch (actionId) {
            case "entrydemandname":
                BalanceInvSchemeHelper.callBackDemCol(model, (String) returnData);
                break;
            // 筛选条件设置回调
            case "conditionsetcallback":
                BalanceInvSchemeHelper.callConditionSetup(model, returnData);
                break;
            case "demandfield":
                BalanceInvSchemeHelper.callDemandMatchField(model, (String) returnData);
                break;
            case "supplyfield":
                BalanceInvSchemeHelper.callBackSupplyMatchField(model, (String) returnData);
                break;
        }
    }

    // 复制后刷新参数分录可编辑性
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        setAutoPutEntryEnable();
    }

    // 加载数据后刷新参数分录可编辑性
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        setAutoPutEntryEnable();
    }

    /**
     * 设置参数分录可编辑性
     */
    private void setAutoPutEntryEnable() {
        // 按自动下推设置分录字段是否可编辑
        DynamicObjectCollection autoPutEntry = getModel().getDataEntity(true)
                .getDynamicObjectCollection("autoputparamentry");
        // Each row's "autoput" flag decides whether that row's three push fields can be edited.
        // Row 2 with autoput false gets all three locked.
        for (int i = 0; i < autoPutEntry.size(); i++) {
            DynamicObject entry = autoPutEntry.get(i);
            Boolean autoPut = entry.getBoolean("autoput");
            getView().setEnable(autoPut, i, "targetputbill",
                    "autoputbotp", "targetbillop");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        IDataModel model = getModel();
        IFormView view = getView();

        // The key is the property name of the field being looked up.
        switch (key) {
            case "invlevel":
                // 库存等级
                beforeInvLevelSelect(e);
                break;
            case "supplyrelation":
            case "invstrategy":
                // 供应关系、供需策略
                beforeOrgParamSelect(e);
                break;
            case "demandmodel":
                // 需求模型
                BalanceInvSchemeHelper.beforeModelSelect(e, "2");
                break;
            case "supplymodel":
                // 供应模型
                BalanceInvSchemeHelper.beforeModelSelect(e, "1");
                break;
            case "mappingdimen":
                // 映射对应维度
                BalanceInvSchemeHelper.beforeMappingDimenSelect(e);
                break;
            case "demoutputbotp":
                // 需求下推规则
                BalanceInvSchemeHelper.beforeDemOutputBotpSelect(model, view, e);
                break;
            case "autoputbotp":
                // 自动下推规则
                BalanceInvSchemeHelper.beforeAutoPutBotp(model, view, e);
                break;
            case "demandorg":
                // 需求组织
                beforeDemandOrg(e);
                break;
        }
    }

    /**
     * 需求组织下拉列表高级过滤（过滤掉其他行已有的需求组织）
     */
    private void beforeDemandOrg(BeforeF7SelectEvent e) {
        DynamicObject entity = getModel().getDataEntity(true);
        // With no data entity or no org entry, the lookup opens unfiltered.
        if (entity == null || entity.getDynamicObjectCollection("orgentryentity") == null) {
            return;
        }
        DynamicObjectCollection orgEntries = entity.getDynamicObjectCollection("orgentryentity");
        // The current row is skipped in the loop below, so the org already on it stays selectable.
        int currentRowIndex = getModel().getEntryCurrentRowIndex("orgentryentity");
        Set<Object> orgIds = new HashSet<>(orgEntries.size());

        for (int i = 0; i < orgEntries.size(); i++) {
            DynamicObject orgEntry = orgEntries.get(i);
            DynamicObject demandOrg = orgEntry.getDynamicObject("demandorg");
            // For example, rows holding orgs 101, 102 and none, with row 1 current, produce the
            // filter id not in {101}.
            if (demandOrg != null && demandOrg.getPkValue() != null && currentRowIndex != i) {
                orgIds.add(demandOrg.getPkValue());
            }
        }

        // If no other row has an org, no filter is set and the full list is shown.
        if (!orgIds.isEmpty()) {
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "not in", orgIds));
        }
    }

    /**
     * 供应关系、供需策略下拉过滤
     */
    private void beforeOrgParamSelect(BeforeF7SelectEvent e) {
        // The row comes from the event, so the demand org is read from the same row as the field
        // being looked up.
        int row = e.getRow();
        Object value = getModel().getValue("demandorg", row);

        // The tip shows a 1-based row number: row index 0 appears as row 1. Cancelling the event
        // keeps the lookup closed until an org is entered.
        if (value == null) {
            // 请填写组织参数第%s行的“需求组织”。
            getView().showTipNotification(String.format(ResManager.loadKDString("请填写组织参数第%s行的“需求组织”。",
                    "BalanceInvSchemeEditPlugin_9", "scmc-sbs-form", new Object[0]),
                    row + 1));
            e.setCancel(true);
            return;
        }

        DynamicObject demandOrg = (DynamicObject) value;
        // Only records whose demand org unit matches this row's demand org are offered.
        QFilter qFilter = new QFilter("demandorgunit.id", "=", demandOrg.getPkValue());
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        listShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 设置库存等级的过滤范围
     */
    private void beforeInvLevelSelect(BeforeF7SelectEvent e) {
        // The inventory-level filter depends on the header field "balanceinvorg", not on any entry
        // row.
        Object balanceInvOrg = getModel().getValue("balanceinvorg");
        if (balanceInvOrg != null) {
            DynamicObject balanceInvOrgDy = (DynamicObject) balanceInvOrg;
            // The primary key is cast to Long. BaseDataServiceHelper builds the base-data access
            // filter for "msplan_invlevel" under that org.
            QFilter baseDataFilter =
                    BaseDataServiceHelper.getBaseDataFilter("msplan_invlevel", (Long) balanceInvOrgDy.getPkValue());

            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(baseDataFilter);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请录入利库组织。",
                    "BalanceInvSchemeEditPlugin_0", "scmc-sbs-form", new Object[0]));
            // Without an org, the lookup is cancelled after the tip is shown.
            e.setCancel(true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The base handling runs before the field-specific reactions below.
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();

        // Only the first change is read. Its new value, old value and row drive every case below.
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();

        IDataModel model = getModel();
        IFormView view = getView();

        switch (propName) {
            case "demandmodel":
                // 需求模型
                BalanceInvSchemeHelper.changeDemandModel(view, model, newValue, "demandsrcentry",
                        "demandsrc", propName);
                break;
            case "supplymodel":
                // 供应模型
                BalanceInvSchemeHelper.changeDemandModel(view, model, newValue, "supplysrcentry",
                        "supplysrc", propName);
                break;
            case "autoaudittarget":
                // 自动审核目标
                BalanceInvSchemeHelper.changeAutoAudit(view, model, newValue, rowIndex);
                break;
            case "autoput":
                // 自动下推
                BalanceInvSchemeHelper.changeAutoPut(view, model, newValue, rowIndex);
                break;
            case "demandorg":
                // 需求组织修改供应关系、供需策略
                changedDemandOrg((DynamicObject) newValue, rowIndex);
                break;
            case "targetputbill":
                changedTargetPutBill(rowIndex);
                break;
            case "entrydemandname":
                // 自定义名称清空变更LOGO
                changedEntryDemandName(rowIndex);
                break;
            case "filtercondition":
                // 筛选条件
                changedFilterCondition(rowIndex);
                break;
            case "demandfield":
                // 需求字段
                if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
                    getModel().setValue("demandfieldkey", null, rowIndex);
                }
                break;
            case "supplyfield":
                // 供应字段
                if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
                    getModel().setValue("supplyfieldkey", null, rowIndex);
                }
                break;
            case "mappingdimen":
                // 映射维度变化时清空匹配分录
                if (newValue != null && !newValue.equals(oldValue) || newValue == null) {
                    getModel().deleteEntryData("matchentry");
                }
                break;
        }
    }

    /**
     * 筛选条件清空时清空筛选值
     */
    private void changedFilterCondition(int rowIndex) {
        IDataModel model = getModel();
        Object value = model.getValue("filtercondition", rowIndex);
        // isBlank treats a whitespace-only condition as empty, so "  " also clears the filter
        // value.
        if (value == null || StringUtils.isBlank(value.toString())) {
            getModel().setValue("filtervalue", null, rowIndex);
        }
    }

    /**
     * 自定义名称清空控制LOGO
     */
    private void changedEntryDemandName(int rowIndex) {
        String val = (String) getModel().getValue("entrydemandname", rowIndex);
        // A blank custom name clears the row's logo, the same rule the priority batch-modify form
        // applies.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(val)) {
            getModel().setValue("entrydemandlogo",
                    null, rowIndex);
        }
    }

    /**
     * 目标下推单据变化时清空自动下推规则
     */
    private void changedTargetPutBill(int rowIndex) {
        // Any change to the target bill clears the rule, because a rule chosen for the old bill no
        // longer applies.
        getModel().setValue("autoputbotp", null, rowIndex);
    }

    /**
     * 修改组织参数-根据需求组织带出唯一启用的供应关系和供需策略
     *
     * @param newValue 需求组织值
     * @param rowIndex 变化行
     */
    private void changedDemandOrg(DynamicObject newValue, int rowIndex) {
        // Both values start as null. A missing org, no match or several matches all leave the
        // fields cleared.
        Object supplyRelationObj = null;
        Object strategy = null;
        if (newValue != null) {
            Object demandOrgId = newValue.getPkValue();
            // The same filter, demand org and enable = "1", is used for both queries.
            QFilter qFilter = new QFilter("demandorgunit.id", "=", demandOrgId).and("enable", "=", "1");
            DynamicObjectCollection invStrategy =
                    QueryServiceHelper.query("balanceinv_supply_policy", "id",
                            qFilter.toArray());
            // The strategy is filled only when exactly one enabled record exists. Two enabled
            // strategies for the org leave it null so the user must pick.
            if (invStrategy.size() == 1) {
                strategy = (invStrategy.get(0)).getLong("id");
            }

            DynamicObjectCollection supplyRelation =
                    QueryServiceHelper.query("balanceinv_supplyrelation", "id",
                            qFilter.toArray());
            if (supplyRelation.size() == 1) {
                supplyRelationObj = (supplyRelation.get(0)).getLong("id");
            }
        }
        // Both fields are always written, so old values from a previous org never remain.
        getModel().setValue("supplyrelation", supplyRelationObj, rowIndex);
        getModel().setValue("invstrategy", strategy, rowIndex);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // The base handling runs first. After that, rows in the two entries handled below get
        // their defaults.
        super.afterAddRow(e);
        String entryKey = e.getEntryProp().getName();

        switch (entryKey) {
            case "autoputparamentry":
                initEntry(e);
                break;
            case "dempriorityentry":
                addMappingRow(e);
                break;
        }
    }

    /**
     * 默认自动下推显示不可编辑
     */
    private void initEntry(AfterAddRowEventArgs e) {
        RowDataEntity[] rows = e.getRowDataEntities();

        for (RowDataEntity row : rows) {
            int rowIndex = row.getRowIndex();
            // New auto-push rows start with no target operation and locked push fields, the same
            // state setAutoPutEntryEnable gives rows whose flag is false.
            getModel().setValue("targetbillop", null, rowIndex);
            getView().setEnable(Boolean.FALSE, rowIndex, "targetputbill",
                    "autoputbotp", "targetbillop");
        }
    }

    // 需求优先级分录新增行默认需求实体为需求单据
    private void addMappingRow(AfterAddRowEventArgs e) {
        RowDataEntity[] rows = e.getRowDataEntities();

        for (RowDataEntity row : rows) {
            // Each added priority row defaults its demand entity to the demand bill.
            getModel().setValue("demandentity",
                    "balanceinv_demandbill", row.getRowIndex());
        }

    }

}
