/*
 * Supplies field keys for the afterentity entry of assembly, disassembly and adjustment bills.
 * Each entry field key gets a 1 suffix, such as material1 and warehouse1, while the header keys
 * stay inherited.
 */
package kd.scmc.sbs.business.sn.billFiledMapper.impl;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ImAdjustSubBillEntryFieldMapper extends ImInvTplBillFieldMapper {

    @Override
    public String getMaterialKey() {
        return "material1";
    }

    @Override
    public String getBaseQtyKey() {
        return "baseqty1";
    }

    @Override
    public String getUniKeyt() {
        return "unit1";
    }

    @Override
    public String getAuxptyKey() {
        return "auxpty1";
    }

    @Override
    public String getLotNumberKey() {
        return "lotnumber1";
    }

    @Override
    public String getWarehouseKey() {
        return "warehouse1";
    }

    @Override
    public String getLocationKey() {
        return "location1";
    }

    @Override
    public String getBillEntryKey() {
        return "afterentity";
    }

    /**
     * With no link keys, toMap puts null under BillEntryLkKey and BillEntryLkSourceIDKey, beside
     * BillEntry as afterentity.
     */
    @Override
    public String getBillEntryLkKey() {
        return null;
    }

    @Override
    public String getBillEntryLkSourceIDKey() {
        return null;
    }
}
