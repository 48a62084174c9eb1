/*
 * Static helpers behind the balance-plan scheme form: field pickers for demand/supply matching and
 * demand priority, filters for F7 base-data lookups, handlers that lock or clear auto-push fields,
 * and a condition-setup dialog round trip. Pickers build a property tree of a bill entity, prune
 * it, and open a modal field selector whose close-callback key names the field being filled. The
 * form plugin then passes the chosen path to a callback method, which resolves the full path and
 * display name and, through the mapping dimension's column map, the counterpart field. All state
 * is read from and written to the IDataModel, mostly on the current row of the entry concerned.
 * openConditionSet and callConditionSetup form a pair that carries the row index through the
 * dialog.
 */
package kd.scmc.sbs.formplugin.balanceinv.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.sbs.business.balanceinv.FilterConditionHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @className：BalanceInvSchemeHelper
 * @description： 平衡计划Helper类
 */
public class BalanceInvSchemeHelper {
    /**
     * 需求选字段后回写配置供应字段
     *
     * @param model
     * @param returnData
     */
    public static void callDemandMatchField(IDataModel model, String returnData) {
        // A blank result, such as a selector closed without a pick, leaves the row unchanged.
        if (StringUtils.isBlank(returnData)) {
            return;
        }
        // 获取当前行索引
        int row = model.getEntryCurrentRowIndex("matchentry");
        String source = "balanceinv_demandbill";
        // 点击单据头，不塞值
        if (!returnData.equals(source) && !"entryentity".equals(returnData)) {
            MainEntityType sourceType =
                    EntityMetadataCache.getDataEntityType(source);
            // 返回表及字段
            String demandField = getFullCol(sourceType, returnData);
            // Counterpart path from the mapping dimension. It is null when no mapping dimension is
            // set or no column-map row matches the demand path.
            String supplyField = getTargetField(model, source, demandField);
            // Written before the null check, so a pick without a counterpart clears any supply key
            // left from an earlier choice.
            model.setValue("supplyfieldkey", supplyField, row);
            if (!StringUtils.isEmpty(supplyField) && supplyField != null) {
                // Only the last path segment is resolved on the supply entity. For example,
                // "entryentity.material" is looked up as "material".
                String[] splitArr = supplyField.split("\\.");
                MainEntityType targetType =
                        EntityMetadataCache.getDataEntityType("balanceinv_supplybill");
                String supplyFieldName = getColName(targetType, splitArr[splitArr.length - 1]);
                model.setValue("supplyfield", supplyFieldName, row);
            }
            // The key stores the full path, but the display name is built from the raw returned
            // path, which has no parent prefix.
            model.setValue("demandfieldkey", demandField, row);
            model.setValue("demandfield", getColName(sourceType, returnData), row);
        }
    }

    /**
     * 供应选字段后回写配置需求字段
     *
     * @param model
     * @param returnData
     */
    public static void callBackSupplyMatchField(IDataModel model, String returnData) {
        if (StringUtils.isBlank(returnData)) {
            return;
        }
        // 获取当前行索引
        int row = model.getEntryCurrentRowIndex("matchentry");
        String source = "balanceinv_supplybill";
        // 点击单据头，不塞值
        if (!returnData.equals(source) && !"entryentity".equals(returnData)) {
            MainEntityType sourceType =
                    EntityMetadataCache.getDataEntityType(source);
            // Mirror of the demand callback. Here the chosen supply field is written first, then
            // the demand counterpart is derived from the mapping dimension.
            String supplyField = getFullCol(sourceType, returnData);
            model.setValue("supplyfieldkey", supplyField, row);
            model.setValue("supplyfield", getColName(sourceType, returnData), row);
            // A null result clears the demand key for this row; the demand display name is only
            // refreshed when a counterpart is found.
            String demandField = getTargetField(model, source, supplyField);
            model.setValue("demandfieldkey", demandField, row);
            if (!StringUtils.isEmpty(demandField) && demandField != null) {
                String[] splitArr = demandField.split("\\.");
                MainEntityType targetType =
                        EntityMetadataCache.getDataEntityType("balanceinv_demandbill");
                // The last segment is resolved against the demand entity, e.g.
                // "entryentity.material" becomes "material".
                String demandFieldName = getColName(targetType, splitArr[splitArr.length - 1]);
                model.setValue("demandfield", demandFieldName, row);
            }
        }
    }

