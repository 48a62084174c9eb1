package kd.scmc.sbs.mservice.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.scmc.paramentity.bizrule.reserve.pojo.ReserveOrBillInfo;
import kd.scmc.sbs.business.reservation.model.ReserveLinkSelectRow;
import kd.scmc.sbs.business.reservation.model.ReserveOperateResult;
import kd.scmc.sbs.business.reservation.model.ReserveSchemeInfo;

/**
 * 预留
 */
public interface ReserveService {

    /**
     * 按预留方案获取单据行将要创建的预留信息（不写入预留记录）
     * @param orBillInfos 需求单据行
     * @param schemeInfo 预留方案
     * @return 单据行id, 将要创建的预留记录
     */
    Map<String, Object> getReserceCreateInfos(List<ReserveOrBillInfo> orBillInfos, ReserveSchemeInfo schemeInfo);

    /**
     * 按手工选择的行创建预留
     * @param releaseLinkArg 选择的需求单据行与库存余额行
     * @return 预留结果
     */
    ReserveOperateResult onReserveViewCreating(List<ReserveLinkSelectRow> releaseLinkArg);

    /**
     * 按单据id自动预留
     * @param billName 单据类型标识
     * @param ids 单据id
     */
    OperationResult autoReserveByIds(String billName, List<Object> ids);

    /**
     * 按单据数据（可未保存）自动预留
     * @param billName 单据类型标识
     * @param requestBill 单据数据
     */
    OperationResult autoReserveByDynamicObject(String billName, DynamicObject requestBill);

    /**
     * 单据关闭时释放预留
     * @param billName 单据类型标识
     * @param opName 操作标识
     * @param ids 单据id，JSON数组
     */
    OperationResult doReleaseReserve4Close(String billName, String opName, String ids);

    /**
     * 单据行关闭时释放预留
     * @param billName 单据类型标识
     * @param opName 操作标识
     * @param entryIds 单据行id，JSON数组
     */
    OperationResult doReleaseReserveByEntryIds(String billName, String opName, String entryIds);

    /**
     * 单据行反关闭时撤销预留释放
     * @param billName 单据类型标识
     * @param opName 操作标识
     * @param ids 单据行id，JSON数组
     */
    OperationResult unDoReleaseReserveByEntryIds(String billName, String opName, String ids);

    /**
     * 单据反关闭时撤销预留释放
     * @param billName 单据类型标识
     * @param opName 操作标识
     * @param ids 单据id，JSON数组
     */
    OperationResult unDoReleaseReserve4Close(String billName, String opName, String ids);

    /**
     * 关闭单据行时释放其预留
     * @param releaseLinkArg 关闭的单据行
     * @param paramSetting 参数：opName 操作标识
     */
    OperationResult releaseReserveLinkByClose(List<ReserveOrBillInfo> releaseLinkArg, Map<String, Object> paramSetting);

    /**
     * 按单据删除预留记录
     * @param billName 单据类型标识
     * @param ids 单据id
     */
    void unAutoReserve(String billName, List<Object> ids);
}
