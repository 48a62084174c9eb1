/*
 * Validates one serial-number row of a bill on submit, adding entry-level messages to the passed
 * logger instead of throwing. It first checks occupation: the row's occupying bill and entry must
 * be the current row or one of its upstream rows, found through the BOTP link tracker. If the row
 * has no master file id, it then checks the operation's generation flag and the material's
 * generation point against the inventory fluctuation. Otherwise it checks the master file's status
 * against the statuses the operation allows. Both the row and the operation attributes are read
 * from maps by fixed keys.
 */
package kd.scmc.sbs.business.sn.mainfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scmc.sbs.business.sn.ValidateInfoLogger;
import kd.scmc.sbs.common.util.SnLogicFilterUtil;

public class SNMainFileStatusValidateHelper {

	/**
	 * Maps the five status letters to localized labels used in messages; an unknown letter yields
	 * null, which prints as "null".
	 */
	private static Map<String, String> snStatusENToCN = new HashMap<>(5);

	static {
		snStatusENToCN.put("A", ResManager.loadKDString("待入库", "SNMainFileStatusValidateHelper_0", "scmc-sbs-form"));
		snStatusENToCN.put("B", ResManager.loadKDString("在库", "SNMainFileStatusValidateHelper_1", "scmc-sbs-form"));
		snStatusENToCN.put("C", ResManager.loadKDString("待出库", "SNMainFileStatusValidateHelper_2", "scmc-sbs-form"));
		snStatusENToCN.put("D", ResManager.loadKDString("出库", "SNMainFileStatusValidateHelper_3", "scmc-sbs-form"));
		snStatusENToCN.put("E", ResManager.loadKDString("调拨在途", "SNMainFileStatusValidateHelper_4", "scmc-sbs-form"));
	}

	/**
	 * The occupation check runs before either status check and does not stop them, so one row can
	 * collect several messages.
	 */
	public static void validateSNStatusBySubmit(Map<String, Object> snDataSetRow,
			Map<String, Object> opeAttrMap/* 1、是否允许生成序列号，2、保存填写的序列号时允许的状态 */,
			ValidateInfoLogger validateInfo) {
		// 1、校验序列号是否可以使用
		checkOccupySNStatus(snDataSetRow, opeAttrMap, validateInfo);
		// 2、如果序列号不存在，校验是否可生成
		// 3、如果序列号存在，校验序列号状态
		Long mainFileId = (Long) snDataSetRow.get("mainfileid");
		if (isEmpty(mainFileId)) {// 序列号不存在
			// 校验序列号是否可以生成的，且是否需要预先生成
			checkNewSnNumberStatus(snDataSetRow, opeAttrMap, validateInfo);
		} else {
			// 校验序列号的状态
			checkExistSnNumberStatus(snDataSetRow, opeAttrMap, validateInfo);
		}
	}

	private static void checkOccupySNStatus(Map<String, Object> snDataSetRow, Map<String, Object> opeAttrMap,
			ValidateInfoLogger validateInfo) {
		String billtype = (String) snDataSetRow.get("billtype");
		// Bill types this utility exempts skip the occupation check altogether.
		if (SnLogicFilterUtil.isNoCheckOccupyAndSame(billtype)) {
			return;
		}
		Long billid = (Long) snDataSetRow.get("billid");
		Long entryid = (Long) snDataSetRow.get("entryid");
		String entrykey = (String) snDataSetRow.get("entrykey");
		Integer lineseq = (Integer) snDataSetRow.get("lineseq");
		String snnumber = (String) snDataSetRow.get("snnumber");
		String snstatus = (String) snDataSetRow.get("snstatus");
		String snStatusCN = snStatusENToCN.get(snstatus);
		// 占用单据本身，或者占用单据的上游
		Long occupybillid = (Long) snDataSetRow.get("occupybillid");
		Long occupybillentryid = (Long) snDataSetRow.get("occupybillentryid");
		// A row with neither occupying id set is not occupied and passes.
		if (isEmpty(occupybillid) && isEmpty(occupybillentryid)) {
			return;
		}
		// 校验序列号是否被其他和占用单据有关联的单据占用了
		boolean occupiedByOther = checkOccupyMove(billid, billtype, entryid, entrykey, occupybillid, occupybillentryid);
		if (occupiedByOther) {
			validateInfo.putBillEntryInfo(billid, entrykey, lineseq, String.format(
					ResManager.loadKDString("引用了已被其他单据引用的序列号：%1$s-%2$s。", "SNMainFileStatusValidateHelper_5",
							"scmc-sbs-form"),
					snnumber, snStatusCN));
		}
	}

