/*
 * Supplies location transfer bill field keys: the template keys, except the two link entry keys,
 * which return null.
 */
package kd.scmc.sbs.business.sn.billFiledMapper.impl;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ImLocationTransferBillFieldMapper extends ImInvTplBillFieldMapper{
    @Override
    public String getBillEntryLkKey() {
        return null;
    }

    @Override
    public String getBillEntryLkSourceIDKey() {
        return null;
    }
}
