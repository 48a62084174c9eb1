package kd.scmc.sbs.opplugin.sn;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 序列号补录单保存校验类
 * <p>
 * Checks the entry rows still to be handled (ishandle false) before SnPlementSaveOp hands them to
 * the serial number service: at most SNSET_LIMIT rows per save, and no more serial numbers than
 * the balance row's base quantity (those it already has, snqty, plus the new rows). The checks
 * against the serial number master files run in SnPlementSaveOp.
 */
public class SnPlementSaveValidator extends AbstractValidator {

    /** 补录单处理最大单据体行数，超过1000需要提示分次处理 */
    private static int SNSET_LIMIT = 1000;

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject snSupplement = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryentity = snSupplement.getDynamicObjectCollection("entryentity");
            // 未处理的分录行数
            int unhandled = 0;
            for (DynamicObject entry : entryentity) {
                if (!entry.getBoolean("ishandle")) {
                    unhandled++;
                }
            }
            if (unhandled > SNSET_LIMIT) {
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                    "序列号单次处理的数量不能超过%d,请分批处理。", "SerialNumberSupOperator_14", "scmc-sbs-form"),
                    SNSET_LIMIT));
            }
            // 序列号数量 = 已有序列号数量 + 本次补录数量，不能超过基本数量
            BigDecimal baseqty = snSupplement.getBigDecimal("baseqty");
            BigDecimal snqty = snSupplement.getBigDecimal("snqty");
            long qty = baseqty == null ? 0L : baseqty.abs().longValue();
            long snCount = (snqty == null ? 0L : snqty.longValue()) + unhandled;
            if (unhandled > 0 && snCount > qty) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                    "序列号数量“{0}”应小于或等于物料数量“{1}”。", "SBS-W-027536", "scmc-sbs-form", snCount, qty));
            }
        }
    }
}
