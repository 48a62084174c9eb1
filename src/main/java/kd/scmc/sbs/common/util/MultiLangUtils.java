/*
 * Resolves dotted field keys of an entity into their display names in one language, joined by
 * dots. The single-key method walks the segments and looks each one up on the entity type. When a
 * segment is missing there but the previous segment is a base-data property, it is looked up on
 * that property's base entity instead, and a segment found nowhere keeps its raw key. The map
 * overloads call it once per key, and the overloads without a language take it from the current
 * request context.
 */
package kd.scmc.sbs.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.sdk.annotation.SdkDeprecated;

public class MultiLangUtils {
	/**
	 * 获取指定字段多语的字段名称
	 */
	@SdkDeprecated
	public static Map<String,String> getEntityKeyWithLang(String langName, MainEntityType dt, String... fieldKeys) {
		// Keyed by the raw field key, so a key passed twice yields one entry.
		Map<String,String> maps=new HashMap<>(fieldKeys.length);
		for (String fieldKey : fieldKeys) {
			maps.put(fieldKey,getEntityKeyWithLang(langName, dt, fieldKey));
		}
		return maps;
	}
	/**
	 * 获取指定字段多语的字段名称
	 */
	@SdkDeprecated
	public static String getEntityKeyWithLang(String langName, MainEntityType dt, String fieldKey) {
		String[] splitKey=fieldKey.split("\\.");

		StringBuilder builder=new StringBuilder();
		for (int i = 0; i < splitKey.length; i++) {
			String curSplitKey=splitKey[i];
			String name=curSplitKey;
			if (builder.length() != 0)
				builder.append('.');
			// Every segment is looked up on dt itself, so only one base-data hop is resolved: in
			// "a.b.c", "c" is found through b's base entity only if b is a base-data property of
			// dt itself.
			IDataEntityProperty property=dt.findProperty(curSplitKey);
			if (property==null){
				if (i>0) {//处理路径上的关联关系
					IDataEntityProperty preProperty=dt.findProperty(splitKey[i - 1]);
					if (preProperty instanceof BasedataProp) {
						BasedataProp prop=(BasedataProp)preProperty;
						MainEntityType baseDt=EntityMetadataCache.getDataEntityType(prop.getBaseEntityId());
						IDataEntityProperty baseProperty=baseDt.findProperty(curSplitKey);
						if (baseProperty!=null)
							name=baseProperty.getDisplayName().get(langName);
					}
				}
			} else {
				name=property.getDisplayName().get(langName);
			}
			builder.append(name);
		}
		return builder.toString();
	}

	/**
	 * 获取指定字段多语的字段名称
	 */
	@SdkDeprecated
	public static String getEntityKeyWithLang(String entityName, String fieldKey) {
		String langName = RequestContext.get().getLang().name();
		MainEntityType dt=EntityMetadataCache.getDataEntityType(entityName);
		return getEntityKeyWithLang(langName,dt,fieldKey);
	}

	/**
	 * 获取指定字段多语的字段名称
	 */
	public static Map<String,String> getEntityKey(String entityName, String... fieldKeys) {
		String langName = RequestContext.get().getLang().name();
		MainEntityType dt=EntityMetadataCache.getDataEntityType(entityName);
		return getEntityKeyWithLang(langName,dt,fieldKeys);
	}

	/**
	 * 获取指定字段多语的字段名称
	 */
	public static Map<String,String> getEntityKey(MainEntityType dt, String... fieldKeys) {
		String langName = RequestContext.get().getLang().name();
		return getEntityKeyWithLang(langName, dt,fieldKeys);
	}
}
