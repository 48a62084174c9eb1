/*
 * Picks out the inventory bill rows whose material is under serial-number management, optionally
 * including one level of sub-entry rows. Each bill is first matched to its serial-number service
 * configurations, and it must have exactly one configuration for the entry, plus one for the
 * sub-entry when a sub-entry is mapped. That configuration names the material column, material
 * master column and inventory-org column. Each row is then checked, either by the enableserial
 * flag on the row's material or by querying bd_materialinventoryinfo for the material master and
 * inventory org. The kept rows are grouped under keys "billId.entryKey.materialKey".
 */
package kd.scmc.sbs.business.sn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.sbs.business.sn.billFiledMapper.BillFieldMapper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 出入库通用方法
 */

public class InvBillCommonHelper {

	/**
	 * 按是否序列号管理过滤
	 * 
	 * @param bills
	 *            传进来的单据
	 * @return
	 */
	public static Map<String, List<DynamicObject>> parseBillEntryBySerailNumber(Collection<DynamicObject> bills,
			BillFieldMapper billFieldMapper) {
		// Returning early on an empty collection matters, because getBillSerialConfigs reads
		// bills[0] and would fail on an empty array.
		Map<String, List<DynamicObject>> result = new HashMap<String, List<DynamicObject>>(bills.size() * 2);

		if (bills.isEmpty()) {
			return result;
		}
		// 传进来的原始单据字段
		final String entryKey = billFieldMapper.getBillEntryKey();
		final String materialKey = billFieldMapper.getMaterialKey();

		// 传进来的原始单据的子分录字段
		BillFieldMapper subbillFieldMapper = null;
		String subentryKey = null;
		String submaterialKey = null;

		if (billFieldMapper.hasSubEntry()) {
			subbillFieldMapper = billFieldMapper.getSubEntryBillFiledMapper();
			subentryKey = subbillFieldMapper.getBillEntryKey();
			submaterialKey = subbillFieldMapper.getMaterialKey();
		}

		DynamicObjectCollection billentries = null;
		// 先按序列号配置表字段分组
		Long billId = null;

		// The bill type is taken from the first bill only, so every bill passed in is treated as
		// that type.
		Map<Long, List<DynamicObject>> billSerialConfigs = getBillSerialConfigs(bills.toArray(new DynamicObject[bills.size()]));

		for (DynamicObject bill : bills) {
			billId = bill.getLong("id");
			List<DynamicObject> configs = billSerialConfigs.get(billId);
			// A single bill without a matched configuration aborts the whole call, and no partial
			// result is returned.
			if (configs == null || configs.isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("单据“{0}”未找到可用的序列号服务配置。",
					"InvBillCommonHelper_0", "scmc-sbs-form", bill.getString("billno")));
			}
			// 获取分录序列号配置
			List<DynamicObject> enableConfigs = configs.stream()
					.filter(i -> (i.getString("srcbillentry").equals(entryKey))).collect(Collectors.toList());
			// Zero or several configurations for the main entry key are both errors. Several
			// configurations are listed by number so the user can disable the extras.
			if (enableConfigs.isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("单据“{0}”未找到可用的序列号服务配置。",
					"InvBillCommonHelper_0", "scmc-sbs-form", bill.getString("billno")));
			}
			if (enableConfigs.size() > 1) {
				// 同一个单据的分录存在多个生效配置时，抛出异常
				List<String> configStr = new ArrayList<>(enableConfigs.size());
				for (DynamicObject enableConfig : enableConfigs) {
					configStr.add(enableConfig.getString("number"));
				}
				throw new KDBizException(ResManager.loadKDString("单据“{0}”存在多个可用的序列号服务配置：{1}，请删除或禁用多余配置。",
					"InvBillCommonHelper_1", "scmc-sbs-form", bill.getString("billno"), configStr));
			}
			// 有且只有一个配置，取分录基本字段的配置
			DynamicObject config = enableConfigs.get(0);

