package kd.scmc.sbs.business.sn.billFiledMapper;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 单据字段mapper
 * kd.scmc.sbs.business.sn.billFiledMapper
 */
public interface BillFieldMapper {

    /**
     * 业务日期key
     * @return 业务日期
     */
    public String getBizDateKey();
    /**
     * 业务类型key
     * @return 业务类型
     */
    public String getBizTypeKey();

    /**
     * 单据编号key
     * @return 单据编号
     */
    public String getBillNoKey();

    /**
     * 供应商key
     * @return 供应商
     */
    public String getSupplierKey();

    /**
     * 客户key
     * @return 客户
     */
    public String getCustomerKey();

    /**
     * 业务部门
     * @return 业务部门
     */
    public String getBizDeptKey();

    /**
     * 库存组织key
     * @return 库存组织
     */
    public String getInvOrgKey();
    /**
     * 库存部门key
     * @return 库存部门
     */
    public String getInvDeptKey();
    /**
     * 单据状态key
     * @return 单据状态
     */
    @SdkDeprecated
    public String getBillStatusKey();
    /**
     * 审核日期key
     * @return 审核日期
     */
    public String getAuditDateKey();

    /**
     * 单据体明细key
     * @return 单据体明细
     */
    @SdkDeprecated
    public String getBillEntryKey();

    /**
     * 物料key
     * @return 物料key
     */
    @SdkDeprecated
    public String getMaterialKey();
    /**
     * 基本数量key
     * @return 基本数量
     */
    @SdkDeprecated
    public String getBaseQtyKey();

    /**
     * 计量单位key
     * @return 计量单位
     */
    public String getUniKeyt();

    /**
     * 辅助属性key
     * @return 辅助属性
     */
    @SdkDeprecated
    public String getAuxptyKey();
    /**
     * 批号key
     * @return 批号
     */
    @SdkDeprecated
    public String getLotNumberKey();

    /**
     * 仓库key
     * @return 仓库key
     */
    public String getWarehouseKey();
    /**
     * 仓位key
     * @return 仓位key
     */
    public String getLocationKey();

    /**
     * 下游单据体key
     * @return 下游单据体
     */
    @SdkDeprecated
    public String getBillEntryLkKey();

    /**
     * 下游单据原始ID key
     * @return ID key
     */
    @SdkDeprecated
    public String getBillEntryLkSourceIDKey();


    /**
     * 该单据是否有子单据
     */
    @SdkDeprecated
    public boolean hasSubEntry();

    /**
     * 获取子单据字段映射
     * @return 有子单据，返回子单据映射，需要根据子单据确定
     */
    @SdkDeprecated
    public BillFieldMapper getSubEntryBillFiledMapper();

    /**
     * 单据体及关联字段key映射
     * @return 单据体、关联单据体、关联源ID的key
     */
    default Map<String, String> toMap() {
        // Builds a new map on every call with three fixed keys. Values may be null, since HashMap
        // accepts null values. For example, ImAdjustBillFieldMapper yields {BillEntry=billentry,
        // BillEntryLkKey=null, BillEntryLkSourceIDKey=null}.
        Map<String, String> maps = new HashMap<>();
        // Callers read the entry key under "BillEntry", not under the getter's name.
        maps.put("BillEntry", this.getBillEntryKey());
        // Null here means the entry has no link table. Callers must check the value before
        // building a field path from it.
        maps.put("BillEntryLkKey", this.getBillEntryLkKey());
        maps.put("BillEntryLkSourceIDKey", this.getBillEntryLkSourceIDKey());
        return maps;
    }
}
