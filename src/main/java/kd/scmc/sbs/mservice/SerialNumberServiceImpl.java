/*
 * Implements the serial-number service API over bills of one bill type. The validation methods
 * check bills against serial-number configurations, or against delete rules, and collect messages
 * per bill in a ValidateInfoLogger. The handling methods build one SerialNumberOperator per
 * configuration and order them with getSortCfgs. They run operateExec on every operator first and
 * only then updateBillSnRelStatus. handleSNByBillOperate runs the operators in a new local
 * transaction. handleSNOperateByKDTX instead registers the relation update with an
 * eventual-consistency global session. Deletes go to SerialNumberDeletor. Helper methods collect
 * the bill properties that the configurations read, and batch-update source fields in
 * t_sbs_billsqnrelation.
 */
package kd.scmc.sbs.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.KdtxRequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.scmc.sbs.business.sn.SNBillConfigHelper;
import kd.scmc.sbs.business.sn.ValidateInfoLogger;
import kd.scmc.sbs.business.sn.biz.SerialNumberDeleteValidator;
import kd.scmc.sbs.business.sn.biz.SerialNumberDeletor;
import kd.scmc.sbs.business.sn.biz.SerialNumberOperator;
import kd.scmc.sbs.business.sn.biz.SerialNumberSupOperator;
import kd.scmc.sbs.business.sn.biz.SerialNumberValidator;
import kd.scmc.sbs.business.sn.relation.BillSNRelationHelper;
import kd.scmc.sbs.mservice.api.SerialNumberService;

/**
 * 序列号系统服务实现类
 * <p>
 * 此类实现API接口处理单据序列号问题
 */
public class SerialNumberServiceImpl implements SerialNumberService {

    /**
     * Scene code of the global session. handleSNOperateByKDTX compares it with the current
     * session's scene code to decide whether to begin a new session.
     */
    private static final String SCMC_SN_SERVICE = "scmc_sn_service";
    /**
     * Business type set on the global session before the relation-update service is registered.
     */
    private static final String HANDLE_SAVE_SERIAL_NUMBER = "handleSerialNumber";
    /**
     * Key under which buildSuccessResultMap stores Boolean.TRUE.
     */
    private static final String RESULT = "result";

    @Override
    public Map<Long, List<String>> validateSNByBillOperate(String billtype, String operate, List<Long> billIds) {
        // 调用参数检查
        checkParams(billtype, billIds, operate);

        // Collects messages keyed by bill id. Its getValidateInfo map is the return value on every
        // path of this method.
        ValidateInfoLogger validateInfo = new ValidateInfoLogger();

        // checkParams has already rejected a null or empty operate, so the switch cannot see null.
        // "delete" uses the delete validator; any other operate is validated against the
        // configurations.
        switch (operate) {
            case "delete":
                // 删除校验
                SerialNumberDeleteValidator.validateBillDel(billIds, billtype, validateInfo);
                break;
            default:
                // 获取序列号档案配置信息
                Collection<DynamicObject> cfgs = SNBillConfigHelper.getSNBillConfig(billtype);
                boolean cfgRepeat = false;
                // Keys are "entrykey.billid" with the set of matched configuration numbers as
                // values. For example, "billentry.1001" splits into entry key "billentry" and bill
                // id 1001.
                Map<String, Set<String>> billCfgsMap = SNBillConfigHelper.getBillCfgsMatchMap(billtype, cfgs, billIds);
                for (Map.Entry<String, Set<String>> billCfgsEntry : billCfgsMap.entrySet()) {
                    Set<String> cfgSet = billCfgsEntry.getValue();
                    // An entry that matches more than one configuration is a conflict and is
                    // reported on that bill and entry.
                    if (cfgSet.size() > 1) {
                        cfgRepeat = true;
                        String ident = billCfgsEntry.getKey();
                        String[] identArray = ident.split("\\.");
                        String entrykey = identArray[0];
                        Long billid = Long.valueOf(identArray[1]);
                        validateInfo.putBillEntryInfo(billid, entrykey, 0,
                                String.format(ResManager.loadKDString("同时匹配了多个序列号服务配置：%s。", "SerialNumberServiceImpl_0", "scmc-sbs-form"),
                                        cfgSet.toString()));
                    }
                }

                // If any conflict was found, no validator runs and only the conflict messages are
                // returned.
                if (cfgRepeat) {
                    return validateInfo.getValidateInfo();
                }

                // 创建序列号校验器，校验器需保存单据维度下“有新增操作”&“有扣减操作”配置的单据内码集。
                Map<String, Set<Long>> hasHandleBillMap = new HashMap<>(2);

                // 执行序列号校验
                for (DynamicObject cfg : cfgs) {
                    // Every configuration of the bill type is validated against all bill ids here.
                    // The single-bill variant validates only the configurations that matched.
                    SerialNumberValidator.build(cfg, billIds, operate, hasHandleBillMap, validateInfo).validateExec();
                }
                break;
        }

        return validateInfo.getValidateInfo();
    }

