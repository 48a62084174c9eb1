/*
 * Rejects a save batch in which more than one scheme has the same balance inventory organization.
 * validate groups the batch's entities by organization id, then flags every entity in any group
 * larger than one. Only entities in the current batch are compared.
 */
package kd.scmc.sbs.validator.balanceinv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 平衡利库方案，默认方案数量校验器
 */
public class BalanceInvSchemeDefaultValidator extends AbstractValidator {
    @Override
    public void validate() {
        Map<Long, List<ExtendedDataEntity>> map = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject scheme = dataEntity.getDataEntity();
            Long invOrg = scheme.getDynamicObject("balanceinvorg").getLong("id");
            map.computeIfAbsent(invOrg, k -> new ArrayList<>()).add(dataEntity);
        }
        for (Map.Entry<Long, List<ExtendedDataEntity>> entry : map.entrySet()) {
            List<ExtendedDataEntity> dataEntityList = entry.getValue();
            // A group of one passes. With three entities where two carry organization id 100, both
            // of those two get the message and the third passes.
            if (dataEntityList.size() > 1) {
                for (ExtendedDataEntity dataEntity : dataEntityList) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("一个利库组织只能选择一条数据设为默认方案。", "SBS-N-013642", "scmc-sbs-form", new Object[]{}));
                }
            }
        }
    }
}
