package kd.scmc.sbs.mservice.api;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 序列号 
 * 序列号与源单关联关系的API,可以生成序列号或删除序列号
 *
 */
public interface BillSNRelationService {
    
    /**
     * 按单据删除关联关系
     * @param bills
     */
    void deleteRelationByBill(DynamicObject[] bills);
    
    /**
     * 生成单据行关联区域
     * @param bills
     * */
    public void generateSNByBotpPush(DynamicObject[] bills);
    /**
     * 批量写关联表
     * @param key srcbill实体编码 
     * @param value 与此单据关联的序列号
     */
    @SdkDeprecated
    Map<String, Object> writeSNrelations(String key, Map<Long, Map<String, Object>> value);
    
    /**
     * 按照单据ID删除关联区域
     * @param entitynumber 单据标识 
     * @param billPks 单据ID
     */
    void deleteRelationByBillIds(String entitynumber, Object[] billPks);
    
    /**
     * 根据单据或者单据行，查询关联的区域
     * @param billType
     * @param ids
     * @return Map<单据或者单据行的ID,区域数据>
     */
    Map<Object, DynamicObject> getSNRelationDynamicObject(String billType, Object[] ids);
    
    /**
     * 删除多余的关联区域
     * @param entitynumber 单据标识
     * @param billIds 单据ID
     * @param snRelIds 序列号信息Id
     */
    void deleteSurplusRelation(String entitynumber, Set<Object> billIds, Set<Object> snRelIds);
}
