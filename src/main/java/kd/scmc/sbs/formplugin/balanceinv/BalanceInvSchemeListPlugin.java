/*
 * List page for balance-inventory schemes. After the "defaultset" operation succeeds for at least
 * one record, the list is refreshed and the previous selection is put back. After any of the six
 * batch-modify operations, the operation key is mapped to a modify form id. The selected rows'
 * id-to-number map is serialized into the custom parameter "billid", and that form is opened as a
 * modal dialog with close callback "batchmodifycb". Selections larger than 10000 rows are refused
 * with a tip.
 */
package kd.scmc.sbs.formplugin.balanceinv;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 利库方案列表插件
 */
public class BalanceInvSchemeListPlugin extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String opKey = args.getOperateKey();

        // Operation keys not listed in the switch get no extra handling.
        switch (opKey) {
            case "defaultset":
                // 默认设置
                afterDefaultSet(args.getOperationResult().getSuccessPkIds());
                break;
            case "demand":
            case "supply":
            case "supplyadjust":
            case "match":
            case "demandpriority":
            case "dopush":
                // 批量修改
                afterBatchModify(opKey);
                break;
        }
    }

    /**
     * 设置默认后行选中不变
     *
     * @param successIds 设置成功 id
     */
    private void afterDefaultSet(List<Object> successIds) {
        if (!successIds.isEmpty()) {
            // The selection is captured before the refresh so it can be restored on the list
            // afterward.
            ListSelectedRowCollection selectedRowCollection = ((IListView) getView()).getSelectedRows();
            getView().invokeOperation("refresh");
            BillList list = getControl("billlistap");
            // If the "billlistap" control is not found, the refresh still happens but the
            // selection is not restored.
            if (list != null) {
                list.putSelectedRows(selectedRowCollection);
                list.refresh();
            }
        }
    }

    /**
     * 打开批量修改界面
     */
    private void afterBatchModify(String key) {
        String formId = getFormIdByBtnKey(key);
        // An unmapped key gives an empty form id, and nothing is opened.
        if (StringUtils.isNotEmpty(formId)) {
            ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();

            int count = rows.size();
            // Exactly 10000 rows are allowed. At 10001 the tip is shown and no form opens.
            if (count > 10000) {
                // 单次批量修改允许的最大数量为10000，请减少所选数据。
                getView().showTipNotification(
                        ResManager.loadKDString("单次批量修改允许的最大数量为10000，请减少所选数据。",
                                "SBS-D-062837", "scmc-sbs-form", new Object[0]));
                return;
            }

            // Keys are primary keys as strings. If two rows share a key, the later number
            // overwrites the earlier one.
            Map<String, String> id2Num = new HashMap<>(rows.size());
            for (ListSelectedRow row : rows) {
                id2Num.put(row.getPrimaryKeyValue().toString(), row.getNumber());
            }
            FormShowParameter formShow = new FormShowParameter();
            formShow.setFormId(formId);
            formShow.setParentPageId(getView().getPageId());
            // The target form receives the selection as a JSON object mapping id to number under
            // "billid".
            formShow.setCustomParam("billid", SerializationUtils.toJsonString(id2Num));
            formShow.getOpenStyle().setShowType(ShowType.Modal);
            formShow.setAppId(getView().getFormShowParameter().getAppId());
            // The dialog reports back to this plugin under the action id "batchmodifycb".
            formShow.setCloseCallBack(new CloseCallBack(this, "batchmodifycb"));
            getView().showForm(formShow);
        }
    }

    /**
     * 根据点击的操作获取打开的表单id
     */
    private String getFormIdByBtnKey(String key) {
        switch (key) {
            case "demand":
                return "balanceinv_demand_modify";
            case "supply":
                return "balanceinv_supply_modify";
            case "supplyadjust":
                return "balanceinv_adjust_modify";
            case "match":
                return "balanceinv_match_modify";
            case "demandpriority":
                return "balance_priority_modify";
            case "dopush":
                return "balanceinv_push_modify";
        }
        // An empty string marks a key with no modify form, which afterBatchModify skips.
        return "";
    }

}
