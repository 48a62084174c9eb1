package kd.scmc.sbs.business.sn.billFiledMapper.impl;

import kd.scmc.sbs.business.sn.billFiledMapper.BillFieldMapper;

/**
 * 生产汇报单据字段mapper
 * <p>
 * Report bills of manufacturing (pom_mftorderreport), process reporting (sfc_processreportbill)
 * and outsourcing (om_processreport). They keep the field keys of the orders they report on
 * (POMInvBillFieldMapper), with their report rows in "entryentity".
 */
public class MdcInvBillFieldMapper implements BillFieldMapper {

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
        return "material";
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
        return "auxproperty";
    }

    /**
     * 批号key
     *
     * @return 批号
     */
    @Override
    public String getLotNumberKey() {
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
        return "entryentity";
    }

    /**
     * 下游单据体key
     *
     * @return 下游单据体
     */
    @Override
    public String getBillEntryLkKey() {
        return "entryentity_lk";
    }

    /**
     * 下游单据原始ID key
     *
     * @return ID key
     */
    @Override
    public String getBillEntryLkSourceIDKey() {
        return "entryentity_lk_sid";
    }

    /**
     * 该单据是否有子单据
     */
    @Override
    public boolean hasSubEntry() {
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
