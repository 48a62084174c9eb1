/*
 * Edits the supply side of a balance-inventory scheme on top of BalanceInvBatchModifyPlugin,
 * handing it the entry key "supplysrcentry", the head field "supplymodel" and four entry fields.
 * When the supply model changes, a helper is called to re-filter the supply source entries. The
 * model's F7 lookup is narrowed through the same helper. On save, if the helper reports that
 * reservation is needed, the save is cancelled when a balancing entry uses a source entity that
 * conflicts with the total-reserve setting.
 */
package kd.scmc.sbs.formplugin.balanceinv;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.scmc.sbs.formplugin.balanceinv.helper.BalanceInvSchemeHelper;
import kd.sdk.scmc.im.utils.FormUtils;

public class BalanceInvSupplyModifyEditPlugin extends BalanceInvBatchModifyPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read, so the new value comes from valueSet[0].
        Object newValue = valueSet[0].getNewValue();

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch (propName) {
            // 供应模型的变化，需要影响供应来源实体的过滤
            case "supplymodel":
                // The helper gets the view, the model, the new value, the entry key, the entry's
                // source field and the name of the changed field.
                BalanceInvSchemeHelper.changeDemandModel(view, model, newValue, "supplysrcentry", "supplysrc", propName);
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The base class handles the F7 first, and the model filter below is then added to the
        // same event.
        super.beforeF7Select(e);

        String key = e.getProperty().getName();
        switch (key) {
            case "supplymodel":
                BalanceInvSchemeHelper.beforeModelSelect(e, "1");
                break;
        }
    }

    @Override
    public String getEntryEntityKey() {
        return "supplysrcentry";
    }

    @Override
    public Set<String> getHeadFields() {
        // Only the supply model is reported as a head field to the base batch-modify logic.
        return Collections.singleton("supplymodel");
    }

    @Override
    public Set<String> getEntryFields() {
        // A new set is built on each call, so a caller that changes it does not affect later
        // calls.
        Set<String> fields = new HashSet<>(16);
        fields.addAll(Arrays.asList("supplyinbalanceinv", "supplysrc", "allowleadtime", "adjuststrategy"));
        return fields;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base checks run first, and the save check below runs even if the base has already
        // cancelled the operation.
        super.beforeDoOperation(args);

        String opKey = FormUtils.getOpKey(args);
        switch (opKey) {
            case "save":
                this.beforeSave(args);
                break;
        }
    }

    private void beforeSave(BeforeDoOperationEventArgs args) {
        boolean needReserve = BalanceInvSchemeHelper.getNeedReserve();
        // Nothing is checked unless the helper says reservation is needed.
        if (needReserve) {
            boolean isSumReserve = BalanceInvSchemeHelper.isSumReserve();
            DynamicObjectCollection entries = this.getModel().getEntryEntity(getEntryEntityKey());
            DynamicObject supplyModel = (DynamicObject) this.getModel().getValue("supplymodel");
            // With no supply model or no entries there is nothing to check, and the save goes on.
            if (supplyModel == null || entries == null || entries.isEmpty()) {
                return;
            }

            for (DynamicObject entry : entries) {
                // Only entries flagged to take part in balancing are checked. The first conflict
                // cancels the save, shows a tip with the model number, and stops the loop.
                if (entry.getBoolean("supplyinbalanceinv")) {
                    DynamicObject supplyEntity = entry.getDynamicObject("supplysrc");
                    if (supplyEntity != null) {
                        String entityNum = supplyEntity.getString("number");
                        // With total reserve on, "im_inv_realbalance" is rejected; with it off,
                        // "msmod_reserveaggre" is rejected. For example, with isSumReserve true, a
                        // source numbered "msmod_reserveaggre" passes and one numbered
                        // "im_inv_realbalance" cancels.
                        if (isSumReserve && StringUtils.equals("im_inv_realbalance", entityNum)) {
                            args.setCancel(true);
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("启用总量预留，供应模型“{0}”的供应来源实体“即时库存余额表”不能开启参与平衡利库运算，请关闭。", "SBS-E-601212", "scmc-sbs-form", supplyModel.getString("number")));
                            return;
                        } else if (!isSumReserve && StringUtils.equals("msmod_reserveaggre", entityNum)) {
                            args.setCancel(true);
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("不启用总量预留，供应模型“{0}”的供应来源实体“总量预留余额表”不能开启参与平衡利库运算，请关闭。", "SBS-E-440877", "scmc-sbs-form", supplyModel.getString("number")));
                            return;
                        }
                    }
                }
            }
        }

    }

}