    @Override
    public Map<Long, List<String>> validateSNBySingleBillOperate(String billtype, String operate, DynamicObject billObj) {
        // No checkParams here, so billObj must be non-null and carry a Long primary key.
        Long billid = (Long) billObj.getPkValue();

        ValidateInfoLogger validateInfo = new ValidateInfoLogger();
        switch (operate) {
            case "delete":
                // 删除校验
                SerialNumberDeleteValidator.validateBillDel(Collections.singletonList(billid), billtype, validateInfo);
                break;
            default:
                Collection<DynamicObject> cfgs = SNBillConfigHelper.getSNBillConfig(billtype);
                boolean cfgRepeat = false;
                // With a single bill, conflicts are keyed by entry key alone, not by
                // "entrykey.billid".
                Map<String, Set<String>> billCfgsMap = new HashMap<>(2);
                Set<DynamicObject> matchCfgs = new HashSet<>(cfgs.size());
                for (DynamicObject cfg : cfgs) {
                    // 判断单据是否匹配该配置
                    if (SNBillConfigHelper.isDynamicObjectMatchCfg(billtype, billObj, cfg)) {
                        String entrykey = cfg.getString("srcbillentry");
                        // The default set is stored only when the key is absent, so later matches
                        // on the same entry add to the stored set.
                        Set<String> cfgSet = billCfgsMap.getOrDefault(entrykey, new HashSet<>(3));
                        cfgSet.add(cfg.getString("number"));
                        if (!billCfgsMap.containsKey(entrykey)) {
                            billCfgsMap.put(entrykey, cfgSet);
                        }
                        // Only matching configurations are kept, so the validation loop below
                        // skips configurations that do not apply to this bill.
                        matchCfgs.add(cfg);
                    }
                }
                for (Map.Entry<String, Set<String>> billCfgsEntry : billCfgsMap.entrySet()) {
                    Set<String> cfgSet = billCfgsEntry.getValue();
                    if (cfgSet.size() > 1) {
                        cfgRepeat = true;
                        String entrykey = billCfgsEntry.getKey();
                        validateInfo.putBillEntryInfo(billid, entrykey, 0,
                                String.format(ResManager.loadKDString("同时匹配了多个序列号服务配置：%s。", "SerialNumberServiceImpl_0", "scmc-sbs-form"),
                                        cfgSet.toString()));
                    }
                }

                if (cfgRepeat) {
                    return validateInfo.getValidateInfo();
                }

                // 创建序列号校验器，校验器需保存单据维度下“有新增操作”&“有扣减操作”配置的单据内码集。
                Map<String, Set<Long>> hasHandleBillMap = new HashMap<>(2);

                // 执行序列号校验
                for (DynamicObject cfg : matchCfgs) {
                    // All validators share hasHandleBillMap, as in the multi-bill method.
                    SerialNumberValidator.buildBySingleDynamicObject(cfg, billObj, operate, hasHandleBillMap, validateInfo).validateExec();
                }
                break;
        }

        return validateInfo.getValidateInfo();
    }

