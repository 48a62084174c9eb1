/*
 * Implements the bill serial-number relation service over the relation entity, where each record
 * is keyed by billtype plus a bill entry row id (entryid) and carries head values and a child
 * entry of serial numbers. writeSNrelations loads the existing records by billtype and entryid and
 * rewrites them in place, so writing a row again does not add a second record. Lookups accept
 * either bill ids or entry ids. Both deleteRelationByBill and deleteRelationByBillIds go through
 * deleteSurplusRelation, which deletes the records and then passes the bills to
 * SerialNumberDeletor. Ids may arrive as numbers or strings, and toLong normalises them before
 * they reach a query.
 */
package kd.scmc.sbs.mservice;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sbs.business.sn.SNCarryingConfigHelper;
import kd.scmc.sbs.business.sn.biz.SerialNumberDeletor;
import kd.scmc.sbs.common.consts.SNBillConfigConsts;
import kd.scmc.sbs.mservice.api.BillSNRelationService;

/**
 * 序列号与源单关联关系服务
 * <p>
 * The micro-service "BillSNRelationService": carries the source bills' serial numbers to the bills
 * pushed from them, and reads, writes and deletes the bills' serial relations (sbs_billsnrelation,
 * one per bill entry row).
 */
public class BillSNRelationServiceImpl implements BillSNRelationService {

    /**
     * The entity that the read, write and delete methods load, query and remove.
     */
    private static final String BILL_SN_RELATION = "sbs_billsnrelation";

    /**
     * The only key in writeSNrelations' result map; the method only ever puts TRUE under it.
     */
    private static final String RESULT = "result";

    /** 关系表头及序列号分录的字段 */
    private static final String RELATION_FIELDS =
        "billtype,billid,entrykey,entryid,material,unit,qty,srcbilltype,srcbillid,srcentrykey,srcentryid,srcisreq,"
            + "srcisoccupymove,srcinvflu,entryentity.snnumber,entryentity.imei,entryentity.meid,entryentity.invorg,"
            + "entryentity.handlestatus,entryentity.remark,entryentity.snmainfileid";

    /** 序列号分录中按id保存的字段 */
    private static final Set<String> ENTRY_REF_FIELDS = new HashSet<>(Arrays.asList("invorg", "snmainfileid"));

    /** 关系表头中按id保存的字段 */
    private static final Set<String> HEAD_REF_FIELDS = new HashSet<>(Arrays.asList("material", "unit"));

