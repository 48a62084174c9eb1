/*
 * Provides the operation-parameter dialog for choosing which organization field of an entity acts
 * as the planning org field for balancing inventory. showParameter first fills a combo with the
 * entity's OrgProp properties, then restores any saved choice from the parameter's JSON string.
 * returnParameter writes the current choice back as JSON under the same key. check blocks
 * confirmation while no field is chosen.
 */
package kd.scmc.sbs.formplugin.balanceinv;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.entity.operation.CustOpParameterPlugin;
import kd.bos.metadata.entity.operation.CustOperationParameter;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * <p>参与平衡库存的操作参数设置插件 <br>
 *
 */
public class BalanceInventorySettingPlugin extends CustOpParameterPlugin {

    /**
     * This is both the combo's field key on the dialog and the JSON key in the stored parameter.
     * Renaming it leaves earlier saved parameters unreadable by showParameter.
     */
    public static final String PLAN_ORG_UNIT_FIELD = "planorgunitfield";
    @Override
    protected void showParameter(CustOperationParameter param) {
        // 计划组织字段
        initOrgUnitFieldItem();

        Map<String, Object> mapParam = new HashMap<>();
        String paramValue = param.getParameter();
        // A blank parameter, as on first use, leaves the map empty, so the combo starts with no
        // value.
        if (StringUtils.isNotBlank(paramValue)) {
            mapParam = SerializationUtils.fromJsonString(paramValue, Map.class);
        }

        // Guards against a null result from deserializing the stored string.
        if (mapParam != null) {
            this.getModel().setValue(PLAN_ORG_UNIT_FIELD, mapParam.get(PLAN_ORG_UNIT_FIELD));
        }
    }

    // 初始化计划组织字段
    private void initOrgUnitFieldItem() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        JSONArray metaContext = (JSONArray) formShowParameter.getCustomParam("MetaContext");
        // Without a MetaContext custom parameter the combo gets no items.
        if (null == metaContext) {
            return;
        }

        // The entity number is read from the "Key" of the first object in the first nested array,
        // so the context is expected to be shaped like [[{"Key": ...}]].
        JSONObject metaData = metaContext.getJSONArray(0).getJSONObject(0);
        String currentNumber = metaData.getString("Key");
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(currentNumber);
        DataEntityPropertyCollection properties= dataEntityType.getProperties();
        List<ComboItem> comboItems = new ArrayList<>();
        for(IDataEntityProperty prop : properties){
            // Only organization properties become items. The caption is the display name and the
            // value is the property name, so a property named "org" is stored as "org".
            if(prop instanceof OrgProp){
                String key = prop.getName();
                LocaleString name = prop.getDisplayName();
                ComboItem comboItem  = new ComboItem();
                comboItem.setCaption(name);
                comboItem.setValue(key);
                comboItems.add(comboItem);
            }
        }
        ComboEdit planOrgUnitField = this.getControl(PLAN_ORG_UNIT_FIELD);
        planOrgUnitField.setComboItems(comboItems);
    }

    @Override
    protected void returnParameter(CustOperationParameter param) {
        Object planOrgUnitField = this.getModel().getValue(PLAN_ORG_UNIT_FIELD);
        Map<String, Object> mapParam = new HashMap<>();
        // The stored JSON holds just this one key, so any other keys in a previously stored
        // parameter are not carried over.
        mapParam.put(PLAN_ORG_UNIT_FIELD, planOrgUnitField);

        String paramString = SerializationUtils.toJsonString(mapParam);
        param.setParameter(paramString);
    }

    @Override
    public boolean check(StringBuilder msgBuilder) {
        Object planOrgUnitField = this.getModel().getValue(PLAN_ORG_UNIT_FIELD);
        if (planOrgUnitField == null) {
            msgBuilder.append(ResManager.loadKDString("请指定利库组织字段。", "BalanceInventorySettingPlugin_0", "scmc-sbs-form"));
        }

        // msgBuilder may already hold text from the caller. Any text at all returns false without
        // running the base check.
        if (msgBuilder.length() > 0) {
            return false;
        }

        return super.check(msgBuilder);
    }
}
