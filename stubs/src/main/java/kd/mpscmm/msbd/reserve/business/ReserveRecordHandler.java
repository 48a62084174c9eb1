package kd.mpscmm.msbd.reserve.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the supply-chain base module's reservation record handler: it keeps the reservation
 * records (msmod_reserve_record) and their release records (msmod_release_record).
 */
public class ReserveRecordHandler {
    private static final String RESERVE_RECORD = "msmod_reserve_record";
    private static final String RELEASE_RECORD = "msmod_release_record";
    private static final String[] QTY_FIELDS = {"base_qty", "qty", "qty2nd"};

    /** Deletes every reservation record of the bills, and their release records. */
    public static void batchReserveRemoveByBillId(Set<Object> billIds) {
        DeleteServiceHelper.delete(RELEASE_RECORD, new QFilter("billid", "in", billIds).toArray());
        DeleteServiceHelper.delete(RESERVE_RECORD, new QFilter("bill_id", "in", billIds).toArray());
    }

    /** Takes each release's quantities off its reservation record and saves the release records. */
    public static void reserveReleaseQty(List<DynamicObject> releaseRecords) {
        addReservedQty(releaseRecords, BigDecimal.ONE.negate());
        Date now = new Date();
        for (DynamicObject release : releaseRecords) {
            release.set("creater", RequestContext.get().getCurrUserId());
            release.set("create_date", now);
        }
        SaveServiceHelper.save(releaseRecords.toArray(new DynamicObject[0]));
    }

    /** Puts each release's quantities back on its reservation record and deletes the release records. */
    public static void unDoReserveReleaseQty(List<DynamicObject> releaseRecords) {
        addReservedQty(releaseRecords, BigDecimal.ONE);
        List<Object> releaseIds = new ArrayList<>(releaseRecords.size());
        for (DynamicObject release : releaseRecords) {
            releaseIds.add(release.getPkValue());
        }
        DeleteServiceHelper.delete(RELEASE_RECORD, new QFilter("id", "in", releaseIds).toArray());
    }

    private static void addReservedQty(List<DynamicObject> releaseRecords, BigDecimal sign) {
        if (releaseRecords.isEmpty()) {
            return;
        }
        List<Object> recordIds = new ArrayList<>(releaseRecords.size());
        for (DynamicObject release : releaseRecords) {
            recordIds.add(release.get("reserve_record"));
        }
        Map<Long, DynamicObject> records = new HashMap<>();
        for (DynamicObject record : BusinessDataServiceHelper.load(RESERVE_RECORD,
                "bill_id,bill_obj,billentry_id,base_qty,qty,qty2nd,billentry_seq,bal_obj,bal_id,aggregateid,bill_no",
                new QFilter("id", "in", recordIds).toArray())) {
            records.put(record.getLong("id"), record);
        }
        for (DynamicObject release : releaseRecords) {
            // A record removed since the release (the bill's reservation was deleted) has nothing to restore.
            DynamicObject record = records.get(release.getLong("reserve_record"));
            if (record == null) {
                continue;
            }
            for (String qtyField : QTY_FIELDS) {
                record.set(qtyField, record.getBigDecimal(qtyField).add(release.getBigDecimal(qtyField).multiply(sign)));
            }
        }
        SaveServiceHelper.save(records.values().toArray(new DynamicObject[0]));
    }
}
