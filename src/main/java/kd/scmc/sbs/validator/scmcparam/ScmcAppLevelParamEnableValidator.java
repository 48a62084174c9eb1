/*
 * Checks prerequisites before an application-level parameter can be enabled and saved, switching
 * on each entity's bill number. The lot master file parameter needs a nonzero unique-range
 * setting. The kit parameter needs the new write-off platform to be on, which isWriteOffPlan
 * checks. The period-balance negative check needs the period balance table's update policy to be A
 * or B. The base-unit parameter needs no reserve records with a positive base quantity, which
 * checkReserveQty checks. Each failure adds an error to that entity, and other numbers pass.
 */
package kd.scmc.sbs.validator.scmcparam;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description:应用级参数启用保存前校验
 */
public class ScmcAppLevelParamEnableValidator extends AbstractValidator {
    // 批号主档参数
    private static final String LOTMAINFILE_PARAM = "INV0003";
    // 套件数据校验
    private static final String KITSALE = "KIT0001";
    // 库存期间余额表
    private static final String IM_INV_PERIODBALANCE = "im_inv_periodbalance";
    // 库存期间余额负库存校验
    private static final String INV_PER_BAL_NEGATIVE_CHECK = "INV0010";
    // 库存多计量单位,启用：默认主计量
    private static final String INV_ONLY_BASEUNIT = "INV0009";

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            String paramNum = entity.getBillNo();
            switch (paramNum) {
                case LOTMAINFILE_PARAM:
                    // 校验批号唯一值范围配置
                    DynamicObject uniqueRangeConf = QueryServiceHelper.queryOne("msmod_lotmfunirangeconf", "uniquerange", null);
                    if (null == uniqueRangeConf || uniqueRangeConf.getInt("uniquerange") == 0) {
                        this.addErrorMessage(entity, ResManager.loadKDString("启用批号主档启用失败，请先配置批号唯一值范围。", "ScmcAppLevelParamEnableValidator_0", "scmc-sbs-form", new Object[0]));
                    }
                    break;
                case KITSALE:
                    //套件控制,判断启用新核销平台
                    if (!isWriteOffPlan()) {
                        this.addErrorMessage(entity, ResManager.loadKDString("启用套件管理必须先启用新核销平台。", "ScmcAppLevelParamEnableValidator_1", "scmc-sbs-form", new Object[0]));
                    }
                    break;
                case INV_PER_BAL_NEGATIVE_CHECK:
                    //库存期间余额表更新方式为A或B，负库存校验才能启用成功
                    QFilter balQf = new QFilter("number", "=", IM_INV_PERIODBALANCE);
                    DynamicObject balTb = QueryServiceHelper.queryOne("bal_balanceinfo", "updatepolicy", balQf.toArray());
                    String updatepolicy = balTb == null ? null : balTb.getString("updatepolicy");
                    // && binds tighter than ||, so this fails when no row exists or when the
                    // policy is neither A nor B. For example, "C" or a null policy fails, while
                    // "B" passes.
                    if(balTb == null || !"A".equals(updatepolicy) && !"B".equals(updatepolicy)){
                        String content = ResManager.loadKDString("启用失败，请到开发平台将“库存期间余额表”的“更新方式”设置为“部分异步”或者“同步”。","BAL-E-513615",
                                "scmc-sbs-form", new Object[0]);
                        addErrorMessage(entity, content);
                        // continue moves straight to the next entity, which here has the same
                        // effect as break.
                        continue;
                    }
                    break;
                case INV_ONLY_BASEUNIT:
                    //校验预留数据是否存在
                    checkReserveQty(entity);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 判断启用新核销平台
     * 启用了新核销平台返回true
     */
    public boolean isWriteOffPlan() {
        // Both the key and the value must match. No org filter is applied, so a value of "1" on
        // any org's row counts as enabled.
        QFilter filter = new QFilter("key", "=", "iswriteoffplan").and("value", "=", "1");
        DynamicObject writeOffPlan = QueryServiceHelper.queryOne("im_invdbparam", "org,value", filter.toArray());
        if (writeOffPlan == null) {
            return false;
        }
        return true;
    }

    /**
     * 1.校验预留是否存在,存在提示校验，不能启用
     */
    private void checkReserveQty(ExtendedDataEntity entity) {
        // Only reserve records with a base quantity above zero block enabling. Records at zero are
        // ignored.
        QFilter qFilter = new QFilter("base_qty", ">", BigDecimal.ZERO);
        boolean exists = QueryServiceHelper.exists("msmod_reserve_record", qFilter.toArray());
        if (exists) {
            String content = ResManager.loadKDString("INV0009：启用参数需要先解除预留，请到“ 供应链云>业务设置>预留配置>预留记录”下解除预留后重试。", "IM-E-805255",
                    "scmc-sbs-form", new Object[0]);
            addErrorMessage(entity, content);
        }
    }

}
