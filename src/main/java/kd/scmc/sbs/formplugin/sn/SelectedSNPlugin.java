/*
 * Shows a popup form that searches serial-number master records matching the calling document's
 * context and sends the chosen ones back to the parent. preOpenForm first requires a finished
 * "current organization" upgrade flag. loadCustomControlMetas and getEntityType then add one text
 * column per configured serial dimension to "entryentity", keyed dim plus sequence, in both the
 * grid layout and the entity type. afterCreateNewData fills the header filters from the opener's
 * custom params and stores "org" and "mastertypeid" in the page cache. The query button builds SQL
 * from those filters and fills the grid, and confirm returns the selected rows keyed by serial
 * number.
 */
package kd.scmc.sbs.formplugin.sn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.business.helper.SnMainfileNewHelp;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.sbs.business.sn.SNBillConfigHelper;
import kd.scmc.sbs.common.consts.SNBillConfigConsts;
import kd.scmc.sbs.common.consts.SNMainFileStatusAssistantConsts;
import kd.scmc.sbs.common.util.FormUtil;
import kd.sdk.scmc.sbs.extpoint.ISbsSelectSNExpand;

import org.apache.commons.lang3.StringUtils;

/**
 *@description：选择与当前单据相关的序列号
 */

public class SelectedSNPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/** 参数配置的序列号维度属性字段前缀 */
	private static String DIM_PRE = "dim";

	/** 序列号维度定义集合 */
	private Map<Integer, Map<String, Object>> dims = SNBillConfigHelper.getSndims();

	/** 默认当前库存组织 */
	private static boolean DEFCURORG_OUTBILL = false;

	/**
	 * Used as the "select top" limit and as the count that triggers the truncation tip; when
	 * exactly 5000 records match, the tip still shows because the check is count >= 5000.
	 */
	private static int MAX_SELECT_RECORDS = 5000;

	@Override
	public void registerListener(EventObject e) {
		// These keys are the three cases handled in click.
		this.addClickListeners(new String[] { "query", "cancel", "confirm" });
		// Both fields get this plugin as their F7 listener, but beforeF7Select only acts on
		// snstatushead; org falls through to the default branch.
		FormUtil.addF7Listener(this, "snstatushead", "org");
	}

	/**
	 * 注册动态属性
	 */
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
		// With no dimensions the grid keeps only its designed columns; getEntityType skips on the
		// same condition, so layout and entity type stay in step.
		if (dims.isEmpty()) {
			return;
		}
		// The form id on this show parameter selects the metadata that createDynamicEntryAp reads
		// and extends.
		FormShowParameter parameter = (FormShowParameter) e.getSource();
		EntryAp entryAp = createDynamicEntryAp(parameter);
		if (entryAp != null) {
			// Only the columns of the extended entry are sent back, under the id "entryentity", so
			// the added dimension columns replace that grid's column list on the client.
			Map<String, Object> mapEntry = new HashMap<>(2);
			mapEntry.put("id", "entryentity");
			mapEntry.put("columns", entryAp.createControl().get("columns"));
			e.getItems().add(mapEntry);
		}
	}

	/**
	 * Reads the form's runtime metadata, finds the control keyed "entryentity" and appends a text
	 * column per dimension, e.g. sequence 1 named "Color" becomes key "dim1" with caption "Color".
	 * Returns null if the form has no such control, and the caller then adds nothing.
	 */
	private EntryAp createDynamicEntryAp(FormShowParameter parameter) {
		/* 通过formId拿到实体meta对象 */
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(parameter.getFormId());
		/* 读取表单运行时元数据 */
		FormMetadata formMeta = (FormMetadata) MetadataDao
				.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form), MetaCategory.Form);
		/* 绑定实体 */
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(),
				MetaCategory.Entity);
		// The entity metadata is bound before the controls are walked and extended.
		formMeta.bindEntityMetadata(entityMetadata);
		// 查询表单的所有控件，对列表控件进行追加操作
		EntryAp entryAp = null;
		for (ControlAp<?> ap : formMeta.getItems()) {
			if (StringUtils.equals(ap.getKey(), "entryentity")) {
				entryAp = (EntryAp) ap;
				break;
			}
		}
		if (entryAp != null) {
			List<ControlAp<?>> entryItems = entryAp.getItems();
			for (Map.Entry<Integer, Map<String, Object>> dim : dims.entrySet()) {
				Integer seq = dim.getKey();
				String dimkey = DIM_PRE + seq;
				Map<String, Object> dimval = dim.getValue();
				String name = (String) dimval.get("name");

				// The column id and key must equal the property name registered in
				// registDynamicProps and the SQL alias in querySnMainAndTrack, or the values will
				// not reach the column.
				EntryFieldAp fieldAp = new EntryFieldAp();
				fieldAp.setId(dimkey);
				fieldAp.setKey(dimkey);
				fieldAp.setName(new LocaleString(name));
				fieldAp.setFireUpdEvt(true);

				TextField field = new TextField();
				field.setId(dimkey);
				field.setKey(dimkey);
				field.setName(new LocaleString(name));
				fieldAp.setField(field);

				entryItems.add(fieldAp);
			}
		}
		return entryAp;
	}

	/**
	 * Adds a text property per dimension to a cloned entity type so entry rows can hold the dimN
	 * values shown in the extra columns.
	 */
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		if (dims.isEmpty()) {
			super.getEntityType(e);
			return;
		}
		MainEntityType oldMainType = e.getOriginalEntityType();
		MainEntityType newMainType = null;
		try {
			// 因为后面会改MainEntityType，所以要先调用一个它的克隆方法
			newMainType = oldMainType.clone();
		} catch (CloneNotSupportedException exp) {
			// A failed clone stops the form load with a KDException rather than changing the
			// shared original type.
			throw new KDException(exp, new ErrorCode("LoadCustomControlMetas", exp.getMessage()));
		}

		for (Map.Entry<Integer, Map<String, Object>> dim : dims.entrySet()) {
			Integer seq = dim.getKey();
			String dimkey = DIM_PRE + seq;
			Map<String, Object> dimval = dim.getValue();
			String name = (String) dimval.get("name");
			registDynamicProps(newMainType, dimkey, name);
		}
		e.setNewEntityType(newMainType);
	}

	/** 注册动态属性到实体属性上 */
	private void registDynamicProps(MainEntityType newMainType, String dimkey, String name) {
		// Assumes the entity type contains an entry named "entryentity"; the cast and registration
		// act on that entry only.
		EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity");
		TextProp textProp = new TextProp();
		textProp.setName(dimkey);
		textProp.setDisplayName(new LocaleString(name));
		// The property is not mapped to a database column, so dimension values live only in the
		// form model and come from the query's joined columns.
		textProp.setDbIgnore(true);
		textProp.setAlias("");
		entryType.registerSimpleProperty(textProp);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Custom params come from the form that opened this popup.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String billtype = (String) customParams.get("billtype");
		// The supplement bill gets fixed defaults from handleInfo; every other bill type reads its
		// serial-number bill config.
		if ("sbs_snsupplement".equals(billtype)) {
			handleInfo();
		} else {
			Long billid = (Long) customParams.get("billid");
			String entrytype = (String) customParams.get("entrykey");
			// When no config matches, cfg is null: the allowed-status set is empty, invflu stays
			// null and the default master file type is used.
			DynamicObject cfg = SNBillConfigHelper.getSNBillConfigByBillId(billtype, entrytype, billid);
			Set<String> allowsnstatus = getSNBillCfgSnstatus(cfg);

			String invflu = null;
			long mastertypeid = SNBillConfigConsts.DEFAULT_MASTERFILETYPEID;
			if (cfg != null) {
				invflu = cfg.getString("invflu");
				mastertypeid = cfg.getDynamicObject("masterfiletype").getLong("id");
			}
			// The set is stored comma-joined, e.g. {B, C} becomes "B,C"; querySnMainAndTrack and
			// beforeSelectSNStatus split it again.
			setDefaultSnstatus(allowsnstatus);
			handleBillInfo(invflu, mastertypeid);
		}
	}

	/**
	 * Sets organization, material and the in-inventory status from the custom params and locks the
	 * status field, so supplement queries always look at in-inventory serial numbers.
	 */
	private void handleInfo() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object invorg = customParams.get("invorg");
		DynamicObject org = BusinessDataServiceHelper.loadSingle(invorg, "bos_org");

		getModel().setValue("org", org);
		getModel().setValue("materialhead", customParams.get("material"));
		getModel().setValue("snstatushead", SNMainFileStatusAssistantConsts.SN_STATUS_IN_INV_ID);
		this.getView().setEnable(Boolean.FALSE, new String[] { "snstatushead", });
		// Page cache entries are read back when the query SQL is built.
		this.getPageCache().put("org", invorg.toString());
		this.getPageCache().put("mastertypeid", String.valueOf(SNBillConfigConsts.DEFAULT_MASTERFILETYPEID));
	}

	/**
	 * 设置允许的SN状态
	 */
	private void setDefaultSnstatus(Set<String> allowsnstatus) {
		IDataModel model = this.getModel();
		model.setValue("allowsnstatus", StringUtils.join(allowsnstatus, ','));
	}

	/**
	 * 处理单据携带的单据信息
	 */
	private void handleBillInfo(String invflu, long mastertypeid) {
		// Copies the opener's warehouse, location, lot, material and auxiliary property into the
		// header filters.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		IDataModel model = this.getModel();
		Object orgid = customParams.get("invorg");
		Object warehous = customParams.get("curwarehous");
		Object location = customParams.get("curlocation");
		Object lotNumber = customParams.get("lotnumber");
		Object materialhead = customParams.get("material");
		Object auxptyHead = customParams.get("auxptyhead");
		// 库存影响为2或3时默认设置仓库和货位
		if (("2".equals(invflu) || "3".equals(invflu))) {
			model.setValue("curwarehous", warehous);
			model.setValue("curlocation", location);
		}
		if (orgid != null) {
			// DEFCURORG_OUTBILL starts false and is not reassigned in this class, so the
			// organization id goes to "org".
			if (DEFCURORG_OUTBILL && ("2".equals(invflu) || "3".equals(invflu))) {
				model.setValue("bizorg", orgid);
			} else {
				model.setValue("org", orgid);
			}
			this.getPageCache().put("org", orgid.toString());
		}
		if (materialhead != null) {
			// The passed material is an inventory-info record; the header stores its material
			// master (masterid), which the query compares with t.fmaterialid.
			DynamicObject materialObj = BusinessDataServiceHelper.loadSingle(materialhead,
					"bd_materialinventoryinfo", "id,name,number,masterid");
			model.setValue("materialhead", materialObj.get("masterid"));
			model.setValue("auxptyhead", auxptyHead);
		}
		// The lot number is set even when the param is absent, clearing the field.
		model.setValue("lotnumberhead", lotNumber);
		// Stored as text because the query appends it directly into the SQL filter.
		this.getPageCache().put("mastertypeid", String.valueOf(mastertypeid));
	}

	@Override
	public void click(EventObject e) {
		super.click(e);
		Control c = (Control) e.getSource();
		String key = c.getKey();
		switch (key) {
		case "query":
			// Clears old rows first, so a query with no matches leaves an empty grid.
			this.getModel().deleteEntryData("entryentity");
			querySnMainAndTrack();
			break;
		case "cancel":
			this.getView().close();
			break;
		case "confirm":
			returnSelectedResult();
			break;
		}
	}

	/**
	 * 根据需要返回的属性拼查询序列号的sql。
	 */
	private void querySnMainAndTrack() {
		IFormView view = this.getView();
		// The concrete model type provides beginInit, endInit and batchCreateNewEntryRow used
		// below.
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object form = customParams.get("formId");
		StringBuilder filter = new StringBuilder();
		StringBuilder sql = new StringBuilder();
		List<Object> params = new ArrayList<>();
		// This checks the "formId" param; on the supplement form only serial numbers with no final
		// audit trail (0) qualify.
		if ("sbs_snsupplement".equals(form)) {
			filter.append(" t.ffinalaudittrailid = 0 and ");
		}
		// Only serial numbers not occupied by a bill (id 0) are listed.
		filter.append(" t.foccupybillid = 0 ");

		// Reads the master file type cached in afterCreateNewData.
		filter.append(" and t.fmasterfiletypeid = ").append(this.getPageCache().get("mastertypeid"));

		// 当前库存组织
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		// An organization with primary key 0 counts as unset and adds no condition.
		if (org != null && !org.getPkValue().equals(0L)) {
			filter.append(" and t.fcurinvorg = ").append(org.getPkValue());
		}

		Object materialId = customParams.get("material");
		// The supplement form passes the material id as a bound parameter; other forms map the
		// inventory-info id to its master id first.
		if ("sbs_snsupplement".equals(form)) {
			filter.append(" and t.fmaterialid = ?");
			params.add(materialId);
		} else {
			if (materialId != null) {
				DynamicObject materialObj = BusinessDataServiceHelper.loadSingle(materialId,
						"bd_materialinventoryinfo", "id,name,number,masterid");
				long materialMasterId = materialObj.getLong("masterid_id");
				filter.append(" and t.fmaterialid = ").append(materialMasterId);
			}
		}
		// 批次
		String lotnumberhead = (String) this.getModel().getValue("lotnumberhead");
		// An empty lot number adds no condition.
		if (!lotnumberhead.isEmpty()) {
			filter.append(" and t.flotnumber = ?");
			params.add(lotnumberhead);
		}

		DynamicObject auxptyhead = (DynamicObject) this.getModel().getValue("auxptyhead");
		Map<String, Set<Object>> flexIdMap = new HashMap<>();
		// Collects, for each value bound to the chosen auxiliary property, every property id (hg)
		// that shares it, grouped by value. Each non-empty group adds its own IN clause, so a
		// record must match one id of every group: if the header id 7 binds values 100 and 200,
		// with 100 shared by 7 and 8 and 200 by 7 and 9, two clauses (7, 8) and (7, 9) are added.
		if (auxptyhead != null) {
			Object pkValue = auxptyhead.getPkValue();
			QFilter auxFlexFilter = new QFilter("hg", "=", pkValue);
			DynamicObjectCollection flexPropDatas = QueryServiceHelper.query("bd_flexauxprop_bd", "auxpropval",
					auxFlexFilter.toArray());
			for (DynamicObject flexPropData : flexPropDatas) {
				// auxpropval--绑定值
				Long auxpropval = flexPropData.getLong("auxpropval");
				if (auxpropval != null) {
					QFilter filterFlex = new QFilter("auxpropval", "=", auxpropval);
					DynamicObjectCollection flexProps = QueryServiceHelper.query("bd_flexauxprop_bd",
							"auxpropval,hg", filterFlex.toArray());
					for (DynamicObject flexProp : flexProps) {
						String auxPropType = flexProp.getString("auxpropval");
						Set<Object> flexIds = flexIdMap.get(auxPropType);
						if (flexIds == null) {
							flexIds = new HashSet<>(16);
							flexIdMap.put(auxPropType, flexIds);
						}
						flexIds.add(flexProp.get("hg"));
					}
				}
			}

			// 查询自由项绑定值 文本类型
			DynamicObjectCollection flexPropTxtDatas = QueryServiceHelper.query("bd_flexauxprop_txt", "auxpropval",
					auxFlexFilter.toArray());
			for (DynamicObject flexPropTxtData : flexPropTxtDatas) {
				// auxpropval--绑定值
				String auxpropvalTxt = flexPropTxtData.getString("auxpropval");
				if (auxpropvalTxt != null) {
					QFilter filterFlex = new QFilter("auxpropval", "=", auxpropvalTxt);
					DynamicObjectCollection flexProps = QueryServiceHelper.query("bd_flexauxprop_txt",
							"auxpropval,hg", filterFlex.toArray());
					for (DynamicObject flexProp : flexProps) {
						String auxPropType = flexProp.getString("auxpropval");
						Set<Object> flexIds = flexIdMap.get(auxPropType);
						if (flexIds == null) {
							flexIds = new HashSet<>(16);
							flexIdMap.put(auxPropType, flexIds);
						}
						flexIds.add(flexProp.get("hg"));
					}
				}
			}

			for (Set<Object> flexIds : flexIdMap.values()) {
				if (!flexIds.isEmpty()) {
					// Set text such as [7, 8] becomes (7, 8) for the SQL IN list.
					String flexIdList = flexIds.toString().replace("[", "(").replace("]", ")");
					filter.append(" and t.fauxptyid in ").append(flexIdList);
				}
			}
		}

		// 起始序列号
		String snFrom = (String) this.getModel().getValue("snfrom");
		// fnumber bounds compare as strings, so "10" sorts before "9". Several space-separated
		// values are matched as a list of serial numbers.
		String[] snFroms = snFrom.trim().split("\\s+");
		// For example "A1 A2" yields "t.fnumber in (?,?)" with two parameters, and snto is then
		// ignored because handleSnFromChangeEvent clears and disables it.
		if (snFroms.length > 1) {
			filter.append(" and t.fnumber in (").append(StringUtils.repeat("?", ",", snFroms.length)).append(')');
			Collections.addAll(params, (Object[]) snFroms);
		} else if (!snFrom.isEmpty()) {
			filter.append(" and t.fnumber >= ?");
			params.add(snFrom);
		}
		// 终止序列号
		String snTo = (String) this.getModel().getValue("snto");
		// The upper bound adds its own condition and also applies alone when snfrom is empty.
		if (!snTo.isEmpty()) {
			filter.append(" and t.fnumber <= ?");
			params.add(snTo);
		}

		// 仓库
		DynamicObject curwarehous = (DynamicObject) this.getModel().getValue("curwarehous");
		// Warehouse and location filter on the move-track join t2; main files without a track have
		// nulls there and drop out once either filter is set.
		if (curwarehous != null && !curwarehous.getPkValue().equals(0L)) {
			filter.append(" and t2.fwarehouseid = ").append(curwarehous.getPkValue());
		}

		// 货位
		DynamicObject curlocation = (DynamicObject) this.getModel().getValue("curlocation");
		if (curlocation != null && !curlocation.getPkValue().equals(0L)) {
			filter.append(" and t2.flocationid = ").append(curlocation.getPkValue());
		}

		// A chosen status replaces the allowed-status list; transferSnStatus turns the status
		// record's number into the stored code.
		DynamicObject snstatus = (DynamicObject) this.getModel().getValue("snstatushead");
		// 已选序列号状态时按该状态过滤
		if (snstatus != null) {
			String status = SNMainFileStatusAssistantConsts.transferSnStatus(snstatus.getString("number"));
			filter.append(" and t.fsnstatus = ?");
			params.add(status);
		} else {
			// 否则按允许的序列号状态过滤
			String allowsnstatusStr = (String) this.getModel().getValue("allowsnstatus");
			// split always returns at least one element, so an IN list is always added; an empty
			// string yields one empty-string parameter.
			String[] allowsnstatus = allowsnstatusStr.split(",");
			if (allowsnstatus.length > 0) {
				filter.append(" and t.fsnstatus in(");
				int index = 0;
				for (String allowstatus : allowsnstatus) {
					if (index > 0) {
						filter.append(',');
					}
					filter.append('?');
					params.add(allowstatus);
					index++;
				}
				filter.append(")");
			}
		}

		// 其他扩展过滤条件
		String expandFilter = getExpandWhere(view);
		// Extension conditions follow the built-in ones, each already prefixed with "and (".
		if (expandFilter != null && !expandFilter.isEmpty()) {
			filter.append(expandFilter);
		}

		// Each map carries entity, selectcol and returncol; the list order fixes the ext1, ext2
		// aliases and the grid fields they fill.
		List<Map<String, String>> selectMaps = getExpandSelectMaps(view);

		// 动态属性
		StringBuilder dimpropsql = new StringBuilder();
		StringBuilder dimtablesql = new StringBuilder();
		// Each dimension adds a left join and an aliased column, e.g. sequence 2 with item id 55
		// gives ",d2.fsndimnumber as dim2" and "left join t_bd_sndimensionentry d2 on d2.fid=t.fid
		// and d2.fsndimitem = 55".
		if (!dims.isEmpty()) {
			for (Map.Entry<Integer, Map<String, Object>> dim : dims.entrySet()) {
				Integer seq = dim.getKey();
				Map<String, Object> dimval = dim.getValue();
				Long id = (Long) dimval.get("id");
				dimpropsql.append(",d").append(seq).append(".fsndimnumber").append(" as ").append(DIM_PRE).append(seq);
				dimtablesql.append(" left join t_bd_sndimensionentry d").append(seq).append(" on d").append(seq)
						.append(".fid").append('=').append("t.fid").append(" and d").append(seq).append(".fsndimitem = ")
						.append(id);
			}
		}

		// Limits the result to MAX_SELECT_RECORDS rows.
		sql.append("select top ").append(MAX_SELECT_RECORDS).append(' ');
		// 主档id，公司，序列号，物料，批次，当前库存组织，库存状态
		sql.append("t.fid as snmainfileid,t.finvorgid,t.fcurinvorg,t.fnumber,t.fmaterialid,t.flotnumber,t.fauxptyid,"
				+ "t.fsnstatus,t.fbillid,t2.fkeeporgid,t2.fwarehouseid,t2.flocationid");
		// 扩展查询属性
		int extSelectIndex = 1;
		for (Map<String, String> selectMap : selectMaps) {
			String entity = selectMap.get("entity");
			String tablePre = "t.";
			// Columns of the move-track entity come from alias t2; all others are taken from the
			// main file t.
			if ("bd_snmovetrack".equals(entity)) {
				tablePre = "t2.";
			}
			String selectcol = selectMap.get("selectcol");
			sql.append(',').append(tablePre).append(selectcol).append(" as ext").append(extSelectIndex);
			extSelectIndex++;
		}

		// The main file reaches its latest move track through the relation table on
		// ffinalaudittrailid; left joins keep main files that have no track.
		sql.append(dimpropsql).append(" from t_bd_snmainfile t ")
				.append("left join t_bd_snmovetrack_rel r on t.ffinalaudittrailid = r.fid ")
				// 序列号信息，仓库，货位字段
				.append("left join t_bd_snmovetrack t2 on r.ftrackid = t2.fid ").append(dimtablesql).append(" where")
				.append(filter);

		// The data set is closed by the try block.
		try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), sql.toString(),
				params.toArray())) {
			// With no rows the grid stays as cleared by the click handler.
			if (dataSet.hasNext()) {
				model.deleteEntryData("entryentity");
				// Rows are created in one batch inside beginInit and endInit, then the grid is
				// refreshed once.
				model.beginInit();

				// Field order must match the rowitems indexes: ten fixed fields, then dimensions,
				// then extension return columns.
				TableValueSetter vs = new TableValueSetter();
				vs.addField("snmainfileid");
				vs.addField("invorg");
				vs.addField("serialnum");
				vs.addField("snmaterial");
				vs.addField("lotnum");
				vs.addField("curbizorg");
				vs.addField("snumstatus");
				vs.addField("whouse");
				vs.addField("locations");
				vs.addField("auxpty");

				for (Integer seq : dims.keySet()) {
					String dimkey = DIM_PRE + seq;
					vs.addField(dimkey);
				}
				for (Map<String, String> selectMap : selectMaps) {
					String returncol = selectMap.get("returncol");
					vs.addField(returncol);
				}

				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					// For example two dimensions and one extension column give 10 + 2 + 1 = 13
					// slots.
					Object[] rowitems = new Object[10 + dims.size() + selectMaps.size()];
					rowitems[0] = row.getLong("snmainfileid");
					rowitems[1] = row.getLong("finvorgid");
					rowitems[2] = row.getString("fnumber");
					rowitems[3] = row.getLong("fmaterialid");
					rowitems[4] = row.getString("flotnumber");
					rowitems[5] = row.getLong("fcurinvorg");
					rowitems[6] = row.getString("fsnstatus");
					rowitems[7] = row.getLong("fwarehouseid");
					rowitems[8] = row.getLong("flocationid");
					rowitems[9] = row.getLong("fauxptyid");

					int i = 10;
					// Iterates the same unchanged map as the addField loop, so dimension values
					// land in their matching fields.
					for (Integer seq : dims.keySet()) {
						String dimkey = DIM_PRE + seq;
						rowitems[i] = row.getString(dimkey);
						i++;
					}
					for (int j = 1; j <= selectMaps.size(); j++) {
						String extcol = new StringBuilder("ext").append(j).toString();
						rowitems[i] = row.get(extcol);
						i++;
					}

					vs.addRow(rowitems);
				}
				model.batchCreateNewEntryRow("entryentity", vs);
				model.endInit();
				this.getView().updateView("entryentity");

				// Reaching the cap means more records may exist than were shown.
				if (vs.getCount() >= MAX_SELECT_RECORDS) {
					this.getView().showTipNotification(String.format(
							ResManager.loadKDString("单次查询的记录过多,只返回前%d条结果。", "SelectedSNPlugin_2", "scmc-sbs-form"),
							MAX_SELECT_RECORDS));
				}
			}
		}
	}

	/** 序列号返回当前单据 */
	private void returnSelectedResult() {
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		// Selected rows are absolute indexes, while getDataEntitys holds only the current page
		// from startIndex; with page start 50, row 52 is element 2.
		int[] selectRows = entryGrid.getSelectRows();
		int pageRow = entryGrid.getEntryData().getStartIndex();
		if (selectRows.length == 0) {
			throw new KDBizException(
					ResManager.loadKDString("请至少选择一行分录。", "SelectedSNPlugin_1", "scmc-sbs-form"));
		}
		// Keyed by serial number, so if two selected rows share one, the later row's attributes
		// replace the earlier ones.
		Map<String, Map<String, Object>> snAttrMap = new LinkedHashMap<>(selectRows.length);// 保持序列号的选择顺序
		DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
		for (int selectRow : selectRows) {
			DynamicObject rowData = dataEntitys[selectRow - pageRow];
			String sn = rowData.getString("serialnum");
			Long invorg = rowData.getDynamicObject("invorg").getLong("id");
			// Each entry carries the inventory organization id, the main file id and every dimN
			// value.
			Map<String, Object> attrs = new HashMap<>(1 + dims.size());
			attrs.put("invorg", invorg);
			attrs.put("snmainfileid", rowData.getLong("snmainfileid"));
			for (Integer seq : dims.keySet()) {
				String dimkey = DIM_PRE + seq;
				String dimnum = rowData.getString(dimkey);
				attrs.put(dimkey, dimnum);
			}
			snAttrMap.put(sn, attrs);
		}
		// The parent receives the whole map, then the popup closes.
		this.getView().returnDataToParent(snAttrMap);
		this.getView().close();
	}

	/** 处理序列号从、序列号至的值变化 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change in the set is used.
		Object newValue = changeSet[0].getNewValue();
		Object oldValue = changeSet[0].getOldValue();
		switch (key) {
		case "snfrom":
			handleSnFromChangeEvent(newValue);
			break;
		case "snto":
			handleSnToChangeEvent(newValue, oldValue);
			break;
		}
	}

	/** 处理序列号至事件 */
	private void handleSnToChangeEvent(Object newValue, Object oldValue) {
		// 更改序列号至事件记录
		if (!ObjectUtils.isEmpty(newValue)) {
			// The value is trimmed and split on whitespace to detect several entries.
			String[] lotNumberToValueStrs = ((String) newValue).trim().split("\\s+");
			// 序列号至不允许多个以空格分开的值
			if (lotNumberToValueStrs.length > 1) {
				// Several values are refused by restoring the previous value.
				getModel().setValue("snto", oldValue);
				this.getView().showTipNotification(
						ResManager.loadKDString("序列号至不能填入多个以空格分开的值。", "SelectedSNPlugin_3", "scmc-sbs-form"));
			} else {
				// 单个值则去除首尾空格后录入
				getModel().setValue("snto", ((String) newValue).trim());
			}
		}
	}

	/** 处理序列号从事件 */
	private void handleSnFromChangeEvent(Object newValue) {
		// 更改序列号从事件记录
		if (ObjectUtils.isEmpty(newValue)) {
			// 将序列号至中的值也清空
			getModel().setValue("snto", null);
			// Clearing the start also clears and re-enables the end, so no range half remains.
			this.getView().setEnable(true, "snto");
		} else {
			String updateNewValue = ((String) newValue).trim();
			String[] froms = updateNewValue.split("\\s+");
			// Several values turn the field into a list: snto is cleared and disabled, and the
			// tokens are rejoined with single spaces, e.g. " A1   A2" becomes "A1 A2 " with a
			// trailing space that the query trims.
			if (froms.length > 1) {
				this.getView().setEnable(false, "snto");
				getModel().setValue("snto", null);
				StringBuilder result = new StringBuilder();
				for (int i = 0; i <= froms.length - 1; i++) {
					result.append(froms[i]);
					result.append(" ");
				}
				getModel().setValue("snfrom", result.toString());
			} else {
				this.getView().setEnable(true, "snto");
				getModel().setValue("snfrom", updateNewValue);
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		switch (key) {
		case "snstatushead":
			beforeSelectSNStatus(e);
			break;
		default:
			break;
		}
	}

	/**
	 * Translates the allowed status letters into status record ids for the F7 list filter, e.g.
	 * "B,C" allows the in-inventory and pending-out-inventory statuses; letters outside A to E are
	 * ignored.
	 */
	private void beforeSelectSNStatus(BeforeF7SelectEvent e) {
		Set<Long> invStatus = new HashSet<>(5);
		String allowsnstatusStr = (String) this.getModel().getValue("allowsnstatus");
		String[] allowsnstatus = allowsnstatusStr.split(",");

		for (String status : allowsnstatus) {
			switch (status) {
			case "A":
				invStatus.add(SNMainFileStatusAssistantConsts.SN_STATUS_PENDING_IN_INV_ID);
				break;
			case "C":
				invStatus.add(SNMainFileStatusAssistantConsts.SN_STATUS_PENDING_OUT_INV_ID);
				break;
			case "B":
				invStatus.add(SNMainFileStatusAssistantConsts.SN_STATUS_IN_INV_ID);
				break;
			case "D":
				invStatus.add(SNMainFileStatusAssistantConsts.SN_STATUS_OUT_INV_ID);
				break;
			case "E":
				invStatus.add(SNMainFileStatusAssistantConsts.SN_STATUS_TRANS_OUT_INV_ID);
				break;
			}
		}
		// With no recognized letters the set is empty, giving an empty "in" condition.
		QFilter filter = new QFilter("id", "in", invStatus);
		ListFilterParameter listFilterParameter = ((ListShowParameter) e.getFormShowParameter())
				.getListFilterParameter();
		// Sets this filter on the status list's filter parameter.
		listFilterParameter.setFilter(filter);
	}

	/**
	 * A null config gives an empty set, which setDefaultSnstatus stores as an empty string.
	 */
	private static Set<String> getSNBillCfgSnstatus(DynamicObject cfg) {
		if (cfg != null) {
			return SNBillConfigHelper.getSnstatus(cfg);
		}
		return Collections.emptySet();
	}

	private List<Map<String, String>> getExpandSelectMaps(IFormView view) {
		// Every list handed to the callback is appended, so extra columns from each extension the
		// proxy calls are combined in call order.
		PluginProxy<ISbsSelectSNExpand> pluginProxy = PluginProxy.create(ISbsSelectSNExpand.class,
				"SCMC_SBS_SELECTSN_QUERY");
		List<Map<String, String>> allSelectMaps = new ArrayList<>();
		pluginProxy.callReplace(expand -> {
			List<Map<String, String>> selectMap = expand.getExpandSelectMaps(view);
			allSelectMaps.addAll(selectMap);
			return selectMap;
		});
		return allSelectMaps;
	}

	/** 获取序列号查询的扩展过滤器 */
	private String getExpandWhere(IFormView view) {
		// Each non-blank extension filter is wrapped as " and (...)", then entity-name prefixes
		// are rewritten to the SQL aliases, e.g. "bd_snmainfile.fnumber" becomes "t.fnumber".
		PluginProxy<ISbsSelectSNExpand> pluginProxy = PluginProxy.create(ISbsSelectSNExpand.class,
				"SCMC_SBS_SELECTSN_QUERY");
		StringBuilder filterBuilder = new StringBuilder();
		pluginProxy.callReplace(expand -> {
			String filter = expand.getExpandWhere(view);
			if (filter != null && !filter.trim().isEmpty()) {
				filterBuilder.append(" and (").append(filter).append(')');
			}
			return filter;
		});
		return filterBuilder.toString().replaceAll("bd_snmainfile.", "t.")
				.replaceAll("bd_snmovetrack.", "t2.");
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// Opening requires a parameter row with key isSnMainCurOrgUp and value 1.
		boolean exists = QueryServiceHelper.exists("im_invdbparam", new QFilter[] {
				new QFilter("key", "=", "isSnMainCurOrgUp"), new QFilter("value", "=", "1") });
		// Without it the form is cancelled with a retry message and the main file upgrade is
		// started, so a later attempt can open once the flag exists.
		if (!exists) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("序列号主档正在升级“当前组织”，请稍等几分钟后重试。", "SBD-P-037125",
					"bd-sbd-formplugin"));
			SnMainfileNewHelp.snMainFlieUpgradleExecute();
		}
	}
}
