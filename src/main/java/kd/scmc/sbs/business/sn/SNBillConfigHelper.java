/*
 * Reads serial-number settings and turns their fields into plain Java sets, maps and strings for
 * callers. The settings come from dimension records in "bd_sndimension" and bill configurations in
 * "sbs_snbillconfig", either cached or queried. Configurations for a bill are loaded enabled-only
 * and sorted by primary key. A bill is matched to a configuration in one of two ways: its stored
 * JSON filter becomes a QFilter for a query, or it is evaluated as an expression against an object
 * already in memory. Multi-select values stored with leading and trailing commas are split after
 * those outer separators are stripped. The operation attribute map from getCfgOpeAttrMap is the
 * input to getSnStatusBySubmit and to the two inventory counter builders.
 */
package kd.scmc.sbs.business.sn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.sbs.common.model.sn.InvCounterEntity;
import kd.sdk.annotation.SdkDeprecated;

public class SNBillConfigHelper {

	/**
	 * Exact stored check-range value that getSnUnqctrl and getSndims turn into an empty set,
	 * instead of a set holding "0".
	 */
	private static String GLOBAL_UNIQUE_VAL = ",0,";

	/**
	 * Loads the one dimension record numbered SNUMBER from cache and converts its check range into
	 * a set of dimension sequence strings.
	 */
	@SdkDeprecated
	public static Set<String> getSnUnqctrl() {

		// 查询序列号维度表获取序列号唯一性控制参数
		// 从缓存中取
		DynamicObject snumberCfg = BusinessDataServiceHelper.loadSingleFromCache(
				"bd_sndimension", new QFilter("number", "=", "SNUMBER").toArray());

		// 紧凑的维度序号、唯一性值，形如：“,0,1,”
		String sncheckrange = snumberCfg.getString("sncheckrange");

		// A null or empty range gives the same immutable empty set as the ",0," value.
		if (sncheckrange != null && !sncheckrange.isEmpty()) {
			if (!SNBillConfigHelper.GLOBAL_UNIQUE_VAL.equals(sncheckrange)) {
				// Both outer commas are stripped before splitting, so ",0,1," becomes "0,1" and
				// then {"0","1"}.
				return new HashSet<>(
						Arrays.asList(sncheckrange.substring(1, sncheckrange.length() - 1).split(",")));
			} else {
				return Collections.emptySet();
			}
		} else {
			return Collections.emptySet();
		}

	}

	/**
	 * @return map，key：int，序列号维度的顺序；value：map对象，键值对为：
	 *         id 维度id
	 *         name 维度名称
	 *         relcolumn 维度关联列名
	 *         sncheckrange 维度唯一性值，set对象
	 */
	@SdkDeprecated
	public static Map<Integer, Map<String, Object>> getSndims() {

		// 查询序列号维度获取公共维度
		DynamicObjectCollection dimobjs = QueryServiceHelper.query("bd_sndimension",
				"id,name,sncheckrange,relcolumn",
				new QFilter("number", "!=", "SNUMBER").and("enable", "=", true).toArray(), "id");

		// When no enabled dimension other than SNUMBER exists, the result is an immutable empty
		// map, not null.
		if (dimobjs.isEmpty()) {
			return Collections.emptyMap();
		}

		// A LinkedHashMap keeps the query's order by id, so the keys 1..n iterate in ascending
		// order.
		Map<Integer, Map<String, Object>> dims = new LinkedHashMap<>(dimobjs.size());
		Integer seq;
		Long id;
		String name;
		// 去掉前缀“entryentity.”
		String relcolumn;
		String sncheckrange;
		Set<String> checkranges;
		Map<String, Object> dimcfgs;
		// Keys count rows in id order and are not the ids themselves: dimensions with ids 500 and
		// 700 get keys 1 and 2.
		int index = 1;
		for (DynamicObject dimobj : dimobjs) {
			seq = index;
			id = dimobj.getLong("id");
			name = dimobj.getString("name");
			// Only the first occurrence of the prefix is removed, so "entryentity.qty" becomes
			// "qty"; a column without the prefix is left as it is.
			relcolumn = dimobj.getString("relcolumn").replaceFirst("entryentity.", "");

			dimcfgs = new HashMap<>(4);
			dimcfgs.put("id", id);
			dimcfgs.put("name", name);
			dimcfgs.put("relcolumn", relcolumn);

			// 序列号唯一性
			// 形如：“,0,1,”
			sncheckrange = dimobj.getString("sncheckrange");
			// Same parsing as getSnUnqctrl: ",0,2," gives {"0","2"}, and ",0," or an empty value
			// gives an empty set.
			if (sncheckrange != null && !sncheckrange.isEmpty()) {
				if (!SNBillConfigHelper.GLOBAL_UNIQUE_VAL.equals(sncheckrange)) {
					checkranges = new HashSet<>(
							Arrays.asList(sncheckrange.substring(1, sncheckrange.length() - 1).split(",")));
				} else {
					checkranges = Collections.emptySet();
				}
			} else {
				checkranges = Collections.emptySet();
			}
			dimcfgs.put("sncheckrange", checkranges);

			// Each dimension's entry map holds four keys: id, name, the stripped relcolumn and the
			// parsed check-range set.
			dims.put(seq, dimcfgs);

			index++;
		}

		return dims;

	}

