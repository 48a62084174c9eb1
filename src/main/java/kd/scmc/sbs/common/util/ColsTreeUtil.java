/*
 * Parses the value returned when the tree-style column selection page closes. The JSON text
 * becomes a fastjson array, and any failure becomes a business exception whose localized message
 * carries the parser error and the raw data.
 */
package kd.scmc.sbs.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.sdk.annotation.SdkDeprecated;

/**
 * <h1>序列号对象选择页面（树形选择页面）</h1>
 */
public class ColsTreeUtil{

    /**
     * <h6>返回的内容解析</h6>
     * 
     * @param ClosedCallBackEvent
     * @return JSONArray
     */
    @SdkDeprecated
    public static JSONArray parseReturnData(ClosedCallBackEvent evt) {
        Object data = evt.getReturnData();
        try {
            // The return data must be a String holding a JSON array. A non-String value fails the
            // cast inside the try and is reported through the same catch.
            return JSON.parseArray((String) data);
        } catch (Exception e) {
            // The format fills %1$s with the exception message and %2$s with the raw return data.
            throw new KDBizException(
                    String.format(getMsgReturnDataFail(), e.getMessage(), data));
        }
    }

    private static String getMsgReturnDataFail() {
        return ResManager.loadKDString("返回的数据解析失败：%1$s。参数：%2$s。", "ColsTreeUtil_0",
                "scmc-sbs-form");
    }
    


}
