/*
 * Holds one shared field key, the "number" property name, as an SDK-deprecated constant.
 */
package kd.scmc.sbs.common.consts;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CommonFieldConst{
    /**
     * 编码
     */
    @SuppressWarnings("unused")
    public static final String NUMBER="number";
    
}