	/**
	 * Returns every enabled configuration for the source bill, whatever its entry, sorted in
	 * ascending primary-key order.
	 */
	@SdkDeprecated
	public static Collection<DynamicObject> getSNBillConfig(String billtype) {

		// 从缓存中取
		Map<Object, DynamicObject> cfgs = BusinessDataServiceHelper.loadFromCache(
				"sbs_snbillconfig",
				new QFilter("srcbillobj", "=", billtype).and("enable", "=", true).toArray());

		// The primary keys are cast to Long and subtracted, and only the sign is used: keys 10 and
		// 25 give -15, so the comparator returns -1.
		return cfgs.values().stream().sorted((cfg1, cfg2) -> {
			Long result = (Long) cfg1.getPkValue() - (Long) cfg2.getPkValue();
			return result > 0 ? 1 : result < 0 ? -1 : 0;
		}).collect(Collectors.toList());

	}

	/**
	 * 获取序列号配置
	 */
	public static Collection<DynamicObject> getSNBillConfig(String billtype, String entrytype) {

		// 从缓存中取
		Map<Object, DynamicObject> cfgs = BusinessDataServiceHelper.loadFromCache(
				"sbs_snbillconfig",
				new QFilter("srcbillobj", "=", billtype)
						.and("srcbillentry", "=", entrytype)
						.and("enable", "=", true).toArray());

		// Same primary-key ordering as the single-argument overload, narrowed here to one source
		// entry.
		return cfgs.values().stream().sorted((cfg1, cfg2) -> {
			Long result = (Long) cfg1.getPkValue() - (Long) cfg2.getPkValue();
			return result > 0 ? 1 : result < 0 ? -1 : 0;
		}).collect(Collectors.toList());

	}

	/**
	 * Tries the configurations in primary-key order and returns the first one whose filter selects
	 * the bill, or null if none does. A configuration without a filter matches whenever a bill
	 * with that id exists. Each configuration tried costs one query.
	 */
	public static DynamicObject getSNBillConfigByBillId(String billtype, String entrytype,
			Long billid) {

		Collection<DynamicObject> cfgs = SNBillConfigHelper.getSNBillConfig(billtype, entrytype);
		for (DynamicObject cfg : cfgs) {
			// The filter is rebuilt for each configuration so that an earlier configuration's
			// condition never carries over to the next.
			QFilter filter = new QFilter("id", "=", billid);
			QFilter cfgFilter = SNBillConfigHelper.parseBillFilter(cfg.getString("billfilter"), billtype);
			if (cfgFilter != null) {
				filter.and(cfgFilter);
			}
			DynamicObject result = QueryServiceHelper.queryOne(billtype, "id", filter.toArray());
			if (result != null) {
				return cfg;
			}
		}

		return null;

	}

