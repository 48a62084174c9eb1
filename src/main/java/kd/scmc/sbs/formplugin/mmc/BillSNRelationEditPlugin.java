/*
 * Controls a serial-number relation form opened from a parent bill, using the parent view's model
 * and the custom params "entrykey" and "entryid" to find the parent entry row that opened it.
 * While binding, the parent's entity id and that row decide whether the inspection-type column is
 * disabled, and whether toolbar buttons and serial fields are locked. After binding, the
 * inspection-type combo is narrowed to the values allowed for the parent entity. On save from four
 * quality parent bills, the save is cancelled unless a relation record already exists for the
 * upstream bill and entry. No state is kept in fields; each handler rereads the view, its parent
 * view and the custom params.
 */
package kd.scmc.sbs.formplugin.mmc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;

public class BillSNRelationEditPlugin extends AbstractFormPlugin {
    /**
     * Value of the parent entry's "inspectiontype" that keeps the inspection type editable under
     * an sfc_processreportbill parent; any other value, including an empty one, locks it.
     */
    public static final String CHECKOUT_NO = "1011";
    /**
     * lockInspectType and lockBtn act only when the shown form id equals this, so other forms
     * using this plugin never get these locks.
     */
    public static final String FORMID = "sbs_billsnrelation_mmc"; //序列号关系表
    public static final String INSPECTTYPE = "inspecttype"; //质检类型
    /**
     * Key of the serial-number entry; afterAddRow ignores rows added to any other entry.
     */
    public static final String ENTRYENTITY = "entryentity";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String formId = this.getView().getFormShowParameter().getFormId();
        IFormView parentView = this.getView().getParentViewNoPlugin();
        /* 检验类型控制*/
        if (this.lockInspectType(formId, parentView)) {
            // The loop covers only the rows present at binding; rows added later are handled in
            // afterAddRow.
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
            for (int i = 0; i < entryEntity.size(); i++) {
                this.getView().setEnable(Boolean.FALSE, i, INSPECTTYPE);
            }
        }

