/*
 * Collects the control keys and page-parameter names for a modal multi-line text dialog: its OK
 * and cancel buttons, its text control, and the parameters the parent page passes in and reads
 * back as content when the dialog closes.
 */
package kd.scmc.sbs.common.consts;

/**
 * <h1>多行文本窗体Const</h1>
 */
public class SbsMultiTextDialogConst{

    /**确定按钮标识*/
    public static final String KEY_BTNOK="btnok";
    /**取消按钮标识*/
    public static final String KEY_BTNCANCEL="btncancel";

    /**父页面参数*/
    public static final String OPERATETYPE="operateType";// 操作
    /**父页面参数*/
    public static final String PARAMS="params";
    /**父页面参数（关闭时输入值）*/
    public static final String CONTENT="content";
    
    public static final String MAXLENGTH="maxlength";// 窗口值的最大长度
    
    public static final String ITEM="item";// 标签名称

    /**多行文本控件*/
    public static final String IM_MULTITEXT="im_multitext";// 多行文本控件

    
    
}
