/*
 * Batch-modify form for the demand priority entry "dempriorityentry". New rows get "demandentity"
 * set to "balanceinv_demandbill". Clearing a row's custom name clears its logo. Before save, rows
 * whose name and logo are both empty are removed, but one row is left in place. The name-picker
 * dialog result is handed to BalanceInvSchemeHelper.callBackDemCol, and the entry key and field
 * set are supplied to the base class through the two getter overrides.
 */
package kd.scmc.sbs.formplugin.balanceinv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.scmc.sbs.formplugin.balanceinv.helper.BalanceInvSchemeHelper;

public class BalanceInvPriorityModifyEditPlugin extends BalanceInvBatchModifyPlugin {

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String entryKey = e.getEntryProp().getName();

        // Rows added to any other entry are left untouched.
        if ("dempriorityentry".equals(entryKey)) {
            addMappingRow(e);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof FormOperate) {
            String opKey = ((FormOperate) args.getSource()).getOperateKey();

            if ("save".equals(opKey)) {
                DynamicObjectCollection entry = getModel().getDataEntity(true)
                        .getDynamicObjectCollection("dempriorityentry");

                // Holds the indexes of blank rows in ascending order, because the loop walks the
                // entry from index 0 upward.
                List<Integer> delRows = new ArrayList<>(entry.size());
                // A single-row entry is never pruned, even when that row is blank.
                if (entry.size() > 1) {
                    for (int i = 0; i < entry.size(); i++) {
                        DynamicObject data = entry.get(i);
                        String name = data.getString("entrydemandname");
                        String logo = data.getString("entrydemandlogo");

                        // A row counts as blank only when both fields are empty. For example, a
                        // row with a logo but no name is kept.
                        if (StringUtils.isEmpty(name) && StringUtils.isEmpty(logo)) {
                            // 删除空行
                            delRows.add(i);
                        }
                    }

                    if (!delRows.isEmpty()) {
                        // If every row is blank, index 0 is dropped from the list so the first row
                        // survives. Three blank rows give [0,1,2], and only rows 1 and 2 are
                        // deleted.
                        if (delRows.size() == entry.size()) {
                            // 删除全部空行时至少保留一行
                            delRows = delRows.stream().filter(k -> k > 0).collect(Collectors.toList());
                        }

                        getModel().deleteEntryRows("dempriorityentry",
                                delRows.stream().mapToInt(Integer::intValue).toArray());
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change in the set is examined, and its row index is used for the model
        // calls below.
        int rowIndex = valueSet[0].getRowIndex();

        if ("entrydemandname".equals(propName)) {
            String val = (String) getModel().getValue("entrydemandname", rowIndex);
            // When the name becomes empty, the logo on the same row is cleared so a logo never
            // stands without a name.
            if (StringUtils.isEmpty(val)) {
                getModel().setValue("entrydemandlogo",
                        null, rowIndex);
            }
        }
    }

    @Override
    public String getEntryEntityKey() {
        return "dempriorityentry";
    }

    @Override
    public Set<String> getEntryFields() {
        return new HashSet<String>(Arrays.asList("demandentity",
                "entrydemandname", "entrydemandlogo", "sorttype"));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A null return is ignored, so nothing in the model changes.
        if (returnData == null) {
            return;
        }

        IDataModel model = getModel();
        // Only the name-picker action is handled here. Other action ids fall through with no
        // effect.
        if ("entrydemandname".equals(actionId)) {
            BalanceInvSchemeHelper.callBackDemCol(model, (String) returnData);
        }
    }

    private void addMappingRow(AfterAddRowEventArgs e) {
        RowDataEntity[] rows = e.getRowDataEntities();

        // Several rows can arrive in one event, and each row gets the default demand entity at its
        // own index.
        for (RowDataEntity row : rows) {
            getModel().setValue("demandentity",
                    "balanceinv_demandbill", row.getRowIndex());
        }

    }

}
