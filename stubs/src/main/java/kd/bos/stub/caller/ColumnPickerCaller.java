package kd.bos.stub.caller;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scmc.sbs.business.common.colsAssist.MetaHelper;
import kd.scmc.sbs.common.util.ColsTreeUtil;
import kd.scmc.sbs.common.util.F7Utils;
import kd.scmc.sbs.common.util.IDGenerator;
import kd.scmc.sbs.common.util.MultiLangUtils;

/**
 * Stand-in for the calling module: another module's column-picker plug-in, calling the helpers
 * this module offers (MetaHelper, ColsTreeUtil, F7Utils, MultiLangUtils, IDGenerator) as it would.
 * The runner's invoke step reaches it by class name (examples/column-picker.json).
 */
public class ColumnPickerCaller {
    /** The field tree of an entity, as the column picker receives it. */
    public String fieldTree(String entityNumber) {
        return new MetaHelper(entityNumber).buildTree2JSON();
    }

    /** The columns the picker returned when it closed. */
    public Object chosenColumns(String returnData) {
        return ColsTreeUtil.parseReturnData(new ClosedCallBackEvent("selectcols", returnData));
    }

    /** The filters an F7 of model base data gets, then the select columns: id, number and the extra ones. */
    public String f7Filters(String baseEntity, List<String> modelTypes, List<String> extraCols) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId(baseEntity);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(null, -1, showParameter);
        F7Utils.addF7Filter(e, F7Utils.getCommonStatusFilter());
        List<QFilter> filters = new ArrayList<>();
        filters.add(F7Utils.getEnableFilter());
        filters.add(F7Utils.getMetaTypeFs(modelTypes == null ? null : modelTypes.toArray(new String[0])));
        F7Utils.addF7Filter(e, filters);
        String extra = F7Utils.getSelectCols(extraCols);
        return F7Utils.getFilter(e).getAllFilters() + " select "
                + F7Utils.appendSelectCols(F7Utils.getSelectCols("id", "number"), extra == null ? new String[0] : new String[] {extra});
    }

    /** The captions of the field keys, key -> caption. */
    public Object fieldNames(String entityNumber, List<String> fieldKeys) {
        return new TreeMap<>(MultiLangUtils.getEntityKey(entityNumber, fieldKeys.toArray(new String[0])));
    }

    /** Takes count ids from a generator of that table (fixedSize 0: refilled as needed). */
    public String newIds(String table, int fixedSize, int count) {
        IDGenerator generator = new IDGenerator(table, fixedSize);
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < count; i++) {
            ids.add(fixedSize == 0 ? generator.getIdByTabName() : generator.getGlobalId());
        }
        return ids.size() + " distinct ids";
    }
}