    @Override
    public Map<Long, List<String>> validateSNByBillDelEntry(String billtype, String operate, List<Long> billIds, List<Object> keepEntryIds) {
        // 调用参数检查
        checkParams(billtype, billIds, operate);

        ValidateInfoLogger validateInfo = new ValidateInfoLogger();

        // Delegates entry-level delete validation, passing keepEntryIds through unchanged.
        SerialNumberDeleteValidator.validateEntryDel(billIds, billtype, operate, keepEntryIds, validateInfo);

        return validateInfo.getValidateInfo();
    }

    @Override
    public Map<String, Object> handleSNByBillOperate(String billtype, String operate, List<Long> billIds) {
        checkParams(billtype, billIds, operate);

        switch (operate) {
            case "delete":
                // Outside a transaction, the bills' serial data is deleted at once. Inside one,
                // the bill type, bill ids and flag "1" are handed to
                // BillSNRelationHelper.doRegisterDelTX instead.
                if (!TX.inTX()) {
                    SerialNumberDeletor.execDeleteByBills(billtype, new HashSet<>(billIds));
                } else {
                    CommonParam param = new CommonParam();
                    param.put("billtype", billtype);
                    param.put("newbillIds", new HashSet<>(billIds));
                    param.put("flag", "1");
                    BillSNRelationHelper.doRegisterDelTX(param);
                }
                break;
            default:
                // Configurations are ordered by getSortCfgs, so the order of execution depends on
                // operate.
                List<DynamicObject> cfgs = getSortCfgs(SNBillConfigHelper.getSNBillConfig(billtype), operate);
                List<SerialNumberOperator> operators = new ArrayList<>(cfgs.size());

                // 创建序列号操作器，操作器需保存单据维度下“有新增操作”&“有扣减操作”配置的单据内码集。
                Map<String, Set<Long>> hasHandleBillMap = new HashMap<>(2);
                // All operators are built before any runs, and all share hasHandleBillMap.
                for (DynamicObject cfg : cfgs) {
                    operators.add(SerialNumberOperator.build(cfg, billIds, operate, hasHandleBillMap));
                }

                // 常规事务
                try (TXHandle requiresNew = TX.requiresNew()) {
                    try {
                        for (SerialNumberOperator operator : operators) {
                            operator.operateExec();
                        }
                    } catch (Exception ex) {
                        requiresNew.markRollback();
                        throw ex;
                    }
                }
                // Relation status is updated only after the new transaction has closed and
                // committed. It is not reached if any operateExec threw.
                for (SerialNumberOperator operator : operators) {
                    operator.updateBillSnRelStatus();
                }
                break;
        }
        return buildSuccessResultMap();
    }

    /**
     * Splits configurations by invflu: "1" goes to addCfgs and any other value to subCfgs, keeping
     * input order within each list. For "unaudit" the result is addCfgs then subCfgs; for every
     * other operate it is subCfgs then addCfgs. Example: A(invflu "1") and B(invflu other) give
     * [A, B] for unaudit and [B, A] for audit.
     */
    private List<DynamicObject> getSortCfgs(Collection<DynamicObject> cfgs, String operate) {
        List<DynamicObject> sortCfgs = new ArrayList<>(cfgs.size());

        List<DynamicObject> addCfgs = new ArrayList<>(cfgs.size());
        List<DynamicObject> subCfgs = new ArrayList<>(cfgs.size());
        for (DynamicObject cfg : cfgs) {
            if ("1".equals(cfg.getString("invflu"))) {
                addCfgs.add(cfg);
            } else {
                subCfgs.add(cfg);
            }
        }
        if ("unaudit".equals(operate)) {
            sortCfgs.addAll(addCfgs);
            sortCfgs.addAll(subCfgs);
        } else {
            sortCfgs.addAll(subCfgs);
            sortCfgs.addAll(addCfgs);
        }
        return sortCfgs;
    }

