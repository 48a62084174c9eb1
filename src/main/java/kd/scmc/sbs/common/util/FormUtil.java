/*
 * Helpers for form plugins. They read a required base-data value from the model and throw a
 * localized prompt when it is empty. They prepare a modal show parameter for the column-tree
 * selection page with a close callback. They also register a plugin as the before-F7-select
 * listener on named base-data controls.
 */
package kd.scmc.sbs.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scmc.sbs.business.common.colsAssist.SelectParams;
import kd.sdk.annotation.SdkDeprecated;

/**
 * <h1>表单相关的工具</h1>
 */
public class FormUtil{
    
    /**
     * <h6>获取主表某个基础资料字段的值，如果没有选择抛出提示</h6>
     * 
     * @param IDataModel, colName
     * @return DynamicObject
     */
    @SdkDeprecated
    public static DynamicObject getAndCheckF7Value(IDataModel model,String colName){
            DynamicObject value=model.getDataEntity().getDynamicObject(colName);
        if(value==null){
            MainEntityType type=model.getDataEntityType();
            DynamicProperty pro=type.getProperty(colName);
            // A null value produces one of two messages. If the entity type has no such property,
            // the message says the raw key does not exist. Otherwise it asks the user to choose
            // the property, using its display name.
            String msg=(pro==null)?String.format(getMsgFormNoField(),colName):
                String.format(getMsgFormChoose(),pro.getDisplayName());
            throw new KDBizException(msg);
        }
        return value;
    }

    private static String getMsgFormNoField(){
        return ResManager.loadKDString("字段“%1$s”不存在。","FormUtil_0","scmc-sbs-form");
    }
    
    private static String getMsgFormChoose(){
        return ResManager.loadKDString("请先选择“%1$s”。","FormUtil_1","scmc-sbs-form");
    }

    @SdkDeprecated
    public static FormShowParameter readyColsTreePage(SelectParams params,CloseCallBack callBack){
        FormShowParameter showParameter=new FormShowParameter();
        showParameter.setFormId("sbs_colstree_select");
        // Every entry of params.toMap() is copied into the custom parameters. The callback is
        // attached so the caller receives the page's result when it closes.
        showParameter.getCustomParams().putAll(params.toMap());
        showParameter.setCloseCallBack(callBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }
    
    //=============基础资料F7监听==============//
    private static String getMsgAbstractFormException(){
        // %s is filled with the plugin's simple class name.
        return ResManager.loadKDString(
            "%s插件不是kd.bos.form.plugin.AbstractFormPlugin子类，不能使用FormUtils.addF7Listener。"
            ,"FormUtil_2","scmc-sbs-form");
    }
    
    /**
     * <h6>增加F7事件监听</h6>
     * 
     * @param BeforeF7SelectListener
     * @param F7Name 字段 魔术字符最终还是来自于页面设计
     */
    public static void addF7Listener(BeforeF7SelectListener form,String... f7Name){
        BasedataEdit f7=null;
        // getControl belongs to AbstractFormPlugin, so any other listener type is rejected with an
        // exception.
        if(form instanceof AbstractFormPlugin){
            AbstractFormPlugin aform=(AbstractFormPlugin)form;
            for(int i=0,len=f7Name.length;i<len;i++){
                f7=aform.getControl(f7Name[i]);
                // A name whose control comes back null is skipped silently and gets no listener.
                if(f7!=null)
                    f7.addBeforeF7SelectListener(form);
            }
        }else
            throw new KDBizException(String.format(getMsgAbstractFormException(),form.getClass().getSimpleName()));
    }
    
}
