/*
 * Lets a user fill in missing serial numbers for one inventory account's stock, counting the
 * serial master records already tied to it and showing how many are still to be entered. The
 * opening parameters (account, org, warehouse, material, quantity and so on) are copied to header
 * fields, and the shortfall is recomputed whenever data is bound. Toolbar operations open modal
 * pages for batch generation, selection or import; each page's form id is also its close-callback
 * id, so closedCallBack routes the returned data to the matching filler. Every filler writes into
 * blank rows first and appends new rows only for the rest.
 */
package kd.scmc.sbs.formplugin.sn;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 序列号编辑器（单据）
 *
 */
public class SupplementSnEditPlugin extends AbstractBillPlugIn {
    /**
     * Largest number of returned rows written by one batchCreateLine or batchImportCreateLine
     * call; the buffer is flushed whenever it reaches this size.
     */
    private static final int BATCH_VALUE = 1000;

    /**
     * Operation keys handled in afterDoOperation; OP_CLEAR doubles as the confirm callback id, so
     * confirmCallBack can recognise the answer to the clear prompt.
     */
    public static final String OP_BATCH_GENERATE = "batchgenerate";
    public static final String OP_SELECT_SN = "selectsn";
    public static final String OP_IMPORT_SN = "importsn";
    public static final String OP_CLEAR = "clear";
    public static final String OP_SAVE = "save";
    private static Log logger = LogFactory.getLog(SupplementSnEditPlugin.class);

    /**
     * 平台事件注册
     *
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the entry toolbar is listened to here, which is how its "deleterow" item reaches
        // itemClick.
        Toolbar toolbar = this.getControl("advcontoolbarap");
        toolbar.addItemClickListener(this);
    }

    /**
     * 新增数据后事件
     *
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // 已经存在的主档序列号
        Set<Long> snMainId = this.initAndLoadData();
        // 读取页面传入参数
        Object invaccid = customParams.get("invaccid");
        Object invorg = customParams.get("invorg");
        Object warehouse = customParams.get("warehouseid");
        Object location = customParams.get("locationid");
        Object material = customParams.get("material");
        Object unit = customParams.get("unitid");
        Object value = customParams.get("qty");
        Object lotnum = customParams.get("lotnum");
        Object auxpty = customParams.get("auxpty");
        // 基本数量
        long qty = this.toLong(value);
        // 补填数量
        long supplementqty = qty - snMainId.size();
        this.getModel().setValue("invaccid", invaccid);
        this.getModel().setValue("invorg", invorg);
        this.getModel().setValue("warehouse", warehouse);
        this.getModel().setValue("location", location);
        this.getModel().setValue("material", material);
        this.getModel().setValue("unit", unit);
        this.getModel().setValue("baseqty", qty);
        this.getModel().setValue("snqty", snMainId.size());
        this.getModel().setValue("supplementqty", supplementqty);
        this.getModel().setValue("createorg", invorg);
        this.getModel().setValue("lotnumber", lotnum);
        this.getModel().setValue("auxpty", auxpty);
    }

    /**
     * Runs after binding as well as on creation, so the counts reflect the database each time the
     * form is shown, not only when the bill is new.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object qtyBefore = customParams.get("qty");
        // 基础数量
        long qty = this.toLong(qtyBefore);
        Set<Long> snMainId = this.initAndLoadData();
        long supplementQty = qty - snMainId.size();
        this.getModel().setValue("snqty", snMainId.size());
        this.getModel().setValue("supplementqty", supplementQty);
        this.getModel().setValue("baseqty", qty);
        // The three values above are derived rather than typed, so the form is marked unchanged to
        // keep them from counting as user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * 类型转换方法
     *
     * @param value 转换前的参数
     * @return Long
     */
    private Long toLong(Object value) {
        // Null gives 0; a Long is used directly; anything else goes through its text, so an
        // Integer or numeric String works, while text that is not a whole number (such as "5.0")
        // makes parseLong throw NumberFormatException.
        long qty = 0;
        if (value instanceof Long) {
            qty = (Long) value;
        } else if (value != null) {
            qty = Long.parseLong(value.toString());
        }
        return qty;
    }

