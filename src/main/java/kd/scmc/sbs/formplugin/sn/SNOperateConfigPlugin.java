/*
 * Operation parameter editor that lets the user pick one entry of the bill being configured and
 * stores its key as JSON under entryid. showParameter fills the combo from the metadata in the
 * MetaContext custom param and then restores any saved choice. returnParameter serializes the
 * current choice back. check refuses an empty selection.
 */
package kd.scmc.sbs.formplugin.sn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.CultureInfoUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.entity.operation.CustOpParameterPlugin;
import kd.bos.metadata.entity.operation.CustOperationParameter;

/**
 * 序列号单据操作配置插件
 *
 */
public class SNOperateConfigPlugin extends CustOpParameterPlugin {

	public static final String OPERATEPARAM = "operateparam";
	public static final String ENTRYID = "entryid";

	@Override
	protected void showParameter(CustOperationParameter parameter) {
		// The combo must be filled first. It defaults to the first entry, and a saved entryid
		// below then replaces that default.
		initEntryComboList();
		Map<String, Object> mapParam = new HashMap<String, Object>();
		String paramValue = parameter.getParameter();
		if (StringUtils.isNotBlank(paramValue)) {
			mapParam = SerializationUtils.fromJsonString(paramValue, Map.class);
		}
		if (mapParam != null && mapParam.get(ENTRYID) != null) {
			getModel().setValue(OPERATEPARAM, mapParam.get(ENTRYID));
		}
	}

	/**
	 *  初始化单据分录字段
	 */
	private void initEntryComboList() {
		// The first list in MetaContext holds field descriptions with _Type_, Name and Key.
		List<List<Map<String, Object>>> formContext = (List<List<Map<String, Object>>>)getView().getFormShowParameter().getCustomParams().get("MetaContext");
		List<ComboItem> operateParamItems = new ArrayList<>();
		if(formContext.get(0) == null) {
			return;
		}
		for (Map<String, Object> field : formContext.get(0)) {
			String fieldType = field.get("_Type_").toString();
			// Only the five entry-type kinds become options, matched case-insensitively.
			if(fieldType.equalsIgnoreCase("EntryEntity") || fieldType.equalsIgnoreCase("TreeEntryEntity") || fieldType.equalsIgnoreCase("SubEntryEntity")
					|| fieldType.equalsIgnoreCase("JsonSubEntryEntity") || fieldType.equalsIgnoreCase("TreeSubEntryEntity")) {
				// The label is the field name in the default locale; the value is the entry key.
				operateParamItems.add(new ComboItem(new LocaleString(CultureInfoUtils.getDefaultLCId(), field.get("Name").toString()), field.get("Key").toString()));
			}
		}

		ComboEdit combo = getControl(OPERATEPARAM);
		combo.setComboItems(operateParamItems);

		if (!operateParamItems.isEmpty()) {
			getModel().setValue(OPERATEPARAM, operateParamItems.get(0).getValue());
		}
	}

	@Override
	protected void returnParameter(CustOperationParameter parameter) {
		Object entryId = getModel().getValue(OPERATEPARAM);
		Map<String, Object> mapParam = new HashMap<String, Object>();
		// Stored under the same entryid key that showParameter reads back.
		mapParam.put(ENTRYID, entryId);
		String paramString = SerializationUtils.toJsonString(mapParam);
		parameter.setParameter(paramString);
	}

	@Override
	public boolean check(StringBuilder msgBuilder) {
		Object entryId = getModel().getValue(OPERATEPARAM);
		// An empty choice fails the check and adds the message to msgBuilder.
		if (ObjectUtils.isEmpty(entryId)) {
			msgBuilder.append(ResManager.loadKDString("请指定操作分录。", "SNOperateConfigPlugin_0"
                    , "scmc-sbs-form", new Object[0]));
			return false; // 参数检查失败
		}
		return true;
	}

}