    @Override
    public Map<String, Object> handleSNOperateByKDTX(String billtype, String operate, List<Long> billIds) {
        checkParams(billtype, billIds, operate);

        switch (operate) {
            case "delete":
                // Unlike handleSNByBillOperate, this deletes directly without checking for a
                // transaction.
                SerialNumberDeletor.execDeleteByBills(billtype, new HashSet<>(billIds));
                break;
            default:
                List<DynamicObject> cfgs = getSortCfgs(SNBillConfigHelper.getSNBillConfig(billtype), operate);
                Map<String, Set<Long>> hasHandleBillMap = new HashMap<>(2);
                List<SerialNumberOperator> operators = new ArrayList<>(cfgs.size());
                for (DynamicObject cfg : cfgs) {
                    operators.add(SerialNumberOperator.build(cfg, billIds, operate, hasHandleBillMap));
                }
                // Operators run in the caller's context with no transaction of their own. The
                // relation update is deferred to the registered service.
                for (SerialNumberOperator operator : operators) {
                    operator.operateExec();
                }

                // The existing session is reused only when it exists, the request has an xid, and
                // its scene code is SCMC_SN_SERVICE. Otherwise a COMBINATION global session is
                // begun on the "scm" route.
                ECSession session = (ECSession) DtxContext.getDtxSession();
                if (session == null || StringUtils.isEmpty(KdtxRequestContext.get().getXid())
                        || !SCMC_SN_SERVICE.equals(session.getScenesCode())) {
                    ECGlobalSession.begin(SCMC_SN_SERVICE, DBRoute.of("scm"), GlobalSessionType.COMBINATION);
                }
                ECGlobalSession.setBusinessType(HANDLE_SAVE_SERIAL_NUMBER);
                // One entry per bill in the form "billtype#billId", e.g. "im_purinbill#1001".
                List<String> businessInfoList = new ArrayList<>(billIds.size());
                for (Object billId : billIds) {
                    businessInfoList.add(billtype + '#' + billId.toString());
                }
                ECGlobalSession.setBusinessInfo(businessInfoList);
                // The session is set to non-async before the update service is registered.
                ECGlobalSession.setAsync(false);
                CommonParam param = new CommonParam();
                // UpdateSnRelationService reads this "operators" list and calls
                // updateBillSnRelStatus on each operator.
                param.put("operators", operators);
                ECGlobalSession.register("scmc", "sbs", "UpdateSnRelationService", param, "updateSnRelation", businessInfoList);
                break;
        }
        return buildSuccessResultMap();
    }

    @Override
    public Set<String> getSNServiceProperties(String billtype) {
        // Duplicate property names collapse in the set.
        Set<String> props = new HashSet<>(20);

        // 获取序列号档案配置信息
        Collection<DynamicObject> cfgs = SNBillConfigHelper.getSNBillConfig(billtype);
        for (DynamicObject cfg : cfgs) {
            // The filter's top-level property and each nested filter's property are added with
            // everything from the first dot on stripped.
            QFilter cfgFilter = SNBillConfigHelper.parseBillFilter(cfg.getString("billfilter"), billtype);
            if (cfgFilter != null) {
                props.add(getPostPurePropname(cfgFilter.getProperty()));
                List<QFilter.QFilterNest> nests = cfgFilter.getNests(true);
                for (QFilter.QFilterNest nest : nests) {
                    QFilter nestFilter = nest.getFilter();
                    props.add(getPostPurePropname(nestFilter.getProperty()));
                }
            }
            // Quantity, material and mapped columns from the three entry collections are added
            // with the prefix stripped.
            props.add(getPrePurePropname(SNBillConfigHelper.getSnBaseqtyCol(cfg)));
            props.add(getPrePurePropname(SNBillConfigHelper.getMaterialCol(cfg)));
            DynamicObjectCollection snmainfentries = cfg.getDynamicObjectCollection("snmainfentry");
            for (DynamicObject entry : snmainfentries) {
                props.add(getPrePurePropname(entry.getString("snmainfsrcbillcol")));
            }
            DynamicObjectCollection sntrackentries = cfg.getDynamicObjectCollection("sntrackentry");
            for (DynamicObject entry : sntrackentries) {
                props.add(getPrePurePropname(entry.getString("sntracksrcbillcol")));
            }
            DynamicObjectCollection sntrkvalentries = cfg.getDynamicObjectCollection("sntrkvalentry");
            for (DynamicObject entry : sntrkvalentries) {
                props.add(getPrePurePropname(entry.getString("sntrkvalsrcbillcol")));
            }
        }
        
        // These two bill types also need isinitbill loaded.
        if ("im_saloutbill".equals(billtype) || "im_purinbill".equals(billtype)) {
            props.add("isinitbill");
        }
        return props;
    }

