/*
 * Supplies transfer apply and transfer in bill field keys: the template keys, except that the link
 * entry keys are invbillentry_lk and invbillentry_lk_sid.
 */
package kd.scmc.sbs.business.sn.billFiledMapper.impl;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 调拨申请单，调拨入库单
 * kd.scmc.sbs.business.sn.billFiledMapper.impl
 */
@SdkDeprecated
public class ImTransInBillFieldMapper extends ImInvTplBillFieldMapper{

    @Override
    public String getBillEntryLkKey() {
        return "invbillentry_lk";
    }

    @Override
    public String getBillEntryLkSourceIDKey() {
        return "invbillentry_lk_sid";
    }
}