	/**
	 * 获取单据匹配的配置方案
	 */
	@SdkDeprecated
	public static Map<String, Set<String>> getBillCfgsMatchMap(String billtype,
			Collection<DynamicObject> cfgs, List<Long> billIds) {

		// The result maps source entry + "." + bill id to the set of matching configuration
		// numbers. For example, configurations A and B on entry "billentry" that both select bill
		// 42 give "billentry.42" -> {A, B}. Bills that no configuration selects have no key. One
		// query runs per configuration.
		Map<String, Set<String>> billCfgsMap = new HashMap<>(billIds.size() * 2);
		Set<String> cfgSet;
		DynamicObjectCollection bills;
		Long billId;
		String ident;
		String identPre;
		QFilter filter;
		QFilter cfgFilter;
		for (DynamicObject cfg : cfgs) {
			identPre = new StringBuilder(cfg.getString("srcbillentry"))
					.append('.').toString();
			filter = new QFilter("id", "in", billIds);
			cfgFilter = SNBillConfigHelper
					.parseBillFilter(cfg.getString("billfilter"), billtype);
			if (cfgFilter != null)
				filter.and(cfgFilter);
			bills = QueryServiceHelper.query(billtype, "id", filter.toArray());
			for (DynamicObject bill : bills) {
				billId = bill.getLong("id");
				// 标识：分录类型+“.”+billid
				ident = new StringBuilder(identPre).append(billId).toString();
				// getOrDefault hands back a fresh set that is not yet stored in the map. An
				// existing set is changed in place, so it only has to be put into the map when the
				// key is new.
				cfgSet = billCfgsMap.getOrDefault(ident, new HashSet<>(3));
				cfgSet.add(cfg.getString("number"));
				if (!billCfgsMap.containsKey(ident)) {
					billCfgsMap.put(ident, cfgSet);
				}
			}

		}

		return billCfgsMap;

	}

	/**
	 * Evaluates the configuration filter in memory against billObj, with no database query. A
	 * missing filter, a null bill type or a condition with no rows counts as a match. billObj must
	 * be typed by a MainEntityType because of the cast.
	 */
	@SdkDeprecated
	public static boolean isDynamicObjectMatchCfg(String billtype, DynamicObject billObj,
			DynamicObject cfg) {

		String jsonCondition = cfg.getString("billfilter");
		if (jsonCondition == null || jsonCondition.isEmpty() || billtype == null) {
			return true;
		}

		// 是否符合配置条件
		FilterCondition filterCondition = SerializationUtils.fromJsonString(jsonCondition,
				FilterCondition.class);
		if (filterCondition.getFilterRow().isEmpty()) {
			return true;
		}

		MainEntityType mainType = (MainEntityType) billObj.getDataEntityType();

		FilterBuilder builder = new FilterBuilder(mainType, filterCondition);
		// Only the first element of the built script is used as the boolean expression.
		String[] script = builder.buildFilterScript();

		BOSExpression expr = new BOSExpression(script[0]);
		RowDataModel rowModel = new RowDataModel(billtype, mainType);
		BOSExpressionContext expContext = new BOSExpressionContext(rowModel);

		// Binds billObj as row 0, so the expression reads the fields of that object.
		expContext.getRowDataModel().setRowContext(billObj, 0);
		Boolean result = (Boolean) CalcExprParser.getExpressionValue(expr, expContext,
				FunctionManage.get());

		return result;

	}

	/**
	 * Converts a stored JSON filter condition into a QFilter built on the bill type's metadata. It
	 * returns null when there is no condition or no bill type, and callers read that null as "no
	 * extra restriction".
	 */
	@SdkDeprecated
	public static QFilter parseBillFilter(String jsonCondition, String billtype) {

		if (jsonCondition == null || jsonCondition.isEmpty() || billtype == null) {
			return null;
		}

		// 解析配置的单据过滤条件
		FilterCondition condition = SerializationUtils.fromJsonString(jsonCondition,
				FilterCondition.class);
		FilterBuilder fb = new FilterBuilder(
				EntityMetadataCache.getDataEntityType(billtype), condition);
		// buildFilter has to run before getQFilter, which reads the filter that this call
		// produces.
		fb.buildFilter();

		return fb.getQFilter();

	}