    /**
     * 需求优先级回调可复制字段选择框
     *
     * @param model
     * @param returnCol
     */
    public static void callBackDemCol(IDataModel model, String returnCol) {
        if (StringUtils.isBlank(returnCol)) {
            return;
        }
        // 获取当前行索引
        int row = model.getEntryCurrentRowIndex("dempriorityentry");
        // The demand entity chosen on this priority row supplies the entity number, read from its
        // "id" value.
        DynamicObject entity = (DynamicObject) model.getValue("demandentity", row);
        String source = entity.getString("id");
        // 点击单据头，不塞值
        if (!returnCol.equals(source) && !returnCol.equals("billhead")) {
            MainEntityType sourceType =
                    EntityMetadataCache.getDataEntityType(source);
            // Stores the full path, with entry prefix, in entrydemandlogo and its readable label
            // in entrydemandname.
            model.setValue("entrydemandlogo", getFullCol(sourceType, returnCol), row);
            model.setValue("entrydemandname", getColName(sourceType, returnCol), row);
        }
    }

    /**
     * 打开映射字段选择框（需求/供应维度）
     *
     * @param model
     * @param view
     * @param formPlugin
     * @param billEntity 单据实体编码
     * @param field      点击的字段标识，作为回调标识
     * @param fieldKey   单据实体表字段
     */
    public static void openFieldSelect(IDataModel model, IFormView view, AbstractFormPlugin formPlugin, String billEntity, String field, String fieldKey) {
        // The entity type feeds the property tree; the mapping fields decide which of its leaves
        // stay visible.
        MainEntityType billEntityType = MetadataServiceHelper.getDataEntityType(billEntity);
        // 获取映射字段，包括表头字段+分录字段
        Set<String> mappingFields = getMappingField(model, billEntity);
        // 移除已经被使用的字段
        DynamicObjectCollection entries = model.getEntryEntity("matchentry");
        // Fields already used on any match row, including the current one, are taken out by last
        // segment. For example, "entryentity.material" removes "material".
        for (DynamicObject entry : entries) {
            String fieldName = entry.getString(fieldKey);
            if (!StringUtils.isEmpty(fieldName)) {
                String[] splitArr = fieldName.split("\\.");
                mappingFields.remove(splitArr[splitArr.length - 1]);
            }
        }
        // The field argument becomes the close-callback key, which tells the plugin which callback
        // to run.
        clickMatchCol(view, formPlugin, billEntityType, field, mappingFields);
    }

    /**
     * 点击来源单据
     *
     * @param view
     * @param formPlugin
     */
    public static void clickSrcCol(IDataModel model, IFormView view, AbstractFormPlugin formPlugin) {
        int index = model.getEntryCurrentRowIndex("dempriorityentry");
        // Throws a business exception naming the field when the row has no demand entity yet, so
        // the selector never opens without a source.
        MainEntityType srcEntityType = getMainEntityType(model, index, "demandentity");
        PropTreeBuildOption ops = new PropTreeBuildOption();
        TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(srcEntityType, ops);
        // 获取已经配置可复制字段
        DynamicObjectCollection entryEntity = model.getEntryEntity("dempriorityentry");
        Set<String> configed = new HashSet<>(16);
        // The current row is skipped so that its own configured field stays pickable when it is
        // re-edited.
        for (int i = 0; i < entryEntity.size(); i++) {
            if (i != index) {
                DynamicObject entry = entryEntity.get(i);
                String key = entry.getString("entrydemandlogo");
                if (key != null && !key.isEmpty()) {
                    // 分录字段
                    if (key.contains("entryentity")) {
                        key = key.substring(key.indexOf(".") + 1);
                    }
                    configed.add(key);
                }
            }
        }
        // 移除已经被使用的字段
        removeTreeNode(srcBillNode, configed);
        // The callback key "entrydemandname" is the key under which the plugin routes the result
        // to callBackDemCol.
        showSelectFieldForm(view, formPlugin, srcBillNode, "entrydemandname");
    }

