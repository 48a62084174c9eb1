package kd.scmc.sbs.business.sn.billFiledMapper.impl;

/**
 * 生产汇报单据字段mapper
 * <p>
 * Report bills of manufacturing (pom_mftorderreport), process reporting (sfc_processreportbill)
 * and outsourcing (om_processreport). They keep the field keys of the orders they report on
 * (POMInvBillFieldMapper), except the material key and their report rows in "entryentity".
 */
public class MdcInvBillFieldMapper extends POMInvBillFieldMapper {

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
}
