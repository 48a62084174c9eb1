/*
 * Save operation for balance schemes: it loads the scheme fields that the validation and this
 * plugin read, and registers BalanceInvSchemeSaveValidator. Before the save transaction it fills a
 * default adjustment strategy on supply source rows.
 */
package kd.scmc.sbs.opplugin.balanceinv;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.util.StringUtils;
import kd.scmc.sbs.validator.balanceinv.BalanceInvSchemeSaveValidator;

/**
 * 平衡方案保存操作插件
 */
public class BalanceInvSchemeSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // adjuststrategy must be in this list, or the entries read in
        // beforeExecuteOperationTransaction would not carry it.
        e.getFieldKeys().add("balanceinvorg");
        e.getFieldKeys().add("demandsrcentry");
        e.getFieldKeys().add("supplysrcentry");
        e.getFieldKeys().add("demoutputbotp");
        e.getFieldKeys().add("autoputparamentry");
        e.getFieldKeys().add("autoput");
        e.getFieldKeys().add("targetputbill");
        e.getFieldKeys().add("autoputbotp");
        e.getFieldKeys().add("adjuststrategy");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new BalanceInvSchemeSaveValidator());
    }

    /**
     * Runs before the save transaction, so the filled value is written with the rest of the
     * scheme.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        for(DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection supplySrcEntries = dataEntity.getDynamicObjectCollection("supplysrcentry");
            for (DynamicObject entry : supplySrcEntries) {
                String adjustStrategy = entry.getString("adjuststrategy");
                // Null and empty both get "C"; any non-empty value stays as entered.
                if(StringUtils.isEmpty(adjustStrategy)){
                    entry.set("adjuststrategy", "C");
                }
            }
        }
    }
}