    /**
     * 初始化和加载数据
     *
     * @return Set
     */
    private Set<Long> initAndLoadData() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // With no "invaccid" parameter the query is bound to null and returns no rows, so the
        // counts start from zero.
        Object id = customParams.get("invaccid");
        StringBuilder sql = new StringBuilder();
        // 序列号主档已经存在
        sql.append("select t.fid from t_bd_snmovetrack trk join t_bd_snmovetrack_rel r")
            .append(" on trk.fid = r.ftrackid")
            .append(" join t_bd_snmainfile t on r.fsnmainfileid = t.fid and r.fid = t.ffinalaudittrailid")
            .append(" where trk.fnowinvaccid = ?");
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), sql.toString(),
            new Object[]{id})) {
            // A set, so a master id reached through several tracks is counted once in the caller's
            // size().
            Set<Long> snMainId = new HashSet<>(1024);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long fid = row.getLong("fid");
                snMainId.add(fid);
            }
            return snMainId;
        }
    }

    /**
     * 界面按钮事件监听
     *
     * @param evt 按钮
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Entry row deletion is handled here: rows already tied to a master record (ishandle) are
        // kept and reported, and all other selected rows are removed in one call.
        if ("deleterow".equals(key)) {
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
            if (selectedRows.length == 0) {
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("请选择需要删除的数据。", "SupplementSnEditPlugin_0", "scmc-sbs-form"));
                return;
            }
            DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
            StringBuilder errorInfo = new StringBuilder();
            List<Integer> delRowIdxList = new LinkedList<>();
            for (int selectedRowIdx : selectedRows) {
                boolean isHandle = entries.get(selectedRowIdx).getBoolean("ishandle");
                String sn = entries.get(selectedRowIdx).getString("sn");
                // 已经关联主档数据则不允许删除
                if (isHandle) {
                    // Every rejected serial is appended to one message, so a single notification
                    // lists all of them.
                    errorInfo.append(sn);
                    errorInfo.append(':')
                        .append(ResManager.loadKDString("您选择删除的数据为已关联主档数据，不允许删除。", "SupplementSnEditPlugin_1",
                            "scmc-sbs-form"));
                } else {
                    delRowIdxList.add(selectedRowIdx);
                }
            }
            if (errorInfo.length() > 0) {
                this.getView().showTipNotification(errorInfo.toString());
            }
            // Deletion runs even when some rows were rejected, so a mixed selection removes the
            // allowed rows and reports the rest.
            if (delRowIdxList.size() > 0) {
                this.getModel().deleteEntryRows("entryentity", delRowIdxList.stream().mapToInt(item -> item).toArray());
            }
        }
    }

    /**
     * 单据操作执行之后事件
     *
     * @param afterDoOperationEventArgs afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case OP_BATCH_GENERATE:
                getModel().setDataChanged(true);
                Map<String, Object> batchGenMap = getView().getFormShowParameter().getCustomParams();
                // 可生成数量 = 基本数量 - 序列号数量
                long baseQty = ((BigDecimal) getModel().getValue("baseqty")).longValue();
                DynamicObject material = (DynamicObject) getModel().getValue("material");
                Object materialPkValue = material.getPkValue();
                long snQty = ((BigDecimal) getModel().getValue("snqty")).longValue();
                // Absolute value lets a negative base quantity still allow generation; for
                // example, baseqty -10 with snqty 4 gives 6 serials that can still be generated.
                long maxGenerateQty = Math.abs(baseQty) - snQty;
                if (maxGenerateQty <= 0) {
                    getView().showTipNotification(
                        ResManager.loadKDString("当前录入序列号数量已等于或超过分录基本数量，无法批量生成序列号。", "SupplementSnEditPlugin_2",
                            "scmc-sbs-form"));
                } else {
                    // The opening parameters are copied so that overriding qty and material for
                    // the dialog leaves this view's own parameters unchanged.
                    Map<String, Object> maps = new HashMap<>(batchGenMap);
                    maps.put("qty", maxGenerateQty);
                    maps.put("material", materialPkValue);
                    // 弹窗
                    this.showModalPage("sbs_batchcreatesn", maps);
                }
                getModel().setDataChanged(true);
                break;
            case OP_SELECT_SN:
                // Selection and import dialogs get this form's own opening parameters unchanged;
                // their results come back through closedCallBack under the page id.
                Map<String, Object> selectSnMap = getView().getFormShowParameter().getCustomParams();
                this.showModalPage("sbs_selectedsn", selectSnMap);
                break;
            case OP_IMPORT_SN:
                Map<String, Object> importSnMap = getView().getFormShowParameter().getCustomParams();
                this.showModalPage("sbs_importsn", importSnMap);
                break;
            case OP_CLEAR:
                // Clearing is not done here: it waits for the confirm answer, which
                // confirmCallBack receives under the OP_CLEAR id.
                getView().showConfirm(
                    ResManager.loadKDString("是否清除已填？", "SupplementSnEditPlugin_3", "scmc-sbs-form"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(OP_CLEAR, this));
                break;
            case OP_SAVE:
                // After a save the view is redrawn so the grid shows the stored state.
                getView().updateView();
                break;
            default:
                break;
        }
    }

    /**
     * 提示事件监听
     *
     * @param e e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callbackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        List<Integer> deleteRows = new ArrayList<>(entryentity.size());
        switch (callbackId) {
            case OP_CLEAR:
                // Only rows not yet linked to a master record are removed. A Cancel answer leaves
                // the list empty, so the delete call below gets an empty array.
                if (MessageBoxResult.Yes.equals(result)) {
                    for (int i = 0; i < entryentity.size(); i++) {
                        // Cast to Boolean and unboxed, so a row whose ishandle is null would throw
                        // here.
                        Boolean isHandle = (Boolean) entryentity.get(i).get("ishandle");
                        if (!isHandle) {
                            deleteRows.add(i);
                        }
                    }
                }
                getModel().deleteEntryRows("entryentity", deleteRows.stream().mapToInt(item -> item).toArray());
                break;
            default:
                break;
        }
    }

    /**
     * 新增行事件监听
     *
     * @param e 事件
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String entryName = e.getEntryProp().getName();
        // entryentity 分录新增行事件
        if ("entryentity".equals(entryName)) {
            RowDataEntity[] rows = e.getRowDataEntities();
            for (RowDataEntity row : rows) {
                int rowIndex = row.getRowIndex();
                Object invorg = customParams.get("invorg");
                getModel().setValue("createorg", invorg, rowIndex);
            }
        }
    }

    /**
     * 弹窗显示
     *
     * @param page  page
     * @param param param
     */
    private void showModalPage(String page, Map<String, Object> param) {
        // 弹窗
        FormShowParameter showParameter = new FormShowParameter();
        // The page id is also the callback action id, which is what closedCallBack switches on.
        showParameter.setFormId(page);
        if (param != null) {
            showParameter.getCustomParams().putAll(param);
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, page));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取序列号为空的分录行
     *
     * @return List 空白分录的rowIndex列表
     */
    public List<Integer> getBlankEntryIndex() {
        // Row positions are taken as seq minus 1, which assumes seq numbers run 1, 2, 3... in step
        // with row order.
        List<Integer> blankEntryIndexs = new LinkedList<>();
        DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : entries) {
            String number = entry.getString("sn");
            // Whitespace-only serials count as blank, so those rows are reused before any new row
            // is created.
            if (number == null || number.trim().equals("")) {
                blankEntryIndexs.add(entry.getInt("seq") - 1);
            }
        }
        return blankEntryIndexs;
    }

    /**
     * 关闭回调
     *
     * @param e 事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            // Batch generation marks the model changed after filling, so the generated serials
            // count as unsaved edits.
            case "sbs_batchcreatesn":
                this.closedBatchCreateSNCallback(e);
                this.getModel().setDataChanged(true);
                break;
            case "sbs_selectedsn":
                this.closedSelectedSN(e);
                break;
            case "sbs_importsn":
                this.closedImportedSN(e);
                break;
            default:
                break;
        }
    }

    /**
     * 关闭导入sn
     *
     * @param e 事件e
     */
    private void closedImportedSN(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        IDataModel model = getModel();
        // The import page returns a DataSet; any other return value, including null when the page
        // is closed without data, is ignored.
        if (returnData instanceof DataSet) {
            DataSet snData = (DataSet) returnData;
            // Entries are loaded, and init mode begun, before the bulk writes; endInit and a
            // single updateView afterwards refresh the grid once.
            model.getDataEntity(true);
            model.beginInit();
            // 批量写入 每次1000行
            Map<Integer, Map<String, Object>> map = new LinkedHashMap<>(1024);
            Integer key = 1;
            while (snData.hasNext()) {
                Row next = snData.next();
                Map<String, Object> rowMap = new HashMap<>(4);
                String sn = next.getString("sn");
                Long invorg = next.getLong("invorg");
                String note = next.getString("note");
                rowMap.put("sn", sn);
                rowMap.put("invorg", invorg);
                rowMap.put("note", note);
                map.put(key++, rowMap);
            }
            Map<Integer, Map<String, Object>> handSnData = new LinkedHashMap<>(1024);
            for (Map.Entry<Integer, Map<String, Object>> entry : map.entrySet()) {
                handSnData.put(entry.getKey(), entry.getValue());
                // batchImportCreateLine clears the buffer after writing, so its size falls back to
                // 0 and the next 1000 entries start a new batch; a final partial batch is written
                // after the loop.
                if (handSnData.size() == BATCH_VALUE) {
                    batchImportCreateLine(handSnData);
                }
            }
            if (handSnData.size() > 0) {
                batchImportCreateLine(handSnData);
            }
            model.endInit();
            getView().updateView();
        }
    }

    private void batchImportCreateLine(Map<Integer, Map<String, Object>> handleSnData) {
        IDataModel model = getModel();
        // Filled rows are no longer blank, so each batch gets fresh positions that follow the
        // serials written by earlier batches.
        List<Integer> canFillLineIndexs = getCanFillLineIndexs(handleSnData.size());
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        int i = 0;
        for (Map.Entry<Integer, Map<String, Object>> entry : handleSnData.entrySet()) {
            int line = canFillLineIndexs.get(i++);
            Map<String, Object> attrs = entry.getValue();
            // A row without its own org falls back to the form's inventory org.
            Object org = attrs.get("invorg") == null ? customParams.get("invorg") : attrs.get("invorg");
            model.setValue("sn", attrs.get("sn"), line);
            model.setValue("createorg", org, line);
            model.setValue("note", attrs.get("note"), line);
        }
        handleSnData.clear();
    }

    /**
     * 关闭序列号选择的回调
     *
     * @param e 关闭的回调
     */
    private void closedSelectedSN(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        IDataModel model = getModel();
        // The selection page returns a map keyed by serial number whose values carry the org; an
        // empty map ends the method before any model change.
        if (returnData instanceof Map) {
            Map<String, Map<String, Object>> snData = (Map<String, Map<String, Object>>) returnData;
            if (snData.size() == 0) {
                return;
            }
            model.getDataEntity(true);
            model.beginInit();
            // 批量写入 每次1000行
            Map<String, Map<String, Object>> handSnData = new LinkedHashMap<>(BATCH_VALUE);
            // Buffered in chunks of BATCH_VALUE the same way as the import path; batchCreateLine
            // empties the buffer each time.
            for (Map.Entry<String, Map<String, Object>> entry : snData.entrySet()) {
                handSnData.put(entry.getKey(), entry.getValue());
                if (handSnData.size() == BATCH_VALUE) {
                    batchCreateLine(handSnData);
                }
            }
            if (handSnData.size() > 0) {
                batchCreateLine(handSnData);
            }
            model.endInit();
            getView().updateView();
        }
    }

    /**
     * @param handleSnData handleSnData
     */
    private void batchCreateLine(Map<String, Map<String, Object>> handleSnData) {
        IDataModel model = getModel();
        List<Integer> canFillLineIndexs = getCanFillLineIndexs(handleSnData.size());
        int i = 0;
        for (Map.Entry<String, Map<String, Object>> entry : handleSnData.entrySet()) {
            int line = canFillLineIndexs.get(i++);
            // The map key itself is the serial number, so selected serials are unique within one
            // return.
            model.setValue("sn", entry.getKey(), line);
            Map<String, Object> attrs = entry.getValue();
            model.setValue("createorg", attrs.get("invorg"), line);
        }
        handleSnData.clear();
    }

    /**
     * 关闭批量生成序列号回调
     *
     * @param e 关闭回调参数
     */
    private void closedBatchCreateSNCallback(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object object = e.getReturnData();
        // 返回数据不为空并且是批量生成序列号操作
        if (object != null && "sbs_batchcreatesn".equals(actionId)) {
            if (object instanceof Map) {
                // 获取父视图
                IFormView mainView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
                Map<String, Object> returnParam = (Map<String, Object>) object;
                // 当前编辑行索引
                int seq = mainView.getModel().getEntryCurrentRowIndex("entryentity");
                returnParam.put("seq", seq);
                returnParam.put("material", this.getModel().getValue("material"));
                // 父视图dataentity
                DynamicObject mainEntity = mainView.getModel().getDataEntity(true);
                // 批量生成序列号
                long startTime = System.currentTimeMillis();
                // Generation is delegated to a remote business service that gets the parent's full
                // data entity and the dialog's parameters, plus seq and material. The result is
                // used as a list of serial strings, and its elapsed time is logged with the count.
                List<String> snNums =
                        (List<String>) DispatchServiceHelper
                                .invokeBizService("bd", "sbd",
                                        "LotCodeRuleService", "getSnCodeNum",
                                        new Object[]{mainEntity, returnParam});
                long endTime = System.currentTimeMillis();
                int snNumsSize = snNums.size();
                logger.info(snNumsSize + "个序列号生成的时间：" + (endTime - startTime) + "ms");
                getModel().getDataEntity(true);
                getModel().beginInit();
                // Every generated serial gets the org chosen in the dialog, not a per-row value.
                Object invorg = returnParam.get("invorg");
                // All generated serials are placed in one pass, unlike the selection and import
                // paths, which fill in batches of BATCH_VALUE.
                List<Integer> canFillLineIndexs = getCanFillLineIndexs(snNumsSize);
                int i = 0;
                for (String snNum : snNums) {
                    getModel().setValue("sn", snNum, canFillLineIndexs.get(i));
                    getModel().setValue("createorg", invorg, canFillLineIndexs.get(i));
                    i++;
                }
                getModel().endInit();
                this.getView().updateView();
            }
        }
    }

    /**
     * @param size 结果大小
     * @return 返回可以填充的空白行
     */
    private List<Integer> getCanFillLineIndexs(int size) {
        // Blank rows are reused first and only the shortfall is appended; for example, 3 blank
        // rows and size 5 create 2 new rows, giving 5 indices. When blank rows outnumber size, the
        // list is longer than size and callers use only its first entries.
        List<Integer> blankList = getBlankEntryIndex();
        int createLine = size - blankList.size();
        if (createLine > 0) {
            int[] rows = this.getView().getModel().batchCreateNewEntryRow("entryentity", createLine);
            for (int row : rows) {
                blankList.add(row);
            }
        }
        return blankList;
    }
}