			DynamicObject subConfig = null;
			String subMaterialCol = null;
			String subMaterialMasterCol = null;
			String subInvOrgCol = null;
			// The sub-entry configuration is resolved again for each bill from that bill's own
			// configurations, under the same exactly-one rule.
			if (billFieldMapper.hasSubEntry()) {
				subbillFieldMapper = billFieldMapper.getSubEntryBillFiledMapper();
				String subKey = subbillFieldMapper.getBillEntryKey();
				List<DynamicObject> subEnableConfigs = configs.stream()
						.filter(i -> (i.getString("srcbillentry").equals(subKey))).collect(Collectors.toList());
				if (subEnableConfigs.isEmpty()) {
					throw new KDBizException(ResManager.loadKDString("单据“{0}”未找到子分录可用的序列号服务配置。",
							"InvBillCommonHelper_2", "scmc-sbs-form", bill.getString("billno")));
				}
				if (subEnableConfigs.size() > 1) {
					// 同一个单据的子分录存在多个生效配置时，抛出异常
					List<String> configStr = new ArrayList<>(subEnableConfigs.size());
					for (DynamicObject enableConfig : subEnableConfigs) {
						configStr.add(enableConfig.getString("number"));
					}
					throw new KDBizException(ResManager.loadKDString("单据“{0}”子分录存在多个可用的序列号服务配置：{1}，请删除或禁用多余配置。",
							"InvBillCommonHelper_3", "scmc-sbs-form", bill.getString("billno"), configStr));
				}

				subConfig = subEnableConfigs.get(0);

				subMaterialCol = subConfig.getString("materialcol");
				subMaterialMasterCol = subConfig.getString("materialmastercol");

				// The org column comes back as "" when the configuration has no invorg row.
				subInvOrgCol = getOrgCol(subConfig.getDynamicObjectCollection("snmainfentry"));
			}

			String materialCol = config.getString("materialcol");
			String materialMasterCol = config.getString("materialmastercol");

			String invOrgCol = getOrgCol(config.getDynamicObjectCollection("snmainfentry"));