	/**
	 * @param cfg
	 *        配置方案对象
	 * @param operate
	 *        操作
	 * 
	 * @return 查询map，键值对为：
	 *         invflu 影响方式
	 *         istran 是否调拨
	 *         snreqbill 序列号申请单
	 *         snstatus 目标状态
	 *         gensn 是否生码
	 *         allowempty 允许为空
	 *         occupymove 占用转移
	 *         snservices 操作对应的服务
	 */
	@SdkDeprecated
	public static Map<String, Object> getCfgOpeAttrMap(DynamicObject cfg, String operate) {

		// Null input gives null, not an empty map, so callers must check before they read any key.
		if (cfg == null || operate == null) {
			return null;
		}

		Map<String, Object> opeAttrMap = new HashMap<>(7);

		opeAttrMap.put("invflu", cfg.getString("invflu"));
		opeAttrMap.put("istran", cfg.getBoolean("istran"));
		opeAttrMap.put("snreqbill", cfg.getBoolean("snreqbill"));
		// The status value is a Set produced by getSnstatus, not the raw comma string.
		opeAttrMap.put("snstatus", SNBillConfigHelper.getSnstatus(cfg));
		opeAttrMap.put("gensn", cfg.getBoolean("gensn"));
		opeAttrMap.put("allowempty", cfg.getBoolean("allowempty"));
		opeAttrMap.put("occupymove", cfg.getBoolean("occupymove"));

		DynamicObjectCollection entries = cfg.getDynamicObjectCollection("operateentry");
		String cfgOperate;
		String snservices = null;
		// If no operate entry matches, or the matching one has no service, snservices is an empty
		// immutable list. A matched list from Arrays.asList is fixed-size.
		List<String> snServicesList = Collections.emptyList();
		// Only the first operate entry equal to the requested operation is used; the break ignores
		// any later duplicates.
		for (DynamicObject entry : entries) {
			cfgOperate = entry.getString("operate");
			if (cfgOperate.equals(operate)) {
				snservices = entry.getString("snservices");
				// 取出多选的值，并且去掉前后分隔符后分割成数组
				if (snservices != null && snservices.length() > 1) {
					snServicesList = Arrays.asList(
							snservices.substring(1, snservices.length() - 1).split(","));
				}
				break;
			}
		}
		opeAttrMap.put("snservices", snServicesList);

		return opeAttrMap;

	}

	/**
	 * Maps target column to source bill column from the main-file entries, in entry order.
	 * Material, invorg and lotnumber rows are skipped; invorg and lotnumber have their own getters
	 * below. A repeated target column keeps its first position but takes the later source column.
	 */
	public static LinkedHashMap<String, String> getSNMainfMaps(DynamicObject cfg) {

		if (cfg == null) {
			return null;
		}

		DynamicObjectCollection entries = cfg.getDynamicObjectCollection("snmainfentry");

		LinkedHashMap<String, String> maps = new LinkedHashMap<>(entries.size());
		for (DynamicObject entry : entries) {
			if (!"material".equals(entry.getString("snmainfcol")))
				if (!"invorg".equals(entry.getString("snmainfcol")))
					if (!"lotnumber".equals(entry.getString("snmainfcol"))) {
						maps.put(entry.getString("snmainfcol"), entry.getString("snmainfsrcbillcol"));
					}
		}

		return maps;

	}

	/**
	 * Keeps only the rows whose updatecondition is "1". Unlike its siblings, it returns an empty
	 * map for a null configuration.
	 */
	public static LinkedHashMap<String, String> getSNMainFileNoConditionMaps(DynamicObject cfg) {

		if (cfg == null) {
			return new LinkedHashMap<>(0);
		}

		DynamicObjectCollection entries = cfg.getDynamicObjectCollection("snmainfentry");

		LinkedHashMap<String, String> maps = new LinkedHashMap<>(entries.size());
		for (DynamicObject entry : entries) {
			if ("1".equals(entry.getString("updatecondition"))) {
				maps.put(entry.getString("snmainfcol"), entry.getString("snmainfsrcbillcol"));
			}
		}

		return maps;

	}

