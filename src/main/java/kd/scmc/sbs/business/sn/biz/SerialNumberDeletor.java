/*
 * Removes the serial-number movement tracks in status "A" that the given bills of one bill type
 * produced, either for whole bills or only for entries outside a kept set. Each track's relation
 * rows are deleted before the track itself.
 */
package kd.scmc.sbs.business.sn.biz;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class SerialNumberDeletor {

	@SdkDeprecated
	public static void execDeleteByBills(String billtype, Set<Long> billIds) {
		List<Object> trackIds = QueryServiceHelper.queryPrimaryKeys("bd_snmovetrack", new QFilter("billid", "in", billIds)
				.and("billtype", "=", billtype).and("billstatus", "=", "A").toArray(), null, -1);

		if (trackIds.size() > 0) {
			// Relations go first so that no relation row is left pointing at a removed track.
			DeleteServiceHelper.delete("bd_snmovetrack_rel", new QFilter("trackid", "in", trackIds).toArray());
			DeleteServiceHelper.delete("bd_snmovetrack", new QFilter("id", "in", trackIds).toArray());
		}
	}

	public static void execDeleteBySurplusEntries(String billtype, Set<Long> billIds, Set<Long> keepEntryIds) {
		// A null or empty keep set means no entry survives, so this falls back to whole-bill
		// deletion.
		if (keepEntryIds == null || keepEntryIds.isEmpty())
			execDeleteByBills(billtype, billIds);
		else {
			List<Object> trackIds = QueryServiceHelper.queryPrimaryKeys("bd_snmovetrack",
					new QFilter("billid", "in", billIds).and("billentryid", "not in", keepEntryIds)
							.and("billtype", "=", billtype).and("billstatus", "=", "A").toArray(),
					null, -1);

			if (trackIds.size() > 0) {
				DeleteServiceHelper.delete("bd_snmovetrack_rel", new QFilter("trackid", "in", trackIds).toArray());
				DeleteServiceHelper.delete("bd_snmovetrack", new QFilter("id", "in", trackIds).toArray());
			}
		}

	}

}