    /**
     * Removes the first run of lowercase letters and dots that ends in a dot. It is greedy, so
     * "billentry.qty" becomes "qty" and "a.b.c" becomes "c". A name with no dot is returned
     * unchanged.
     */
    private String getPrePurePropname(String propname) {
        // 去除属性名前字符及 点号
        return propname.replaceFirst("[a-z\\.]+\\.", "");
    }

    /**
     * Removes the first dot and the run of lowercase letters and dots after it, so
     * "material.number" becomes "material".
     */
    private String getPostPurePropname(String propname) {
        // 去除属性名后字符及 点号
        return propname.replaceFirst("\\.[a-z\\.]+", "");
    }

    private Map<String, Object> buildSuccessResultMap() {
        Map<String, Object> result = new HashMap<>();
        result.put(RESULT, Boolean.TRUE);
        return result;
    }

    /**
     * 参数校验
     */
    private void checkParams(String billType, List<Long> billIds, String operate) {
        // All three arguments are required; an empty bill id list is rejected like null.
        if (billType == null || billType.isEmpty() || billIds == null || billIds.isEmpty() || operate == null || operate.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("调用参数不能为空。", "SerialNumberServiceImpl_1", "scmc-sbs-form"));
        }
    }

    @Override
    public List<String> handleSNBySupple(Long invaccid) {
        return SerialNumberSupOperator.handleSupple(invaccid);
    }

    @Override
    public List<String> handleSNBySuppleDelete(Long snMainId, Long relId, Long invaccId) {
        // Zero is rejected like null. snMainId and relId are passed on unchecked.
        if (invaccId == null || invaccId.equals(0L)) {
            throw new KDBizException(ResManager.loadKDString("调用参数不能为空。", "SerialNumberServiceImpl_1", "scmc-sbs-form"));
        }
        return SerialNumberSupOperator.handleSuppleDelete(snMainId, relId, invaccId);
    }

    @Override
    public void updateSrcSnRelation(Map<Long, Map<Long, Object[]>> snUpdParams) {
        // A null or empty map is a no-op.
        if (snUpdParams == null || snUpdParams.isEmpty()) {
            return;
        }
        // vals[0..3] bind to source bill type, source bill id, source entry id and source entry
        // key. The outer key is fbillid and the inner key is fentryid.
        String updSql = "update t_sbs_billsqnrelation set fsrcbilltype = ? ,fsrcbillid = ? ,fsrcentryid = ?,fsrcentrykey=? where fbillid = ? and fentryid = ? ";
        DBRoute dbRoute = DBRoute.of("scm");
        List<Object[]> params = new ArrayList<>(1024);
        for (Map.Entry<Long, Map<Long, Object[]>> entryParam : snUpdParams.entrySet()) {
            Long billId = entryParam.getKey();
            Map<Long, Object[]> valMaps = entryParam.getValue();
            for (Map.Entry<Long, Object[]> entry : valMaps.entrySet()) {
                // The flush happens before adding the next row, so each batch holds at most 1000
                // rows.
                if (params.size() >= 1000) {
                    DB.executeBatch(dbRoute, updSql, params);
                    params.clear();
                }
                Long entryId = entry.getKey();
                Object[] vals = entry.getValue();
                params.add(new Object[] {vals[0], vals[1], vals[2], vals[3], billId, entryId });
            }
        }
        // Sends the remaining rows, which are fewer than the last full batch.
        if (!params.isEmpty()) {
            DB.executeBatch(dbRoute, updSql, params);
        }
    }
}