	/**
	 * Maps each track column to its source bill column in entry order; for a repeated column, the
	 * later row's value wins.
	 */
	@SdkDeprecated
	public static LinkedHashMap<String, String> getSNTrackMaps(DynamicObject cfg) {

		if (cfg == null) {
			return null;
		}

		DynamicObjectCollection entries = cfg.getDynamicObjectCollection("sntrackentry");
		LinkedHashMap<String, String> maps = new LinkedHashMap<>(entries.size());
		for (DynamicObject entry : entries) {
			maps.put(entry.getString("sntrackcol"), entry.getString("sntracksrcbillcol"));
		}

		return maps;

	}

	/**
	 * Keyed by track column; each value holds the two "no" fields of that row. Repeated columns
	 * keep only the last row.
	 */
	@SdkDeprecated
	public static Map<String, Map<String, String>> getSNTrackColNames(DynamicObject cfg) {

		if (cfg == null) {
			return null;
		}

		DynamicObjectCollection entries = cfg.getDynamicObjectCollection("sntrackentry");
		Map<String, Map<String, String>> maps = new HashMap<>(entries.size());

		Map<String, String> names;
		for (DynamicObject entry : entries) {
			names = new HashMap<>(2);
			names.put("sntrackcolno", entry.getString("sntrackcolno"));
			names.put("sntracksrcbillcolno", entry.getString("sntracksrcbillcolno"));
			maps.put(entry.getString("sntrackcol"), names);
		}

		return maps;

	}

	/**
	 * A HashMap, so unlike getSNTrackMaps the order of the value-assignment rows is not kept.
	 */
	@SdkDeprecated
	public static Map<String, String> getSNTrackValMaps(DynamicObject cfg) {

		if (cfg == null) {
			return null;
		}

		// 序列号赋值字段设置
		DynamicObjectCollection entries = cfg.getDynamicObjectCollection("sntrkvalentry");
		Map<String, String> maps = new HashMap<>(entries.size());
		for (DynamicObject entry : entries) {
			maps.put(entry.getString("sntrkvalcol"), entry.getString("sntrkvalsrcbillcol"));
		}

		return maps;

	}

	/**
	 * Same shape as getSNTrackColNames, built from the value-assignment entry rows.
	 */
	@SdkDeprecated
	public static Map<String, Map<String, String>> getSNTrackValColNames(DynamicObject cfg) {

		if (cfg == null) {
			return null;
		}

		DynamicObjectCollection entries = cfg.getDynamicObjectCollection("sntrkvalentry");
		Map<String, Map<String, String>> maps = new HashMap<>(entries.size());
		Map<String, String> names;
		for (DynamicObject entry : entries) {
			names = new HashMap<>(2);
			names.put("sntrkvalcolno", entry.getString("sntrkvalcolno"));
			names.put("sntrkvalsrcbillcolno", entry.getString("sntrkvalsrcbillcolno"));

			maps.put(entry.getString("sntrkvalcol"), names);
		}

		return maps;

	}

	/**
	 * Null for a null configuration; otherwise the stored quantity column name.
	 */
	@SdkDeprecated
	public static String getSnBaseqtyCol(DynamicObject cfg) {

		if (cfg == null) {
			return null;
		}

		// 获取数量字段
		return cfg.getString("snbaseqtycol");

	}

	/**
	 * Null for a null configuration; otherwise the stored material column name.
	 */
	@SdkDeprecated
	public static String getMaterialCol(DynamicObject cfg) {

		if (cfg == null) {
			return null;
		}

		// 获取物料字段
		return cfg.getString("materialcol");

	}

	/**
	 * ",A,D," is stripped to "A,D" and becomes {"A", "D"}. A null or empty value gives an empty
	 * set, and a null configuration gives null.
	 */
	public static Set<String> getSnstatus(DynamicObject cfg) {

		if (cfg == null) {
			return null;
		}

		// 序列号状态，形如,A,D,
		String snstatus = cfg.getString("snstatus");
		if (snstatus != null && !snstatus.isEmpty()) {
			return new HashSet<>(Arrays.asList(snstatus.substring(1, snstatus.length() - 1).split(",")));
		} else {
			return Collections.emptySet();
		}

	}

