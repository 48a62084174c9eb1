/*
 * Adds confirmations before enabling or disabling certain parameters in a parameter list.
 * beforeDoOperation cancels the operation and shows a prompt; on Yes, confirmCallBack invokes the
 * operation again with the option variable "afterconfirm" set to "true", and each prompt check
 * reads that flag to skip asking again. The checks run in a fixed order: a one-row-at-a-time
 * guard, a sales-data prompt for KIT0001, a prompt for two fixed primary keys, then a prompt for
 * INV0009. No instance state is kept; the callback id and a JSON custom value carry what the
 * callback needs.
 */
package kd.scmc.sbs.formplugin.scmcparam;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ScmcAppLevelParamListPlugin extends AbstractListPlugin {

    /**
     * Parameter numbers whose enable or disable must be done on a single selected row.
     */
    private static final List<String> CONFIRM_NUMS;

    static {
        CONFIRM_NUMS = Arrays.asList("INV0009", "INV0012", "INV0013", "KIT0001");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        String operateKey = source.getOperateKey();
        if("enable".equals(operateKey) || "disable".equals(operateKey)){
            // Reduces the selected rows to their numbers, then keeps only those in CONFIRM_NUMS,
            // for the message text and the KIT0001 test.
            List<String> selectedNumbers = args.getListSelectedData().stream().map(item -> item.getNumber()).collect(Collectors.toList());
            selectedNumbers = selectedNumbers.stream().filter(item -> CONFIRM_NUMS.contains(item)).collect(Collectors.toList());
            // Cancels when more than one row is selected and any of them is in CONFIRM_NUMS; for
            // example, selecting INV0009 and one other parameter lists only INV0009. This guard
            // ignores "afterconfirm".
            if (args.getListSelectedData().size()>1 &&args.getListSelectedData().stream().anyMatch(item -> item!=null && CONFIRM_NUMS.contains(item.getNumber()))){
                String  confirmMsg=String.format(ResManager.loadKDString("参数【%1$s】的启用/禁用需要单独进行确认，请单条操作。",
                        "SBS-W-356513", "scmc-sbs-form",
                        new Object[0]),String.join(",",selectedNumbers));
                this.getView().showMessage(confirmMsg);
                args.setCancel(true);
                return;
            }else if ("enable".equals(operateKey) && selectedNumbers.contains("KIT0001")) {
                // A true flag means the user already answered Yes in an earlier run.
                boolean afterConfirm = source.getOption().tryGetVariableValue("afterconfirm", new RefObject<>());
                // QFilter "1=1" matches any row, so the prompt appears as soon as any sm_salorder
                // record exists.
                if (!afterConfirm && QueryServiceHelper.exists("sm_salorder",
                        QFilter.of("1=1").toArray())) {
                    ConfirmCallBackListener listener = new ConfirmCallBackListener("enable", this);
                    String msg = ResManager.loadKDString("已存在销售业务数据，请确认是否中途开启？",
                            "SBS-W-880284", "scmc-sbs-form",
                            new Object[0]);
                    String totalMsg = new StringBuilder(msg).append(" \n ").append("#{0}").toString();
                    MessageBoxLink messageBoxLink = new MessageBoxLink();
                    String text = ResManager.loadKDString("【社区说明】", "ScmcAppLevelParamListPlugin_0",
                            "scmc-sbs-form", new Object[0]);
                    messageBoxLink.setText(text);
                    messageBoxLink.setValue(totalMsg);
                    messageBoxLink.setUrl("https://community.example/knowledge/767049546630891008");

                    // The callback id "enable" is also the operation key that confirmCallBack
                    // invokes again after Yes.
                    this.getView().showConfirm(totalMsg, Collections.singletonList(messageBoxLink),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default,listener);
                    args.setCancel(true);
                    return ;
                }
            }
        }
        // Called for every operation; the method itself returns early unless the key is enable or
        // disable.
        showMasterIdUpdateConfirm(args,source);
        //参数高级设置-INV0009，启用时需要进行确认操作
        if(!"enable".equals(operateKey)) {
            return ;
        }
        // The INV0009 prompt appears only on enable, and never when the operation runs again after
        // any earlier Yes, since every prompt shares the same flag.
        boolean needConfirm = args.getListSelectedData().stream().anyMatch(item -> item!=null && "INV0009".equals(item.getNumber()));
        boolean afterConfirm = source.getOption().tryGetVariableValue("afterconfirm", new RefObject<>());
        if(needConfirm && !afterConfirm ){
            ConfirmCallBackListener listener  = new ConfirmCallBackListener("enable", this);
            this.getView().showConfirm(ResManager.loadKDString("INV0009："+"1、中途启用需要升级历史库存并释放所有预留记录；2、启用后将不允许禁用。确认启用？",
                    "IM-E-156758", "scmc-sbs-form",
                    new Object[0]),MessageBoxOptions.YesNo,listener);
            args.setCancel(true);
        }

    }

    /**
     * 参数INV0012、INV0013启用或禁用前需要确认：
     * 中途启用/禁用需要升级历史库存并释放所有预留记录，确认操作？
     */
    private void showMasterIdUpdateConfirm(BeforeDoOperationEventArgs args,AbstractOperate source){
        String operateKey = source.getOperateKey();
        // Returns early for other operations, for an empty selection, or when "afterconfirm" is
        // already set.
        if(!"enable".equals(operateKey) && !"disable".equals(operateKey)) {
            return ;
        }
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        if(listSelectedData.isEmpty()){
            return;
        }

        boolean afterConfirm = source.getOption().tryGetVariableValue("afterconfirm", new RefObject<>());
        if(afterConfirm){
            return;
        }

        boolean needConfirm = false;
        StringBuilder builder = new StringBuilder();
        String supplierTip = ResManager.loadKDString(
                "INV0012：中途启用/禁用需要升级历史库存并释放所有预留记录，确认操作？",
                "SBS-C-323577",
                "scmc-sbs-form",
                new Object[0]);
        String customerTip = ResManager.loadKDString(
                "INV0013：中途启用/禁用需要升级历史库存并释放所有预留记录，确认操作？",
                "SBS-C-137686",
                "scmc-sbs-form",
                new Object[0]);
        // Each selected primary key is compared with two fixed ids; a match adds the INV0012 or
        // INV0013 tip on its own line, so selecting both keys shows two lines in one prompt.
        Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
        for (Object primaryKeyValue : primaryKeyValues) {
            if(primaryKeyValue.equals(2098546048271268864L)){
                builder.append(supplierTip).append("\r\n");
                needConfirm = true;
            }else if(primaryKeyValue.equals(2098546379981995008L)){
                builder.append(customerTip).append("\r\n");
                needConfirm = true;
            }
        }

        if(needConfirm){
            ConfirmCallBackListener listener = new ConfirmCallBackListener("masteridupdate",this);
            // The operation key is stored as JSON in the custom value, so the callback can run the
            // same operation again, whether enable or disable.
            Map<Object, Object> confirmInfo = new HashMap<>(4);
            confirmInfo.put("op_key", operateKey);
            this.getView().showConfirm(builder.toString(),null,MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    listener,null, SerializationUtils.toJsonString(confirmInfo));
            args.setCancel(true);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        MessageBoxResult result = messageBoxClosedEvent.getResult();
        String backId = messageBoxClosedEvent.getCallBackId();

        // Both branches act only on Yes; on No, the operation stays cancelled. "masteridupdate"
        // reads the key from the custom value, while "enable" uses the callback id itself as the
        // operation key.
        switch (backId){
            case "masteridupdate":
                if (MessageBoxResult.Yes.equals(result)) {
                    String customValue = messageBoxClosedEvent.getCustomVaule();
                    Map<Object, Object> confirmInfo = SerializationUtils.fromJsonString(customValue, Map.class);
                    OperateOption operateOption = OperateOption.create();
                    // Setting "afterconfirm" makes the next run skip every prompt in
                    // beforeDoOperation, though the one-row guard still applies.
                    operateOption.setVariableValue("afterconfirm","true");
                    this.getView().invokeOperation(confirmInfo.get("op_key").toString(),operateOption);
                }
                break;
            case "enable":
                if (MessageBoxResult.Yes.equals(result)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("afterconfirm","true");
                    this.getView().invokeOperation(messageBoxClosedEvent.getCallBackId(),operateOption);
                }
                break;
            default:
                break;
        }

    }
}
