/*
 * Validates a serial number bill configuration on save. For each entity four independent checks
 * run in turn: the header (config count per source bill and entry, flag conflicts, material
 * field), then operation mapping rows, main file field mapping rows and serial input mapping rows.
 * Each check adds its own error messages and none stops the others, so one save can report many
 * problems.
 */
package kd.scmc.sbs.opplugin.sn;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class SNBillConfigSaveValidator extends AbstractValidator {

    /**
     * Cap on configurations with the same source bill and source entry; only new configurations
     * are counted against it.
     */
    private static int MAX_CFG_LIMITS = 10;

    @Override
    public void validate() {
        // Each entity goes through all four checks, in this order, even after an earlier one has
        // failed.
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            validMainEntity(extendedDataEntity);
            validOperateentry(extendedDataEntity);
            validSnmainfentry(extendedDataEntity);
            validInputSnEntry(extendedDataEntity);
        }
    }

    /**
     * 校验录入序列号映射信息子单据体
     * 
     * @param extendedDataEntity
     */
    private void validInputSnEntry(ExtendedDataEntity extendedDataEntity) {
        DynamicObject snBillConfig = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entries = snBillConfig.getDynamicObjectCollection("inputsnentity");
        for (DynamicObject entry : entries) {
            Integer seq = entry.getInt("seq");
            String billRelationCol = entry.getString("billsnrelationcol");
            // A row with no bill relation column gets only this error; the later checks on that
            // row are skipped.
            if (StringUtils.isEmpty(billRelationCol)) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("录入序列号映射配置第{0}行为空，请录入内容。", "SNBillConfigSaveValidator_7",
                                "scmc-sbs-form", seq));
                continue;
            } else {
                String moveTrackCol = entry.getString("snmovetrackrelcol");
                // Likewise, a missing track column ends the checks for this row, so its main file
                // settings are not checked.
                if (StringUtils.isEmpty(moveTrackCol)) {
                    this.addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("录入序列号映射配置第{0}行未配置序列号轨迹关联表字段。",
                                    "SNBillConfigSaveValidator_8", "scmc-sbs-form", seq));
                    continue;
                }
            }
            // Only rows with update to main file set need both the main file column and the update
            // way; both errors can appear for one row.
            if (entry.getBoolean("updatemainfile")) {
                String mainFileCol = entry.getString("snmainfilecol");
                String updateWayCol = entry.getString("updateway");
                if (StringUtils.isEmpty(mainFileCol)) {
                    this.addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("录入序列号映射配置第{0}行启用了“更新到主档”，字段“序列号主档”必录。",
                                    "SNBillConfigSaveValidator_9", "scmc-sbs-form", seq));
                }
                if (StringUtils.isEmpty(updateWayCol)) {
                    this.addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("录入序列号映射配置第{0}行启用了“更新到主档”，字段“赋值方式”必录。",
                                    "SBS-W-300188", "scmc-sbs-form", seq));
                }
            }
        }
    }

    private void validMainEntity(ExtendedDataEntity extendedDataEntity) {
        DynamicObject snbillConfig = extendedDataEntity.getDataEntity();
        // An id of 0 marks a configuration not yet saved, so editing an existing one never hits
        // the count limit.
        Long id = snbillConfig.getLong("id");
        String billtype = snbillConfig.getDynamicObject("srcbillobj").getString("number");
        String billentry = snbillConfig.getString("srcbillentry");
        if (id.equals(0L)) {
            int cfgnums = QueryServiceHelper
                    .queryPrimaryKeys("sbs_snbillconfig",
                            new QFilter("srcbillobj", "=", billtype).and("srcbillentry", "=", billentry)
                                    .toArray(),
                            null, -1)
                    .size();
            // Counts saved configurations with the same bill and entry: with 10 already saved the
            // new one fails (10 >= 10), with 9 it passes.
            if (cfgnums >= MAX_CFG_LIMITS)
                this.addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("相同来源单据+来源单据体配置规则个数不能超过%d个。",
                                "SNBillConfigSaveValidator_0", "scmc-sbs-form"), MAX_CFG_LIMITS));
        }

        boolean snreqbill = snbillConfig.getBoolean("snreqbill");
        boolean allowsplit = snbillConfig.getBoolean("allowsplit");
        // Both flags set is rejected; either one alone passes.
        if (snreqbill && allowsplit) {
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("不能同时勾选“仅占用序列号”和“支持分批更新”。", "SNBillConfigSaveValidator_1",
                            "scmc-sbs-form"));
        }
        String materialCol = snbillConfig.getString("materialcol");
        String materialMasterCol = snbillConfig.getString("materialmastercol");
        // At least one of the two material field keys must be given; both may be set.
        if (StringUtils.isEmpty(materialCol) && StringUtils.isEmpty(materialMasterCol)) {
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("请填写“物料库存信息字段标识“或 ”物料字段标识”。", "SNBillConfigSaveValidator_5",
                            "scmc-sbs-form"));
        }
        if (StringUtils.isNotEmpty(materialCol)) {
            // The source bill's metadata supplies its fields, keyed by field key, to check the
            // material column against.
            MainEntityType billTypeInfo = EntityMetadataCache.getDataEntityType(billtype);
            Map<String, IDataEntityProperty> fields = billTypeInfo.getAllFields();
            // Drops everything up to the entry key plus one more character: with entry key
            // "billentry" and material column "billentry.material", realCol is "material".
            String realCol = materialCol.substring(materialCol.indexOf(billentry) + billentry.length() + 1);
            if (fields.containsKey(realCol)) {
                IDataEntityProperty materielProp = fields.get(realCol);
                // The chosen field must be a material field based on bd_materialinventoryinfo. Keys
                // not found among the bill's fields are not checked here.
                if (materielProp != null && !(materielProp instanceof MaterielProp
                        && "bd_materialinventoryinfo".equals(((MaterielProp) materielProp).getBaseEntityId()))) {
                    this.addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("“物料库存信息字段标识”不是物料库存信息，请重新选择。", "SNBillConfigSaveValidator_6",
                                    "scmc-sbs-form"));
                }
            }
        }
    }

    private void validOperateentry(ExtendedDataEntity extendedDataEntity) {
        DynamicObject snbillConfig = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entries = snbillConfig.getDynamicObjectCollection("operateentry");
        for (DynamicObject entry : entries) {
            Integer seq = entry.getInt("seq");
            String snServices = entry.getString("snservices");
            // No service chosen (null or empty) is reported here. Any other value goes on to the
            // combination check.
            if (StringUtils.isEmpty(snServices)) {
                this.addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("请填写操作映射第%s行的“序列号服务”。", "SNBillConfigSaveValidator_2",
                                "scmc-sbs-form"), seq));
            } else {
                // The stored value is comma-wrapped; the outer characters are stripped before
                // splitting, so ",1,3," gives [1, 3] and ",2," gives [2].
                List<String> snServicesList = Arrays.asList(snServices.substring(1, (snServices.length() - 1)).split(","));
                if (snServicesList.size() >= 2) {
                    // With two or more services only this pair is accepted, in either order;
                    // ",1,2," or ",1,3,4," fails, while a single service always passes.
                    if (!",1,3,".equals(snServices) && !",3,1,".equals(snServices)) {
                        this.addErrorMessage(extendedDataEntity,
                                String.format(ResManager.loadKDString("操作映射行%d选择多个序列号服务时只允许“占用”和“处理”的组合。",
                                        "SNBillConfigSaveValidator_3", "scmc-sbs-form"), seq));
                    }
                }
            }
        }
    }

    private void validSnmainfentry(ExtendedDataEntity extendedDataEntity) {
        DynamicObject snbillConfig = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entries = snbillConfig.getDynamicObjectCollection("snmainfentry");
        boolean hasOrgMapping = false;
        // Scans every row; one row mapped to invorg is enough, and an empty mapping table fails.
        for (DynamicObject entry : entries) {
            String snmainfcol = entry.getString("snmainfcol");
            if ("invorg".equals(snmainfcol)) {
                hasOrgMapping = true;
            }
        }
        if (!hasOrgMapping) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("序列号主档字段映射未配置创建组织字段映射。",
                    "SNBillConfigSaveValidator_4", "scmc-sbs-form"));
        }
    }
}