	/**
	 * Returns the source column of the first invorg main-file row. It returns "" when no such row
	 * exists and null only for a null configuration, so callers can tell the two cases apart.
	 */
	@SdkDeprecated
	public static String getInvOrgSrcCol(DynamicObject cfg) {

		if (cfg == null) {
			return null;
		}

		// 库存组织字段
		DynamicObjectCollection entries = cfg.getDynamicObjectCollection("snmainfentry");
		for (DynamicObject entry : entries) {
			if ("invorg".equals(entry.getString("snmainfcol"))) {
				return entry.getString("snmainfsrcbillcol");
			}
		}

		return "";

	}

	/**
	 * Same lookup as getInvOrgSrcCol, for the lotnumber row: "" when absent, null for a null
	 * configuration.
	 */
	@SdkDeprecated
	public static String getLotNumSrcCol(DynamicObject cfg) {

		if (cfg == null) {
			return null;
		}

		// 批号字段
		DynamicObjectCollection entries = cfg.getDynamicObjectCollection("snmainfentry");
		for (DynamicObject entry : entries) {
			if ("lotnumber".equals(entry.getString("snmainfcol"))) {
				return entry.getString("snmainfsrcbillcol");
			}
		}

		return "";

	}

	/**
	 * An entry that sits directly under the main entity is returned alone. A nested entry gets its
	 * parent's name as a prefix, for example "billentry.subentryentity". Only one parent level is
	 * added.
	 */
	@SdkDeprecated
	public static String getEntryPath(String billtype, String entrytype) {

		if (billtype == null || entrytype == null) {
			return null;
		}

		// 分录标识字段(parent.entryentity)
		MainEntityType meta = MetadataServiceHelper.getDataEntityType(billtype);
		EntityType entry = meta.getAllEntities().get(entrytype);
		IDataEntityType parent = entry.getParent();
		if (parent instanceof MainEntityType) {
			return entrytype;
		} else {
			return new StringBuilder(parent.getName()).append('.').append(entrytype).toString();
		}

	}

	/**
	 * @param cfg
	 * @return map | null(cfg对象为null)，键值对：
	 *         balancetype 对账类型编码
	 *         tablename 库存表
	 *         snapshottable 库存快照表
	 *         balancedbroute scm
	 */
	public static Map<String, Object> getBalanceInfo(DynamicObject cfg) {

		// Null for a null configuration and also when no balance type is set, so callers see the
		// same null in both cases.
		if (cfg == null) {
			return null;
		}

		// 对账类型相关的对账信息
		DynamicObject balancetype = cfg.getDynamicObject("balancetype");
		if (balancetype != null) {
			Map<String, Object> balanceMap = new HashMap<>(4);
			balanceMap.put("balancetype", balancetype.getString("number"));
			balanceMap.put("tablename", balancetype.getString("tablename"));
			balanceMap.put("snapshottable", balancetype.getString("snapshottable"));
			// 默认采用scm的对账
			balanceMap.put("balancedbroute", "scm");
			return balanceMap;
		} else {
			return null;
		}

	}

	/**
	 * An invflu of "1" gives "A"; any other value, including "2", gives "C". The map must hold a
	 * non-null invflu string.
	 */
	public static String getSnStatusBySubmit(Map<String, Object> opeAttrMap) {

		String invflu = (String) opeAttrMap.get("invflu");
		if (invflu.equals("1")) {
			return "A";
		} else if (invflu.equals("2")) {
			return "C";
		} else {
			return "C";
		}

	}

