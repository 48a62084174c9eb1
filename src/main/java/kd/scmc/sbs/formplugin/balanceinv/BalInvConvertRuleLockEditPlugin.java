/*
 * Makes an opened conversion rule read-only: after data binding, every field of the model's entity
 * type is disabled, and before each operation a "save" is cancelled with a tip.
 */
package kd.scmc.sbs.formplugin.balanceinv;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 利库方案查看转换规则插件：从利库方案“查看详情”打开的转换规则只能查看，不能修改
 */
public class BalInvConvertRuleLockEditPlugin extends AbstractFormPlugin {

    /**
     * 绑定数据后锁定转换规则的全部字段
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, IDataEntityProperty> fields = getModel().getDataEntityType().getAllFields();
        if (fields != null && !fields.isEmpty()) {
            // The field names are the keys of getAllFields, and all of them are disabled in one
            // call.
            getView().setEnable(Boolean.FALSE, fields.keySet().toArray(new String[0]));
        }
    }

    /**
     * 锁定的转换规则不允许保存
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String opKey = ((FormOperate) e.getSource()).getOperateKey();
        // Only the save key is cancelled; other operation keys go ahead.
        if ("save".equals(opKey)) {
            getView().showTipNotification(ResManager.loadKDString("转换规则已锁定，只能查看，不能保存。",
                    "BalInvConvertRuleLockEditPlugin_0", "scmc-sbs-form"));
            e.setCancel(true);
        }
    }
}
