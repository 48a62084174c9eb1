/*
 * Looks up the operation under its key in the entity's metadata and returns an unsuccessful
 * result, with no plug-in run, if it is missing. Validators run in order, each only on the
 * entities no earlier validator rejected, and stop once none remain; if some entities still pass,
 * they go on through the transaction even though the result is already marked failed. A runtime
 * exception inside the transaction marks it for rollback and returns before
 * afterExecuteOperationTransaction runs and before any pk is recorded as successful.
 */
package kd.bos.stub.runtime;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.stub.orm.Orm;

/**
 * Part of the platform stand-in: runs an entity operation on the server side as the entity's
 * metadata names it ("operations": {key: {"type", "plugins", "validators"}}): op plug-ins'
 * onPreparePropertys and onAddValidators, the validators (entities with errors drop out), then in
 * one transaction beforeExecuteOperationTransaction, beginOperationTransaction, the operation
 * itself (save, delete, submit, unsubmit, audit, unaudit, enable, disable; other types do nothing
 * but the plug-ins), endOperationTransaction; after the commit afterExecuteOperationTransaction.
 */
public final class Operations {
    private Operations() {
    }

    public static OperationResult execute(String entity, String opKey, DynamicObject[] dataEntities, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        JSONObject op = type.getOperations().getJSONObject(opKey);
        OperationResult result = new OperationResult();
        if (op == null) {
            result.setSuccess(false);
            result.setMessage("The entity " + entity + " has no operation " + opKey + ".");
            return result;
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String className : names(op.getJSONArray("plugins"))) {
            plugins.add((AbstractOperationServicePlugIn) newInstance(className));
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        List<AbstractValidator> validators = new ArrayList<>();
        for (String className : names(op.getJSONArray("validators"))) {
            validators.add((AbstractValidator) newInstance(className));
        }
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(validators);
        plugins.forEach(p -> p.onAddValidators(addValidators));

        Map<DynamicObject, ExtendedDataEntity> extended = new LinkedHashMap<>();
        for (DynamicObject dataEntity : dataEntities) {
            extended.put(dataEntity, new ExtendedDataEntity(dataEntity));
        }
        List<ExtendedDataEntity> failed = new ArrayList<>();
        for (AbstractValidator validator : addValidators.getValidators()) {
            List<ExtendedDataEntity> passing = new ArrayList<>(extended.values());
            passing.removeAll(failed);
            if (passing.isEmpty()) {
                break;
            }
            validator.setDataEntities(passing.toArray(new ExtendedDataEntity[0]));
            validator.setOperateKey(opKey);
            validator.validate();
            for (Map.Entry<ExtendedDataEntity, List<String>> error : validator.getErrors().entrySet()) {
                failed.add(error.getKey());
                for (String message : error.getValue()) {
                    result.getErrors().add(error.getKey().getBillNo() + ": " + message);
                }
            }
        }
        List<DynamicObject> passing = new ArrayList<>();
        for (Map.Entry<DynamicObject, ExtendedDataEntity> entry : extended.entrySet()) {
            if (!failed.contains(entry.getValue())) {
                passing.add(entry.getKey());
            }
        }
        if (!failed.isEmpty()) {
            result.setSuccess(false);
            result.setMessage(String.join("\n", result.getErrors()));
        }
        if (passing.isEmpty()) {
            return result;
        }
        DynamicObject[] objects = passing.toArray(new DynamicObject[0]);
        try (TXHandle tx = TX.requiresNew()) {
            try {
                plugins.forEach(p -> p.beforeExecuteOperationTransaction(new BeforeOperationArgs(objects)));
                plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(objects)));
                perform(type, op.getString("type"), objects);
                plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(objects)));
            } catch (RuntimeException e) {
                tx.markRollback();
                result.setSuccess(false);
                result.setMessage(e.getMessage());
                result.getErrors().add(e.getMessage());
                return result;
            }
        }
        plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(objects)));
        for (DynamicObject object : objects) {
            result.getSuccessPkIds().add(object.getPkValue());
        }
        return result;
    }

    private static void perform(MainEntityType type, String opType, DynamicObject[] objects) {
        String status = null;
        switch (opType == null ? "donothing" : opType) {
            case "save":
                Orm.save(objects);
                return;
            case "delete":
                List<Object> pks = new ArrayList<>();
                for (DynamicObject object : objects) {
                    pks.add(object.getPkValue());
                }
                Orm.delete(type, pks.toArray());
                return;
            case "submit":
                status = "B";
                break;
            case "unsubmit":
            case "unaudit":
                status = "A";
                break;
            case "audit":
                status = "C";
                break;
            case "enable":
            case "disable":
                // a combo "enable" (basedata status) holds "1"/"0", a check box true/false
                boolean enable = "enable".equals(opType);
                Object value = type.getProperty("enable") instanceof kd.bos.entity.property.ComboProp ? (enable ? "1" : "0") : enable;
                for (DynamicObject object : objects) {
                    object.set("enable", value);
                }
                Orm.save(objects);
                return;
            default:
                return;
        }
        for (DynamicObject object : objects) {
            object.set("billstatus", status);
            if ("C".equals(status) && object.containsProperty("auditdate")) {
                object.set("auditdate", new Date());
            }
        }
        Orm.save(objects);
    }

    private static List<String> names(JSONArray array) {
        return array == null ? new ArrayList<>() : array.toJavaList(String.class);
    }

    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + className, e);
        }
    }
}