	/**
	 * A request bill always gets all-zero counters. Otherwise invflu "1", "2" or "3" picks a fixed
	 * pattern, and the last two arguments are nonzero only for transfers. Any other invflu falls
	 * through to the no-argument constructor. snreqbill and istran must be non-null Booleans
	 * because they are unboxed.
	 */
	@SdkDeprecated
	public static InvCounterEntity getInvCounterEntity(Map<String, Object> opeAttrMap) {

		boolean isreqbill = (Boolean) opeAttrMap.get("snreqbill");

		if (isreqbill) {
			return new InvCounterEntity(0, 0, 0, 0);
		}

		String invflu = (String) opeAttrMap.get("invflu");
		Boolean isTran = (Boolean) opeAttrMap.get("istran");

		if (isTran) {
			if (invflu.equals("1")) {
				return new InvCounterEntity(1, 0, 1, 0);
			} else if (invflu.equals("2")) {
				return new InvCounterEntity(0, 1, 0, 1);
			} else if (invflu.equals("3")) {
				return new InvCounterEntity(1, 1, 1, 1);
			}
		} else {
			if (invflu.equals("1")) {
				return new InvCounterEntity(1, 0, 0, 0);
			} else if (invflu.equals("2")) {
				return new InvCounterEntity(0, 1, 0, 0);
			} else if (invflu.equals("3")) {
				return new InvCounterEntity(1, 1, 0, 0);
			}
		}

		return new InvCounterEntity();

	}

	/**
	 * Each of the four counters from getInvCounterEntity is negated, so 1 becomes -1 and 0 stays
	 * 0. A reversing operation can therefore reuse the same table.
	 */
	public static InvCounterEntity getNegInvCounterEntity(Map<String, Object> opeAttrMap) {

		InvCounterEntity invCounter = SNBillConfigHelper.getInvCounterEntity(opeAttrMap);
		invCounter.setInvIncrease(-invCounter.getInvIncrease());
		invCounter.setInvSubstract(-invCounter.getInvSubstract());
		invCounter.setTransInvIncrease(-invCounter.getTransInvIncrease());
		invCounter.setTransInvSubstract(-invCounter.getTransInvSubstract());

		return invCounter;

	}

	/**
	 * Collects the relcolumn of every enabled dimension and excludes those columns from the
	 * related extension configurations. For invflu "1", the pattern "%,1,%" matches stored values
	 * such as ",1,3,". cfg must be non-null.
	 */
	public static Collection<DynamicObject> getSNRelExtConfigs(DynamicObject cfg) {

		// 查询序列号维度表获取序列号关联要素
		DynamicObjectCollection dimobjs = QueryServiceHelper.query("bd_sndimension",
				"relcolumn", new QFilter("enable", "=", true).toArray());
		List<String> dimcols = new ArrayList<>(dimobjs.size());
		for (DynamicObject dimobj : dimobjs) {
			dimcols.add(dimobj.getString("relcolumn"));
		}

		String invflu = cfg.getString("invflu");

		// 按影响方式过滤，排除维度关联列
		Map<Object, DynamicObject> relextCfgs = BusinessDataServiceHelper.loadFromCache(
				"sbs_snrelextconfig",
				new QFilter("invflu", "like", new StringBuilder("%,").append(invflu).append(",%").toString())
						.and("billsncol", "not in", dimcols).toArray());

		return relextCfgs.values();

	}

	/**
	 * Generates one long id for the table through the platform DB helper.
	 */
	public static long genId(String tablename) {

		return DB.genLongId(tablename);

	}

	/**
	 * Generates count long ids for the table in one call.
	 */
	public static long[] batchGenId(String tablename, int count) {

		return DB.genLongIds(tablename, count);

	}

	/**
	 * Always returns a new list that the caller can change. It is empty for a null configuration
	 * or when there are no input rows; otherwise it holds the same row objects.
	 */
	public static LinkedList<DynamicObject> getSnEnterMaps(DynamicObject cfg) {
		if (cfg == null) {
			return new LinkedList<>();
		}

		DynamicObjectCollection entries = cfg.getDynamicObjectCollection("inputsnentity");
		if (entries == null || entries.size() == 0) {
			return new LinkedList<>();
		}
		return new LinkedList<>(entries);
	}