	/**
	 * 校验序列号是否被其他单据占用
	 * 
	 * @param billId
	 *            当前单据id
	 * @param billtype
	 *            当前单据类型
	 * @param entryId
	 *            当前分录id
	 * @param entrykey
	 *            当前分录key
	 * @param occupybillid
	 *            接入占用单据id
	 * @param occupybillentryid
	 *            接入占用分录id
	 * @return 占用检验的结果，true-存在问题，false-通过
	 */
	public static boolean checkOccupyMove(Long billId, String billtype, Long entryId, String entrykey,
			Long occupybillid, Long occupybillentryid) {
		// 序列号占用与占用单据有关联的单据除之外其他单据
		List<BFRowLinkUpNode> upNodes = BFTrackerServiceHelper.loadLinkUpNodes(billtype, entrykey,
				new Long[] { billId }, new Long[] { entryId }, null);
		// With no upstream rows, the serial number may only be occupied by this exact bill and
		// entry. For example, occupybillid 100 with entry 5 passes only for bill 100, entry 5, and
		// a null occupying bill id fails.
		if (upNodes == null || upNodes.isEmpty()) {
			if (billId.equals(occupybillid) && entryId.equals(occupybillentryid)) {
				return false;
			}
			return true;
		}
		List<Long> sourceBillId = new ArrayList<>();
		List<Long> sourceBillEntryId = new ArrayList<>();
		for (BFRowLinkUpNode upNode : upNodes) {
			getAllSourceId(upNode.getSNodes(), sourceBillId, sourceBillEntryId);
		}
		// Upstream nodes that yield no source ids fall back to comparing each non-empty occupying
		// id with the current bill and entry separately.
		if (sourceBillId.isEmpty() || sourceBillEntryId.isEmpty()) {
			if (!isEmpty(occupybillid)) {
				if (!billId.equals(occupybillid))
					return true;
			}
			if (!isEmpty(occupybillentryid)) {
				if (!entryId.equals(occupybillentryid)) {
					return true;
				}
			}
			return false;
		}
		// The current row is added so that occupation by the row itself still passes. Bill and
		// entry ids are matched independently, not as a pair, so bill 100 with an entry of another
		// upstream bill also passes.
		sourceBillId.add(billId);
		sourceBillEntryId.add(entryId);
		if (!isEmpty(occupybillid)) {
			if (!sourceBillId.contains(occupybillid))
				return true;
		}
		if (!isEmpty(occupybillentryid)) {
			if (!sourceBillEntryId.contains(occupybillentryid))
				return true;
		}
		return false;
	}

	// 递归追溯上游节点
	private static void getAllSourceId(Map<BFRowId, BFRowLinkUpNode> nodes, List<Long> sourceBillId,
			List<Long> sourceBillEntryId) {
		// Walks source nodes depth-first, appending every ancestor's bill and entry ids. Ids
		// reached by several paths are added more than once, which the contains checks tolerate.
		if (nodes.isEmpty())
			return;
		for (Map.Entry<BFRowId, BFRowLinkUpNode> node : nodes.entrySet()) {
			BFRowId key = node.getKey();
			sourceBillId.add(key.getBillId());
			sourceBillEntryId.add(key.getEntryId());
			if (node.getValue().getSNodes().size() > 0)
				getAllSourceId(node.getValue().getSNodes(), sourceBillId, sourceBillEntryId);
		}
	}

