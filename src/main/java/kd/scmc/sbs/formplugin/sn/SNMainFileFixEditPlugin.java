/*
 * Lets a user load serial number master files (bd_snmainfile) into an entry grid, edit their
 * inventory counters and status, and write the edited rows straight to T_BD_SNMAINFILE with batch
 * SQL. Choosing master files in the select field fills the grid through handleSNMainFileObjs. Each
 * row keeps the stored values in src* fields beside editable copies. Editing any counter
 * recalculates that row's status. The fix button writes the selected rows and then reloads the
 * grid through refreshCounter. Toolbar items run table-wide repairs, and the service buttons turn
 * typed bill numbers into ids and dispatch a submit, audit or lot operation to a remote service.
 */
package kd.scmc.sbs.formplugin.sn;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.sbs.business.sn.mainfile.SNMainFileStatusCalHelper;
import kd.scmc.sbs.business.sn.relation.BillSNRelationHelper;
import kd.scmc.sbs.lang.SNLang;
import kd.scmc.sbs.mservice.SnInvaccRelRestoreServiceImpl;

/**
 * 序列号主档补充修改
 *
 */
public class SNMainFileFixEditPlugin  extends AbstractFormPlugin {
	/**
	 * Toolbar item keys, dispatched in itemClick.
	 */
	private static final String BAR_DATA_STATUS = "updatedatastatus";
	private static final String BAR_INVACCREL = "updateinvaccrel";
	private static final String BAR_CLEAR_INFO = "clearinfo";
	private static final String BAR_REFRESH_COUNTER = "refreshcounter";

	/**
	 * Multi-select base data field; a change to it rebuilds the entry grid.
	 */
	private static final String SELECT_MAINFILE = "selectsnmainfile";
	private static final String ENTRY_SN_MAINFILE_INFO = "snmainfileinfo";

	private static final String E_SN_MAINFILE = "snmainfile";
	private static final String E_FIX_SNSTATUS = "fixsnstatus";

	private static final String BUTTON_FIXDATA = "fixdata";

	private static final String CONTROL_FILTERGRID = "filtergridap";

	/**
	 * Button keys, mapped in click to the operation names passed to serviceCall.
	 */
	private static final String SRVSUBMIT = "srvsubmit";
	private static final String SRVUNSUBMIT = "srvunsubmit";
	private static final String SRVAUDIT = "srvaudit";
	private static final String SRVUNAUDIT = "srvunaudit";