	/**
	 * Returns every field of the entity that getLayoutType names, so the default relation entity
	 * applies when no layout is set.
	 */
	public static Map<String, IDataEntityProperty> getBillRelationProperties(
			DynamicObject cfg) {

		if (cfg == null) {
			return null;
		}

		String type = SNBillConfigHelper.getLayoutType(cfg);
		return MetadataServiceHelper.getDataEntityType(type).getAllFields();

	}

	/**
	 * The layout's id is used directly as an entity name; "sbs_billsnrelation" is the fallback
	 * when no layout is set.
	 */
	public static String getLayoutType(DynamicObject cfg) {

		if (cfg == null) {
			return null;
		}

		DynamicObject layout = cfg.getDynamicObject("enterlayout");
		if (layout == null) {
			return "sbs_billsnrelation";
		} else {
			return layout.getString("id");
		}

	}

	public static String getMaterialMasterCol(DynamicObject cfg) {

		if (cfg == null) {
			return null;
		}

		// Null for a null configuration; otherwise the stored material master column name.
		return cfg.getString("materialmastercol");

	}

	/**
	 * 根据基础资料 id获取主数据 id
	 * @param materialid
	 * @return
	 */
	public static Long getMaterialMasterId(Long materialid) {
		QFilter[] filter = new QFilter[]{new QFilter("id", "=", materialid)};
		// Looks up the row of bd_materialinventoryinfo whose id is the given material id and reads
		// its masterid.
		DynamicObject materialInvInfo = QueryServiceHelper.queryOne("bd_materialinventoryinfo", "masterid", filter);
		return materialInvInfo.getLong("masterid");
	}

	/**
	 * 根据物料主数据id && 库存组织id  获取基础资料 id
	 * @param materialMasterId
	 * @param invOrgId
	 * @return
	 */
	public static Long getMaterialInvInfoId(Long materialMasterId, Long invOrgId) {
		DynamicObject materialInvInfo = SNBillConfigHelper.getMaterialInvInfo(materialMasterId, invOrgId);

		// 0L, not null, signals that no serial-enabled inventory info was found.
		if (materialInvInfo == null) {
			return 0L;
		}
		return materialInvInfo.getLong("id");
	}

	/**
	 * 根据物料主数据id && 库存组织id  获取物料库存信息基础资料
	 * @param materialMasterId
	 * @param invOrgId
	 * @return
	 */
	public static DynamicObject getMaterialInvInfo(Long materialMasterId, Long invOrgId) {
		// A null or zero id returns null without running any query.
		if (materialMasterId == null || invOrgId == null || materialMasterId == 0 || invOrgId == 0) {
			return null;
		}
		// Limits the rows to those for the master material with serial numbers enabled, plus the
		// base-data visibility filter for that inventory org.
		QFilter qFilter = new QFilter("masterid", "=", materialMasterId).and("enableserial", "=", true)
				.and(BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", invOrgId));
		Map<Object, DynamicObject> bdMaterialInventoryInfo = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo", qFilter.toArray());
		if (bdMaterialInventoryInfo == null || bdMaterialInventoryInfo.isEmpty()) {
			return null;
		}
		// 取主键最大的
		List<Object> sortedIds = bdMaterialInventoryInfo.keySet().stream().sorted().collect(Collectors.toList());
		// Keys are sorted in natural order and the last one is used: keys {101, 205} return the
		// record for 205.
		return bdMaterialInventoryInfo.get(sortedIds.get(sortedIds.size() - 1));
	}

	/**
	 * Same result as the single-argument getSNBillConfig: enabled configurations for the bill
	 * type, in ascending primary-key order.
	 */
	@SdkDeprecated
	public static Collection<DynamicObject> getSNBillConfigByBillType(String billType) {

		// 从缓存中取
		Map<Object, DynamicObject> cfgs = BusinessDataServiceHelper.loadFromCache(
				"sbs_snbillconfig",
				new QFilter("srcbillobj", "=", billType)
						.and("enable", "=", true).toArray());

		return cfgs.values().stream().sorted((cfg1, cfg2) -> {
			Long result = (Long) cfg1.getPkValue() - (Long) cfg2.getPkValue();
			return result > 0 ? 1 : result < 0 ? -1 : 0;
		}).collect(Collectors.toList());

	}

}