    /**
     * 需求输出BOTP选择之前赋值
     *
     * @param model
     * @param view
     * @param e
     */
    public static void beforeDemOutputBotpSelect(IDataModel model, IFormView view, BeforeF7SelectEvent e) {
        // The event row is 0-based; the message adds one so users see a 1-based row number.
        int row = e.getRow();
        Object demandSrc = model.getValue("demandsrc", row);
        if (demandSrc == null) {
            view.showTipNotification(
                    String.format(ResManager.loadKDString("需求参数第%s行，请先填写需求来源实体。",
                            "BalanceInvSchemeEditPlugin_1", "scmc-sbs-form"), row + 1));
            e.setCancel(true);
            return;
        }
        // The output type is a header field, shared by every demand row. Without it the lookup is
        // cancelled silently.
        DynamicObject outTypeDy = (DynamicObject) model.getValue("demoutputtype");
        DynamicObject demandSrcDy = (DynamicObject) demandSrc;
        if (outTypeDy == null) {
            e.setCancel(true);
            return;
        }
        // Only enabled conversion rules that go from this row's demand source entity to the header
        // output type are listed.
        QFilter qFilter = new QFilter("sourceentitynumber", "=", demandSrcDy.getPkValue());
        qFilter.and("targetentitynumber", "=", outTypeDy.getPkValue());
        qFilter.and("enabled", "=", "1");
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        listShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 计划模型选择之前过滤数据
     *
     * @param e
     */
    public static void beforeModelSelect(BeforeF7SelectEvent e, String modelType) {
        // Restricts the plan-model lookup to enabled models of the given model type.
        QFilter qFilter = new QFilter("modeltype", "=", modelType);
        qFilter.and("enable", "=", "1");
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        listShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 映射维度选择之前过滤数据
     *
     * @param e
     */
    public static void beforeMappingDimenSelect(BeforeF7SelectEvent e) {
        // Source and target are both restricted to the demand and supply bill entities, so only
        // mappings between these two bills are offered.
        String[] dimen = new String[]{"balanceinv_demandbill", "balanceinv_supplybill"};
        QFilter qFilter = new QFilter("bizapp", "=", "=9Q86DR2P+Q");
        qFilter.and("targetobj", "in", dimen);
        qFilter.and("sourcebill", "in", dimen);
        qFilter.and("isenable", "=", "1");
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        listShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 自动下推BOTP选择之前过滤数据
     *
     * @param model
     * @param view
     * @param e
     */
    public static void beforeAutoPutBotp(IDataModel model, IFormView view, BeforeF7SelectEvent e) {
        int row = e.getRow();
        Object targetBill = model.getValue("targetputbill", row);
        // The form id decides the rule source. The scheme form uses its header output type; any
        // other form uses the fixed "im_balanceinv_advice" entity.
        String formId = view.getFormShowParameter().getFormId();
        String outTypeNumber = "im_balanceinv_advice";
        if (targetBill == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择“目标单据”。",
                    "BalanceInvSchemeEditPlugin_2",
                    "scmc-sbs-form"));
            e.setCancel(true);
            return;
        }
        if("balanceinv_scheme".equals(formId)){
            Object outType = model.getValue("demoutputtype");
            if (outType == null) {
                e.setCancel(true);
                return;
            }
            // The output type's primary key is cast to String and used as the source entity number
            // of the rule filter.
            outTypeNumber = (String) ((DynamicObject) outType).getPkValue();
        }
        DynamicObject targetBillDy = (DynamicObject) targetBill;
        // Lists enabled conversion rules from the output entity to the target bill picked on this
        // row.
        QFilter qFilter = new QFilter("sourceentitynumber", "=", outTypeNumber);
        qFilter.and("targetentitynumber", "=", targetBillDy.getPkValue());
        qFilter.and("enabled", "=", "1");
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        listShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 改变自动提交标识
     *
     * @param view
     * @param model
     * @param newValue
     * @param rowIndex
     */
    public static void changeAutoAudit(IFormView view, IDataModel model, Object newValue, int rowIndex) {
        if (newValue == null) {
            return;
        }
        // 若取消“提交目标单据”选中则同步清空标识后都是不可编辑状态
        if (!Boolean.parseBoolean(newValue.toString())) {
            // Turning off auto-submit also turns off auto-push and locks the target bill and its
            // conversion rule on this row.
            model.setValue("autoput", false, rowIndex);
            view.setEnable(Boolean.FALSE, rowIndex, new String[]{"targetputbill", "autoputbotp"});
            view.updateView("targetputbill", rowIndex);
            view.updateView("autoputbotp", rowIndex);
        }
    }


    /**
     * 是否自动下推触发相关动作
     *
     * @param view
     * @param model
     * @param newValue
     * @param rowIndex
     */
    public static void changeAutoPut(IFormView view, IDataModel model, Object newValue, int rowIndex) {
        if (newValue == null) {
            return;
        }
        if (Boolean.parseBoolean(newValue.toString())) {
            // The auto-submit flag is set between beginInit and endInit, which puts the model in
            // its initialization mode for that one write.
            model.beginInit();
            // 若勾选目标单据提交，暂时默认提交
            model.setValue("autoaudittarget", true, rowIndex);
            model.endInit();
            // targetbillop is set to the char 'A' each time auto-push is checked, after init mode
            // has ended.
            model.setValue("targetbillop", 'A', rowIndex);
            // 若勾选下推目标单据，目标单据默认保存状态
            view.setEnable(Boolean.TRUE, rowIndex, new String[]{"targetputbill", "autoputbotp", "targetbillop"});
            view.updateView("autoaudittarget", rowIndex);
        } else {
            // Unchecking clears the three dependent fields before locking them, so no stale target
            // or rule remains on a disabled row.
            model.setValue("targetputbill", null, rowIndex);
            model.setValue("autoputbotp", null, rowIndex);
            model.setValue("targetbillop", null, rowIndex);
            view.setEnable(Boolean.FALSE, rowIndex, new String[]{"targetputbill", "autoputbotp", "targetbillop"});
        }
        // Both branches change these fields, so all three are refreshed in either case.
        view.updateView("targetputbill", rowIndex);
        view.updateView("autoputbotp", rowIndex);
        view.updateView("targetbillop", rowIndex);
    }

    /**
     * 点击【转换规则】字段时触发
     *
     * @param view
     */
    public static void showConvertRuleEdit(IFormView view, String botpKey) {
        // No listener is added when the form has no control under this key.
        BasedataEdit botpIdEdit = view.getControl(botpKey);
        if (botpIdEdit == null) {
            return;
        }

        botpIdEdit.addBeforeF7ViewDetailListener(new Consumer<BeforeF7ViewDetailEvent>() {
            @Override
            public void accept(BeforeF7ViewDetailEvent t) {
                // The default base-data detail view is cancelled and the conversion-rule designer
                // is opened in its place.
                t.setCancel(true);

                Object pkId = t.getPkId();
                // The rule is loaded from cache by its pk, and the numbers of its source and
                // target entities are read from it.
                DynamicObject botpObj = BusinessDataServiceHelper.loadSingleFromCache(pkId, "botp_crlist");
                String srcEntity = botpObj.getString("sourceentitynumber.number");
                String tgtEntity = botpObj.getString("targetentitynumber.number");

                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("botp_convertrule");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCustomParam("SourceBill", srcEntity);
                showParameter.setCustomParam("TargetBill", tgtEntity);
                showParameter.setCustomParam("ruleId", pkId);
                showParameter.getCustomParams().put("checkRightAppId", "bpm");
                // The page id combines the rule id and both entity numbers, so each rule and
                // entity pair gets its own page id.
                showParameter.setPageId(pkId + "_" + srcEntity + "_" + tgtEntity);
                // The rule opens in view status, with an extra plugin added to the form.
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setAppId("sbs");
                showParameter.addCustPlugin("kd.scmc.sbs.formplugin.balanceinv.BalInvConvertRuleLockEditPlugin");
                view.showForm(showParameter);
            }
        });
    }

    /**
     * 需求输出规则更改带出数据源配置
     *
     * @param view
     * @param newValue
     * @param propKey
     */
    public static void changeDemandModel(IFormView view, IDataModel model, Object newValue, String targetEntryKey, String propKey, String propName) {
        EntryGrid dataSrcEntity = view.getControl(targetEntryKey);
        // 将已经存在分录的需求来源实体与BOTP缓存,然后删除
        Map<String, String> srcBillEntityNumToBotpId = new HashMap<>(4);
        if ("demandmodel".equals(propName)) {
            cacheDemandEntryBotp(model.getEntryEntity(targetEntryKey), srcBillEntityNumToBotpId);
        }
        // All existing rows are deleted first, so a model change always rebuilds the entry, and
        // clearing the model leaves it empty.
        dataSrcEntity.getModel().deleteEntryData(targetEntryKey);
        if (newValue == null) {
            if ("demandmodel".equals(propName)) {
                model.setValue("demoutputtype", null);
            }
            return;
        }
        DynamicObject demandModel = (DynamicObject) newValue;
        // 如果是需求输出规则 则也需要赋值输出结果类型
        if ("demandmodel".equals(propName)) {
            // A demand model also brings its output type into the header field demoutputtype.
            DynamicObject outputType = demandModel.getDynamicObject("outputtype");
            model.setValue("demoutputtype", outputType);
        }
        // 获取需求输出计划模型对应数据源配置
        DynamicObjectCollection dataSrcCfg = demandModel.getDynamicObjectCollection("entryentityds");
        if (dataSrcCfg.isEmpty()) {
            return;
        }
        // 获取安全库存记录及未设来源实体的数据源数量，这些数据源不生成分录行
        int safeStockDsCount = (int) dataSrcCfg.stream()
                .map(dataSrc -> dataSrc.getDynamicObject("srcbillds"))
                .filter(srcBillType -> srcBillType == null || "invp_safestock_record".equals(srcBillType.get("id"))).count();
        // 按去除安全库存记录后的数量创建分录行
        batchCreateEntryRows(model, dataSrcEntity, targetEntryKey, dataSrcCfg.getRowCount() - safeStockDsCount);
        // Must run after the rows exist; it fills rows from index 0 in configuration order.
        setEntryValue(dataSrcEntity, dataSrcCfg, propKey, srcBillEntityNumToBotpId);
    }


    /**
     * 调用自动转换条件设置filter
     *
     * @param model
     * @param view
     * @param formPlugin
     */
    public static void openConditionSet(IDataModel model, IFormView view, AbstractFormPlugin formPlugin) {
        // The condition belongs to the focused row of autoputparamentry; that row index goes into
        // the dialog and comes back with its result.
        int row = model.getEntryCurrentRowIndex("autoputparamentry");
        String number = null;
        String formId = view.getFormShowParameter().getFormId();
        // The entity number sets which fields the condition can use: the row's output type on the
        // scheme form, or the fixed advice entity on other forms.
        if ("balanceinv_scheme".equals(formId)) {
            DynamicObject outputType = (DynamicObject) model.getValue("demoutputtype", row);
            if (outputType == null) {
                view.showTipNotification(ResManager.loadKDString("请填写“输出结果类型”。",
                        "BalanceInvSchemeEditPlugin_10",
                        "scmc-sbs-form"));
                return;
            }
            number = outputType.getString("number");
        } else {
            number = "im_balanceinv_advice";
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("balanceinv_conditionsetup");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The plugin is told about the close through the key "conditionsetcallback", which it must
        // route to callConditionSetup.
        fsp.setCloseCallBack(new CloseCallBack(formPlugin, "conditionsetcallback"));

        Map<String, Object> params = new HashMap<>(16);
        // 过滤条件勾稽
        Object filterDs = model.getValue("filtervalue", row);
        params.put("number", number);
        // The existing filter value is passed so the dialog opens with the saved condition.
        params.put("filter", filterDs);
        params.put("row", row);

        fsp.setCustomParams(params);
        view.showForm(fsp);
    }

    /**
     * 条件设置选择回调
     *
     * @param model
     * @param returnData
     */
    @SuppressWarnings("unchecked")
    public static void callConditionSetup(IDataModel model, Object returnData) {
        // A null result, e.g. the dialog closed without confirming, changes nothing.
        Map<String, Object> data = (Map<String, Object>) returnData;
        if (data != null) {
            String filter = (String) data.get("filter");
            String number = (String) data.get("number");
            // Unboxes the row sent by openConditionSet, so the result lands on the row that opened
            // the dialog even if focus has moved.
            int row = (int) data.get("row");
            // The raw filter JSON is kept in filtervalue, and a readable form of it, built against
            // the same entity number, goes to filtercondition.
            String filterDesc = FilterConditionHelper.translateJsonString(filter, number);
            model.setValue("filtervalue", filter, row);
            model.setValue("filtercondition", filterDesc, row);
        }
    }

    /**
     * 将已经存在分录的需求来源实体与BOTP缓存
     *
     * @param entryEntity        分录集合
     * @param srcBillEntityToBotpId 需求来源实体BOTP缓存map
     */
    private static void cacheDemandEntryBotp(DynamicObjectCollection entryEntity, Map<String, String> srcBillEntityToBotpId) {
        if (entryEntity == null || entryEntity.isEmpty()) {
            return;
        }
        // Rows without a source entity or a BOTP rule, or with a blank number or id, are skipped.
        // When two rows share an entity number, the later row wins.
        for (DynamicObject entry : entryEntity) {
            DynamicObject srcBill = entry.getDynamicObject("demandsrc");
            DynamicObject botp = entry.getDynamicObject("demoutputbotp");
            if (srcBill == null || botp == null) {
                continue;
            }
            String billEntityNum = srcBill.getString("number");
            String botpId = botp.getString("id");
            if (StringUtils.isEmpty(billEntityNum) || StringUtils.isEmpty(botpId)) {
                continue;
            }
            srcBillEntityToBotpId.put(billEntityNum, botpId);
        }
    }

    /**
     * 赋值数据源配置数据到cfgEntryEntity
     *
     * @param dataSrcEntity         数据源配置字段
     * @param dataSrcCfg            计划模型数据源配置
     * @param propKey               数据源配置字段key
     * @param srcBillEntityNumToBotpId 变化前需求输出来源实体BOTP缓存
     */
    private static void setEntryValue(EntryGrid dataSrcEntity, DynamicObjectCollection dataSrcCfg, String propKey, Map<String, String> srcBillEntityNumToBotpId) {
        // The row counter only advances on written configurations, so skipped ones leave no gaps
        // and line up with the row count made in changeDemandModel.
        int row = 0;
        for (DynamicObject dataSrc : dataSrcCfg) {
            DynamicObject srcBill = dataSrc.getDynamicObject("srcbillds");
            // Same exclusions as the count in changeDemandModel; the two must stay in step or the
            // rows and values drift apart.
            if (srcBill == null) {
                continue;
            }
            Object entityNum = srcBill.get("id");
            if ("invp_safestock_record".equals(entityNum)) {
                continue;
            }
            dataSrcEntity.getModel().setValue(propKey, srcBill, row);
            // 保留之前用户已选过则赋上
            if (srcBillEntityNumToBotpId.containsKey(entityNum.toString())) {
                // remove() hands each cached rule to one row only, so a second configuration with
                // the same entity gets no rule carried over.
                dataSrcEntity.getModel().setValue("demoutputbotp", srcBillEntityNumToBotpId.remove(entityNum.toString()), row);
            }
            row++;
        }
    }

    /**
     * 批量创建分录行
     *
     * @param model
     * @param dataSrcEntity 数据源配置字段
     * @param targetEntryKey     IModel缓存分录标识
     * @param rowCount      需要创建的行
     */
    private static void batchCreateEntryRows(IDataModel model, EntryGrid dataSrcEntity, String targetEntryKey, int rowCount) {
        int dataSrcEntityCount = model.getEntryRowCount(targetEntryKey);
        // Only adds missing rows and never removes extra ones. A target count of zero or less
        // creates nothing.
        if (dataSrcEntityCount < rowCount) {
            dataSrcEntity.getModel().batchCreateNewEntryRow(targetEntryKey, rowCount - dataSrcEntityCount);
        }
    }

    /**
     * 获取MainEntityType
     *
     * @param model
     * @return
     */
    private static MainEntityType getMainEntityType(IDataModel model, int index, String fieldName) {
        Object entity = model.getValue(fieldName, index);
        if (entity == null) {
            // The error names the field by its display label, e.g. "select <label> first".
            IDataEntityProperty pro = model.getDataEntityType().findProperty(fieldName);
            String proName = pro.getDisplayName().getLocaleValue();
            throw new KDBizException(
                    ResManager.loadKDString("先选择{0}", "BalanceInvSchemeEditPlugin_8",
                            "scmc-sbs-form", new Object[]{proName}));
        }
        // The selected base-data object's "id" is the entity number used to load its metadata.
        MainEntityType type = MetadataServiceHelper
                .getDataEntityType(((DynamicObject) entity).getString("id"));
        if (type == null) {
            throw new KDBizException(ResManager.loadKDString("元数据{0}实体不存在。",
                    "BalanceInvSchemeEditPlugin_4",
                    "scmc-sbs-form", new Object[]{fieldName}));
        }
        return type;
    }

    /**
     * 移除树节点上已经存在的字段
     *
     * @param node
     * @param field
     */
    private static void removeTreeNode(TreeNode node, Set<String> field) {
        List<TreeNode> children = node.getChildren();
        Iterator<TreeNode> iterator = children.iterator();
        while (iterator.hasNext()) {
            TreeNode child = iterator.next();
            // 单据头不返回
            if ("billhead".equals(child.getId())) {
                iterator.remove();
            }
            // A match removes the whole branch; otherwise the search continues into its children.
            if (field.contains(child.getId())) {
                iterator.remove();
            } else {
                if (child.getChildren() != null && !child.getChildren().isEmpty()) {
                    removeTreeNode(child, field);
                }
            }
        }
    }

    /**
     * 获取映射维度字段 包括表头字段和分录字段
     *
     * @param entityNum 实体标识
     * @return
     */
    private static Set<String> getMappingField(IDataModel model, String entityNum) {
        DynamicObject mappingDim = (DynamicObject) model.getValue("mappingdimen");
        Set<String> fields = new HashSet<>();
        if (mappingDim != null) {
            DynamicObjectCollection colmaps = mappingDim.getDynamicObjectCollection("colsmap");
            // The column side follows whether the requested entity is the mapping target: target
            // columns if so, source columns otherwise.
            String targetNum = mappingDim.getDynamicObject("targetobj").getString("id");
            String field;
            if (entityNum.equals(targetNum)) {
                field = "targetobjcol";
            } else {
                field = "sourcebillcol";
            }
            for (DynamicObject colmap : colmaps) {
                // Only the last segment is kept, so "entryentity.material" adds "material" to
                // match tree node ids.
                String[] fieldArr = colmap.getString(field).split("\\.");
                fields.add(fieldArr[fieldArr.length - 1]);
            }
        }
        return fields;
    }

    /**
     * 点击单据+字段触发
     */
    private static void clickMatchCol(IFormView view, AbstractFormPlugin formPlugin, MainEntityType entityType, String fieldName, Set<String> cols) {
        PropTreeBuildOption ops = new PropTreeBuildOption();
        TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(entityType, ops);
        // 移除不是映射维度的字段
        filterTreeNode(srcBillNode, cols);
        showSelectFieldForm(view, formPlugin, srcBillNode, fieldName);
    }

    /**
     * 过滤树节点上不属于映射维度的字段
     *
     * @param node
     * @param field
     */
    private static void filterTreeNode(TreeNode node, Set<String> field) {
        List<TreeNode> children = node.getChildren();
        Iterator<TreeNode> iterator = children.iterator();
        while (iterator.hasNext()) {
            TreeNode child = iterator.next();
            boolean deleted = false;
            // 不属于映射维度的叶子节点直接移除
            if (!field.contains(child.getId())
                    && (child.getChildren() == null || child.getChildren().isEmpty())) {
                deleted = true;
                iterator.remove();
            } else {
                // Branches are pruned depth first before their own fate is decided.
                if (child.getChildren() != null && !child.getChildren().isEmpty()) {
                    filterTreeNode(child, field);
                }
            }
            // After pruning, a branch that lost all its children and is not itself in the set is
            // removed too. For example, an entry with no mapped fields disappears.
            if (!deleted && !field.contains(child.getId())
                    && (child.getChildren() == null || child.getChildren().isEmpty())) {
                iterator.remove();
            }
        }
    }

    /**
     * 打开结构树框
     *
     * @param view
     */
    private static void showSelectFieldForm(IFormView view, AbstractFormPlugin formPlugin,
                                            TreeNode srcBillNode, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");
        // The pruned tree goes to the selector as JSON under "treenodes"; sourceCtrlKey comes back
        // as the callback key.
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * 获取元数据某个字段的全路径字段名
     *
     * @param srcEntity
     * @param col
     * @return
     */
    private static String getFullCol(MainEntityType srcEntity, String col) {
        String simpleName = col;
        // 分录字段前戳
        int index = col.indexOf(".");
        if (index > 0) {
            simpleName = col.substring(0, index);
        }
        IDataEntityProperty pro = srcEntity.findProperty(simpleName);
        if (pro == null) {
            return String.format(
                    ResManager.loadKDString("字段%s不存在，请删除。",
                            "BalanceInvSchemeEditPlugin_6",
                            "scmc-sbs-form"), col);
        }
        IDataEntityType parent = null;
        // 对于非主实体下的字段，逐层解析父节点获取完整的路径
        int count = 0;
        // Walks up the parents and prefixes each name until the main entity is reached. A header
        // field stops at once, with count 0 and the path unchanged. A field in subentry under
        // entryentity becomes "entryentity.subentry.qty".
        do {
            parent = (parent == null ? pro.getParent() : parent.getParent());
            if (parent instanceof MainEntityType) {
                break;
            } else {
                col = parent.getName() + "." + col;
                simpleName = parent.getName() + "." + simpleName;
            }
            count++;
        } while (count <= 4);
        // The count passes 4 only when five parent steps found no main entity; such a path is
        // rejected with an exception.
        if (count <= 4) {
            return col;
        } else {
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("字段%s循环解析超过4层，不能再解析。",
                                    "BalanceInvSchemeEditPlugin_7",
                                    "scmc-sbs-form"),
                            col));
        }

    }

    /**
     * 获取映射维度目标字段或源字段
     *
     * @param model
     * @param entityNum   实体标识
     * @param sourceField 源字段
     * @return
     */
    private static String getTargetField(IDataModel model, String entityNum, String sourceField) {
        DynamicObject mappingDim = (DynamicObject) model.getValue("mappingdimen");
        String returnField = null;
        if (mappingDim != null) {
            DynamicObjectCollection colmaps = mappingDim.getDynamicObjectCollection("colsmap");
            String targetNum = mappingDim.getDynamicObject("targetobj").getString("id");
            String field;
            String targetField;
            // The direction follows whether entityNum is the mapping target: the given side's
            // column is matched and the other side's column is returned.
            if (entityNum.equals(targetNum)) {
                field = "targetobjcol";
                targetField = "sourcebillcol";
            } else {
                field = "sourcebillcol";
                targetField = "targetobjcol";
            }
            // There is no break, so when several column-map rows match, the last one wins. The
            // match is on the exact full path.
            for (DynamicObject colmap : colmaps) {
                if (sourceField.equals(colmap.get(field))) {
                    returnField = colmap.getString(targetField);
                }
            }
        }
        return returnField;
    }

    /**
     * 根据单据实体和表字段获取字段名称
     *
     * @param entity 实体
     * @param col    字段ID，如 mainorgfield.id 或billstatusfield等
     * @return 字段展示名：如：国家/地区.内部编码
     */
    private static String getColName(MainEntityType entity, String col) {
        if (kd.bos.util.StringUtils.isBlank(col)) {
            return null;
        }
        String[] proCols = col.split("\\.");
        // The first segment names a property of the entity itself, and its display name starts the
        // label.
        IDataEntityProperty pro = entity.findProperty(proCols[0]);
        StringBuilder name = new StringBuilder(pro.getDisplayName().getLocaleValue());

        if (proCols.length > 1) {
            BasedataProp basePro = null;
            for (int i = 1; i < proCols.length; ++i) {
                // A non-base-data property has no sub-fields, so the label built so far is
                // returned and later segments are ignored.
                if (!(pro instanceof BasedataProp)) {
                    return name.toString();
                } else {
                    String subName = null;
                    String propSubContent = proCols[i];
                    // Flexible fields are not resolved further. "id" gets a localized label; other
                    // segments are shown as written.
                    if (pro instanceof FlexProp) {
                        if ("id".equals(propSubContent)) {
                            subName = ResManager.loadKDString("内码", "BalanceInvSchemeEditPlugin_5", "scmc-sbs-form");
                        } else {
                            subName = propSubContent;
                        }
                    } else {
                        basePro = (BasedataProp) pro;
                        // Other base-data properties are resolved on their referenced entity, and
                        // the next segment is read from there, e.g. "material.number" gives
                        // "<material label>.<number label>".
                        MainEntityType type = MetadataServiceHelper.getDataEntityType(basePro.getBaseEntityId());
                        pro = type.findProperty(propSubContent);
                        // A property without a display name shows the localized label for "id",
                        // and an empty label otherwise, so the dot separator is still added.
                        if (pro.getDisplayName() == null) {
                            if ("id".equals(pro.getName())) {
                                subName = ResManager.loadKDString("内码", "BalanceInvSchemeEditPlugin_5", "scmc-sbs-form");
                            } else {
                                subName = "";
                            }
                        } else {
                            subName = pro.getDisplayName().getLocaleValue();
                        }
                    }
                    name.append('.').append(subName);
                }
            }
        }
        return name.toString();
    }

    /**
     * 查询应用参数 是否库存分配预留
     * @return true 为分配预留 false为不预留
     */
    public static boolean getNeedReserve() {
        QFilter qFilter = new QFilter("number", "=", "PHLK001");
        // Reads the enable flag of one application-level parameter selected by number.
        DynamicObject scmParam = QueryServiceHelper.queryOne("sbs_scmcapplevelparam", "enable", qFilter.toArray());
        // A missing parameter record counts as not reserving.
        if (scmParam == null) {
            return false;
        }
        return scmParam.getBoolean("enable");
    }

    /**
     * 获取参与算法物料预留需求
     * @return
     */
    public static boolean isSumReserve() {
        // Loads one fixed reserve-setting record by id and returns its isenable flag.
        DynamicObject reserveSet = BusinessDataServiceHelper.loadSingle(1406552222187325440L, "msmod_total_reserveset", "isenable");
        return reserveSet.getBoolean("isenable");
    }
}