    @Override
    public void deleteRelationByBill(DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return;
        }
        // Bills may be of several types. Grouping by entity name gives one delete per type,
        // LinkedHashMap keeps the order in which types first appear, and each HashSet collapses
        // repeated pks.
        Map<String, Set<Object>> billTypeIds = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            billTypeIds.computeIfAbsent(bill.getDataEntityType().getName(), k -> new HashSet<>())
                .add(bill.getPkValue());
        }
        for (Map.Entry<String, Set<Object>> billTypeId : billTypeIds.entrySet()) {
            // A null keep set means every relation of these bills is deleted.
            this.deleteSurplusRelation(billTypeId.getKey(), billTypeId.getValue(), null);
        }
    }

    @Override
    public void generateSNByBotpPush(DynamicObject[] bills) {
        // 已建立序列号关系的单据不再重复携带
        if (bills == null || bills.length == 0 || SNCarryingConfigHelper.isGenerate(bills)) {
            return;
        }
        SNCarryingConfigHelper.generateSNByBotpPush(bills);
    }

    /**
     * 批量写关联表
     * <p>
     * value: bill entry row id to that row's relation: the header fields of
     * SNBillConfigConsts.BILLRELATION_FIXCOLS (billid, entrykey, material, unit, qty, src...; material
     * and unit as ids) and "entryentity", its serial numbers, each a number or a map of the serial
     * row's fields (snnumber, imei, meid, invorg, handlestatus, remark, snmainfileid). A row that
     * already has a relation gets its serial numbers replaced.
     */
    @Override
    public Map<String, Object> writeSNrelations(String key, Map<Long, Map<String, Object>> value) {
        // TRUE is returned even when there is nothing to write.
        Map<String, Object> result = new HashMap<>(2);
        result.put(RESULT, Boolean.TRUE);
        if (value == null || value.isEmpty()) {
            return result;
        }
        Map<Long, DynamicObject> relations = new HashMap<>(value.size());
        // One query fetches the existing relations of this billtype for all given row ids, keyed
        // by entryid for the lookup below.
        for (DynamicObject relation : BusinessDataServiceHelper.load(BILL_SN_RELATION, RELATION_FIELDS,
            new QFilter("billtype", "=", key).and("entryid", "in", value.keySet()).toArray())) {
            relations.put(relation.getLong("entryid"), relation);
        }
        DynamicObject[] saveRelations = new DynamicObject[value.size()];
        int index = 0;
        for (Map.Entry<Long, Map<String, Object>> entryRelation : value.entrySet()) {
            DynamicObject relation = relations.get(entryRelation.getKey());
            if (relation == null) {
                // A row without a relation gets a new record. billtype and entryid come from the
                // arguments and are skipped in the loop below, so same-named values in the field
                // map are ignored.
                relation = BusinessDataServiceHelper.newDynamicObject(BILL_SN_RELATION);
            }
            relation.set("billtype", key);
            relation.set("entryid", entryRelation.getKey());
            Map<String, Object> fields = entryRelation.getValue();
            for (String field : SNBillConfigConsts.BILLRELATION_FIXCOLS) {
                if (fields.containsKey(field) && !"billtype".equals(field) && !"entryid".equals(field)) {
                    // material and unit are given as ids, so they go to the _id property:
                    // {material: 100} sets material_id to 100. Only keys present in the map are
                    // written, so an absent key keeps an existing relation's value.
                    relation.set(HEAD_REF_FIELDS.contains(field) ? field + "_id" : field, fields.get(field));
                }
            }
            DynamicObjectCollection snEntries = relation.getDynamicObjectCollection("entryentity");
            // Serial rows are always replaced and never merged. A missing entryentity, or one that
            // is not a collection, leaves the relation with no serial rows.
            snEntries.clear();
            Object snRows = fields.get("entryentity");
            if (snRows instanceof Collection) {
                for (Object snRow : (Collection<?>)snRows) {
                    DynamicObject snEntry = snEntries.addNew();
                    // seq is read after addNew, so it is the 1-based position of the row, and the
                    // first row gets 1.
                    snEntry.set("seq", snEntries.size());
                    // Every row starts at handlestatus A; a map that carries handlestatus
                    // overrides it, because the map's fields are set afterwards.
                    snEntry.set("handlestatus", "A");
                    if (snRow instanceof Map) {
                        for (Map.Entry<?, ?> snField : ((Map<?, ?>)snRow).entrySet()) {
                            String name = String.valueOf(snField.getKey());
                            // invorg and snmainfileid are ids and go to their _id properties;
                            // every other key is set under its own name.
                            snEntry.set(ENTRY_REF_FIELDS.contains(name) ? name + "_id" : name, snField.getValue());
                        }
                    } else {
                        // A plain value is taken as the serial number text, so 12345 becomes
                        // "12345".
                        snEntry.set("snnumber", String.valueOf(snRow));
                    }
                }
            }
            // The array is sized to value.size() and each entry fills one slot, so no slot is left
            // null.
            saveRelations[index++] = relation;
        }
        SaveServiceHelper.save(saveRelations);
        return result;
    }

    @Override
    public void deleteRelationByBillIds(String entitynumber, Object[] billPks) {
        if (billPks == null || billPks.length == 0) {
            return;
        }
        // Duplicate ids collapse in the set, and the null keep set deletes all relations of these
        // bills.
        this.deleteSurplusRelation(entitynumber, new HashSet<>(Arrays.asList(billPks)), null);
    }

    /**
     * The relation of each given id: an id that is a bill entry row id gives that row's relation; a
     * bill id gives the relation of the bill's first row.
     */
    @Override
    public Map<Object, DynamicObject> getSNRelationDynamicObject(String billType, Object[] ids) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        if (ids == null || ids.length == 0) {
            return result;
        }
        // Maps each normalised id back to the caller's own object, so the result is keyed by the
        // ids as given. "5" and 5L both become 5L, and the later of the two replaces the earlier.
        Map<Long, Object> givenIds = new LinkedHashMap<>(ids.length);
        for (Object id : ids) {
            givenIds.put(toLong(id), id);
        }
        QFilter filter = new QFilter("billtype", "=", billType).and(
            new QFilter("billid", "in", givenIds.keySet()).or(new QFilter("entryid", "in", givenIds.keySet())));
        // Sorting by entryid means that, for a bill id, the first relation met is the one with the
        // smallest entry id.
        DynamicObject[] relations =
            BusinessDataServiceHelper.load(BILL_SN_RELATION, RELATION_FIELDS, filter.toArray(), "entryid");
        for (DynamicObject relation : relations) {
            Object entryId = givenIds.get(relation.getLong("entryid"));
            if (entryId != null) {
                result.put(entryId, relation);
            }
            Object billId = givenIds.get(relation.getLong("billid"));
            // An entry match is recorded first, and containsKey keeps a bill slot that is already
            // filled from being overwritten by later relations of the same bill.
            if (billId != null && !result.containsKey(billId)) {
                result.put(billId, relation);
            }
        }
        return result;
    }

    /**
     * Deletes the relations of the bills other than snRelIds (the relation ids to keep), and the
     * unhandled serial number tracks of the rows whose relation is gone.
     */
    @Override
    public void deleteSurplusRelation(String entitynumber, Set<Object> billIds, Set<Object> snRelIds) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        Set<Long> billIdSet = toLongSet(billIds);
        // toLongSet turns a null snRelIds into an empty set, meaning nothing is kept.
        Set<Long> keepRelIds = toLongSet(snRelIds);
        QFilter deleteFilter = new QFilter("billtype", "=", entitynumber).and("billid", "in", billIdSet);
        Set<Long> keepEntryIds = new HashSet<>(keepRelIds.size());
        // The entry ids of the kept relations are read before the delete, while those records
        // still exist, and are passed to SerialNumberDeletor as the entries that still hold a
        // relation.
        if (!keepRelIds.isEmpty()) {
            List<DynamicObject> keepRelations = QueryServiceHelper.query(BILL_SN_RELATION, "entryid",
                new QFilter("billtype", "=", entitynumber).and("billid", "in", billIdSet)
                    .and("id", "in", keepRelIds).toArray());
            for (DynamicObject keepRelation : keepRelations) {
                keepEntryIds.add(keepRelation.getLong("entryid"));
            }
            // The not-in condition is added only when something is kept; with an empty keep set,
            // every relation of the bills is deleted.
            deleteFilter.and("id", "not in", keepRelIds);
        }
        DeleteServiceHelper.delete(BILL_SN_RELATION, deleteFilter.toArray());
        // Runs after the relation delete and is given the full set of bill ids.
        SerialNumberDeletor.execDeleteBySurplusEntries(entitynumber, billIdSet, keepEntryIds);
    }

    private static Set<Long> toLongSet(Collection<Object> values) {
        Set<Long> longs = new HashSet<>();
        if (values != null) {
            for (Object value : values) {
                longs.add(toLong(value));
            }
        }
        return longs;
    }

    private static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number)value).longValue();
        }
        // Any value that is not a Number is parsed from its string form: "42" gives 42L, while
        // null becomes "null" and throws NumberFormatException.
        return Long.valueOf(String.valueOf(value));
    }
}
