/*
 * Supplies field keys for assembly, disassembly and adjustment bills: the template keys, plus a
 * sub entry mapper and null link keys.
 */
package kd.scmc.sbs.business.sn.billFiledMapper.impl;

import kd.scmc.sbs.business.sn.billFiledMapper.BillFieldMapper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 组装、拆卸、调整单据
 *
 * kd.scmc.sbs.business.sn.billFiledMapper.impl
 */
@SdkDeprecated
public class ImAdjustBillFieldMapper extends ImInvTplBillFieldMapper{

    /**
     * When this is true, getSubEntryBillFiledMapper returns a non-null mapper.
     */
    @Override
    public boolean hasSubEntry() {
        return true;
    }

    @Override
    public BillFieldMapper getSubEntryBillFiledMapper() {
        return new ImAdjustSubBillEntryFieldMapper();
    }

    @Override
    public String getBillEntryLkKey() {
        return null;
    }

    @Override
    public String getBillEntryLkSourceIDKey() {
        return null;
    }
}
