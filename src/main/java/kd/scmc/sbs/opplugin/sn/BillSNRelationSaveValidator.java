/*
 * Checks each bill-to-serial-number relation on save: the number of serial rows must not exceed
 * qty, and no serial number may repeat. All problems for one relation are joined into a single
 * error message.
 */
package kd.scmc.sbs.opplugin.sn;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.sbs.lang.SNLang;

/**
 * 单据与序列号生成关联关系校验类
 */
public class BillSNRelationSaveValidator extends AbstractValidator {

    @Override
    public void validate() {

        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            Set<String> snnumbers = new HashSet<>();
            StringBuilder stringBuilder = new StringBuilder();
            DynamicObject billSnRelation = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryentity = billSnRelation.getDynamicObjectCollection("entryentity");
            int size = entryentity.size();
            int qty = billSnRelation.getInt("qty");
            // 序列号数量大于物料数量
            if (size != 0 && size > qty) {
                stringBuilder.append(ResManager.loadKDString("序列号数量“{0}”应小于或等于物料数量“{1}”。",
                        "SBS-W-027536", "scmc-sbs-form", size, qty)).append("\n");
            }
            // 序列号明细中判断重复序列号
            for (DynamicObject entry : entryentity) {
                String snnumber = entry.getString("snnumber");
                // The first occurrence is kept; each later one is reported with its own seq, so A,
                // B, A reports row 3 only.
                if (snnumbers.contains(snnumber)) {
                    stringBuilder.append(SNLang.theSNLineIsRepeat(entry.getInt("seq"), snnumber)).append("\n");
                } else {
                    snnumbers.add(snnumber);
                }
            }
            String errorMessage = stringBuilder.toString();
            // Each message ends in a newline, so the builder is empty only when no check failed.
            if (errorMessage != null && !"".equals(errorMessage.trim())) {
                this.addErrorMessage(extendedDataEntity, errorMessage);
            }
        }
    }
}
