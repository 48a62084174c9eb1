/*
 * Supplies initial bill field keys: the template keys, with both link entry keys returned as null.
 */
package kd.scmc.sbs.business.sn.billFiledMapper.impl;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ImInitBillFieldMapper extends ImInvTplBillFieldMapper{

    @Override
    public String getBillEntryLkKey() {
        return null;
    }

    @Override
    public String getBillEntryLkSourceIDKey() {
        return null;
    }
}
