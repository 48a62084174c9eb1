package kd.bos.stub.runner;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.form.FormSession;
import kd.bos.stub.runtime.Operations;

/**
 * Part of the stand-in platform: the runner's import step, the rows of an import file brought into
 * an entity. {"import":"balanceinv_supply_policy","rows":[{...}]}: each row is the source data of
 * one object as the import gives it to the form's plug-ins: plain values by field key, a
 * reference as {"number":..., "importprop":"number"}, an entry as an array of rows (each with its
 * "rowNum"). The form's plug-ins get beforeImportData (which may refuse the row with its messages);
 * an accepted row fills a new object, afterImportData follows and the object is saved.
 */
public final class ImportSteps {
    private ImportSteps() {
    }

    /** Registers the import step in the runner's step map. */
    public static void register(Map<String, HostRunner.Step> steps) {
        steps.put("import", ImportSteps::run);
    }

    private static void run(JSONObject step, HostRunner runner) {
        String entity = step.getString("import");
        JSONArray rows = step.getJSONArray("rows");
        FormSession session = new FormSession();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject source = rows.getJSONObject(i);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(entity);
            FormView view = session.open(parameter, null, null);
            session.takeLines();
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(source);
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.beforeImportData(before);
            }
            if (before.isCancel()) {
                runner.print("import row " + (i + 1) + " refused: " + before.getCancelMessages().values());
                continue;
            }
            AbstractFormDataModel model = view.getFormModel();
            model.beginInit();
            fill(model, source);
            model.endInit();
            if (before.isFireAfterImportData()) {
                for (AbstractFormPlugin plugin : view.getPlugins()) {
                    plugin.afterImportData(new ImportDataEventArgs(source));
                }
            }
            OperationResult result = Operations.execute(entity, "save", new DynamicObject[] {model.getDataEntity()},
                    OperateOption.create());
            runner.print("import row " + (i + 1) + ": " + FormView.describe(result) + " id=" + model.getDataEntity().getPkValue());
            session.takeLines();
        }
    }

    private static void fill(AbstractFormDataModel model, JSONObject source) {
        for (String key : source.keySet()) {
            Object value = source.get(key);
            IDataEntityProperty property = model.findProperty(key);
            if (property == null) {
                continue;
            }
            if (value instanceof JSONArray) {
                JSONArray entryRows = (JSONArray) value;
                for (int r = 0; r < entryRows.size(); r++) {
                    int row = model.createNewEntryRow(key);
                    JSONObject entryRow = entryRows.getJSONObject(r);
                    for (String field : entryRow.keySet()) {
                        if (!"rowNum".equals(field) && model.findProperty(field) != null) {
                            model.setValue(field, value(model, field, entryRow.get(field)), row);
                        }
                    }
                }
            } else {
                model.setValue(key, value(model, key, value));
            }
        }
    }

    /** A reference given by number becomes the id of the object with that number; other values are converted to the field's type. */
    private static Object value(AbstractFormDataModel model, String key, Object value) {
        DynamicProperty property = (DynamicProperty) model.findProperty(key);
        if (value instanceof JSONObject) {
            DynamicObject referred = QueryServiceHelper.queryOne(property.getRefEntity(), "id",
                    new QFilter[] {new QFilter("number", "=", ((JSONObject) value).getString("number"))});
            return referred == null ? null : referred.get("id");
        }
        return HostRunner.convert(property, value);
    }
}
