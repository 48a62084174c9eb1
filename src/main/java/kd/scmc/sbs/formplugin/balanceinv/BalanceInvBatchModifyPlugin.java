/*
 * Backs the batch-modify dialogs of balance inventory schemes, with one class serving several
 * forms. Each choice that differs by form (which entry to copy, which head fields, which row
 * fields) is worked out at call time from the shown form's id. Lookups, clicks and value changes
 * are routed by field key to BalanceInvSchemeHelper, and sub-dialog results come back through
 * closedCallBack under the action ids the helper uses. When a save succeeds, afterDoOperation runs
 * batchModify, which loads the chosen schemes, overwrites them from the form's data entity and
 * saves them all in one call; only then does the dialog notify its parent and close.
 */
package kd.scmc.sbs.formplugin.balanceinv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sbs.constants.balanceinv.BalanceInvSchemeConstants;
import kd.scmc.sbs.formplugin.balanceinv.helper.BalanceInvSchemeHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 利库方案批量修改界面插件
 * <p>
 * The scheme list opens one of the batch-modify forms with the chosen schemes in the custom param
 * "billid" (JSON pk -> number). Saving the form writes its head fields ({@link #getHeadFields()})
 * and the rows of its entry ({@link #getEntryEntityKey()}, fields {@link #getEntryFields()}) onto
 * each chosen scheme, returns "success" to the list and closes. The demand, match and push forms
 * have no plug-in of their own and use this class as it is; its defaults follow the form id.
 */
public class BalanceInvBatchModifyPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Only the fields present on the form get a listener.
        for (String key : new String[]{BalanceInvSchemeConstants.DEMANDMODEL, BalanceInvSchemeConstants.SUPPLYMODEL,
                BalanceInvSchemeConstants.MAPPINGDIMEN, BalanceInvSchemeConstants.AUTOPUTBOTP,
                BalanceInvSchemeConstants.DEMOUTPUTBOTP}) {
            BasedataEdit basedataEdit = getControl(key);
            if (basedataEdit != null) {
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }

        // Click events for these keys are dispatched in click() by the control key; a key the form
        // lacks simply never fires.
        addClickListeners(BalanceInvSchemeConstants.ENTRYDEMANDNAME, BalanceInvSchemeConstants.FILTERCONDITION,
                BalanceInvSchemeConstants.DEMAND_FIELD, BalanceInvSchemeConstants.SUPPLY_FIELD);

        // Both push-rule fields are handed to the helper because either one may be the field on
        // the current form.
        BalanceInvSchemeHelper.showConvertRuleEdit(getView(), BalanceInvSchemeConstants.AUTOPUTBOTP);
        BalanceInvSchemeHelper.showConvertRuleEdit(getView(), BalanceInvSchemeConstants.DEMOUTPUTBOTP);
    }

    /**
     * The entry whose rows are written onto the schemes; null when the form has none.
     */
    public String getEntryEntityKey() {
        // The value is resolved again on every call. For example, the match-modify form yields
        // MATCH_ENTRY, whose rows batchModify then replaces on each scheme. An unknown form id
        // gives null, and batchModify then writes head fields only.
        switch (getFormId()) {
            case BalanceInvSchemeConstants.DEMAND_MODIFY_FORM_DT:
                return BalanceInvSchemeConstants.DEMANDSRCENTRY;
            case BalanceInvSchemeConstants.SUPPLY_ADJUST_FORM_DT:
                return BalanceInvSchemeConstants.SUP_ADJUST_ENTRY;
            case BalanceInvSchemeConstants.MATCH_MODIFY_FORM_DT:
                return BalanceInvSchemeConstants.MATCH_ENTRY;
            case BalanceInvSchemeConstants.DO_PUSH_MODIFY_FORM_DT:
                return BalanceInvSchemeConstants.AUTOPUTPARAMENTRY;
            default:
                return null;
        }
    }

    /**
     * The head fields written onto the schemes. The set returned is only read.
     */
    public Set<String> getHeadFields() {
        // Only the demand and match forms copy head fields. The supply-adjust and push forms get
        // an empty set, so batchModify writes no head values for them.
        switch (getFormId()) {
            case BalanceInvSchemeConstants.DEMAND_MODIFY_FORM_DT:
                return new HashSet<>(Arrays.asList(BalanceInvSchemeConstants.DEMANDMODEL,
                        BalanceInvSchemeConstants.DEMOUTPUTTYPE));
            case BalanceInvSchemeConstants.MATCH_MODIFY_FORM_DT:
                return Collections.singleton(BalanceInvSchemeConstants.MAPPINGDIMEN);
            default:
                return Collections.emptySet();
        }
    }

    /**
     * The fields of the entry rows written onto the schemes.
     */
    public Set<String> getEntryFields() {
        // Only the listed fields are copied from each dialog row into the new scheme row, so an
        // unlisted column keeps the new row's default. The supply-adjust set is not read by the
        // generic copy: batchModify sends that entry to adjustSupplyEntry, which names its fields
        // itself.
        switch (getFormId()) {
            case BalanceInvSchemeConstants.DEMAND_MODIFY_FORM_DT:
                return new HashSet<>(Arrays.asList(BalanceInvSchemeConstants.DEMANDSRC,
                        BalanceInvSchemeConstants.DEMAND_BALANCE_INV, BalanceInvSchemeConstants.DEMOUTPUTBOTP));
            case BalanceInvSchemeConstants.SUPPLY_ADJUST_FORM_DT:
                return new HashSet<>(Arrays.asList(BalanceInvSchemeConstants.ENTITY_TYPE,
                        BalanceInvSchemeConstants.ALLOW_LEAD_TIME, BalanceInvSchemeConstants.ADJUST_STRATEGY));
            case BalanceInvSchemeConstants.MATCH_MODIFY_FORM_DT:
                return new HashSet<>(Arrays.asList(BalanceInvSchemeConstants.DEMAND_FIELD,
                        BalanceInvSchemeConstants.DEMAND_FIELD_KEY, BalanceInvSchemeConstants.SUPPLY_FIELD,
                        BalanceInvSchemeConstants.SUPPLY_FIELD_KEY));
            case BalanceInvSchemeConstants.DO_PUSH_MODIFY_FORM_DT:
                return new HashSet<>(Arrays.asList(BalanceInvSchemeConstants.AUTOAUDITTARGET,
                        BalanceInvSchemeConstants.AUTOPUT, BalanceInvSchemeConstants.TARGETPUTBILL,
                        BalanceInvSchemeConstants.AUTOPUTBOTP, BalanceInvSchemeConstants.TARGETBILLOP,
                        BalanceInvSchemeConstants.FILTERCONDITION, BalanceInvSchemeConstants.FILTERVALUE));
            default:
                return Collections.emptySet();
        }
    }

    private String getFormId() {
        // Every per-form default in this class depends on this id, so a form opened under an id
        // missing from the switches gets the empty defaults.
        return getView().getFormShowParameter().getFormId();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        IDataModel model = getModel();
        IFormView view = getView();

        // Dispatches on the field being looked up and hands the event to the helper. A registered
        // key without a case here opens its lookup unchanged.
        switch (key) {
            case BalanceInvSchemeConstants.DEMANDMODEL:
                // TYPE_DEMAND is passed as the model type for the demand-model lookup.
                BalanceInvSchemeHelper.beforeModelSelect(e, BalanceInvSchemeConstants.TYPE_DEMAND);
                break;
            case BalanceInvSchemeConstants.MAPPINGDIMEN:
                BalanceInvSchemeHelper.beforeMappingDimenSelect(e);
                break;
            case BalanceInvSchemeConstants.DEMOUTPUTBOTP:
                BalanceInvSchemeHelper.beforeDemOutputBotpSelect(model, view, e);
                break;
            case BalanceInvSchemeConstants.AUTOPUTBOTP:
                BalanceInvSchemeHelper.beforeAutoPutBotp(model, view, e);
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        IDataModel model = getModel();
        IFormView view = getView();

        // Each helper call gets this plug-in, and closedCallBack handles the action ids
        // CONDITIONSETCALLBACK, DEMAND_FIELD and SUPPLY_FIELD that come back from these dialogs.
        switch (source.getKey()) {
            case BalanceInvSchemeConstants.ENTRYDEMANDNAME:
                BalanceInvSchemeHelper.clickSrcCol(model, view, this);
                break;
            case BalanceInvSchemeConstants.FILTERCONDITION:
                BalanceInvSchemeHelper.openConditionSet(model, view, this);
                break;
            case BalanceInvSchemeConstants.DEMAND_FIELD:
                BalanceInvSchemeHelper.openFieldSelect(model, view, this,
                        BalanceInvSchemeConstants.BALANCEINV_DEMANDBILL, BalanceInvSchemeConstants.DEMAND_FIELD,
                        BalanceInvSchemeConstants.DEMAND_FIELD_KEY);
                break;
            case BalanceInvSchemeConstants.SUPPLY_FIELD:
                BalanceInvSchemeHelper.openFieldSelect(model, view, this,
                        BalanceInvSchemeConstants.BALANCEINV_SUPPLYBILL, BalanceInvSchemeConstants.SUPPLY_FIELD,
                        BalanceInvSchemeConstants.SUPPLY_FIELD_KEY);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // A dialog that closes without return data leaves the model unchanged.
        if (returnData == null) {
            return;
        }

        IDataModel model = getModel();
        switch (e.getActionId()) {
            case BalanceInvSchemeConstants.CONDITIONSETCALLBACK:
                BalanceInvSchemeHelper.callConditionSetup(model, returnData);
                break;
            case BalanceInvSchemeConstants.DEMAND_FIELD:
                // The field-select dialogs are expected to return a String; any other type would
                // fail this cast with a ClassCastException.
                BalanceInvSchemeHelper.callDemandMatchField(model, (String) returnData);
                break;
            case BalanceInvSchemeConstants.SUPPLY_FIELD:
                BalanceInvSchemeHelper.callBackSupplyMatchField(model, (String) returnData);
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change in the set is read, so rowIndex is that change's row. The
        // head-field branch for DEMANDMODEL does not use it, and an empty change set would throw
        // here.
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();

        IDataModel model = getModel();
        IFormView view = getView();

        switch (propName) {
            case BalanceInvSchemeConstants.DEMANDMODEL:
                BalanceInvSchemeHelper.changeDemandModel(view, model, newValue,
                        BalanceInvSchemeConstants.DEMANDSRCENTRY, BalanceInvSchemeConstants.DEMANDSRC, propName);
                break;
            case BalanceInvSchemeConstants.AUTOAUDITTARGET:
                BalanceInvSchemeHelper.changeAutoAudit(view, model, newValue, rowIndex);
                break;
            case BalanceInvSchemeConstants.AUTOPUT:
                BalanceInvSchemeHelper.changeAutoPut(view, model, newValue, rowIndex);
                break;
            case BalanceInvSchemeConstants.TARGETPUTBILL:
                // The push rule is chosen per target bill.
                model.setValue(BalanceInvSchemeConstants.AUTOPUTBOTP, null, rowIndex);
                break;
            case BalanceInvSchemeConstants.FILTERCONDITION:
                // isBlank treats a value made only of spaces as cleared, so the stored filter
                // value on that row is dropped along with the condition.
                if (newValue == null || StringUtils.isBlank(newValue.toString())) {
                    model.setValue(BalanceInvSchemeConstants.FILTERVALUE, null, rowIndex);
                }
                break;
            case BalanceInvSchemeConstants.DEMAND_FIELD:
                // Unlike the filter condition, which uses isBlank, only null or "" clears the key
                // here; a value of spaces keeps DEMAND_FIELD_KEY.
                if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
                    model.setValue(BalanceInvSchemeConstants.DEMAND_FIELD_KEY, null, rowIndex);
                }
                break;
            case BalanceInvSchemeConstants.SUPPLY_FIELD:
                if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
                    model.setValue(BalanceInvSchemeConstants.SUPPLY_FIELD_KEY, null, rowIndex);
                }
                break;
            case BalanceInvSchemeConstants.MAPPINGDIMEN:
                // The match rows belong to the mapping dimension they were picked from.
                if (newValue == null || !newValue.equals(oldValue)) {
                    model.deleteEntryData(BalanceInvSchemeConstants.MATCH_ENTRY);
                }
                break;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        // New auto-push rows start with no target operation and their push cells locked, as on the
        // scheme form.
        if (BalanceInvSchemeConstants.AUTOPUTPARAMENTRY.equals(e.getEntryProp().getName())) {
            for (RowDataEntity row : e.getRowDataEntities()) {
                int rowIndex = row.getRowIndex();
                // Each added row is handled by its own index, so adding several rows at once
                // resets and locks every one of them.
                getModel().setValue(BalanceInvSchemeConstants.TARGETBILLOP, null, rowIndex);
                getView().setEnable(Boolean.FALSE, rowIndex, BalanceInvSchemeConstants.TARGETPUTBILL,
                        BalanceInvSchemeConstants.AUTOPUTBOTP, BalanceInvSchemeConstants.TARGETBILLOP);
            }
        }
    }

    /**
     * The schemes are written after the save has passed every plug-in's beforeDoOperation, so a
     * subclass may still drop rows or cancel the save there.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        // Only the save operation whose result is marked successful writes the schemes; a failed
        // save leaves the dialog open and the schemes untouched.
        if ("save".equals(e.getOperateKey()) && e.getOperationResult() != null
                && e.getOperationResult().isSuccess()) {
            // The schemes are saved before the parent is told. An exception thrown from
            // batchModify stops the code before the success marker is sent and before the dialog
            // closes.
            batchModify();
            getView().returnDataToParent(BalanceInvSchemeConstants.BATCH_MODIFY_SUCCESS);
            getView().close();
        }
    }

    /**
     * Writes the form's head fields and entry rows onto each chosen scheme and saves them.
     */
    @SuppressWarnings("unchecked")
    private void batchModify() {
        // billid holds a JSON object from each scheme pk, as text, to its number; only the keys
        // are used. A missing or blank param writes nothing, yet the dialog still sends the
        // success marker and closes.
        String billIds = (String) getView().getFormShowParameter().getCustomParam(BalanceInvSchemeConstants.BILL_ID);
        if (StringUtils.isBlank(billIds)) {
            return;
        }
        Map<String, String> id2Num = SerializationUtils.fromJsonString(billIds, Map.class);
        List<Long> pks = new ArrayList<>(id2Num.size());
        for (String pk : id2Num.keySet()) {
            // Each key must be a decimal integer: "123" gives 123L, and anything else throws
            // NumberFormatException.
            pks.add(Long.valueOf(pk));
        }

        // The schemes are fetched by id in one query. A pk with no matching scheme yields nothing,
        // so fewer schemes than were chosen may be written.
        DynamicObject[] schemes = BusinessDataServiceHelper.load(BalanceInvSchemeConstants.DT,
                BalanceInvSchemeConstants.ID, new QFilter[]{new QFilter(BalanceInvSchemeConstants.ID, "in", pks)});
        // The true argument requests the data with its entry rows, which the row copy below reads.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        String entryKey = getEntryEntityKey();
        Set<String> entryFields = getEntryFields();
        for (DynamicObject scheme : schemes) {
            // Head values are copied as they are, so a head field left empty on the form clears
            // that field on every scheme.
            for (String field : getHeadFields()) {
                scheme.set(field, dataEntity.get(field));
            }
            if (entryKey == null) {
                continue;
            }
            DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
            // Supply-adjust rows are merged into the scheme's existing rows; every other entry is
            // replaced outright.
            if (BalanceInvSchemeConstants.SUP_ADJUST_ENTRY.equals(entryKey)) {
                adjustSupplyEntry(scheme, rows);
            } else {
                DynamicObjectCollection schemeRows = scheme.getDynamicObjectCollection(entryKey);
                // Clearing first makes the scheme's entry an exact copy of the dialog: two dialog
                // rows over three scheme rows leave two rows, and an empty dialog entry empties
                // the scheme's entry.
                schemeRows.clear();
                for (DynamicObject row : rows) {
                    DynamicObject schemeRow = schemeRows.addNew();
                    for (String field : entryFields) {
                        schemeRow.set(field, row.get(field));
                    }
                }
            }
        }
        // All schemes are saved together, after every one of them has been changed.
        SaveServiceHelper.save(schemes);
    }

    /**
     * The supply-adjust panel holds one row per supply source entity: its settings go onto the
     * scheme's supply rows of that entity. Supply rows of other entities keep theirs.
     */
    private void adjustSupplyEntry(DynamicObject scheme, DynamicObjectCollection adjustRows) {
        // The dialog's SUP_ADJUST_ENTRY rows are matched against the scheme's SUPPLYSRCENTRY rows,
        // not against an entry of the same name.
        DynamicObjectCollection supplyRows = scheme.getDynamicObjectCollection(BalanceInvSchemeConstants.SUPPLYSRCENTRY);
        for (DynamicObject adjustRow : adjustRows) {
            DynamicObject entityType = adjustRow.getDynamicObject(BalanceInvSchemeConstants.ENTITY_TYPE);
            // A dialog row with no entity chosen is skipped.
            if (entityType == null) {
                continue;
            }
            for (DynamicObject supplyRow : supplyRows) {
                DynamicObject supplySrc = supplyRow.getDynamicObject(BalanceInvSchemeConstants.SUPPLYSRC);
                // Rows are matched by primary key, so every supply row of that entity is updated,
                // and if two dialog rows name the same entity, the later one wins. For example,
                // adjust rows for A and B over supply rows A, C, A set both A rows and leave C as
                // it was.
                if (supplySrc != null && entityType.getPkValue().equals(supplySrc.getPkValue())) {
                    supplyRow.set(BalanceInvSchemeConstants.ALLOW_LEAD_TIME,
                            adjustRow.get(BalanceInvSchemeConstants.ALLOW_LEAD_TIME));
                    supplyRow.set(BalanceInvSchemeConstants.ADJUST_STRATEGY,
                            adjustRow.get(BalanceInvSchemeConstants.ADJUST_STRATEGY));
                }
            }
        }
    }
}
