/*
 * Blocks turning off application-level supply-chain parameters while business data still depends
 * on them. validate treats each entity's bill number as the parameter number and switches on it.
 * For the kit-sale and expense parameters, it reads the stored enable flag from
 * sbs_scmcapplevelparam. Only if that flag is currently on does it look for dependent records. The
 * inventory base-unit parameter goes through checkRealBalExist in the same way. Any hit adds an
 * error to that entity, and unrecognised parameter numbers pass unchecked.
 */
package kd.scmc.sbs.validator.scmcparam;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description: 应用级参数禁用校验
 */
public class ScmcAppLevelParamDisableValidator extends AbstractValidator {
    private static final String KITSALE = "KIT0001";

    private static final String EXPENSE = "EXPENSE001";

    private static final String INV_ONLY_BASEUNIT = "INV0009";

    @Override
    public void validate() {

        // Each entity is checked on its own, so an error attaches only to the parameter that
        // triggered it.
        for (ExtendedDataEntity entity : this.dataEntities) {
            String paramNum = entity.getBillNo();
            switch (paramNum) {
                case KITSALE:
                    //套件数据校验
                    QFilter enableFilter = new QFilter("number", "=", KITSALE);
                    try (DataSet enableDataset = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sbs_scmcapplevelparam",
                            "enable", enableFilter.toArray(), null)) {
                        // Only the first matching row is read. If the parameter has no stored row,
                        // nothing is checked and disabling is allowed.
                        if (enableDataset.hasNext()) {
                            Row next = enableDataset.next();
                            String enable = next.getString("enable");
                            // The check runs only when the stored value is "1". Any other value,
                            // including null, means the parameter is already off, so there is no
                            // dependent data to protect.
                            if ("1".equalsIgnoreCase(enable)) {
                                QFilter filter = new QFilter("billentry.producttype", "in", new String[]{"kitparent", "kitchild"});
                                // A single sales order or quotation with an entry of product type
                                // kitparent or kitchild is enough to block disabling. The
                                // quotation check runs only when no sales order matches.
                                if (QueryServiceHelper.exists("sm_salorder", filter.toArray()) || QueryServiceHelper.exists("sm_quotationbill", filter.toArray()))
                                    addErrorMessage(entity, ResManager.loadKDString("已存在套件销售数据，不允许禁用该参数。", "SBS-W-533406", "scmc-sbs-form", new Object[0]));
                            }
                        }
                    }
                    break;
                case EXPENSE:
                    //费用清单是否存在
                    QFilter expenseFilter = new QFilter("number", "=", EXPENSE);
                    try (DataSet expenseDataset = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sbs_scmcapplevelparam",
                            "enable", expenseFilter.toArray(), null)) {
                        if (expenseDataset.hasNext()) {
                            Row next = expenseDataset.next();
                            String enable = next.getString("enable");
                            if ("1".equalsIgnoreCase(enable)) {
                                // With no filter and a limit of 1, this only probes whether any
                                // expense bill exists at all.
                                List<Object> expenseBillIds = QueryServiceHelper.queryPrimaryKeys("msbd_expensebill", null, null, 1);
                                if (!expenseBillIds.isEmpty()) {
                                    this.addErrorMessage(entity, ResManager.loadKDString("存在费用清单，不允许禁用。", "ScmcAppLevelParamDisableValidator_1", "scmc-sbs-form", new Object[0]));
                                }
                            }
                        }
                    }
                    break;
                case INV_ONLY_BASEUNIT:
                    checkRealBalExist(entity);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 1.根据参数值启用：库存也支持多计量单位，判断库存实时余额表是否存在数据
     *
     * @param entity
     */
    private void checkRealBalExist(ExtendedDataEntity entity) {
        QFilter baseUnitOnlyFilter = new QFilter("number", "=", INV_ONLY_BASEUNIT);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sbs_scmcapplevelparam",
                "enable", baseUnitOnlyFilter.toArray(), null, 1)) {
            if (dataSet.hasNext()) {
                Row next = dataSet.next();
                // Here the flag is read as a boolean, unlike the other cases, which compare it to
                // the string "1".
                Boolean value = next.getBoolean("enable");
                // 当前传入的参数为启用时，校验
                if (value) {
                    // 库存实时余额表是否存在数据
                    QFilter qFilter = new QFilter("id", ">", Long.valueOf(0));
                    boolean exists = QueryServiceHelper.exists("im_inv_realbalance", qFilter.toArray());
                    //库存实时余额表存在数据则不允许禁用
                    if (exists) {
                        String content = ResManager.loadKDString("INV0009：已存在库存余额，不允许禁用，否则会造成库存余额数据错误。", "IM-E-166731",
                                "scmc-sbs-form", new Object[0]);
                        addErrorMessage(entity, content);
                        return;
                    }
                }
            }
        }
    }
}
