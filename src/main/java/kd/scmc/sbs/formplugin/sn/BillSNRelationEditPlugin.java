/*
 * Edits the list of serial numbers attached to one entry row of a parent bill. When the form
 * opens, it copies the bill link, material, unit and quantity from the show parameters into the
 * model and hides buttons according to the form status and bill type. Toolbar operations open
 * modal child forms for batch generation, picking numbers from the archive and pasting text. Their
 * close callbacks write numbers into blank grid rows first and append new rows only when those run
 * out (getCanFillLineIndexs). Export streams the grid into an xlsx file in the temporary file
 * cache. Rows with handlestatus "B" cannot be deleted and have their number, remark and dimension
 * cells locked, while the dimension columns read in initialize (dims, dimcols) drive that locking,
 * the space cleanup on edits and the values copied from picked archive numbers.
 */
package kd.scmc.sbs.formplugin.sn;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.scmc.sbs.business.sn.SNBillConfigHelper;
import kd.scmc.sbs.lang.SNLang;
import kd.sdk.scmc.sbs.extpoint.ISbsSelectSNExpand;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 单据序列号分录表单插件
 * */
public class BillSNRelationEditPlugin extends AbstractBasePlugIn implements
    EntryGridBindDataListener {
    /**
     * Operation keys compared against the operate key in afterDoOperation; setButtonView hides
     * batch generate and select in view status and hides export in every other status.
     */
    public static final String OP_BATCH_GENERATE = "batchgenerate";
    public static final String OP_SELECT_SN = "selectsn";
    public static final String OP_CLEAR = "clear";
    public static final String OP_EXPORT = "export";
    public static final String LAYOUTTYPE_CHECK = "check";
    public static final String LAYOUTTYPE_ENTER = "enter";
    private static Log logger = LogFactory.getLog(BillSNRelationEditPlugin.class);
    /**
     * Prefix for the attribute keys read in batchCreateLine: a dimension with sequence 2 is looked
     * up as "dim2" in each picked serial number's attribute map.
     */
    private static String DIM_PRE = "dim";
    /**
     * Dimension configuration keyed by sequence, loaded in initialize; each value map carries a
     * "relcolumn" naming the grid column that holds that dimension.
     */
    private Map<Integer, Map<String, Object>> dims;
    /**
     * Names of all dimension columns taken from dims; used to lock those cells on bind and to
     * trigger space cleanup in propertyChanged.
     */
    private Set<String> dimcols;
    /**
     * Page cache key holding a JSON map from serial number to grid row index, maintained by
     * putToNeedQueryMainFile.
     */
    private static final String NEED_QUERY_MAINFILE_SNNUMBER = "needQueryMainFile";

    /**
     * Registers this plugin as the grid's bind listener so entryGridBindData runs for each bound
     * row. It also loads dims and dimcols before any callback that reads them, then applies
     * status-based button visibility.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
        dims = SNBillConfigHelper.getSndims();
        // Sized to the number of dimensions; two dimensions sharing a relcolumn collapse into one
        // entry.
        dimcols = new HashSet<>(dims.size());
        for (Map<String, Object> dimval : dims.values()) {
            String relcolumn = (String)dimval.get("relcolumn");
            dimcols.add(relcolumn);
        }
        setButtonView();
    }

    /**
     * Copies the bill linking fields from the custom params only for a record without a primary
     * key (null or 0L), so a saved record keeps its own link. Material, unit and qty are refreshed
     * every time, then bill-type rules are applied.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        IDataModel model = this.getModel();
        Object pkValue = model.getDataEntity().getPkValue();
        if (pkValue == null || pkValue.equals(0L)) {
            model.setValue("billid", customParams.get("billid"));
            model.setValue("billtype", customParams.get("billtype"));
            model.setValue("entrykey", customParams.get("entrykey"));
            model.setValue("entryid", customParams.get("entryid"));
        }
        this.setBillEntryInfoFromParam();
        this.specialBillHandle((String)customParams.get("billtype"));
    }

    /**
     * 设置按钮图标的显示
     */
    private void setButtonView() {
        // A view-status form is read-only: editing buttons are hidden and the whole grid is
        // disabled, and only there is export left visible.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW.equals(status)) {
            this.getView().setVisible(false,
                new String[] {"save", OP_BATCH_GENERATE, OP_SELECT_SN, "add",
                    "reduce", "advconbaritemap1", "batchinsert"});
            this.getView().setEnable(false, new String[] {"entryentity"});
        } else {
            this.getView().setVisible(false, new String[] {OP_EXPORT});
        }
    }

    /**
     * Every row added to entryentity gets the same inventory org from the custom params; rows
     * added to other entries are left alone.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entryName = e.getEntryProp().getName();
        if ("entryentity".equals(entryName)) {
            RowDataEntity[] rows = e.getRowDataEntities();
            for (RowDataEntity row : rows) {
                int rowIndex = row.getRowIndex();
                Object invorg = customParams.get("invorg");
                this.getModel().setValue("invorg", invorg, rowIndex);
            }
        }
    }

    /**
     * billType must be non-null, since a switch on a null String throws NullPointerException. For
     * im_transinbill, batch generation and add are hidden and blank-number rows are removed. For
     * any type, the advconbaritemap1 item is hidden once at least one row is handled ("B").
     */
    public void specialBillHandle(String billType) {
        IFormView view = this.getView();
        switch (billType) {
            case "im_transinbill":
                view.setVisible(false, new String[] {OP_BATCH_GENERATE, "add"});
                this.deleteEntryRow();
                break;
            default:
                break;
        }
        DynamicObjectCollection entryentity = view.getModel().getEntryEntity("entryentity");
        if (entryentity != null) {
            boolean hasHandleEntry = false;
            // 检查是否存在已处理的分录
            for (DynamicObject entry : entryentity) {
                String handlestatus = entry.getString("handlestatus");
                if ("B".equals(handlestatus)) {
                    hasHandleEntry = true;
                    break;
                }
            }
            if (hasHandleEntry) {
                view.setVisible(false, new String[] {"advconbaritemap1"});
            }
        }
    }

    /**
     * An existing record already holds its bill link, so only the display fields and bill-type
     * rules are reapplied.
     */
    @Override
    public void afterLoadData(EventObject e) {
        this.setBillEntryInfoFromParam();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        this.specialBillHandle((String)customParams.get("billtype"));
    }

    /**
     * Only id, name and number of the material are loaded. setDataChanged(false) at the end keeps
     * these display assignments from marking the form as modified.
     */
    private void setBillEntryInfoFromParam() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object materialId = customParams.get("material");
        DynamicObject materialObj = BusinessDataServiceHelper.loadSingle(materialId,
            "bd_materialinventoryinfo", "id,name,number");
        this.getModel().setValue("material", materialObj);
        this.getModel().setValue("unit", customParams.get("unit"));
        this.getModel().setValue("qty", customParams.get("qty"));
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case OP_BATCH_GENERATE:
                // For example, qty 10 with 12 rows of which 4 are blank gives 8 filled rows and
                // allows 2 more; zero or less stops with a tip. The qty param must be an Integer,
                // because it is unboxed.
                Map<String, Object> batchGenMap =
                    this.getView().getFormShowParameter().getCustomParams();
                Integer paramQty = (Integer)batchGenMap.get("qty");
                int size =
                    this.getModel().getEntryEntity("entryentity").size() - getBlankEntryIndex()
                        .size();
                int maxGenerateQty = paramQty - size;
                if (maxGenerateQty <= 0) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString(
                            "当前录入序列号数量已等于或超过分录基本数量，无法批量生成序列号。",
                            "BillSNRelationEditPlugin_0", "scmc-sbs-form", new Object[0]));
                    return;
                }
                // A copy is changed so the form's own custom params keep the original qty, which
                // is read again on the next batch generation.
                Map<String, Object> maps = new HashMap<String, Object>(batchGenMap);
                maps.put("qty", maxGenerateQty);
                this.showModalPage("sbs_batchcreatesn", maps);
                break;
            case OP_SELECT_SN:
                Map<String, Object> selectSnMap =
                    this.getView().getFormShowParameter().getCustomParams();
                this.showModalPage("sbs_selectedsn", selectSnMap);
                break;
            case OP_CLEAR:
                // Nothing is cleared here; the rows are deleted in confirmCallBack when the answer
                // comes back under the OP_CLEAR callback id.
                this.getView()
                    .showConfirm(
                        ResManager.loadKDString("是否清空已填？", "BillSNRelationEditPlugin_1",
                            "scmc-sbs-form", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(OP_CLEAR, this));
                break;
            case OP_EXPORT:
                // 执行序列号的导出功能
                this.exportExcel();
                this.getView().showSuccessNotification(SNLang.exportSuccess());
                break;
            case "batchinsert":
                openBatchPaste();
                break;
            default:
                break;
        }
    }

    /** 打开批量录入获取粘贴的资料 */
    private void openBatchPaste() {
        // The "batchInsert" callback id routes the closing of this modal text form to
        // batchInsertSn through closedCallBack.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("params", "");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("sbs_multitext");
        parameter.setCaption(ResManager.loadKDString("序列号批量录入", "QueryMaterialInvAccPlugin_7",
            "scmc-im-formplugin", new Object[0]));
        parameter.setCloseCallBack(new CloseCallBack(this, "batchInsert"));
        this.getView().showForm(parameter);
    }

    /**
     * 导出
     */
    private void exportExcel() {
        // The form id and template id are fixed values handed to export. The show parameter's
        // service app id routes the metadata call. An IOException is rethrown as KDBizException
        // with the same message.
        String billFormId = "im_serialnumimpttpl";
        Long templateId = Long.valueOf("802615422636752896");
        try {
            // A download is issued only for a non-empty url; export returns null when no format
            // could be read.
            FormView formView = (FormView)this.getView();
            String routeAppId = formView.getFormShowParameter().getServiceAppId();
            String url = this.export(routeAppId, billFormId, templateId);
            if (StringUtils.isNotEmpty(url)) {
                this.getView().download(url);
                this.getView().sendFormAction(this.getView());
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 导出
     * 
     * @param routeAppId 路由应用ID
     * @param formId 标识
     * @param template 导出模板ID
     * @throws IOException
     */
    private String export(String routeAppId, String formId, Long template) throws IOException {
        // The streaming workbook keeps at most 50000 rows in memory and flushes older rows to
        // temporary files, which setCompressTempFiles compresses.
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);

        ExportWriterFormat format =
            this.getExportWriterFormatAndWriteHead(wb, sheet, styles, routeAppId, formId, template,
                null);
        // Without a format nothing can be written, so the workbook's temporary files are released
        // and null is returned.
        if (format == null) {
            wb.dispose();
            return null;
        }
        // Data rows start right after the header written above; if the header ends at row 1, the
        // first data row goes to row 2.
        int currRowIndex = sheet.getLastRowNum();
        int rowIndex = currRowIndex + 1;
        List<DynamicObject> pageDataList = this.getModel().getEntryEntity("entryentity");
        List<DynamicObject> exportList = new ArrayList<>(pageDataList.size());
        // Each grid row becomes an im_serialnumimpttpl object carrying only snnumber as
        // serialnumber and remark as serialcomment; other columns are not exported.
        for (DynamicObject rowData : pageDataList) {
            DynamicObject exportRow =
                BusinessDataServiceHelper.newDynamicObject("im_serialnumimpttpl");
            exportRow.set("serialnumber", rowData.get("snnumber"));
            exportRow.set("serialcomment", rowData.get("remark"));
            exportList.add(exportRow);
        }
        // The objects are serialized and parsed again with fastjson because ExportWriter.writeData
        // takes one JSONObject per row.
        String json = SerializationUtils.toJsonString(exportList);
        JSONArray billArr = JSONArray.parseArray(json);
        String fileName = SNLang.exportFileName(new Date());
        try {
            for (int i = 0; i < billArr.size(); ++i) {
                JSONObject bill = billArr.getJSONObject(i);
                int offset =
                    ExportWriter.writeData(wb, sheet, styles, bill, rowIndex, format, false,
                        fileName, true);
                // The writer reports how many rows it used. An offset of 3 moves the next row down
                // by 3, and an offset of 0 or 1 still moves it by exactly one.
                if (offset > 1) {
                    rowIndex += offset;
                } else {
                    ++rowIndex;
                }
            }
            return this.writeFile(wb, fileName);
        } catch (Throwable e) {
            throw e;

        } finally {
            // The streaming workbook's temporary files are deleted whether the export succeeded
            // or failed.
            wb.dispose();
            wb.close();
        }
    }

    /**
     * 获取导出格式并写入表头
     * 
     * @param wb
     * @param sheet
     * @param styles
     * @param routeAppId
     * @param formId
     * @param template
     * @param extendData
     * @return
     */
    private ExportWriterFormat getExportWriterFormatAndWriteHead(SXSSFWorkbook wb,
        SXSSFSheet sheet, ExportSheetStyle styles, String routeAppId, Object formId,
        Object template, Object extendData) {
        // Asks MetadataService.getExportWriter, through the dispatch service on routeAppId, for
        // the export layout. The reply may be a JSON array, of which the first element is used, or
        // a single JSON object. The header is written with whatever format results.
        ExportWriterFormat format = null;
        String exportJSon = (String)DispatchServiceHelper.invokeBOSServiceByAppId(routeAppId,
            "MetadataService", "getExportWriter", new Object[] {formId, template, "", extendData});
        if (!StringUtils.isEmpty(exportJSon) && exportJSon.startsWith("[")) {
            List<ExportWriterFormat> formatArr =
                JSONArray.parseArray(exportJSon, ExportWriterFormat.class);
            if (formatArr != null && formatArr.size() > 0) {
                format = formatArr.get(0);
            }
        } else {
            format = JSONObject.parseObject(exportJSon, ExportWriterFormat.class);
        }

        ExportWriter.writeHeader(wb, sheet, styles, format);
        return format;
    }

    /**
     * 生成导出Excel文件
     * 
     * @param wb
     * @param fileName
     * @return
     * @throws IOException
     */
    private String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        // The whole workbook is serialized into an in-memory byte array, and that copy is stored
        // in the temp file cache under fileName to obtain a download url. Both streams are closed
        // in finally even when writing or saving throws.
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        String url = "";
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName,
                inStream, 10000);
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
        return url;
    }

    /**
     * The page id serves as both the form id and the close callback id, which is why
     * closedCallBack switches on the same page names. A null param opens the page with no custom
     * params.
     */
    private void showModalPage(String page, Map<String, Object> param) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(page);
        if (param != null) {
            showParameter.getCustomParams().putAll(param);
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, page));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Only the OP_CLEAR confirmation is handled. All rows of entryentity are deleted only when the
     * result equals MessageBoxResult.Yes; any other answer leaves them.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callbackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        switch (callbackId) {
            case OP_CLEAR:
                if (MessageBoxResult.Yes.equals(result)) {
                    // 清空已填的序列号
                    this.getModel().deleteEntryData("entryentity");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Routes each child form's close to its handler by action id. Afterwards, every extension
     * registered under SCMC_SBS_SELECTSN_QUERY receives the view and the event, on every close
     * including unmatched ids.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case "sbs_batchcreatesn":
                this.closedBatchCreateSNCallback(e);
                break;
            case "sbs_selectedsn":
                this.closedSelectedSN(e);
                break;
            case "batchInsert":
                batchInsertSn(e);
                break;
            default:
                break;
        }
        PluginProxy<ISbsSelectSNExpand> pluginProxy =
            PluginProxy.create(ISbsSelectSNExpand.class, "SCMC_SBS_SELECTSN_QUERY");
        pluginProxy.getPlugins().forEach(p -> p.handleExpandSelSnMaps(this.getView(), e));
    }


    /** 处理批量录入的序列号 */
    @SuppressWarnings("unchecked")
    private void batchInsertSn(ClosedCallBackEvent e) {
        // Splits the pasted "content" into lines and adds one row per new number. If the bill has
        // source bills with serial relations, a number must exist there and its attributes are
        // copied; otherwise it gets only an org. For example, grid holding A and paste
        // "A\nB\n\nB\nC" with no source adds B and C, skips the blank line and reports A and B as
        // repeats.
        Map<String, Object> returnData = (Map<String, Object>)e.getReturnData();
        if (returnData == null) {
            return;
        }
        String value = String.valueOf(returnData.get("content"));
        if (StringUtils.isEmpty(value)) {
            return;
        }
        String[] serNums = value.split("\n");
        Set<String> snSet = new HashSet<>(serNums.length);
        Set<String> repSnSet = new HashSet<>(serNums.length);
        Set<String> failSnSet = new HashSet<>(serNums.length);
        IDataModel model = this.getModel();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Without a bill id no source lookup is possible, so nothing is added.
        Long billId = (Long)model.getValue("billid");
        String formId = (String)model.getValue("billtype");
        if (billId == null) {
            return;
        }
        // 获取来源单据的序列号分录
        Map<String, DynamicObject> srcBillSnRelas = this.getSrcBillSnRelas(formId, billId);
        // A non-empty map means the bill was pushed from bills that have serial relations, so
        // pasted numbers are checked against them.
        boolean isPush = !srcBillSnRelas.isEmpty();
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        entryentity.forEach(v -> {
            snSet.add(v.getString("snnumber"));
        });
        // 分录序号
        int seq = entryentity.size() + 1;
        // 如果来源单据不为空，则进行序列号处理，否则视为无来源单据处理，无父子依赖关系
        for (String sn : serNums) {
            // trim also removes a trailing carriage return left by Windows line endings after
            // splitting on "\n".
            sn = sn.trim();
            if (StringUtils.isEmpty(sn)) {
                continue;
            }
            // snSet starts with the grid's numbers and grows with each accepted number, so a
            // number repeated within the paste is also reported as a repeat.
            if (snSet.contains(sn)) {
                repSnSet.add(sn);
            } else {
                if (isPush) {
                    DynamicObject srcSnEntry = srcBillSnRelas.get(sn);
                    if (srcSnEntry == null) {
                        failSnSet.add(sn);
                        continue;
                    }
                    DynamicObject entry = entryentity.addNew();
                    entry.set("seq", seq++);
                    entry.set("snnumber", sn);
                    entry.set("imei", srcSnEntry.get("imei"));
                    entry.set("meid", srcSnEntry.get("meid"));
                    entry.set("invorg", srcSnEntry.get("invorg"));
                    entry.set("handlestatus", srcSnEntry.get("handlestatus"));
                    entry.set("remark", srcSnEntry.get("remark"));
                    entry.set("snmainfileid", srcSnEntry.get("snmainfileid"));
                    snSet.add(sn);
                } else {
                    // Without source bills, the row gets a bos_org object holding only the id from
                    // the custom params as its inventory org.
                    DynamicObject entry = entryentity.addNew();
                    entry.set("snnumber", sn);
                    entry.set("seq", seq++);
                    Object invorg = customParams.get("invorg");
                    // 库存组织赋值
                    DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
                    org.set("id", invorg);
                    entry.set("invorg", org);
                    snSet.add(sn);
                }
            }
        }
        // 更新缓存
        model.updateEntryCache(entryentity);
        this.getView().updateView("entryentity");
        if (!failSnSet.isEmpty()) {
            // A set prints as "[a, b]"; stripping the brackets leaves "a, b" for the message.
            String failMsg = failSnSet.toString().replace("[", "").replace("]", "");
            this.getView().showTipNotification(
                ResManager.loadKDString("如下序列号在来源单据中不存在，系统自动删除：{0}。", "IM-E-444346",
                    "scmc-sbs-form", new Object[] {failMsg}));
        }
        if (!repSnSet.isEmpty()) {
            String repMsg = repSnSet.toString().replace("[", "").replace("]", "");
            this.getView().showTipNotification(ResManager.loadKDString("系统自动删除如下重复的序列号：{0}。",
                "IM-E-578678", "scmc-sbs-form", new Object[] {repMsg}));
        }
    }

    /**
     * 获取来源单据序列号汇总
     * 
     * @param formId
     * @param billId
     * @return
     */
    private Map<String, DynamicObject> getSrcBillSnRelas(String formId, Long billId) {
        // Finds the direct source bills of this bill through the BOTP tracker and loads their
        // sbs_billsnrelation records. It flattens all their entries into one map keyed by serial
        // number, where a number found in several records keeps the last one loaded. The map is
        // empty when there is no source row.
        Map<String, DynamicObject> srcBillSnNums = new HashMap<>(16);
        Map<Long, List<BFRow>> dirtTargetBills =
            BFTrackerServiceHelper.findDirtSourceBills(formId, new Long[] {billId});
        List<BFRow> bfRows = dirtTargetBills.get(billId);
        Set<Long> srcBillIds = new HashSet<>(16);
        if (bfRows != null) {
            for (BFRow bfRow : bfRows) {
                BFRowId sId = bfRow.getSId();
                Long sBillId = sId.getBillId();
                srcBillIds.add(sBillId);
            }
            if (!srcBillIds.isEmpty()) {
                DynamicObject[] snRelations =
                    BusinessDataServiceHelper.load("sbs_billsnrelation", "entryentity.snnumber,"
                        + "entryentity.imei,entryentity.meid,entryentity.invorg,"
                        + "entryentity.handlestatus,entryentity.remark,entryentity.snmainfileid",
                        new QFilter("billid", "in", srcBillIds).toArray());
                for (DynamicObject snRelation : snRelations) {
                    DynamicObjectCollection entrys =
                        snRelation.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entrys) {
                        String snNumber = entry.getString("snnumber");
                        srcBillSnNums.put(snNumber, entry);
                    }
                }
            }
        }
        return srcBillSnNums;
    }

    /**
     * 从序列号档案选择
     * 
     * @param e
     */
    @SuppressWarnings("unchecked")
    private void closedSelectedSN(ClosedCallBackEvent e) {
        // Expects a map from serial number to attribute map and writes it in chunks of 1000 in
        // insertion order. batchCreateLine clears the chunk after each write, so 2500 numbers go
        // as 1000, 1000 and 500. Writes happen between beginInit and endInit, followed by a single
        // updateView.
        Object returnData = e.getReturnData();
        IDataModel model = this.getModel();
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<String, Map<String, Object>> snData = (Map<String, Map<String, Object>>)returnData;
        if (snData.size() == 0) {
            return;
        }
        // The full data entity, entries included, is loaded before rows are written.
        model.getDataEntity(true);
        model.beginInit();
        Map<String, Map<String, Object>> handSnData = new LinkedHashMap(1000);
        for (Map.Entry<String, Map<String, Object>> entry : snData.entrySet()) {
            handSnData.put(entry.getKey(), entry.getValue());
            if (handSnData.size() == 1000) {
                this.batchCreateLine(snData, handSnData);
            }
        }
        if (handSnData.size() > 0) {
            this.batchCreateLine(snData, handSnData);
        }
        model.endInit();
        this.getView().updateView();
    }

    /**
     * Takes one fillable row index per number in the chunk, using blank rows first and new rows
     * after them. It writes the number, org and archive link, then each dimension value from key
     * "dim"+seq into its relcolumn, and disables that cell so archive-derived dimensions stay
     * fixed. The caller's chunk map is cleared at the end.
     */
    private void batchCreateLine(Map<String, Map<String, Object>> snData,
        Map<String, Map<String, Object>> handleSnData) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        List<Integer> canFillLineIndexs = getCanFillLineIndexs(handleSnData.size());
        int i = 0;
        for (Map.Entry<String, Map<String, Object>> entry : handleSnData.entrySet()) {
            int line = canFillLineIndexs.get(i).intValue();
            model.setValue("snnumber", entry.getKey(), line);
            Map<String, Object> attrs = entry.getValue();
            model.setValue("invorg", attrs.get("invorg"), line);
            model.setValue("snmainfileid", attrs.get("snmainfileid"), line);
            for (Map.Entry<Integer, Map<String, Object>> dim : dims.entrySet()) {
                Integer seq = dim.getKey();
                String dimkey = DIM_PRE + seq;
                Map<String, Object> dimval = dim.getValue();
                String relcolumn = (String)dimval.get("relcolumn");
                model.setValue(relcolumn, attrs.get(dimkey), line);
                view.setEnable(Boolean.FALSE, line, new String[] {relcolumn});
            }
            i++;
        }
        handleSnData.clear();
    }

    /**
     * 批量生成序列号回调
     * 
     * @param e
     */
    private void closedBatchCreateSNCallback(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object object = e.getReturnData();
        if (object != null && "sbs_batchcreatesn".equals(actionId) && object instanceof Map) {
            // The parent bill's view is fetched without its plugins, through the parent page id
            // held by this form.
            IFormView mainView =
                this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            @SuppressWarnings("unchecked")
            Map<String, Object> returnParam = (Map<String, Object>)object;
            // Passes the parent's current billentry and afterentity rows as 1-based positions;
            // adjust, assemble and disassemble bills also get the entry field names.
            int seq =
                mainView.getModel().getEntryCurrentRowIndex("billentry")
                    + 1;
            int afterentitySeq =
                mainView.getModel().getEntryCurrentRowIndex("afterentity")
                    + 1;
            returnParam.put("seq", seq);
            returnParam.put("afterentitySeq", afterentitySeq);
            String typeName = mainView.getModel().getDataEntityType().getName();
            if ("im_adjustbill".equals(typeName) || "im_assembbill".equals(typeName)
                || "im_disassemblebill".equals(typeName)) {
                returnParam.put("entryfield", "billentry");
                returnParam.put("subentryfield", "afterentity");
            }
            returnParam.put("material", this.getModel().getValue("material"));
            DynamicObject mainEntity = mainView.getModel().getDataEntity(true);
            long startTime = System.currentTimeMillis();
            @SuppressWarnings("unchecked")
            List<String> snNums = (List<String>)kd.bos.servicehelper.DispatchServiceHelper
                .invokeBizService("bd", "sbd", "LotCodeRuleService", "getSnCodeNum",
                    new Object[] {mainEntity, returnParam});
            long endTime = System.currentTimeMillis();
            int snNumsSize = snNums.size();
            logger.info(snNumsSize + "个序列号生成的时间：" + (endTime - startTime) + "ms");
            this.getModel().getDataEntity(true);
            this.getModel().beginInit();
            Object invorg = returnParam.get("invorg");
            // Numbers fill blank rows first and then newly created rows, each also receiving the
            // org chosen in the batch form.
            List<Integer> canFillLineIndexs = getCanFillLineIndexs(snNumsSize);
            int i = 0;
            for (String snNum : snNums) {
                this.getModel().setValue("snnumber", snNum, canFillLineIndexs.get(i).intValue());
                this.getModel().setValue("invorg", invorg, canFillLineIndexs.get(i).intValue());
                i++;
            }
            this.getModel().endInit();
            this.getView().updateView();
        }
    }

    /**
     * 获取分录序列号为空行索引
     * 
     * @return
     */
    public List<Integer> getBlankEntryIndex() {
        // A row counts as blank when its number is null or only whitespace. The index is taken as
        // seq minus 1, so seq must run 1..n in row order; seq 3 blank gives index 2. A LinkedList
        // is returned so getCanFillLineIndexs can append to it.
        List<Integer> blankEntryIndexs = new LinkedList<Integer>();
        DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : entries) {
            String number = entry.getString("snnumber");
            if (number != null && !number.trim().equals("")) {
                continue;
            }
            blankEntryIndexs.add(entry.getInt("seq") - 1);
        }
        return blankEntryIndexs;
    }

    /**
     * 返回 可填充 行索引
     * 
     * @param size
     * @return
     */
    private List<Integer> getCanFillLineIndexs(int size) {
        // 序列号空行
        List<Integer> blankList = this.getBlankEntryIndex();
        // For example, size 5 with blank rows [1, 4] creates 3 rows and returns [1, 4, r1, r2,
        // r3]. With more blanks than needed, the extra indexes are returned but callers read only
        // the first size entries.
        int createLine = size - blankList.size();
        if (createLine > 0) {
            int[] rows = this.getView().getModel().batchCreateNewEntryRow("entryentity", createLine);
            for (int row : rows) {
                blankList.add(row);
            }
        }
        // 可填充的行集合，为序列号分录空白行，如果空白行不够则新增通过返回值 row 来放处理
        return blankList;
    }

    /**
     * Before a save, rows without a serial number are removed so they are not stored.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String key = ((AbstractOperate)e.getSource()).getOperateKey();
        switch (key) {
            case "save":
                this.beforeDoSave(e);
                break;
            default:
                break;
        }
    }

    private void beforeDoSave(BeforeDoOperationEventArgs e) {
        deleteEntryRow();
    }

    /**
     * If any selected row is handled ("B"), the whole deletion is cancelled, none of the selected
     * rows is removed, and a single tip is shown.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        int[] rowIndexs = e.getRowIndexs();
        for (int index : rowIndexs) {
            DynamicObject entry = entrys.get(index);
            String handlestatus = entry.getString("handlestatus");
            if ("B".equals(handlestatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("不能删除状态为已处理的分录。",
                    "BillSNRelationEditPlugin_2", "scmc-sbs-form", new Object[0]));
                e.setCancel(true);
                break;
            }
        }
    }

    /**
     * All blank-number rows are removed in one deleteEntryRows call; nothing happens when there
     * are none.
     */
    private void deleteEntryRow() {
        List<Integer> noDataRows = this.getBlankEntryIndex();
        if (noDataRows.size() == 0)
            return;
        int[] rows = new int[noDataRows.size()];
        for (int j = 0; j < rows.length; j++) {
            rows[j] = noDataRows.get(j);
        }
        this.getModel().deleteEntryRows("entryentity", rows);
    }

    /**
     * Only the first change's row index is used. A serial number edit gets space cleanup and then
     * clears the archive link, and a dimension column edit gets space cleanup only.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] valueSet = e.getChangeSet();
        int index = valueSet[0].getRowIndex();
        String propName = e.getProperty().getName();
        switch (propName) {
            case "snnumber":
                relSpace(propName, index);
                this.changeSNNumber(e);
                break;
            default:
                break;
        }
        if (dimcols.contains(propName)) {
            relSpace(propName, index);
        }
    }

    /**
     * 序列号修改
     * 
     * @param e
     */

    private void changeSNNumber(PropertyChangedArgs e) {
        // Any number change clears the archive link of that row. A blank new value takes the row
        // out of the query queue, and any other value queues it under the new number.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        // 序列号修改，清空主档关联
        this.getModel().setValue("snmainfileid", null, rowIndex);
        if (newValue == null || newValue.toString().trim().equals("")) {
            this.putToNeedQueryMainFile(rowIndex, null);
        } else {
            this.putToNeedQueryMainFile(rowIndex, newValue.toString());
        }
    }

    /**
     * 放到缓存队列里面
     * 
     * @param rowIndex
     * @param snnumber
     */
    @SuppressWarnings("unchecked")
    private void putToNeedQueryMainFile(Integer rowIndex, String snnumber) {
        // The queue is stored as JSON in the page cache so it survives between requests. Keys are
        // serial numbers, so the same number queued from two rows keeps only the later row.
        String needQueryMainFileJson = this.getPageCache().get(NEED_QUERY_MAINFILE_SNNUMBER);
        Map<String, Integer> map = null;
        if (needQueryMainFileJson == null || needQueryMainFileJson.trim().equals("")) {
            map = new HashMap<String, Integer>();
        } else {
            map = SerializationUtils.fromJsonString(needQueryMainFileJson, Map.class);
        }
        if (snnumber == null) {
            // A cleared number takes the row's queued number out.
            map.values().remove(rowIndex);
        } else {
            map.put(snnumber, rowIndex);
        }
        needQueryMainFileJson = SerializationUtils.toJsonString(map);
        this.getPageCache().put(NEED_QUERY_MAINFILE_SNNUMBER, needQueryMainFileJson);
    }

    /**
     * Runs for each row being bound, so the locks are reapplied after every refresh. Rows linked
     * to an archive or already handled get all dimension cells disabled; handled rows also lose
     * edit access to number and remark.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        List<RowDataEntity> entities = e.getRows();
        IFormView view = this.getView();
        entities.forEach(entry -> {
            int rowIndex = entry.getRowIndex();
            DynamicObject entryObj = entry.getDataEntity();
            DynamicObject snmainfileid = entryObj.getDynamicObject("snmainfileid");
            String handlestatus = entryObj.getString("handlestatus");
            if (snmainfileid != null || "B".equals(handlestatus)) {
                // 维度控制
                view.setEnable(Boolean.FALSE, rowIndex, dimcols.toArray(new String[0]));
            }
            if ("B".equals(handlestatus)) {
                // 序列号、备注列锁定不允许编辑
                view.setEnable(Boolean.FALSE, rowIndex, new String[] {"snnumber", "remark"});
            }

        });
    }

    /**
     * 去掉字符串里面的 全角空格 转为 半角空格
     * 
     * @param key
     * @param index
     */
    private void relSpace(String key, int index) {
        IDataModel model = this.getModel();
        DynamicObject entryRow = model.getEntryRowEntity("entryentity", index);
        String currentValue = entryRow.getString(key);
        if (currentValue != null) {
            currentValue = currentValue.replaceAll("\u3000", " ").trim();
            model.beginInit();
            model.setValue(key, currentValue, index);
            model.endInit();
        }
    }
}
