/*
 * Blocks deletion of a whole bill, or of some of its entries, when a serial number those rows
 * moved has since moved again in a later step. Both checks look for a relation row whose
 * serial-number master file has a final audit trail id greater than that relation's id. On the
 * first hit they throw a KDBizException rather than logging through the validation logger. The
 * whole-bill check uses one SQL join; the entry check first selects matching tracks through an ORM
 * filter and then tests only their relation rows.
 */
package kd.scmc.sbs.business.sn.biz;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.sbs.business.sn.ValidateInfoLogger;
import kd.sdk.annotation.SdkDeprecated;

public class SerialNumberDeleteValidator {

	@SdkDeprecated
	public static void validateBillDel(List<Long> billIds, String billtype, ValidateInfoLogger validateInfo) {
		//校验整单删除后，该单据的在单据提交之后产生移动后有没有可用的序列号
		SqlBuilder sqlBuilder = new SqlBuilder();
		// A row comes back for each relation of a status "A" track of these bills, with master
		// file 0 on the track, whose master file already points to a later audit trail.
		sqlBuilder.append("select t.fbillid as billid", new Object[0])
				.append(" from t_bd_snmovetrack t join t_bd_snmovetrack_rel r on t.fid = r.ftrackid "
						+ "join t_bd_snmainfile m on m.fid = r.fsnmainfileid where ", new Object[0])
				.appendIn("t.fbillid", billIds.toArray()).append(" and t.fsnmainfileid = 0 and t.fbillstatus = ?",
						new Object[] { "A" })
				.append(" and m.ffinalaudittrailid > r.fid", new Object[0]);

		try (DataSet result = DB.queryDataSet(SerialNumberDeleteValidator.class.getName(), DBRoute.of("sys"),
				sqlBuilder)) {
			// Any count above zero, even a single row for one bill, fails the whole call.
			int existNums = result.count("billid", false);
			if (existNums > 0) {
				throw new KDBizException(
						ResManager.loadKDString("单据包含已在后续环节使用的序列号,不允许删除。", "SerialNumberDeleteValidator_0", "scmc-sbs-form"));
			}
		}

	}

	@SdkDeprecated
	public static void validateEntryDel(List<Long> billIds, String billtype, String operate, List<Object> keepEntryIds,
			ValidateInfoLogger validateInfo) {
		//查询已生成移动轨迹的使用的序列号
		QFilter qfilter = new QFilter("billid", "in", billIds).and("billtype", "=", billtype)
				.and("billstatus", "=", "A").and("snmainfile", "=", 0);

		// With no kept entries, every entry of the bills counts as deleted, so the filter stays at
		// bill level.
		if (keepEntryIds != null && keepEntryIds.size() > 0) {
			qfilter.and("billentryid", "not in", keepEntryIds);
		}

		List<Object> trackIds = QueryServiceHelper.queryPrimaryKeys("bd_snmovetrack", qfilter.toArray(), null, -1);
		// When no tracks match there is nothing to test, and the check passes without running SQL.
		if (trackIds.size() > 0) {
			//查询依据的移动轨迹生成的后续环节的移动后轨迹是否存在
			SqlBuilder sqlBuilder = new SqlBuilder();
			sqlBuilder.append("select r.fid as relid", new Object[0]).append(" from t_bd_snmovetrack_rel r "
					+ "join t_bd_snmainfile m on m.fid = r.fsnmainfileid where ", new Object[0])
					.appendIn("r.ftrackid", trackIds)
					.append(" and m.ffinalaudittrailid > r.fid", new Object[0]);

			try (DataSet result = DB.queryDataSet(SerialNumberDeleteValidator.class.getName(), DBRoute.of("sys"),
					sqlBuilder)) {
				int existNums = result.count("relid", false);
				if (existNums > 0) {
					throw new KDBizException(ResManager.loadKDString("不允许删除已在后续环节使用了的序列号的行。",
							"SerialNumberDeleteValidator_1", "scmc-sbs-form"));
				}
			}

		}
	}
}