	// 校验序列号不存在的情况
	private static void checkNewSnNumberStatus(Map<String, Object> snDataSetRow, Map<String, Object> opeAttrMap,
			ValidateInfoLogger validateInfo) {
		Long billid = (Long) snDataSetRow.get("billid");
		String entrykey = (String) snDataSetRow.get("entrykey");
		Integer lineseq = (Integer) snDataSetRow.get("lineseq");
		String snnumber = (String) snDataSetRow.get("snnumber");

		// 1、校验是否可以生成
		Boolean gensn = (Boolean) opeAttrMap.get("gensn");
		// Failing this logs a message but does not return, so the generation-point checks below
		// still run and may add a second message.
		if (!gensn) {
			// 序列号主档不存在，当前单据配置不允许生成序列号
			validateInfo.putBillEntryInfo(billid, entrykey, lineseq,
					String.format(
							ResManager.loadKDString("“%s”的序列号主档不存在，当前单据配置不允许生成序列号。",
									"SNMainFileStatusValidateHelper_6", "scmc-sbs-form"),
							snnumber));
		}
		// 2、校验序列号是否需要预先生成的
		String invflu = (String) opeAttrMap.get("invflu");
		String sngenpoint = (String) snDataSetRow.get("sngentimepoint");
		// Point "1" is rejected for fluctuation codes "1", "2" and "3". Point "3" is rejected only
		// under code "1", and point "2" only under codes "2" and "3"; any other code skips these
		// checks.
		if (invflu.equals("1")) {
			// 不增不减库存异动，只校验预先，校验仅出库生成
			if (sngenpoint.equals("1")) {
				validateInfo.putBillEntryInfo(billid, entrykey, lineseq,
						String.format(
								ResManager.loadKDString("“%s”的序列号主档不存在，此物料必须预先生成序列号，请检查物料库存信息。",
										"SNMainFileStatusValidateHelper_7", "scmc-sbs-form"),
								snnumber));
			}
			// 检验仅出库生成
			if (sngenpoint.equals("3")) {
				validateInfo.putBillEntryInfo(billid, entrykey, lineseq,
						String.format(
								ResManager.loadKDString("“%s”的序列号主档不存在，此物料仅出库时生成序列号，请检查物料库存信息。",
										"SNMainFileStatusValidateHelper_9", "scmc-sbs-form"),
								snnumber));
			}
		} else if (invflu.equals("2") || invflu.equals("3")) {
			// 增加库存/减少库存异动，需要校验是否预先生成的、入库生成的
			if (sngenpoint.equals("1")) {
				validateInfo.putBillEntryInfo(billid, entrykey, lineseq,
						String.format(
								ResManager.loadKDString("“%s”的序列号主档不存在，此物料必须预先生成序列号，请检查物料库存信息。",
										"SNMainFileStatusValidateHelper_7", "scmc-sbs-form"),
								snnumber));
			}
			if (sngenpoint.equals("2")) {
				validateInfo.putBillEntryInfo(billid, entrykey, lineseq,
						String.format(
								ResManager.loadKDString("“%s”的序列号主档不存在，此物料仅入库时生成序列号，请检查物料库存信息。",
										"SNMainFileStatusValidateHelper_10", "scmc-sbs-form"),
								snnumber));
			}
		}
	}

	// 校验存在序列号状态情况
	private static void checkExistSnNumberStatus(Map<String, Object> snDataSetRow, Map<String, Object> opeAttrMap,
			ValidateInfoLogger validateInfo) {
		Long billid = (Long) snDataSetRow.get("billid");
		String entrykey = (String) snDataSetRow.get("entrykey");
		Integer lineseq = (Integer) snDataSetRow.get("lineseq");
		String snnumber = (String) snDataSetRow.get("snnumber");
		String snstatus = (String) snDataSetRow.get("snstatus");
		String snStatusCN = snStatusENToCN.get(snstatus);
		// 1、校验状态是否在配置的状态内
		@SuppressWarnings("unchecked")
		Set<String> allowStatus = (Set<String>) opeAttrMap.get("snstatus");
		// The allowed set comes from the operation attributes under key snstatus. For example,
		// allowed {B} with status D logs the wrong-status message showing the number and its
		// label.
		if (!allowStatus.contains(snstatus)) {
			validateInfo.putBillEntryInfo(billid, entrykey, lineseq,
					String.format(
							ResManager.loadKDString("引用了错误状态的序列号：%1$s-%2$s。",
									"SNMainFileStatusValidateHelper_8", "scmc-sbs-form"),
							snnumber, snStatusCN));
		}
	}

	/**
	 * Treats 0 like null, so an id of 0 never counts as set.
	 */
	private static boolean isEmpty(Long id) {
		return id == null || id.equals(0L);
	}

}
