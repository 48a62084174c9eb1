/*
 * Validates balance inventory schemes on save. validate first runs per-entity checks on the demand
 * and supply source rows, the auto-put rows and the demand organization mapping. In the same loop
 * it collects the demand priority fields of the whole batch into one map. After that loop it
 * requires those priority fields, and then the matching dimension fields, to be mapped in each
 * scheme's model field mappings. checkFieldMapping performs all of these mapping checks, and a
 * shared noticedFields set stops one field key from being reported twice by the demand
 * organization and priority checks.
 */
package kd.scmc.sbs.validator.balanceinv;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sbs.formplugin.balanceinv.helper.BalanceInvSchemeHelper;

/**
 * 平衡利库方案，保存校验器
 */
public class BalanceInvSchemeSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        Set<Long> balanceInvOrgs = new HashSet<>(dataEntities.length);
        // Priority fields from every entity go into this one map, so each entity's demand model
        // must map the union of the batch's priority fields, not only its own.
        Map<String, String> signToNameMapping = new HashMap<>(dataEntities.length);
        // Shared by checkDemandOrgMapping and checkPriorityFieldRef, so a field key reported once
        // is not reported again for any later entity or mapping in this batch.
        Set<String> noticedFields = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            checkDemAndSupEntry(dataEntity, balanceInvOrgs);
            checkMustInput(dataEntity);
            // This runs before the priority check. If the demand organization key is also a
            // priority field, its missing mapping is reported only with the demand organization
            // message.
            checkDemandOrgMapping(dataEntity, noticedFields);
            // 获取优先级的字段映射
            getFieldMapping(dataEntity, signToNameMapping);
        }

        // 需求优先级排序的字段在供需模型字段映射中为必须映射的字段
        checkPriorityFieldRef(signToNameMapping, noticedFields);
        // 供需匹配维度中的字段在供需模型字段映射中为必须映射的字段
        checkMappingDimenFieldRef();
    }

    /**
     * 供需匹配维度中的字段，在需求模型、供应模型的字段映射中为必须映射的字段
     */
    private void checkMappingDimenFieldRef() {
        // Both maps are filled from every entity before any entity is checked, so each scheme's
        // models must cover the dimension fields of all schemes in the batch.
        Map<String, String> demandSignToNameMapping = new HashMap<>(dataEntities.length); // 需求字段
        Map<String, String> supplySignToNameMapping = new HashMap<>(dataEntities.length); // 供应字段

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();

            DynamicObject mappingDimen = entity.getDynamicObject("mappingdimen");
            DynamicObject targetObj = mappingDimen.getDynamicObject("targetobj");
            DynamicObject sourceObj = mappingDimen.getDynamicObject("sourcebill");

            DynamicObjectCollection colsMap = mappingDimen.getDynamicObjectCollection("colsmap");
            for (DynamicObject mapping : colsMap) {
                // A side of the dimension (target or source) whose object is the demand bill adds
                // its column key and column number to the demand map. A side that is the supply
                // bill adds to the supply map, and any other side adds nothing.
                if (targetObj.getString("number").equals("balanceinv_demandbill")) {
                    demandSignToNameMapping.put(mapping.getString("targetobjcol"), mapping.getString("targetobjcolno"));
                } else if (targetObj.getString("number").equals("balanceinv_supplybill")) {
                    supplySignToNameMapping.put(mapping.getString("targetobjcol"), mapping.getString("targetobjcolno"));
                }
                if (sourceObj.getString("number").equals("balanceinv_demandbill")) {
                    demandSignToNameMapping.put(mapping.getString("sourcebillcol"), mapping.getString("sourcebillcolno"));
                } else if (sourceObj.getString("number").equals("balanceinv_supplybill")) {
                    supplySignToNameMapping.put(mapping.getString("sourcebillcol"), mapping.getString("sourcebillcolno"));
                }
            }
        }

        // Each model check gets a fresh noticed set, so within one call a missing field is
        // reported once across that model's data source rows, apart from the batch-wide set used
        // above.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();

            DynamicObject mappingDimen = entity.getDynamicObject("mappingdimen");
            DynamicObject targetObj = mappingDimen.getDynamicObject("targetobj");
            DynamicObject sourceObj = mappingDimen.getDynamicObject("sourcebill");

            // The demand message names the target entity when the dimension's target is the demand
            // bill, and the source bill otherwise. The supply message names the source bill when
            // the source is the supply bill. Every template puts the field first and the mapping
            // number second, which matches nameFirst true.
            String demandTip = targetObj.getString("number").equals("balanceinv_demandbill")
                    ? ResManager.loadKDString("供需匹配维度中，目标业务实体的字段“%1$s”在编码为“%2$s”的供需模型字段映射中为必须映射的字段。",
                    "BalanceInvSchemeSaveValidator_13", "scmc-sbs-form",
                    new Object[]{}) : ResManager.loadKDString("供需匹配维度中，来源单据的字段“%1$s”在编码为“%2$s”的供需模型字段映射中为必须映射的字段。",
                    "BalanceInvSchemeSaveValidator_14", "scmc-sbs-form", new Object[]{});
            String supplyTip = sourceObj.getString("number").equals("balanceinv_supplybill")
                    ? ResManager.loadKDString("供需匹配维度中，来源单据的字段“%1$s”在编码为“%2$s”的供需模型字段映射中为必须映射的字段。",
                    "BalanceInvSchemeSaveValidator_15", "scmc-sbs-form", new Object[]{}) : ResManager.loadKDString("供需匹配维度中，目标业务实体的字段“%1$s”在编码为“%2$s”的供需模型字段映射中为必须映射的字段。",
                    "BalanceInvSchemeSaveValidator_13", "scmc-sbs-form", new Object[]{});
            // 检查需求模型的字段映射
            checkFieldMapping(dataEntity, demandSignToNameMapping, new HashSet<>(1), "demandmodel", demandTip, true);
            // 检查供应模型的字段映射
            checkFieldMapping(dataEntity, supplySignToNameMapping, new HashSet<>(1), "supplymodel", supplyTip, true);
        }
    }

    /**
     * 需求优先级排序的字段在供需模型字段映射中为必须映射的字段
     *
     * @param signToNameMapping 优先级排序的字段
     * @param noticedFields 防重复提示
     */
    private void checkPriorityFieldRef(Map<String, String> signToNameMapping, Set<String> noticedFields) {
        String tipMsg = ResManager.loadKDString("需求优先级排序的字段“%1$s”，在供需模型字段映射“%2$s”中为必须映射的字段。",
                "BalanceInvSchemeSaveValidator_12", "scmc-sbs-form",
                new Object[]{});

        // Every entity's demand model is checked against the batch-wide priority map. Because
        // noticedFields is shared, a field already reported for one entity is skipped for the
        // rest.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            checkFieldMapping(dataEntity, signToNameMapping, noticedFields, "demandmodel", tipMsg, true);
        }
    }

    /**
     * 检查字段映射
     *
     * @param dataEntity        数据实体
     * @param signToNameMapping 字段映射
     * @param noticedFields     用于防重复提示
     * @param modelFieldKey     供需模型字段标识
     */
    private void checkFieldMapping(ExtendedDataEntity dataEntity,
                                   Map<String, String> signToNameMapping,
                                   Set<String> noticedFields,
                                   String modelFieldKey, String tipMsg, boolean nameFirst) {
        // nameFirst sets the argument order for tipMsg: true formats (field name, mapping number)
        // and false formats (mapping number, field name). Callers must pass a template whose %1$s
        // and %2$s follow that order.
        DynamicObject entity = dataEntity.getDataEntity();

        // 供需模型
        DynamicObject model = entity.getDynamicObject(modelFieldKey);

        DynamicObjectCollection dataSrcCfg = model.getDynamicObjectCollection("entryentityds");
        // 未配置数据源
        if (dataSrcCfg.isEmpty()) {
            // With no data source rows there is no mapping to inspect, so one error names the
            // model number and the method returns without checking any field.
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("编码为“%s”的供需模型字段映射，“数据源配置”为必录。",
                    "BalanceInvSchemeSaveValidator_7", "scmc-sbs-form",
                    new Object[]{}), model.getString("number")));
            return;
        }

        for (int i = 0; i < dataSrcCfg.size(); i++) {
            DynamicObject dsEntry = dataSrcCfg.get(i);
            // 没有字段映射编码，提示未配置
            if (dsEntry.get("billfieldmap") == null) {
                // Row numbers are shown 1-based (i + 1). A row without a mapping is reported and
                // skipped, and the remaining rows are still checked.
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("编码为“%1$s”的供需模型字段映射，“数据源配置”第%2$s行“实体字段映射编码”为必录。",
                        "BalanceInvSchemeSaveValidator_8", "scmc-sbs-form",
                        new Object[]{}), model.getString("number"), i + 1));
                continue;
            }
            // Rows whose source bill number is invp_safestock_record skip the mapping reload and
            // every field check.
            DynamicObject srcBillDs = dsEntry.getDynamicObject("srcbillds");
            // 安全库存记录单不校验字段映射
           if(!"invp_safestock_record".equals(srcBillDs .getString("number"))){
            // 字段映射
            DynamicObject fieldMap = dsEntry.getDynamicObject("billfieldmap");
            // 重新加载字段映射
            fieldMap = BusinessDataServiceHelper.loadSingle(fieldMap.getPkValue(),
                    "sbs_billfieldmapping");
            // The mapping is reloaded by primary key from sbs_billfieldmapping, so colsmap is read
            // from the full stored mapping record.
            DynamicObjectCollection colsMap = fieldMap.getDynamicObjectCollection("colsmap");
            // 字段映射为空，全部提示
            if (colsMap.isEmpty()) {
                // An empty mapping maps nothing, so every required field is missing.
                // noticedFields.add returns true only for a key not yet present, so it both tests
                // and records the key.
                for (Map.Entry<String, String> fieldEntry : signToNameMapping.entrySet()) {
                    String fieldKey = fieldEntry.getKey();
                    if (noticedFields.add(fieldKey)) {
                        String fieldName = fieldEntry.getValue();
                        if (nameFirst) {
                            this.addErrorMessage(dataEntity, String.format(tipMsg, fieldName, fieldMap.getString("number")));
                        } else {
                            this.addErrorMessage(dataEntity, String.format(tipMsg, fieldMap.getString("number"), fieldName));
                        }
                    }
                }
            } else {
                // Coverage is judged only by the mapping's target column keys (targetobjcol).
                Set<String> signSet = new HashSet<>(colsMap.size());
                for (DynamicObject colMap : colsMap) {
                    signSet.add(colMap.getString("targetobjcol"));
                }
                // 循环要校验的字段，如果不在已映射的字段中，那就提示
                for (Map.Entry<String, String> fieldEntry : signToNameMapping.entrySet()) {
                    String fieldKey = fieldEntry.getKey();
                    String fieldName = fieldEntry.getValue();
                    // Example: with required keys {a, b}, mapped targets {a} and nothing noticed
                    // yet, only b is reported. It is then recorded so a later row or entity does
                    // not repeat it.
                    if (!signSet.contains(fieldKey) && !noticedFields.contains(fieldKey)) {
                        if (nameFirst) {
                            this.addErrorMessage(dataEntity, String.format(tipMsg, fieldName, fieldMap.getString("number")));
                        } else {
                            this.addErrorMessage(dataEntity, String.format(tipMsg, fieldMap.getString("number"), fieldName));
                        }
                        noticedFields.add(fieldKey);
                    }
                }

            }
          }
        }

    }

    /**
     * 获取优先级排序的字段的映射
     *
     * @param dataEntity        数据实体
     * @param signToNameMapping 用于接收的优先级排序的字段的名称，key 是字段唯一标识。value 是字段名称
     */
    private void getFieldMapping(ExtendedDataEntity dataEntity, Map<String, String> signToNameMapping) {
        DynamicObject entity = dataEntity.getDataEntity();

        // 需求优先级排序的单据要求
        DynamicObjectCollection priorityFieldMapping = entity.getDynamicObjectCollection("dempriorityentry");
        for (DynamicObject mapping : priorityFieldMapping) {
            String logo = mapping.getString("entrydemandlogo");
            String name = mapping.getString("entrydemandname");
            // Rows with an empty key or name are ignored. When several rows or entities share a
            // key, the name read last wins.
            if (!StringUtils.isEmpty(logo) && !StringUtils.isEmpty(name)) {
                signToNameMapping.put(logo, name);
            }
        }
    }

    /**
     * 检查需求模型的字段映射中，需求组织是否已映射
     *
     * @param dataEntity    数据实体
     * @param noticedFields 用于防重复提示的集合
     */
    private void checkDemandOrgMapping(ExtendedDataEntity dataEntity, Set<String> noticedFields) {
        // The demand organization key is the only required field here, checked per entity against
        // its demand model. nameFirst is false because this template puts the mapping number
        // first.
        Map<String, String> signToNameMapping = new HashMap<>(dataEntities.length);
        signToNameMapping.put("entryentity.demandorg", ResManager.loadKDString("需求组织", "BalanceInvSchemeSaveValidator_10",
                "scmc-sbs-form", new Object[]{}));

        String tipMsg = ResManager.loadKDString("需求参数的需求模型引用的供需模型字段映射”%1$s“，目标业务实体的“%2$s”为必须映射的字段。",
                "BalanceInvSchemeSaveValidator_11", "scmc-sbs-form", new Object[]{});

        checkFieldMapping(dataEntity, signToNameMapping, noticedFields, "demandmodel", tipMsg, false);
    }

    /**
     * 检查投放参数中，自动投放打勾的行，其目标单据和botp规则是否为空的。
     *
     * @param dataEntity 数据实体
     */
    private void checkMustInput(ExtendedDataEntity dataEntity) {
        DynamicObject entity = dataEntity.getDataEntity();
        DynamicObjectCollection autoPutEntries = entity.getDynamicObjectCollection("autoputparamentry");
        for (int i = 0; i < autoPutEntries.size(); i++) {
            DynamicObject entry = autoPutEntries.get(i);
            // Only rows with auto put ticked are checked. Other rows may leave the target bill and
            // BOTP rule empty.
            if (entry.getBoolean("autoput")) {
                Object targetBill = entry.get("targetputbill");
                Object botp = entry.get("autoputbotp");
                if (targetBill == null || botp == null) {
                    StringBuilder errorMsg = new StringBuilder();
                    if (targetBill == null) {
                        errorMsg.append(ResManager.loadKDString("“目标单据”", "BalanceInvSchemeSaveValidator_3",
                                "scmc-sbs-form", new Object[]{}));
                    }
                    if (botp == null) {
                        // The separator is added only after a target bill part already present, so
                        // one missing field gives a single item and two give both, joined.
                        if (errorMsg.length() > 0) {
                            errorMsg.append(ResManager.loadKDString("、", "BalanceInvSchemeSaveValidator_6",
                                    "scmc-sbs-form", new Object[]{}));
                        }
                        errorMsg.append(ResManager.loadKDString("“BOTP规则”", "BalanceInvSchemeSaveValidator_4",
                                "scmc-sbs-form", new Object[]{}));
                    }
                    // The 1-based row number and the assembled field list are passed as the values
                    // for {0} and {1}. For example, index 1 missing both fields is reported as row
                    // 2 with both names.
                    String tip = ResManager.loadKDString("投放参数第{0}行，自动投放为是时，{1}为必填。",
                            "BalanceInvSchemeSaveValidator_2", "scmc-sbs-form",
                            new Object[]{i + 1, errorMsg.toString()});
                    this.addErrorMessage(dataEntity, tip);
                }
            }
        }
    }

    /**
     * 检查需求参数、供应参数必须有一行的“参与平衡利库计算”应勾选“是”
     *
     * @param dataEntity 数据实体
     */
    private void checkDemAndSupEntry(ExtendedDataEntity dataEntity, Set<Long> balanceInvOrgs) {
        DynamicObject entity = dataEntity.getDataEntity();
        // 利库组织
        DynamicObject balanceInvOrg = entity.getDynamicObject("balanceinvorg");
        // A scheme without an organization skips both source checks, so it gets no demand or
        // supply participation error.
        if(balanceInvOrg == null){
            return;
        }
        balanceInvOrgs.add(balanceInvOrg.getLong("id"));

        // 检查需求参数，需求数据来源是否有参与平衡利库计算
        if (!checkData(dataEntity, "demandsrcentry", "deminbalanceinv")) {
            // checkData returns false both for an empty entry and for one with no ticked row, and
            // either case gives this message. Row-level errors from checkData are added
            // independently.
            this.addErrorMessage(dataEntity, ResManager.loadKDString("需求参数的需求数据来源，必须有一行的 “参与平衡利库运算”为是。",
                    "BalanceInvSchemeSaveValidator_1", "scmc-sbs-form",
                    new Object[]{}));
        }

        // 检查供应参数，供应数据来源是否有参与平衡利库计算
        if (!checkData(dataEntity, "supplysrcentry", "supplyinbalanceinv")) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("供应参数的供应数据来源，必须有一行的 “参与平衡利库运算”为是。",
                    "BalanceInvSchemeSaveValidator_16", "scmc-sbs-form",
                    new Object[]{}));
        }
    }

    /**
     * 检查数据源是否有参与平衡利库计算的行
     *
     * @param dataEntity 单据数据
     * @param entityKey  单据体标识
     * @param inCalKey   是否参与平衡利库计算的字段标识
     * @return true 有，false 没有
     */
    private boolean checkData(ExtendedDataEntity dataEntity, String entityKey, String inCalKey) {
        DynamicObject bill = dataEntity.getDataEntity();
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(entityKey);
        // 没有一行
        if (entries.isEmpty()) {
            // An empty entry counts as having no participating row.
            return false;
        }
        boolean hasEnableEntry = false;
        // Both reserve settings are read once per call and apply only to supply rows.
        boolean needReserve = BalanceInvSchemeHelper.getNeedReserve();// 平衡利库是否启用预留
        boolean isSumReserve = BalanceInvSchemeHelper.isSumReserve();// 平衡利库启用预留时是否启用总量预留
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            // 有一行为是
            if (entry.getBoolean(inCalKey)) {
                // The flag is set on the first ticked row, but the loop continues so every ticked
                // row is still validated.
                hasEnableEntry = true;
                // 需求数据来源需维护BOTP规则
                if ("demandsrcentry".equals(entityKey)) {
                    // Ticked demand rows must carry a BOTP rule; unticked rows are not checked.
                    Object botp = entry.get("demoutputbotp");
                    // BOTP没维护，提示
                    if (botp == null) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("需求参数的需求数据来源第%s行，“BOTP规则”为必填。",
                                "BalanceInvSchemeSaveValidator_0", "scmc-sbs-form", new Object[]{}), i + 1));
                    }
                } else {
                    // Without reservation, supply rows face no source restriction. With it, total
                    // reservation forbids the real-time balance source, and its absence forbids
                    // the total reservation aggregate source.
                    if (needReserve) {
                        DynamicObject supplyEntity = entry.getDynamicObject("supplysrc");
                        if (supplyEntity != null) {
                            String supplyEntityNum = supplyEntity.getString("number");
                            DynamicObject supplyModel = bill.getDynamicObject("supplymodel");
                            // Example: needReserve true, isSumReserve false, source
                            // msmod_reserveaggre. The first branch fails, the second matches, and
                            // the message names the scheme's supply model number.
                            if (isSumReserve && StringUtils.equals(supplyEntityNum,
                                    "im_inv_realbalance")) {
                                this.addErrorMessage(dataEntity,
                                        ResManager.loadKDString("启用总量预留，供应模型“{0}”的供应来源实体“即时库存余额表”不能开启参与平衡利库运算，请关闭。",
                                                "SBS-E-601212", "scmc-sbs-form", new Object[]{supplyModel.getString("number")}));
                            } else if (!isSumReserve && StringUtils.equals(supplyEntityNum,
                                    "msmod_reserveaggre")) {
                                this.addErrorMessage(dataEntity,
                                        ResManager.loadKDString("不启用总量预留，供应模型“{0}”的供应来源实体“总量预留余额表”不能开启参与平衡利库运算，请关闭。",
                                                "SBS-E-440877", "scmc-sbs-form", new Object[]{supplyModel.getString("number")}));
                            }
                        }
                    }
                }
            }
        }
        // Row errors do not depend on this result: an entry can have a participating row and still
        // fail its BOTP or source checks.
        return hasEnableEntry;
    }
}