	/**
	 * Lot buttons go to LotMainFileService as plain audit or unaudit, not to the serial number
	 * service.
	 */
	private static final String LOTSRVAUDIT = "lotsrvaudit";
	private static final String LOTSRVUNAUDIT = "lotsrvunaudit";


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Toolbar items arrive in itemClick and plain buttons in click, so each key must be
		// registered on the matching listener type.
		addItemClickListeners("toolbarap", "advcontoolbarap");
		addClickListeners(BUTTON_FIXDATA, SRVSUBMIT, SRVUNSUBMIT,
				SRVAUDIT, SRVUNAUDIT, LOTSRVAUDIT, LOTSRVUNAUDIT);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		this.setFilterGrid();
	}

	private void setFilterGrid() {
		FilterGrid filterGrid = this.getView().getControl(CONTROL_FILTERGRID);

		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bd_snmainfile");
		EntityTypeUtil helper = new EntityTypeUtil();
		// Filter columns come from the bd_snmainfile metadata, so the filter grid offers that
		// entity's fields.
		List<Map<String, Object>> cols = helper.getFilterColumns(mainEntityType);
		filterGrid.setEntityNumber(mainEntityType.getName());
		filterGrid.setFilterColumns(cols);

		this.getView().updateView(CONTROL_FILTERGRID);
	}

	@Override
	public void click(EventObject e) {
		super.click(e);
		Control c = (Control) e.getSource();
		String key = c.getKey();
		switch (key) {
		case BUTTON_FIXDATA:
			fixSelectSNData();
			break;
		case SRVSUBMIT:
			this.serviceCall("submit");
			break;
		case SRVUNSUBMIT:
			this.serviceCall("unsubmit");
			break;
		case SRVAUDIT:
			this.serviceCall("audit");
			break;
		case SRVUNAUDIT:
			this.serviceCall("unaudit");
			break;
		case LOTSRVAUDIT:
			this.serviceCall("lotsrvaudit");
			break;
		case LOTSRVUNAUDIT:
			this.serviceCall("lotsrvunaudit");
			break;
		default:break;
		}
	}

	private void fixSelectSNData() {

		EntryGrid grid = this.getView().getControl(ENTRY_SN_MAINFILE_INFO);
		// Only the selected row indexes are written; unselected rows keep their edits on screen
		// but are not saved.
		int[] rowIndexs = grid.getSelectRows();
		if(rowIndexs == null || rowIndexs.length == 0) {
			this.getView().showTipNotification(SNLang.plsSelectSnMainFile());
			return;
		}

		// Parameter order is fixed: the six SET values, then FID last, matching the order of
		// rowParams below.
		String sql = "UPDATE T_BD_SNMAINFILE"
				+ " SET fsbillinvfluctuation = ?,fincreaseinvcounter = ?,fsubstractinvcounter = ?,"
				+ "ftraincreaseinvcounter = ?,ftrasubstractinvcounter = ?,fsnstatus = ?"
				+ "WHERE FID = ?";

		List<Object[]> batchParams = new ArrayList<>(rowIndexs.length);

		for(int index : rowIndexs) {
			// Values come from the editable columns, not the src* copies that hold what was
			// loaded.
			String sourceBillInvFluctuation = (String) this.getModel().getValue("sbillinvfluctuation", index);
			Integer increaseInvCounter = (Integer) this.getModel().getValue("increaseinvcounter", index);
			Integer substractInvCounter = (Integer) this.getModel().getValue("substractinvcounter", index);
			Integer transIncreaseInvCounter = (Integer) this.getModel().getValue("traincreaseinvcounter", index);
			Integer transSubstractInvCounter = (Integer) this.getModel().getValue("trasubstractinvcounter", index);
			String snstatus = (String) this.getModel().getValue(E_FIX_SNSTATUS, index);
			DynamicObject mainFileObj = (DynamicObject) this.getModel().getValue(E_SN_MAINFILE, index);
			
			Object[] rowParams = {sourceBillInvFluctuation, increaseInvCounter,
					substractInvCounter, transIncreaseInvCounter,
					transSubstractInvCounter, snstatus, mainFileObj.getPkValue()};
			batchParams.add(rowParams);
		}

		MainEntityType entityType = EntityMetadataCache.getDataEntityType("bd_snmainfile");
		DBRoute route = new DBRoute(entityType.getDBRouteKey());
		// All rows go to the database in one batch of raw SQL against the entity's own route.
		DB.executeBatch(route, sql, batchParams);
		this.getView().showSuccessNotification(ResManager.loadKDString("更新成功", "SNMainFileFixEditPlugin_0"
                , "scmc-sbs-form", new Object[0]));

		// Reloads from the database so both the src* columns and the editable columns show what
		// was just stored.
		this.refreshCounter();
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case BAR_DATA_STATUS:
			this.updateAllDataStatus();
			break;
		case BAR_INVACCREL:
			this.updateInvaccRel();
			break;
		case BAR_CLEAR_INFO:
			this.clearInfo();
			break;
		case BAR_REFRESH_COUNTER:
 			this.refreshCounter();
			break;
		// The last case has no break; nothing follows it.
		case "mianfileupgrade":
			this.snMianFileUpgrade();
		}
	}

	private void snMianFileUpgrade() {
		String algeKey = "kd.scmc.sbs.formplugin.sn.SNMainFileFixEditPlugin.snMianFileUpgrade";
		// Picks master files whose current inventory org or current warehouse is empty or missing.
		QFilter qf = QFilter.emptyOrNotExists("curinvorg").or(QFilter.emptyOrNotExists("curwarehous"));

		// try-with-resources closes the DataSet once iteration ends.
		try (DataSet mainIdData = QueryServiceHelper.queryDataSet(algeKey, "bd_snmainfile", "id", qf.toArray(), null)) {
			List<Long> mainIds = new ArrayList<>(1024);
			int i = 0;
			for (Row row : mainIdData) {
				// Flushes before adding the current id, so each batch holds at most 1000 ids. For
				// example, 2500 rows give batches of 1000, 1000 and 500, named
				// snMianFileUpgrade:0, :1 and :2.
				if (mainIds.size() >= 1000) {
					// Each batch runs in its own new transaction.
					try (TXHandle tx = TX.requiresNew("snMianFileUpgrade:" + i)) {
						BillSNRelationHelper.updSnMainByTrack(mainIds);
						mainIds.clear();
						i = i + 1;
					}
				}
				mainIds.add(row.getLong("id"));
			}
			// Sends the last partial batch, which is left over when the row count is not a
			// multiple of 1000.
			if (!mainIds.isEmpty()) {
				try (TXHandle tx = TX.requiresNew("snMianFileUpgrade:" + i)) {
					BillSNRelationHelper.updSnMainByTrack(mainIds);
				}
			}
		}
	}

	private void refreshCounter() {

		// 收集当前分录中的主档ID后重新加载
		DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRY_SN_MAINFILE_INFO);
		// The set drops duplicate master file ids across entry rows.
		Set<Long> mainFileIds = new HashSet<>(16);
		for(DynamicObject entry : collection) {
			DynamicObject mainFile = entry.getDynamicObject(E_SN_MAINFILE);
			mainFileIds.add(mainFile.getLong("id"));
		}

		// Clearing must come after the ids are collected, because it deletes the rows they are
		// read from.
		this.clearInfo();
		this.handleSNMainFileObjs(new QFilter("id", "in", mainFileIds));
	}

	private void clearInfo() {
		// Removes every row of the master file info entry.
		this.getModel().deleteEntryData(ENTRY_SN_MAINFILE_INFO);
	}

	private void updateAllDataStatus() {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType("bd_snmainfile");
		DBRoute route = new DBRoute(entityType.getDBRouteKey());
		// No WHERE clause, so every master file gets status C and enable 1.
		DB.execute(route,"UPDATE T_BD_SNMAINFILE SET FSTATUS = 'C' ,FENABLE = '1'");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change in the change set is handled.
		Object newValue = changeSet[0].getNewValue();

		switch (key) {
		case SELECT_MAINFILE:
			// The new value of the multi-select field is the collection of selected items.
			this.handleSelectMainFile((DynamicObjectCollection) newValue);
			break;
		case "sbillinvfluctuation":
		case "increaseinvcounter":
		case "substractinvcounter":
		case "traincreaseinvcounter":
		case "trasubstractinvcounter":
			// An edit to any of the five counters recalculates the status of that one row.
			this.mainFileInvCounterinfoChange(changeSet[0].getRowIndex());
			break;
		default:break;

		}
	}

	private void mainFileInvCounterinfoChange(int index) {

		String sourceBillInvFluctuation = (String) this.getModel().getValue("sbillinvfluctuation", index);
		Integer increaseInvCounter = (Integer) this.getModel().getValue("increaseinvcounter", index);
		Integer substractInvCounter = (Integer) this.getModel().getValue("substractinvcounter", index);
		Integer transIncreaseInvCounter = (Integer) this.getModel().getValue("traincreaseinvcounter", index);
		Integer transSubstractInvCounter = (Integer) this.getModel().getValue("trasubstractinvcounter", index);
		// The helper derives the status from the five values. It overwrites fixsnstatus, so a
		// status chosen by hand is replaced whenever a counter changes.
		String mainFileStatus = SNMainFileStatusCalHelper.calMainFileStatus(sourceBillInvFluctuation, increaseInvCounter, substractInvCounter, transIncreaseInvCounter, transSubstractInvCounter);

		this.getModel().setValue(E_FIX_SNSTATUS, mainFileStatus, index);

	}

	private void handleSelectMainFile(DynamicObjectCollection selectMainFiles) {

		// 清空主档信息分录
		this.clearInfo();

		// 空值判断
		if(selectMainFiles == null || selectMainFiles.size() == 0) {
			return;
		}

		Set<Long> mainFileIds = new HashSet<>();
		for(DynamicObject mainFileObj : selectMainFiles ) {
			// Each row of the multi-select field holds the chosen master file under fbasedataid.
			DynamicObject mainFile = mainFileObj.getDynamicObject("fbasedataid");
			mainFileIds.add(mainFile.getLong("id"));
		}

		this.handleSNMainFileObjs(new QFilter("id", "in", mainFileIds));
	}

	private void handleSNMainFileObjs(QFilter mainFileFilter) {

		// Loads only the fields the grid shows, sorted by number so rows appear in number order.
		DynamicObject[] mainFileObjs = BusinessDataServiceHelper.load("bd_snmainfile",
				"id,number,sbillinvfluctuation,increaseinvcounter,substractinvcounter,traincreaseinvcounter,trasubstractinvcounter,snstatus",
				mainFileFilter.toArray(),
				"number asc");

		// Filling inside beginInit/endInit keeps these setValue calls from raising the
		// counter-change handling above, so the stored snstatus is shown as it is, not
		// recalculated.
		this.getModel().beginInit();
		for(DynamicObject mainFileObj : mainFileObjs ) {

			int index = this.getModel().createNewEntryRow(ENTRY_SN_MAINFILE_INFO);
			this.getModel().setValue(E_SN_MAINFILE, mainFileObj, index);
			// The src* fields keep the loaded values for comparison; the plain fields below are
			// the editable copies.
			this.getModel().setValue("srcsbillinvfluctuation", mainFileObj.get("sbillinvfluctuation"), index);
			this.getModel().setValue("srcincreaseinvcounter", mainFileObj.get("increaseinvcounter"), index);
			this.getModel().setValue("srcsubstractinvcounter", mainFileObj.get("substractinvcounter"), index);
			this.getModel().setValue("srctraincreaseinvcounter", mainFileObj.get("traincreaseinvcounter"), index);
			this.getModel().setValue("srctrasubstractinvcounter", mainFileObj.get("trasubstractinvcounter"), index);
			this.getModel().setValue("srcfixsnstatus", mainFileObj.get("snstatus"), index);

			this.getModel().setValue("sbillinvfluctuation", mainFileObj.get("sbillinvfluctuation"), index);
			this.getModel().setValue("increaseinvcounter", mainFileObj.get("increaseinvcounter"), index);
			this.getModel().setValue("substractinvcounter", mainFileObj.get("substractinvcounter"), index);
			this.getModel().setValue("traincreaseinvcounter", mainFileObj.get("traincreaseinvcounter"), index);
			this.getModel().setValue("trasubstractinvcounter", mainFileObj.get("trasubstractinvcounter"), index);
			this.getModel().setValue(E_FIX_SNSTATUS, mainFileObj.get("snstatus"), index);

		}
		this.getModel().endInit();

		// Pushes the rows filled during init to the client.
		this.getView().updateView(ENTRY_SN_MAINFILE_INFO );

	}

	private void serviceCall(String operate) {

		IDataModel model = this.getModel();
		// The chosen bill type's number is used as the entity number to query bills.
		DynamicObject billtypeObj = (DynamicObject) model.getValue("billtype");
		if (billtypeObj == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择单据类型。", "SNMainFileFixEditPlugin_1"
                    , "scmc-sbs-form", new Object[0]));
			return;
		}
		String billtype = billtypeObj.getString("number");
		DynamicObjectCollection bills = model.getEntryEntity("billlist");
		// The set drops duplicate bill numbers; null or empty numbers are skipped.
		Set<String> billnos = new HashSet<>(bills.size());
		for (DynamicObject bill : bills) {
			String billno = bill.getString("billno");
			if (billno != null && !billno.isEmpty()) {
				billnos.add(billno);
			}
		}
		if (billnos.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("单据列表为空，请先录入单据编号。", "SNMainFileFixEditPlugin_2"
                    , "scmc-sbs-form", new Object[0]));
			return;
		}
		QFilter[] filters = new QFilter[1];
		filters[0] = new QFilter("billno", "in", billnos);
		List<Object> billids = QueryServiceHelper.queryPrimaryKeys(billtype, filters, null, -1);
		if (billids.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("未找到单据,无需执行。", "SNMainFileFixEditPlugin_3"
                    , "scmc-sbs-form", new Object[0]));
			return;
		}

		List<Long> billidsLong = new ArrayList<>(billids.size());
		billids.forEach(id->{
			// Null and zero keys are dropped; the rest are cast to Long.
			if (id != null && !id.equals(0L)) {
				billidsLong.add((Long)id);
			}
		});
		if(!billidsLong.isEmpty()) {
			// Lot operations pass their own billtype with plain audit or unaudit. Every other
			// operation name, such as submit, goes to the serial number service unchanged.
			if ("lotsrvaudit".equals(operate)) {
				DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "LotMainFileService",
						"handleLotByOperate", new Object[] { billtype, "audit", billidsLong });
			} else if ("lotsrvunaudit".equals(operate)){
				DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "LotMainFileService",
						"handleLotByOperate", new Object[] { billtype, "unaudit", billidsLong });
			} else {
				DispatchServiceHelper.invokeBizService("scmc","sbs","SerialNumberService","handleSNByBillOperate",new Object[] {billtype, operate, billidsLong});
			}
		}

	}

	private void updateInvaccRel() {

		// Starts the inventory account relation restore with all arguments null.
		SnInvaccRelRestoreServiceImpl restoreService =new SnInvaccRelRestoreServiceImpl ();
		restoreService.beforeExecuteSqlWithResult(null, null, null, null);


	}

}
