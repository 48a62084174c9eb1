package kd.scmc.sbs.business.sn.billFiledMapper.impl;

import kd.scmc.sbs.business.sn.billFiledMapper.BillFieldMapper;

/**
 * Implements the interface directly rather than extending ImInvTplBillFieldMapper, so any key
 * added to the interface must be added here too. Compared with the template it differs in
 * department, material, auxiliary property, lot number and entry keys.
 */
public class POMInvBillFieldMapper implements BillFieldMapper {

    /**
     * 业务日期key
     *
     * @return 业务日期
     */
    @Override
    public String getBizDateKey() {
        return "biztime";
    }

    /**
     * 业务类型key
     *
     * @return 业务类型
     */
    @Override
    public String getBizTypeKey() {
        return "biztype";
    }

    /**
     * 单据编号key
     *
     * @return 单据编号
     */
    @Override
    public String getBillNoKey() {
        return "billno";
    }

    /**
     * 供应商key
     *
     * @return 供应商
     */
    @Override
    public String getSupplierKey() {
        return null;
    }

    /**
     * 客户key
     *
     * @return 客户
     */
    @Override
    public String getCustomerKey() {
        return null;
    }

    /**
     * 业务部门
     *
     * @return 业务部门
     */
    @Override
    public String getBizDeptKey() {
        return "bizdept";
    }

    /**
     * 库存组织key
     *
     * @return 库存组织
     */
    @Override
    public String getInvOrgKey() {
        return "org";
    }

    /**
     * 库存部门key
     *
     * @return 库存部门
     */
    @Override
    public String getInvDeptKey() {
        // The inventory department is read from "producedept", not the template's "dept".
        return "producedept";
    }

    /**
     * 单据状态key
     *
     * @return 单据状态
     */
    @Override
    public String getBillStatusKey() {
        return "billstatus";
    }

    /**
     * 审核日期key
     *
     * @return 审核日期
     */
    @Override
    public String getAuditDateKey() {
        return "auditdate";
    }

    /**
     * 物料key
     *
     * @return 物料key
     */
    @Override
    public String getMaterialKey() {
        // The material key is "materielinv", spelled as the field is named.
        return "materielinv";
    }

    /**
     * 基本数量key
     *
     * @return 基本数量
     */
    @Override
    public String getBaseQtyKey() {
        return "baseqty";
    }

    @Override
    public String getUniKeyt() {
        return "unit";
    }

    /**
     * 辅助属性key
     *
     * @return 辅助属性
     */
    @Override
    public String getAuxptyKey() {
        // "auxproperty" here, against "auxpty" in the template.
        return "auxproperty";
    }

    /**
     * 批号key
     *
     * @return 批号
     */
    @Override
    public String getLotNumberKey() {
        // The lot number is read from "batchno", not "lotnumber".
        return "batchno";
    }

    /**
     * 仓库key
     *
     * @return 仓库key
     */
    @Override
    public String getWarehouseKey() {
        return "warehouse";
    }

    /**
     * 仓位key
     *
     * @return 仓位key
     */
    @Override
    public String getLocationKey() {
        return "location";
    }

    /**
     * 单据体key
     *
     * @return 单据体
     */
    @Override
    public String getBillEntryKey() {
        // The main entry is "treeentryentity". Both link keys below are built from it with "_lk"
        // and "_lk_sid".
        return "treeentryentity";
    }

    /**
     * 下游单据体key
     *
     * @return 下游单据体
     */
    @Override
    public String getBillEntryLkKey() {
        return "treeentryentity_lk";
    }

    /**
     * 下游单据原始ID key
     *
     * @return ID key
     */
    @Override
    public String getBillEntryLkSourceIDKey() {
        return "treeentryentity_lk_sid";
    }


    /**
     * 该单据是否有子单据
     */
    @Override
    public boolean hasSubEntry() {
        // No sub entry; pairs with the null return below.
        return false;
    }

    /**
     * 获取子单据字段映射
     *
     * @return 有子单据，返回子单据映射，需要根据子单据确定
     */
    @Override
    public BillFieldMapper getSubEntryBillFiledMapper() {
        return null;
    }
}
