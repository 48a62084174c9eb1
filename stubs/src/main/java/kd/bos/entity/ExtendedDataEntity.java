package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the platform's data entity wrapper handed to validators. */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public String getBillNo() {
        String billNo = dataEntity.getDataEntityType() instanceof MainEntityType
                ? ((MainEntityType) dataEntity.getDataEntityType()).getBillNo() : null;
        return billNo == null ? String.valueOf(dataEntity.getPkValue()) : dataEntity.getString(billNo);
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
