package kd.mpscmm.msbd.reserve.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the supply-chain base module's total (aggregate) reservation switch: only the members this module calls. */
public class ReserveAggregateHelper {
    /** The one total reservation setting record (the same fixed pk the module's balance scheme reads). */
    private static final long TOTAL_RESERVE_SET_ID = 1406552222187325440L;

    /** Whether total reservation is switched on in msmod_total_reserveset. */
    public static boolean isAggregate() {
        DynamicObject setting = QueryServiceHelper.queryOne("msmod_total_reserveset", "isenable",
                new QFilter("id", "=", TOTAL_RESERVE_SET_ID).toArray());
        return setting != null && setting.getBoolean("isenable");
    }
}
