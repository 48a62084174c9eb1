package kd.scmc.sbs.formplugin.balanceinv;

/**
 * 参数批量修改界面插件
 */
public class BalanceInvSupplyAdjustModifyEditPlugin extends BalanceInvBatchModifyPlugin {


}