        // Runs whatever the inspection-type result was, because the button and field lock follows
        // its own rules in needLock.
        this.lockBtn(formId,parentView);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The combo items are rebuilt from the property definition on every binding, so repeated
        // bindings do not narrow them further.
        setShowInspectTypeComs();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // A per-row enable state set in beforeBindData does not reach rows added later, so the
        // same lock is repeated for each new row index.
        RowDataEntity[] rows = e.getRowDataEntities();
        String entryName = e.getEntryProp().getName();
        String formId = this.getView().getFormShowParameter().getFormId();
        IFormView parentView = this.getView().getParentViewNoPlugin();
        if (ENTRYENTITY.equals(entryName)) {
            /* 检验类型控制*/
            if (this.lockInspectType(formId, parentView)) {
                /* 判断是否有需要锁定检验类型的单据 */
                for (RowDataEntity row : rows) {
                    int rowIndex = row.getRowIndex();
                    this.getView().setEnable(Boolean.FALSE, rowIndex, INSPECTTYPE);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only "save" is checked, and only when the parent is one of the four quality entities;
        // with no parent or any other parent, the save goes ahead.
        if ("save".equals(operateKey)) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            IFormView parentView = this.getView().getParentViewNoPlugin();
            if (parentView != null) {
                String parentFormId = parentView.getEntityId();
                if ("qcpp_manuinspec".equals(parentFormId)
                        || "qcpp_manubaddeal".equals(parentFormId)
                        || "qcpp_manuinspecapply".equals(parentFormId)
                        || "qcpp_urgentpass".equals(parentFormId)) {
                    DynamicObject dataEntity = parentView.getModel().getDataEntity(true);
                    this.checkSave(args, dataEntity, customParams);
                }
            }
        }
    }

    /**
     * 检查上游单据是否已存在序列号关系
     */
    public void checkSave(BeforeDoOperationEventArgs args, DynamicObject dataEntity, Map<String, Object> customParams){
        // Finds the parent entry that opened this form by matching its primary key to custom param
        // "entryid" in the collection named by "entrykey"; if none matches, the save goes ahead
        // unchecked.
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection((String) customParams.get("entrykey"));
        Optional<DynamicObject> targetEntryOption = collection.stream().filter(k -> Objects.equals(k.getPkValue(), customParams.get("entryid"))).findFirst();
        /* 根据参数校验是否已存在*/
        if (targetEntryOption.isPresent()) {
            DynamicObject entry = targetEntryOption.get();
            // The lookup uses the entry's upstream source bill and entry ids, not the parent
            // bill's own ids.
            long upStreamBillId = entry.getLong("srcbillid");
            long upStreamEntryID = entry.getLong("srcbillentryid");

            QFilter billFilter = new QFilter("billid", "=", upStreamBillId);
            QFilter entryFilter = new QFilter("entryid", "in", upStreamEntryID);

            // With srcbillid 100 and srcbillentryid 200, the save is cancelled unless some
            // sbs_billsnrelation row has billid 100 and entryid 200; the error message inserts the
            // parent's display name.
            boolean isExist = ORM.create().exists("sbs_billsnrelation", new QFilter[]{billFilter.and(entryFilter)});
            if (!isExist){
                args.setCancel(true);
                String msg = String.format(ResManager.loadKDString("%1$s只能预先生成序列号。", "qcpp_check_0",
                                "scmc-sbs-form",
                                new Object[0]),
                        dataEntity.getDataEntityType().getDisplayName().getLocaleValue());
                this.getView().showErrorNotification(msg);
            }
        }
    }

    /** 判断是否需要锁定检验类型
     */
    public boolean lockInspectType(String formId, IFormView parentView) {
        // Returns true only with a parent view and form id FORMID; otherwise false.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (parentView != null) {
            if (FORMID.equals(formId)) {
                DynamicObject dataEntity = parentView.getModel().getDataEntity(true);
                DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection((String) customParams.get("entrykey"));
                // The matched parent entry drives the first three rules; when none matches, only
                // the check after this block can still lock.
                Optional<DynamicObject> targetEntryOption = collection.stream().filter(k -> Objects.equals(k.getPkValue(), customParams.get("entryid"))).findFirst();
                if (targetEntryOption.isPresent()) {
                    DynamicObject entry = targetEntryOption.get();
                    // For example, inspectiontype "1011" skips this return and falls through to
                    // the feed-order check, which fails for this parent, so the result is false.
                    if ("sfc_processreportbill".equals(parentView.getEntityId())) {
                        String inspectiontype = entry.getString("inspectiontype");
                        if (!CHECKOUT_NO.equals(inspectiontype)) {
                            //检验类型不为1011时锁定
                            return true;
                        }
                    } else if ("pom_mftorderreport".equals(parentView.getEntityId())) {
                        // Under this parent, the lock follows the entry's "ischeckmaterial" flag
                        // exactly.
                        return entry.getBoolean("ischeckmaterial");
                    }else if ("qcpp_manuinspecapply".equals(parentView.getEntityId())){
                        return true;
                    }
                }
                // These two parents lock even when no entry matched the custom params.
                if ("im_mdc_mftomreqapplybill".equals(parentView.getEntityId()) || "im_mdc_mftfeedorder".equals(parentView.getEntityId())){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 按父单据过滤质检类型下拉项
     */
    private void setShowInspectTypeComs(){
        IFormView mainView = this.getView().getParentViewNoPlugin();
        // Without a parent, the combo keeps every item from its property definition.
        if (mainView == null) {return;}
        String entityId = mainView.getEntityId();
        /* 实体 -> 要显示的子项 */
        Map<String, Set<String>> entityNeedTypesMap = new HashMap<>(16);
        entityNeedTypesMap.put("qcpp_manuinspec", new HashSet<>(Arrays.asList("PASS", "FAIL")));
        entityNeedTypesMap.put("qcpp_urgentpass",new HashSet<>(Collections.singletonList("PASS")));
        /* 实体 -> 不显示的子项 */
        Map<String, Set<String>> entityNotNeedTypesMap = new HashMap<>(16);
        entityNotNeedTypesMap.put("qcpp_manubaddeal",new HashSet<>(Arrays.asList("PASS","FAIL")));
        List<ComboItem> items = new ArrayList<>(16);
        ComboEdit comboEdit = this.getView().getControl(INSPECTTYPE);
        List<ValueMapItem> propItems = ((ComboProp)comboEdit.getProperty()).getComboItems();
        // Keeps definition order; for example, under qcpp_manubaddeal with items PASS, FAIL and X,
        // only X remains, and an entity in neither map keeps all items.
        for(ValueMapItem curItem : propItems) {
            Set<String> needTypes = entityNeedTypesMap.get(entityId);
            String curValue = curItem.getValue();
            if(needTypes == null || needTypes.contains(curValue)) {
                Set<String> notNeedTypes = entityNotNeedTypesMap.get(entityId);
                notNeedTypes = notNeedTypes == null ? new HashSet<>(16) : notNeedTypes;
                if(notNeedTypes.contains(curValue)) {
                    continue;
                }
                items.add(new ComboItem(curItem.getName(),curValue));
            }
        }
        // The list built here becomes the combo's item list on this view.
        comboEdit.setComboItems(items);
    }

    /** 控制序列号工具栏，逻辑控制
     */
    private void lockBtn(String formId,IFormView parentView){
        if (parentView != null) {
            if (FORMID.equals(formId)) {
                DynamicObject dataEntity = parentView.getModel().getDataEntity(true);
                String entity = dataEntity.getDataEntityType().getName();
                // srcbillid is read from this form's own data; a value of 0 means no source bill,
                // so nothing is locked.
                long srcBillId = this.getModel().getDataEntity().getLong("srcbillid");
                if(srcBillId !=0 && this.needLock(dataEntity,entity)){
                    // Disables the add, batch-generate and select-serial controls, then disables
                    // the serial number, remark, inventory org and serial master fields on each
                    // row present at binding.
                    this.getView().setEnable(Boolean.FALSE,new String[]{"add","batchgenerate","selectsn"});
                    /* 锁定不能编辑*/
                    DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
                    for (int i = 0; i < entryEntity.size(); i++) {
                        this.getView().setEnable(Boolean.FALSE, i, "snnumber","remark","invorg","snmainfileid");
                    }
                }
            }
        }
    }
    /** 判断序列号分录是否需要锁定：
     *  发料/退料/申请单退料类型不为B时锁定；
     *  其余发料单、退料单来源于组件分录时不锁定。
     */
    private boolean needLock(DynamicObject dataEntity,String entity){
        // For the feed, outsourced feed and request-apply parents, any "reqtype" other than "B",
        // including empty, locks at once.
        if(("im_mdc_mftfeedorder".equals(entity) || "im_mdc_omfeedbill".equals(entity) || "im_mdc_mftomreqapplybill".equals(entity))
                && !"B".equals(dataEntity.getString("reqtype"))){
            return true;
        }
        // With reqtype "B", the two feed parents stay unlocked only when some bill entry links
        // back to a stockentry table of pom_mftstock, om_mftstock or prop_mftstock.
        if("im_mdc_mftfeedorder".equals(entity) || "im_mdc_omfeedbill".equals(entity)){
            TableDefine pomStockEntryDefine = EntityMetadataCache.loadTableDefine("pom_mftstock", "stockentry");
            TableDefine omStockEntryDefine = EntityMetadataCache.loadTableDefine("om_mftstock", "stockentry");
            TableDefine propStockEntryDefine = EntityMetadataCache.loadTableDefine("prop_mftstock", "stockentry");
            DynamicObjectCollection billEntrys = dataEntity.getDynamicObjectCollection("billentry");
            for (DynamicObject billEntry : billEntrys) {
                // Each link row's "billentry_lk_stableid" is compared with the three table ids,
                // and the first match returns false right away.
                DynamicObjectCollection lks = billEntry.getDynamicObjectCollection("billentry_lk");
                if(CollectionUtils.isNotEmpty(lks)){
                    for (DynamicObject lk : lks) {
                        Long stableId = lk.getLong("billentry_lk_stableid");
                        //来源于三张组件分录之一时不锁定
                        if(stableId.equals(pomStockEntryDefine.getTableId()) ||
                                stableId.equals(omStockEntryDefine.getTableId()) ||
                                stableId.equals(propStockEntryDefine.getTableId())){
                            return false;
                        }
                    }
                }
            }
            // Reached when no link matches, including bills with no links at all; the
            // request-apply parent with reqtype "B" skips this block and is not locked.
            return true;
        }
        //其他场景，都不锁定
        return false;
    }


}
