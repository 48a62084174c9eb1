/*
 * Maintains an inventory supply policy edit form with four linked entries: inventory-org rows,
 * warehouse-setting rows, inventory-type rows and inventory-status rows. Lookups for these rows
 * get list filters built from the current form data, mostly so that values already used in other
 * rows are left out. Field changes cascade: the demand org picks the supply relation, the relation
 * rebuilds the org and warehouse rows, and the warehouse-setting choice and each warehouse reset
 * dependent cells. setEntryEnable recomputes row-level enable states after create, load, copy and
 * save. Duplicate priorities, deletion of org rows still used by warehouse rows, and imported
 * supply relations that do not match are rejected before they reach the model.
 */
package kd.scmc.sbs.formplugin.balanceinv;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scmc.sbs.lang.SNLang;

/**
 * 功能描述: 库存供应策略插件
 */
public class InvSupplyPolicyEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    private static final String INVTYPE = "invtype";
    private static final String INVSTATUS = "invstatus";
    private static final String INVTYPE_ENTRY = "invtypeentry";
    private static final String INVSTATUS_ENTRY = "invstatusentry";
    private static final String PRIORITY = "priority";
    private static final String SUPPLY_PRIORITY = "supplypriority";
    private static final String WAREHOUSE_ENTRY = "warehouseentry";
    private static final String ADDSETUPENTRY = "addsetup";
    private static final String DELETESETUPENTRY = "deletesetup";
    /**
     * 供货组织基于业务模型的分录
     */
    private static final String ORGENTITY = "orgentity";
    private static final String ORG = "org";
    /**
     * 仓库分录中的库存组织
     */
    private static final String WAREHOUSE_INVORG = "warehouseinvorg";
    /**
     * 供货组织下的库存组织
     */
    private static final String INVORG = "invorg";
    private static final String WAREHOUSE = "warehouse";
    private static final String WAREHOUSEINVORG = "warehouseinvorg";
    private static final String PREFIX = ".";
    private static final String ID = "id";
    private static final String LOCATION = "location";
    /**
     * 是否全部货位
     */
    private static final String ALLLOCATION = "isalllocation";
    private static final String WAREHOUSEADDR = "warehouseaddr";
    private static final String WAREHOUSE_SETUP_GROUP = "warehousesetup";
    /**
     * Values of the warehouse-setting radio group that this plugin acts on. "1" disables the
     * add/delete row buttons and empties the warehouse entry. "3" clears the supply priority of
     * each warehouse row. Any other value keeps the warehouse entry editable.
     */
    private static final String WAREHOUSE_SETUP_GROUP_ALL = "1";
    private static final String WAREHOUSE_SETUP_GROUP_NONE = "3";
    private static final String DELETE_SETUP = "deletesetup";
    private static final String ADD_SETUP = "addsetup";
    private static final String DELETEORGENTRY = "deleteorgentry";
    /**
     * 是否库存状态计算
     */
    private static final String ISSTATUSCAL = "isstatuscal";
    /**
     * 库存状态计算优先级
     */
    private static final String INVSTATUSPRIORITY = "invstatuspriority";
    /**
     * 供应关系
     */
    private static final String SUPPLY_RELATION = "supplyrelation";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // One instance of this plugin listens on every lookup listed here. beforeF7Select then
        // dispatches on the property name, so each key handled there must also be registered here.
        addF7SelectListener(INVTYPE, INVSTATUS, WAREHOUSE_INVORG, WAREHOUSE, LOCATION, INVORG, DELETEORGENTRY, SUPPLY_RELATION);
    }

    private void addF7SelectListener(String... keys) {
        // Keys that have no BasedataEdit control on the form return null from getControl and are
        // skipped, so a listed key missing from the layout does not cause an error.
        for (String key : keys) {
            BasedataEdit control = this.getControl(key);
            if (control != null) {
                control.addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        final OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // The delete button is hidden while the form is in add-new status. afterDoOperation shows
        // it again once a save in that status succeeds.
        this.getView().setVisible(!OperationStatus.ADDNEW.equals(status), "bar_delete");
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        setEntryEnable();
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        setEntryEnable();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Only "save" is handled. Enable states are recomputed after every save, whether or not it
        // succeeded, so row locks match the reloaded data.
        switch (operateKey) {
            case "save":
                if (e.getOperationResult().isSuccess()) {
                    // The show parameter still reports ADDNEW after the first successful save, so
                    // this status check finds the case where a new record has just been stored.
                    if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
                        this.getView().setVisible(true, "bar_delete");
                    }
                }
                setEntryEnable();
                break;
            default:
                break;
        }
    }

    /**
     * Recomputes enable flags that depend on row data. It runs after create, load, copy and save.
     * propertyChanged only adjusts the single row that changed, so this method covers every row at
     * once.
     */
    private void setEntryEnable() {
        Object groupButton = this.getModel().getValue(WAREHOUSE_SETUP_GROUP);
        // The group field is expected to hold a value, because toString is called on it directly.
        // The add/delete buttons are enabled for every value except "1".
        boolean allWarehouses = WAREHOUSE_SETUP_GROUP_ALL.equals(groupButton.toString());
        getView().setEnable(!allWarehouses, DELETE_SETUP, ADD_SETUP);
        DynamicObjectCollection whSetupEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection(WAREHOUSE_ENTRY);
        for (int i = 0; i < whSetupEntry.size(); i++) {
            DynamicObject entry = whSetupEntry.get(i);
            DynamicObject warehouse = entry.getDynamicObject(WAREHOUSE);
            // Rows without a warehouse keep their current enable state. changeWarehouse and
            // afterAddRow set the state for those rows.
            if (warehouse != null) {
                boolean allLocation = entry.getBoolean(ALLLOCATION);
                boolean isOpenLocation = warehouse.getBoolean("isopenlocation");
                getView().setEnable(isOpenLocation, i, ALLLOCATION);
                // Example: a location-managed warehouse with isalllocation false makes location
                // editable. If isalllocation is true, or the warehouse does not manage locations,
                // location is locked. The all-locations checkbox itself follows only
                // isopenlocation.
                if (!allLocation && isOpenLocation) {
                    getView().setEnable(Boolean.TRUE, i, LOCATION);
                } else {
                    getView().setEnable(Boolean.FALSE, i, LOCATION);
                }
            }
        }
        DynamicObjectCollection invStatusEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection(INVSTATUS_ENTRY);
        // The status priority cell in each status row is editable only while isstatuscal is
        // ticked, the same rule that changeIsStatusCal applies to one row at a time.
        for (int i = 0; i < invStatusEntry.size(); i++) {
            DynamicObject statusEntry = invStatusEntry.get(i);
            getView().setEnable(statusEntry.getBoolean(ISSTATUSCAL), i, INVSTATUSPRIORITY);
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // Routes each lookup to a helper that either installs a list filter or cancels the lookup
        // with a tip. Keys with no case here open with their default list.
        switch (key) {
            case INVTYPE:
                beforeInvSelect(e, INVTYPE, INVTYPE_ENTRY);
                break;
            case INVSTATUS:
                beforeInvSelect(e, INVSTATUS, INVSTATUS_ENTRY);
                break;
            case WAREHOUSE_INVORG:
                beforeWhInvOrgSelect(e);
                break;
            case WAREHOUSE:
                beforeWarehouseSelect(e);
                break;
            case LOCATION:
                beforeLocationSelect(e);
                break;
            case INVORG:
                beforeInvOrgSelect(e);
                break;
            case SUPPLY_RELATION:
                beforeSupplyRelationSelect(e);
                break;
            default:
                break;
        }
    }

    /**
     * Narrows the inventory-org lookup in the org entry to orgs not used in other rows, limited to
     * the current supply relation's inventory orgs when that relation yields any.
     */
    private void beforeInvOrgSelect(BeforeF7SelectEvent e) {
        DynamicObject entity = this.getModel().getDataEntity(true);
        if (entity == null) {
            return;
        }
        DynamicObjectCollection orgEntries = entity.getDynamicObjectCollection(ORGENTITY);
        if (orgEntries == null || orgEntries.isEmpty()) {
            return;
        }
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ORGENTITY);
        Set<Object> orgIds = new HashSet<>(orgEntries.size());
        for (int i = 0; i < orgEntries.size(); i++) {
            DynamicObject orgEntry = orgEntries.get(i);
            DynamicObject invOrg = orgEntry.getDynamicObject(INVORG);
            // The row being edited is skipped so that its own current org stays in the list. Rows
            // with no org add nothing.
            if (invOrg == null || invOrg.getPkValue() == null || currentRowIndex == i) {
                continue;
            }
            orgIds.add(invOrg.getPkValue());
        }
        List<Long> invOrgIds = new ArrayList<>();
        DynamicObject supplyRelation = (DynamicObject) this.getModel().getValue(SUPPLY_RELATION);
        if (supplyRelation != null) {
            invOrgIds.addAll(getSupplyRelationInvOrg(supplyRelation));
        }
        QFilter qFilter = null;
        // There are three cases. With no relation orgs, the filter excludes the used orgs. With
        // relation orgs, it allows only relation orgs minus the used ones; for example, relation
        // orgs [10,20,30] with 20 used elsewhere give id in [10,30]. With neither, the always-true
        // filter "1 = 1" is set.
        if (invOrgIds.isEmpty() && !orgIds.isEmpty()) {
            qFilter = new QFilter(ID, "not in", orgIds);
        } else if (!invOrgIds.isEmpty()) {
            invOrgIds.removeAll(orgIds);
            qFilter = new QFilter(ID, "in", invOrgIds);
        } else {
            qFilter = new QFilter("1", "=", 1);
        }
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        listShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read, so the old value, new value and row
        // index all come from that entry.
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        switch (propName) {
            case WAREHOUSE:
                changeWarehouse(newValue, oldValue, rowIndex);
                break;
            case WAREHOUSE_SETUP_GROUP:
                changeWarehouseSetupGroup(oldValue, newValue);
                break;
            case WAREHOUSE_INVORG:
                changeWarehouseInvOrg(rowIndex);
                break;
            case ALLLOCATION:
                changeAllLocation(newValue, rowIndex);
                break;
            case ISSTATUSCAL:
                changeIsStatusCal(newValue, rowIndex);
                break;
            // Choosing a demand org sets the supply relation through the model. That raises this
            // event again under SUPPLY_RELATION, which rebuilds the org and warehouse rows through
            // setInvOrgValue.
            case "demandorgunit":
                setSupplyRelationValue(newValue);
                break;
            case SUPPLY_RELATION:
                setInvOrgValue((DynamicObject) newValue);
                break;
            default:
                break;
        }
    }

    /**
     * Turning isstatuscal off also clears the stored status priority, and updateView refreshes the
     * cell right away. Turning it on only unlocks the cell and leaves its value empty.
     */
    private void changeIsStatusCal(Object newValue, int rowIndex) {
        // The new value is parsed from its string form, so "true" means on and any other text
        // means off.
        boolean isCal = Boolean.parseBoolean(newValue.toString());
        if (!isCal) {
            this.getModel().setValue(INVSTATUSPRIORITY, null, rowIndex);
            this.getView().updateView(INVSTATUSPRIORITY, rowIndex);
        }
        getView().setEnable(isCal, rowIndex, INVSTATUSPRIORITY);
    }

    private void changeAllLocation(Object newValue, int rowIndex) {
        // A null change is ignored and leaves the location cell as it was.
        if (newValue == null) {
            return;
        }
        boolean allLocation = (Boolean) newValue;
        // Ticking all-locations clears any chosen location and locks the cell. Unticking it
        // unlocks the cell, but does not check whether the warehouse manages locations.
        if (allLocation) {
            this.getModel().setValue(LOCATION, null, rowIndex);
        }
        getView().setEnable(!allLocation, rowIndex, LOCATION);
    }

    /**
     * Warehouse, location and address all depend on the row's inventory org, so a new org clears
     * all three. The warehouse lookup filters by this org.
     */
    private void changeWarehouseInvOrg(int rowIndex) {
        this.getModel().setValue(WAREHOUSE, null, rowIndex);
        this.getModel().setValue(LOCATION, null, rowIndex);
        this.getModel().setValue(WAREHOUSEADDR, null, rowIndex);
    }

    private void changeWarehouseSetupGroup(Object oldValue, Object newValue) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(WAREHOUSE_ENTRY);
        // Switching to "1" while warehouse rows exist asks the user first. The previous group
        // value travels as the confirm dialog's custom value, so confirmCallBack can restore it if
        // the user declines.
        if (WAREHOUSE_SETUP_GROUP_ALL.equals(newValue)) {
            if (!entryEntity.isEmpty()) {
                ConfirmCallBackListener cb = new ConfirmCallBackListener("clearWarehouseSetupEntry", this);
                getView().showConfirm(ResManager.loadKDString("切换为“全部仓库”将清除当前仓库设置分录信息，是否切换？",
                        "InvSupplyPolicyEditPlugin_3", "scmc-sbs-form", new Object[]{}), null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, cb, null, oldValue == null ? "" : oldValue.toString());
            } else {
                // With no rows to clear, the entry and its add/delete buttons are disabled at
                // once.
                this.getView().setEnable(Boolean.FALSE, WAREHOUSE_ENTRY, ADD_SETUP, DELETE_SETUP, DELETE_SETUP, ADD_SETUP);
            }
        } else {
            DynamicObjectCollection orgEntries = this.getModel().getEntryEntity(ORGENTITY);
            // When leaving "1" with an empty warehouse entry, one warehouse row is seeded for each
            // org row that has an inventory org. For example, org rows holding orgs 10 and 20
            // produce two warehouse rows with those orgs.
            if (!orgEntries.isEmpty() && entryEntity.isEmpty()) {
                List<Object> invOrgId = orgEntries.stream().filter(k -> k.getDynamicObject(INVORG) != null).map(k -> k.getDynamicObject(INVORG).getPkValue()).collect(Collectors.toList());
                if (!invOrgId.isEmpty()) {
                    TableValueSetter ts = new TableValueSetter();
                    ts.addField(WAREHOUSE_INVORG, invOrgId.toArray());
                    batchCreateNewRows(WAREHOUSE_ENTRY, ts);
                }
            }
            // For "3", the supply priority of each existing warehouse row is cleared.
            if (WAREHOUSE_SETUP_GROUP_NONE.equals(newValue)) {
                for (int i = 0; i < entryEntity.size(); i++) {
                    this.getModel().setValue(SUPPLY_PRIORITY, null, i);
                }
            }
            this.getView().setEnable(Boolean.TRUE, WAREHOUSE_ENTRY, ADD_SETUP, DELETE_SETUP, DELETE_SETUP, ADD_SETUP);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        MessageBoxResult result = e.getResult();
        String callBackId = e.getCallBackId();
        // Only the confirm raised by changeWarehouseSetupGroup is handled. Yes disables the entry
        // and deletes every warehouse row. Any other result puts back the group value saved in the
        // callback.
        if ("clearWarehouseSetupEntry".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                this.getView().setEnable(Boolean.FALSE, WAREHOUSE_ENTRY, ADD_SETUP, DELETE_SETUP, DELETE_SETUP, ADD_SETUP);
                EntryGrid whSetupEntity = this.getView().getControl(WAREHOUSE_ENTRY);
                whSetupEntity.getModel().deleteEntryData(WAREHOUSE_ENTRY);
            } else {
                this.getModel().setValue(WAREHOUSE_SETUP_GROUP, e.getCustomVaule());
            }
        }
    }


    /**
     * Location, address and the all-locations flag are reset before anything else, so no value
     * from the previous warehouse survives the change, even when the warehouse is cleared.
     */
    private void changeWarehouse(Object newValue, Object oldValue, int rowIndex) {
        this.getModel().setValue(LOCATION, null, rowIndex);
        this.getModel().setValue(WAREHOUSEADDR, null, rowIndex);
        this.getModel().setValue(ALLLOCATION, "0", rowIndex);
        // A cleared warehouse locks both location cells and returns early, so the address is left
        // empty.
        if (newValue == null) {
            this.getView().setEnable(Boolean.FALSE, rowIndex, LOCATION, ALLLOCATION);
            return;
        }
        DynamicObject warehouse = (DynamicObject) newValue;
        boolean isOpenLocation = warehouse.getBoolean("isopenlocation");
        // Location and all-locations become editable only for a warehouse with isopenlocation set.
        // The row address is then filled from the warehouse's detailaddress.
        this.getView().setEnable(isOpenLocation, rowIndex, LOCATION, ALLLOCATION);
        Object address = warehouse.get("detailaddress");
        this.getModel().setValue(WAREHOUSEADDR, address, rowIndex);
    }

    /**
     * Limits the location lookup to locations listed in the chosen warehouse's own location entry.
     * Locations already chosen on other rows with the same org and warehouse are removed.
     */
    private void beforeLocationSelect(BeforeF7SelectEvent e) {
        int idx = e.getRow();
        Object whOrgObj = this.getModel().getValue(WAREHOUSE_INVORG, idx);
        if (whOrgObj == null) {
            // The tip shows a 1-based row number, so idx 0 appears as row 1.
            this.getView().showTipNotification(String.format(ResManager.loadKDString("仓库设置第%s行，请先选择库存组织。",
                    "InvSupplyPolicyEditPlugin_1", "scmc-sbs-form", new Object[]{}), idx + 1));
            e.setCancel(true);
            return;
        }
        Object warehouseObj = this.getModel().getValue(WAREHOUSE, idx);
        if (warehouseObj == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("仓库设置第%s行，请先选择仓库。",
                    "InvSupplyPolicyEditPlugin_0", "scmc-sbs-form", new Object[]{}), idx + 1));
            // The lookup is cancelled when the row has no warehouse, because the candidate
            // locations come from the warehouse object itself.
            e.setCancel(true);
            return;
        }
        DynamicObject whOrg = (DynamicObject) whOrgObj;
        DynamicObject warehouse = (DynamicObject) warehouseObj;
        DynamicObjectCollection whEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection(WAREHOUSE_ENTRY);
        //仓库设置中已经填入的货位需要排除掉
        Set<Object> removeIds = new HashSet<>(whEntry.size());
        //排除掉不是当前选中行以外的在仓库设置中已填入的
        for (int i = 0; i < whEntry.size(); i++) {
            if (i != idx) {
                DynamicObject entry = whEntry.get(i);
                DynamicObject entryWhOrg = entry.getDynamicObject(WAREHOUSE_INVORG);
                DynamicObject entryWarehouse = entry.getDynamicObject(WAREHOUSE);
                DynamicObject entryLocation = entry.getDynamicObject(LOCATION);
                // A location counts as used only when both the org and the warehouse of the other
                // row match this row. The same location under another warehouse or org stays
                // selectable.
                if (entryWhOrg != null && entryWarehouse != null && entryLocation != null
                        && entryWarehouse.getPkValue().equals(warehouse.getPkValue())
                        && entryWhOrg.getPkValue().equals(whOrg.getPkValue())
                ) {
                    removeIds.add(entryLocation.getPkValue());
                }
            }
        }
        // Example: warehouse W lists locations A, B and C, and another row of the same org already
        // holds W/A. This row is then offered only B and C.
        DynamicObjectCollection locationEntry = warehouse.getDynamicObjectCollection("entryentity");
        Set<Object> locationIds = new HashSet<>(4);
        for (DynamicObject entry : locationEntry) {
            if (entry == null || entry.get(LOCATION) == null) {
                continue;
            }
            locationIds.add(entry.get("location.id"));
        }
        locationIds.removeAll(removeIds);
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        listShowParameter.getListFilterParameter().setFilter(new QFilter(ID, "in", locationIds));
    }

    /**
     * Builds the warehouse lookup for one row. Candidates are the warehouses of the row org's
     * inventory-start records with startstatus "B". Warehouses without location management that
     * another row of the same org already uses are then removed.
     */
    private void beforeWarehouseSelect(BeforeF7SelectEvent e) {
        int idx = e.getRow();
        Object orgVal = this.getModel().getValue(WAREHOUSE_INVORG, idx);
        if (orgVal == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("仓库设置第%s行，请先选择库存组织。",
                    "InvSupplyPolicyEditPlugin_1", "scmc-sbs-form", new Object[]{}), idx + 1));
            e.setCancel(true);
            return;
        }
        DynamicObject invOrg = (DynamicObject) orgVal;
        QFilter filter = new QFilter("org", "=", invOrg.getPkValue())
                .and("startstatus", "=", "B");
        Set<Object> whIds = new HashSet<>(16);
        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet invStarts = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_invstart",
                "warehouse.id", filter.toArray(), null)) {
            while (invStarts.hasNext()) {
                Row invStart = invStarts.next();
                whIds.add(invStart.getLong("warehouse.id"));
            }
        }
        DynamicObjectCollection whsEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection(WAREHOUSE_ENTRY);
        //有多个供货组织，需要排除掉已经选择了整个仓库的仓库
        Set<Object> excludedEntryWhs = new HashSet<>(whsEntry.size());
        for (int i = 0; i < whsEntry.size(); i++) {
            if (i == idx) {
                continue;
            }
            DynamicObject entry = whsEntry.get(i);
            DynamicObject org = entry.getDynamicObject(WAREHOUSE_INVORG);
            // Only rows of the same org are considered. Warehouses that manage locations stay
            // selectable, so several rows can cover different locations of one warehouse, as
            // beforeLocationSelect expects.
            if (org != null && Objects.equals(org.getPkValue(), invOrg.getPkValue())) {
                DynamicObject wh = entry.getDynamicObject(WAREHOUSE);
                if (wh != null) {
                    boolean openLocation = wh.getBoolean("isopenlocation");
                    if (!openLocation) {
                        excludedEntryWhs.add(wh.getPkValue());
                    }
                }
            }
        }
        whIds.removeAll(excludedEntryWhs);
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", whIds));
    }

    /**
     * The org of a warehouse row must be one of the inventory orgs in the org entry. If no org row
     * has an org yet, the lookup is cancelled with a tip.
     */
    private void beforeWhInvOrgSelect(BeforeF7SelectEvent e) {
        DynamicObjectCollection orgEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection(ORGENTITY);
        Set<Long> orgs = new HashSet<>(4);
        for (DynamicObject orgEntry : orgEntries) {
            if (orgEntry.get(INVORG) == null) {
                continue;
            }
            orgs.add(orgEntry.getDynamicObject(INVORG).getLong("id"));
        }
        if (orgs.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“库存组织”。",
                    "InvSupplyPolicyEditPlugin_6", "scmc-sbs-form", new Object[]{}));
            e.setCancel(true);
            return;
        }
        QFilter qFilter = new QFilter(ID, "in", orgs);
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        listShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Shared by the inventory-type and inventory-status lookups. It removes every value already
     * present in the entry and keeps only enabled records.
     */
    private void beforeInvSelect(BeforeF7SelectEvent e, String propKey, String entryKey) {
        DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
        Set<Object> selectedIds = new HashSet<>(4);
        for (DynamicObject entry : entries) {
            if (entry == null || entry.get(propKey) == null) {
                continue;
            }
            DynamicObject selected = entry.getDynamicObject(propKey);
            if (selected != null) {
                selectedIds.add(selected.getPkValue());
            }
        }
        // Unlike the org lookup, the current row's own value is excluded here as well, because no
        // row is skipped while collecting.
        QFilter qFilter = new QFilter("id", "not in", selectedIds);
        qFilter.and("enable", "=", "1");
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        listShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        String key = e.getKey();
        // All three priority fields get the same duplicate check, each within its own entry.
        switch (key) {
            case PRIORITY:
                validateInput(e, PRIORITY, ORGENTITY);
                break;
            case SUPPLY_PRIORITY:
                validateInput(e, SUPPLY_PRIORITY, WAREHOUSE_ENTRY);
                break;
            case INVSTATUSPRIORITY:
                validateInput(e, INVSTATUSPRIORITY, INVSTATUS_ENTRY);
                break;
            default:
                break;
        }
    }

    /**
     * Rejects a priority value that already appears in the same entry. The stored values of all
     * rows, including the edited row, are collected. For example, rows holding 1 and 2 reject a
     * typed 2. Entering a row's own current value again is rejected too.
     */
    private void validateInput(BeforeFieldPostBackEvent e, String propKey, String entryKey) {
        Object value = e.getValue();
        // A cleared value (null) is always accepted.
        if (value == null) {
            return;
        }
        int rowIndex = e.getRowIndex();
        DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
        Set<Object> priorities = new HashSet<>(4);
        for (DynamicObject entry : entries) {
            if (entry == null || entry.get(propKey) == null) {
                continue;
            }
            priorities.add(entry.getLong(propKey));
        }
        // The typed value is parsed as a Long, so it must be numeric. On a match, updateView
        // redraws the stored value and cancelling stops the postback.
        if (priorities.contains(Long.valueOf(value.toString()))) {
            this.getView().showTipNotification(ResManager.loadKDString("供货优先级重复，请重新输入。",
                    "InvSupplyPolicyEditPlugin_2", "scmc-sbs-form", new Object[]{}));
            this.getView().updateView(propKey, rowIndex);
            e.setCancel(true);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setEntryEnable();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryKey = e.getEntryProp().getName();
        // Only warehouse rows are handled. New rows start with no supply priority and with both
        // location cells locked until a warehouse is chosen.
        if (WAREHOUSE_ENTRY.equals(entryKey)) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity rowData : rowDataEntities) {
                this.getModel().setValue(SUPPLY_PRIORITY, null, rowData.getRowIndex());
                getView().setEnable(false, rowData.getRowIndex(), ALLLOCATION, LOCATION);
            }
            // 供货组织和仓库跟上一行一致
            int insertRow = e.getInsertRow();
            // A row inserted at position 0 has no row above it to copy from.
            if (insertRow < 1) {
                return;
            }
            Object parentOrgVal = this.getModel().getValue(WAREHOUSE_INVORG, insertRow - 1);
            Object whVal = this.getModel().getValue(WAREHOUSE, insertRow - 1);
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int insertRowIndex = rowDataEntity.getRowIndex();
                // The warehouse from the row above is copied only into rows that have none. This
                // setValue runs changeWarehouse, which resets location and address and sets the
                // location enable state.
                if (this.getModel().getValue(WAREHOUSE, insertRowIndex) == null) {
                    this.getModel().setValue(WAREHOUSE, whVal, insertRowIndex);
                }
                // The org is set after the warehouse and inside beginInit/endInit, so
                // changeWarehouseInvOrg does not run and wipe the warehouse that was just copied.
                // Because init mode skips the normal refresh, updateView redraws the cell.
                this.getModel().beginInit();
                this.getModel().setValue(WAREHOUSE_INVORG, parentOrgVal, insertRowIndex);
                this.getModel().endInit();
                this.getView().updateView(WAREHOUSE_INVORG, insertRowIndex);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the delete-org-row operation is checked before it runs.
        switch (operateKey) {
            case DELETEORGENTRY:
                validateDeleteRow(args);
                break;
            default:
                break;
        }
    }

    /**
     * Deleting org rows is blocked while any warehouse row still uses their inventory org.
     * Messages for all selected rows are combined into one tip, and the whole operation is
     * cancelled.
     */
    private void validateDeleteRow(BeforeDoOperationEventArgs args) {
        int[] selectRows = ((EntryGrid) this.getView().getControl(ORGENTITY)).getSelectRows();
        // With nothing selected, the operation goes ahead without any check.
        if (selectRows.length < 1) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int selectRow : selectRows) {
            Object invOrg = this.getModel().getValue(INVORG, selectRow);
            if (invOrg != null) {
                DynamicObject invOrgDy = (DynamicObject) invOrg;
                String msg = validateUsage(selectRow, invOrgDy);
                if (!StringUtils.isEmpty(msg)) {
                    sb.append(msg);
                }
            }
        }
        if (!sb.toString().isEmpty()) {
            getView().showTipNotification(sb.toString());
            args.setCancel(true);
        }
    }

    /**
     * Returns a message naming the 1-based org row and its org name if any warehouse row uses that
     * org, or "" otherwise. When several warehouse rows match, the same message is simply rebuilt,
     * so one message comes back per org row.
     */
    private String validateUsage(int selectRow, DynamicObject invOrg) {
        DynamicObjectCollection whEntry = this.getModel().getEntryEntity(WAREHOUSE_ENTRY);
        long invOrgPk = invOrg.getLong(ID);
        String msg = "";
        for (DynamicObject entry : whEntry) {
            DynamicObject whOrg = entry.getDynamicObject(WAREHOUSE_INVORG);
            if (whOrg != null && invOrgPk == whOrg.getLong(ID)) {
                msg = String.format(ResManager.loadKDString("第%1$s行的库存组织“%2$s”设置了仓库分录行，请先清除对应的仓库分录行。\n",
                        "InvSupplyPolicyEditPlugin_7", "scmc-sbs-form", new Object[]{}), selectRow + 1, invOrg.getLocaleString("name"));
            }
        }
        return msg;
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        // The import source data is read as nested maps. The org entry arrives as a fastjson
        // JSONArray whose items are maps carrying a rowNum.
        Map<String, Object> data = e.getSourceData();
        Map<String, Object> supplyRelation = (Map<String, Object>) data.get(SUPPLY_RELATION);
        Map<String, Object> demandOrg = (Map<String, Object>) data.get("demandorgunit");
        // The check runs only when both the supply relation and the demand org are supplied with
        // an importprop key. Otherwise the row is imported without it.
        if (supplyRelation == null || supplyRelation.get("importprop") == null || demandOrg == null || demandOrg.get("importprop") == null) {
            return;
        }
        String relationNumber = (String) supplyRelation.get("number");
        String demandOrgNumber = (String) demandOrg.get("number");
        Map<Integer, String> invOrgNum = new HashMap<>(16);
        JSONArray orgEntity = (JSONArray) data.get(ORGENTITY);
        if (orgEntity != null) {
            for (int i = 0; i < orgEntity.size(); i++) {
                Map<String, Object> entity = (Map<String, Object>) orgEntity.get(i);
                Map<String, Object> org = (Map<String, Object>) entity.get(INVORG);
                if (org != null && org.get("number") != null) {
                    String number = (String) org.get("number");
                    // Org numbers are keyed by the import rowNum, so later error messages can name
                    // the source row.
                    invOrgNum.put((Integer) entity.get("rowNum"), number);
                }
            }
        }
        String errorMsg = supplyRelationValidate(relationNumber, demandOrgNumber, invOrgNum);
        if (StringUtils.isNotEmpty(errorMsg)) {
            e.setCancel(true);
            e.setCancelMessages(0, 0, Collections.singletonList(errorMsg));
            // A non-empty error cancels this record and suppresses afterImportData for it.
            e.setFireAfterImportData(false);
        }
    }

    /**
     * Validates an imported supply relation in three steps: the relation must exist by number, it
     * must belong to the demand org, and every imported inventory org must be one of the
     * relation's inventory orgs. Returns "" when all checks pass.
     */
    private String supplyRelationValidate(String relationNumber, String demandOrgNumber, Map<Integer, String> invOrgNumber) {
        DynamicObject supplyRelation = BusinessDataServiceHelper.loadSingleFromCache("balanceinv_supplyrelation",
                "id,demandorgunit,entryentity.supplyorgunit,entryentity.supplyorder",
                new QFilter("number", "=", relationNumber).toArray());
        if (supplyRelation == null) {
            return ResManager.loadKDString("没有查询到编码为{0}的内部供应关系。", "SBS-E-137066",
                    "scmc-sbs-form", new Object[]{relationNumber});
        }
        // The demand orgs are compared by number, so the import file's number must match the
        // relation's demand org number exactly.
        String relationOrgNumber = supplyRelation.getDynamicObject("demandorgunit").getString("number");
        if (!relationOrgNumber.equals(demandOrgNumber)) {
            return ResManager.loadKDString("编码为{0}的内部供应关系不是编码为{1}的需求组织的内部供应关系。", "SBS-E-215561",
                    "scmc-sbs-form", new Object[]{relationNumber, demandOrgNumber});
        }
        if (!invOrgNumber.isEmpty()) {
            List<Long> relationInvOrgIds = getSupplyRelationInvOrg(supplyRelation);
            StringBuilder errorMsg = new StringBuilder();
            Map<Integer, Long> orgIdInfo = queryOrgId(invOrgNumber);
            for (Map.Entry<Integer, Long> rowOrgId : orgIdInfo.entrySet()) {
                int rowIndex = rowOrgId.getKey();
                // Example: the relation yields orgs [10,20], and import row 3 names an org whose
                // id is 30. That row produces the "not an inventory org of this relation" message.
                if (!relationInvOrgIds.contains(rowOrgId.getValue())) {
                    String msg = ResManager.loadKDString("编码为{0}的库存组织不是编码为{1}的内部供应关系的供应组织下的库存组织。", "SBS-P-808838",
                            "scmc-sbs-form", new Object[]{invOrgNumber.get(rowIndex), relationNumber});
                    String lineNum = SNLang.theLines(rowIndex + 1);
                    // The first message is written without a line label. Each later message goes
                    // on a new line, prefixed by SNLang.theLines with rowIndex + 1.
                    if (errorMsg.length() <= 0) {
                        errorMsg.append(msg);
                    } else {
                        errorMsg.append("\r\n").append(lineNum).append(" ").append(msg);
                    }
                }
            }
            return errorMsg.toString();
        }
        return "";
    }

    /**
     * Maps import row numbers to org ids. The TreeMap keeps the results in row order, so error
     * messages follow the file order. Numbers missing from bos_org produce no entry and therefore
     * no error.
     */
    private Map<Integer, Long> queryOrgId(Map<Integer, String> orgNumber) {
        Map<Integer, Long> res = new TreeMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org", "id,number",
                new QFilter("number", "in", orgNumber.values()).toArray(), "id")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String number = row.getString("number");
                res.put(getRowIndex(number, orgNumber), row.getLong(ID));
            }
        }
        return res;
    }

    /**
     * Returns the first row whose number matches, so when two rows share a number only the lower
     * of those rows receives the id. It returns 0 when nothing matches, which cannot happen for
     * numbers taken from the same map.
     */
    private int getRowIndex(String number, Map<Integer, String> orgNumber) {
        for (Map.Entry<Integer, String> entry : orgNumber.entrySet()) {
            if (number.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return 0;
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        e.getSourceData();
    }

    /**
     * 根据需求组织设置供应关系
     */
    private void setSupplyRelationValue(Object newValue) {
        // The supply relation is filled only when exactly one enabled relation exists for the
        // demand org. At most two keys are fetched, which is enough to tell one from several. Zero
        // matches, several matches or no demand org clear the field.
        Object value = null;
        if (newValue != null) {
            QFilter filter = new QFilter("demandorgunit", "=", ((DynamicObject) newValue).getPkValue()).and("enable", "=", "1");
            List<Object> supplyRelations = QueryServiceHelper.queryPrimaryKeys("balanceinv_supplyrelation", filter.toArray(), ID, 2);
            if (supplyRelations.size() == 1) {
                value = supplyRelations.get(0);
            }
        }
        this.getModel().setValue(SUPPLY_RELATION, value);
    }

    /**
     * 过滤供应关系
     */
    private void beforeSupplyRelationSelect(BeforeF7SelectEvent e) {
        // Supply relations can be picked only after a demand org is chosen, and only the enabled
        // relations of that org are listed.
        IDataModel model = this.getModel();
        DynamicObject demandOrg = (DynamicObject) model.getValue("demandorgunit");
        if (demandOrg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需求组织。",
                    "SBS-E-315607", "scmc-sbs-form", new Object[]{}));
            e.setCancel(true);
        } else {
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter filter = new QFilter("demandorgunit", "=", demandOrg.getPkValue()).and("enable", "=", "1");
            listShowParameter.getListFilterParameter().setFilter(filter);
        }
    }

    /**
     * 根据供应关系重建库存组织分录和仓库分录
     */
    private void setInvOrgValue(DynamicObject supplyRelation) {
        // Both entries are emptied first, even when the relation is cleared, so no rows from the
        // old relation remain. The org entry then gets one row per inventory org, in the order
        // getSupplyRelationInvOrg returns.
        IDataModel model = this.getModel();
        model.deleteEntryData(WAREHOUSE_ENTRY);
        model.deleteEntryData(ORGENTITY);
        if (supplyRelation != null) {
            String warehouseSetUpValue = (String) model.getValue(WAREHOUSE_SETUP_GROUP);
            List<Long> invOrgIds = getSupplyRelationInvOrg(supplyRelation);
            if (!invOrgIds.isEmpty()) {
                Object[] values = invOrgIds.toArray();
                TableValueSetter orgEntityTs = new TableValueSetter();
                TableValueSetter warehouseTs = new TableValueSetter();
                orgEntityTs.addField(INVORG, values);
                warehouseTs.addField(WAREHOUSE_INVORG, values);
                batchCreateNewRows(ORGENTITY, orgEntityTs);
                // Warehouse rows are seeded with the same orgs unless the setting is "1", where
                // the warehouse entry stays empty.
                if (!WAREHOUSE_SETUP_GROUP_ALL.equals(warehouseSetUpValue)) {
                    batchCreateNewRows(WAREHOUSE_ENTRY, warehouseTs);
                }
            }
        }
    }

    /**
     * 获取供应关系下的供应组织（通过供应关系按供应顺序向下查找所有库存组织）
     */
    private List<Long> getSupplyRelationInvOrg(DynamicObject supplyRelation) {
        // Builds an ordered, duplicate-free list of inventory org ids. Supply orgs are visited by
        // ascending supplyorder; each one that passes filterOrgDuty with "05" comes first,
        // followed by its related orgs. Example: S2 (order 1) and S1 (order 2) give S2 and its
        // orgs, then S1 and its orgs.
        List<Long> invOrgIds = new ArrayList<>(16);
        DynamicObjectCollection supplyRelationEntry = supplyRelation.getDynamicObjectCollection("entryentity");
        // The sort reorders the relation's own entry collection in place, not a copy.
        supplyRelationEntry.sort(Comparator.comparingInt(o -> o.getInt("supplyorder")));
        // Every entry row must have a supply org, because getLong is called on it without a null
        // check.
        List<Long> supplyOrgOrder = supplyRelationEntry.stream().map(o -> o.getDynamicObject("supplyorgunit").getLong(ID)).collect(Collectors.toList());
        List<Long> selfIsInvOrg = OrgUnitServiceHelper.filterOrgDuty(supplyOrgOrder, "05");
        for (Long supplyOrg : supplyOrgOrder) {
            if (selfIsInvOrg.contains(supplyOrg) && !invOrgIds.contains(supplyOrg)) {
                // 供应组织自身是库存组织
                invOrgIds.add(supplyOrg);
            }
            // 获取下级具有库存组织职能的组织
            OrgRelationParam orgParam = new OrgRelationParam();
            // Queries the orgs related to this supply org from view type "10" to view type "05" in
            // the "toorg" direction. Orgs already collected are skipped, so an org shared by two
            // supply orgs stays at its first position.
            orgParam.setOrgId(supplyOrg);
            orgParam.setFromViewType("10");
            orgParam.setToViewType("05");
            orgParam.setDirectViewType("toorg");
            List<Long> orgs = OrgUnitServiceHelper.getBizRelationOrgIds(orgParam);
            for (Long org : orgs) {
                if (!invOrgIds.contains(org)) {
                    invOrgIds.add(org);
                }
            }
        }
        return invOrgIds;
    }

    /**
     * Adds one row for each value in the setter through the form data model, then redraws the
     * whole entry so the new rows show.
     */
    private void batchCreateNewRows(String entryEntity, TableValueSetter ts) {
        ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(entryEntity, ts);
        getView().updateView(entryEntity);
    }
}