			// 逐行循环，过滤有效行
			// 主分录字段
			List<DynamicObject> billentryList = null;
			billentries = bill.getDynamicObjectCollection(entryKey);
			billentryList = new ArrayList<DynamicObject>(billentries.size());
			for (DynamicObject billEntry : billentries) {
				// 判断单据分录主字段是否序列号管理
				if (getMaterialInvInfoEnable(bill, materialCol, materialMasterCol, invOrgCol, billEntry, false,
						entryKey)) {
					// A main row is kept based only on its own material, whatever its sub-entries
					// hold.
					billentryList.add(billEntry);
				}
				if (billFieldMapper.hasSubEntry()) {
					List<DynamicObject> subBillentryList = new ArrayList<DynamicObject>(billentries.size());
					// 判断子分录物料是否序列号管理
					DynamicObjectCollection subEntries = billEntry.getDynamicObjectCollection(subentryKey);
					// This continue only moves on to the next main row, and the current row has
					// already been added above.
					if (subEntries == null || subEntries.isEmpty()) {
						continue;
					}

					for (DynamicObject subEntry : subEntries) {
						if (getMaterialInvInfoEnable(bill, subMaterialCol, subMaterialMasterCol, subInvOrgCol, subEntry,
								true, subentryKey)) {
							subBillentryList.add(subEntry);
						}
					}
					if (subBillentryList.isEmpty()) {
						continue;
					}
					// 将子分录信息暂存起来
					String key = billId + "." + subentryKey + "." + submaterialKey;
					// For bill 100 with sub-entry key "s" and material key "m", the key is
					// "100.s.m". Sub rows from all main rows of the bill are appended to this one
					// list.
					List<DynamicObject> list = result.get(key);
					if (list == null) {
						result.put(key, subBillentryList);
					} else {
						list.addAll(subBillentryList);
					}
				}
			}
			// A bill with no serial-managed main rows gets no main key, but its sub-entry key can
			// still be present.
			if (billentryList.isEmpty()) {
				continue;
			}
			// 将主分录信息暂存起来
			result.put(billId + "." + entryKey + "." + materialKey, billentryList);
		}
		return result;
	}

	/**
	 * 判断物料是否启用序列号
	 * 
	 * @param bill
	 * @param materialCol
	 * @param materialMasterCol
	 * @param invOrgCol
	 * @param entry
	 * @param isSubEntry
	 * @param entryKey
	 * @return
	 */
	private static boolean getMaterialInvInfoEnable(DynamicObject bill, String materialCol, String materialMasterCol,
			String invOrgCol, DynamicObject entry, boolean isSubEntry, String entryKey) {
		// With no material column configured, the check falls back to a database lookup of
		// material plus inventory org.
		if (materialCol.isEmpty()) {
			// materialCol无需判断，只需要当前物料+组织存在序列号管理生效的物料信息即可
			return getMaterialInvInfoExistByMaterialColAndInvOrgCol(bill, materialMasterCol, invOrgCol, entry,
					isSubEntry, entryKey);
		}
		// 进行此方法的前提是materialCol不能为空
		DynamicObject materialInvInfo = (DynamicObject) getValueByName(bill, entry, materialCol);
		// A missing material counts as not serial-managed.
		return materialInvInfo != null && materialInvInfo.getBoolean("enableserial");
	}

	/**
	 * 根据物料字段和库存组织字段,判断当前单据行的物料是否存在管理序列号生效的物料信息
	 *
	 * @param materialMasterCol
	 * @param invOrgCol
	 * @param entry
	 * @param isSubEntry
	 * @param entryKey
	 * @return
	 */
	private static boolean getMaterialInvInfoExistByMaterialColAndInvOrgCol(DynamicObject bill,
			String materialMasterCol, String invOrgCol, DynamicObject entry, boolean isSubEntry, String entryKey) {
		// This strips everything up to and including the entry key and one separator. For example,
		// "billentry.material" with entry key "billentry" gives 10 and then "material".
		String materialRealCol = materialMasterCol
				.substring(materialMasterCol.indexOf(entryKey) + entryKey.length() + 1);
		// 当前单据行的物料
		DynamicObject materialInfo = entry.getDynamicObject(materialRealCol);
		if (materialInfo == null) {
			return false;
		}
		// 当前单据行的库存组织
		DynamicObject invOrgInfo = (DynamicObject) getValueByName(bill, entry, invOrgCol);
		if (invOrgInfo == null) {
			return false;
		}
		// The lookup uses the material's master id, not the row material's own id, together with
		// the org id.
		return getMaterialInvInfoExist(materialInfo.getLong("masterid"), invOrgInfo.getLong("id"));
	}

	/**
	 * 判断当前单据行的物料是否存在序列号管理生效的物料信息
	 * 
	 * @param materialMasterId
	 * @param invOrgId
	 * @return
	 */
	public static boolean getMaterialInvInfoExist(Long materialMasterId, Long invOrgId) {
		// 查询基础数据物料信息
		QFilter qFilter = new QFilter("masterid", "=", materialMasterId)
				.and(BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", invOrgId)
						.and("enableserial", "=", true));
		// The query is true only if an inventory-info record exists for that master that is
		// visible to the org under the base-data filter and has serial numbers enabled.
		return QueryServiceHelper.exists("bd_materialinventoryinfo", qFilter.toArray());
	}

	/**
	 * 是否启用组织字段由是否顺利获取组织来判断，其它字段可区分是否使用引入字段来判断
	 * 
	 * @param snMainColEntry 组织字段
	 * @return
	 */
	public static String getOrgCol(DynamicObjectCollection snMainColEntry) {
		if (snMainColEntry == null || snMainColEntry.isEmpty()) {
			return "";
		}
		String invOrgCol = "";
		for (DynamicObject entry : snMainColEntry) {
			// The first configuration row whose target column is "invorg" wins, and its source
			// bill column is returned.
			if ("invorg".equals(entry.getString("snmainfcol"))) {
				invOrgCol = entry.getString("snmainfsrcbillcol");
				break;
			}
		}
		return invOrgCol;
	}

	/**
	 * 通过单据确定对应的序列号服务配置项
	 * 
	 * @param bills
	 * @return
	 */
	public static Map<Long, List<DynamicObject>> getBillSerialConfigs(DynamicObject[] bills) {
		Map<Long, List<DynamicObject>> configs = new HashMap<Long, List<DynamicObject>>(bills.length);
		// Precondition: the array is non-empty and all bills share one entity type.
		String billType = bills[0].getDynamicObjectType().getName();
		Collection<DynamicObject> snBillConfigs = SNBillConfigHelper.getSNBillConfigByBillType(billType);
		for (DynamicObject config : snBillConfigs) {
			for (DynamicObject bill : bills) {
				Long billId = bill.getLong("id");
				// One configuration can match many bills and one bill many configurations. Each
				// bill's list keeps configurations in the order the helper returned them.
				boolean matched = SNBillConfigHelper.isDynamicObjectMatchCfg(billType, bill, config);
				if (matched) {
					List<DynamicObject> entryConfigs = configs.computeIfAbsent(billId, k -> new ArrayList<>());
					entryConfigs.add(config);
				}	
			}
		}
		return configs;
	}

	@SdkDeprecated
	public static boolean isMaterialEnableSerial(DynamicObject material) {
		// A null material counts as not serial-enabled.
		if (material == null) {
			return false;
		}
		return material.getBoolean("enableserial");
	}

	private static Object getValueByName(DynamicObject bill, DynamicObject entry, String colName) {
		// A dotted name is read from the row by its last segment, while an undotted name is read
		// from the bill header. For example, "billentry.invorg" becomes entry.get("invorg").
		if (colName.contains(".")) {
			return entry.get(getPureKey(colName));
		}
		return bill.get(colName);
	}

	private static String getPureKey(String currentKey) {
		// "a.b.c" gives "c", and a name without a dot is returned unchanged.
		if (currentKey.lastIndexOf('.') != -1) {
			return currentKey.substring(currentKey.lastIndexOf('.') + 1);
		}
		return currentKey;
	}
}
