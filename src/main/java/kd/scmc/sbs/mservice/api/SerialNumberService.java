package kd.scmc.sbs.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 序列号
 */
public interface SerialNumberService {
    
    /**
     * 对单据的序列号字段按给定操作进行逻辑校验，并获得相应的校验结果列表
     * @param entityNumber 单据类型标识
     * @param operateKey 操作标识
     * @param billIds 单据fid
     * @return 单据fid, 序列号校验错误提示
     */
    Map<Long, List<String>> validateSNByBillOperate(String entityNumber, String operateKey, List<Long> billIds);
    
    
    /**
     * Takes one loaded bill rather than a list of ids, but returns the same shape as
     * validateSNByBillOperate: bill fid to its serial number error messages.
     */
    Map<Long, List<String>> validateSNBySingleBillOperate(String entityNumber, String operateKey, DynamicObject billData);
    
    /**
     * 删除单据行时对单据的序列号字段进行逻辑校验，并获得相应的校验结果列表
     * @param entityNumber 单据类型标识
     * @param operateKey 操作标识
     * @param billIds 单据fid
     * @param entryIds 单据行id
     * @return 单据fid, 序列号校验错误提示
     */
    public Map<Long, List<String>> validateSNByBillDelEntry(String entityNumber, String operateKey, List<Long> billIds,List<Object> entryIds);
    /**
     * 按单据上的序列号字段信息及给定操作处理序列号
     * @param entityNumber 单据类型标识
     * @param operateKey 操作标识
     * @param billIds 单据id
     */
    public Map<String, Object> handleSNByBillOperate(String entityNumber, String operateKey, List<Long> billIds);
  
    /**
     * 按给定操作处理单据的序列号
     * @param entityNumber 单据类型标识
     * @param operateKey 操作标识
     * @param billIds 单据id
     */
    public Map<String, Object> handleSNOperateByKDTX(String entityNumber, String operateKey, List<Long> billIds);
    
    /**
     * 根据单据标识信息获取该单据包含的序列号服务属性
     * @param billType 单据类型标识
     */
    Set<String> getSNServiceProperties(String billType);
    
    /**
     * 按单据上的序列号字段信息，为单据生成序列号
     * @param invaccid 即时库存id
     */
    public List<String> handleSNBySupple(Long invaccid);
    
    /**
     * 按单据上的序列号字段信息，为单据被反写的序列号进行处理
     * @param snMainId 序列号主档ID
     * @param relId 序列号轨迹关联ID
     * @param invaccId 即时库存ID
     */
    public List<String> handleSNBySuppleDelete(Long snMainId, Long relId, Long invaccId);
    
    /**
     * 更新上游单据源单流水号关联关系
     * @param snUpdParams 更新源单流水号关联关系Map
     */
    public void updateSrcSnRelation(Map<Long, Map<Long, Object[]>> snUpdParams);
}
