/*
 * Save operation for a serial-number supplement bill that checks each bill's pending serial
 * numbers and then hands the save to a remote service. After registering its validator,
 * endOperationTransaction calls handleSupple for every bill and throws one combined message at the
 * first bill with errors. Only when all bills pass does it open a global combination session and
 * register one SerialNumberSupECService call per bill, each carrying that bill's invaccid.
 * handleSupple gets its rows from getSuppleSNDataSet, which joins the unhandled entry rows to the
 * serial-number master file using the configured uniqueness rules. The same rule codes ("1", "2",
 * "3") also shape the duplicate keys built by buildSnunqstr.
 */
package kd.scmc.sbs.opplugin.sn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.sbs.business.sn.SNBillConfigHelper;
import kd.scmc.sbs.business.sn.biz.SerialNumberSupOperator;
import kd.scmc.sbs.common.consts.SNBillConfigConsts;

/**
 * 描述 : sbs_snplement(序列号补录单)保存操作.
 * 
 */
public class SnPlementSaveOp extends AbstractOperationServicePlugIn {

    /** 补录单处理最大单据体行数，超过1000需要提示分次处理 */
    private static int SNSET_LIMIT = 1000;
    /** 服务处理被调用时，补录单分录已经被过滤成还未处理的数据，判断总数不能超过最大总量*100 */
    private static int SNSET_LIMIT_CHECK = 100000;
    /** 补录单查询字段 */
    private static final String SUPPLEMENT_SELECTS = "entryentity.id as entryid,entryentity.sn as sn,entryentity.note as note,material,entryentity.createorg as createorg,lotnumber,auxpty";

    /**
     * @see kd.bos.entity.plugin.AbstractOperationServicePlugIn#onAddValidators(kd.bos.entity.plugin.AddValidatorsEventArgs)
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SnPlementSaveValidator());
    }

    /**
     * 将补录的序列号保存到序列号主档中
     *
     * @see kd.bos.entity.plugin.AbstractOperationServicePlugIn#endOperationTransaction(kd.bos.entity.plugin.args.EndOperationTransactionArgs)
     * @param e
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        // 获取单据内码
        DynamicObject[] dataEntities = e.getDataEntities();
        // Every saved supplement bill is validated before the global transaction is registered, so
        // when any error exists no service call is registered.
        for (DynamicObject dataEntity : dataEntities) {
            // Each message in the returned list becomes one line of the exception text, so a bill
            // with three bad rows reports all three at once.
            List<String> errors = this.handleSupple(dataEntity.getLong("invaccid"));
            if (!errors.isEmpty()) {
                StringBuilder error = new StringBuilder();
                for (String s : errors) {
                    error.append(s);
                    error.append("\n");
                }
                throw new KDBizException(error.toString());
            }
        }
        // 调用ecfservice完成序列号补录保存
        try (TraceSpan span = Tracer.create("SnPlementSaveOp", "endOperationTransaction");) {
            // 注册全局事务
            ECGlobalSession.begin("sbs_sn_plementsave", DBRoute.of("scm"),
                GlobalSessionType.COMBINATION);
            // Registration happens inside the try block, after ECGlobalSession.begin, and once per
            // bill, so each bill gets its own service call within the same session.
            for (DynamicObject dataEntity : dataEntities) {
                // The service receives only the bill's invaccid, wrapped in a map under the key
                // "param"; every other value it needs must come from its own lookup by that id.
                Map<String, Long> param = new HashMap<>(1);
                param.put("invaccid", dataEntity.getLong("invaccid"));
                CommonParam commonParam = new CommonParam();
                commonParam.put("param", param);
                ECGlobalSession.register("scmc", "sbs", "SerialNumberSupECService", commonParam, null,
                    (String)null);
            }
        }
    }

    /**
     * 序列号有效性校验
     * 
     * @param invaccid 单据内码
     * @return errors 错误信息
     */
    private List<String> handleSupple(Long invaccid) {
        // Both null and 0 count as a missing id and throw at once instead of returning errors.
        if (invaccid == null || invaccid.equals(0L)) {
            throw new KDBizException(
                ResManager.loadKDString("调用参数不能为空。", "SerialNumberSupOperator_8", "scmc-sbs-form"));
        }
        // 返回值错误信息
        List<String> errors = new ArrayList<>(20);
        // 根据单据内码查询单据
        DynamicObject supRel = QueryServiceHelper.queryOne("sbs_snsupplement",
            "id,material,invorg,warehouse,location,lotnumber,auxpty",
            new QFilter("invaccid", "=", invaccid).toArray());
        // When no supplement header matches the id, the check is skipped and an empty list is
        // returned, so the caller treats the bill as valid.
        if (supRel != null) {
            Long materialmasterid = supRel.getLong("material");
            // 序列号唯一控制规则
            Set<String> snUnqctrl = SNBillConfigHelper.getSnUnqctrl();
            // 补录单按单据内码查询(去掉已处理的单据体行)
            // 验证单据合法性
            try (DataSet snSuppleDataSet = getSuppleSNDataSet(invaccid, materialmasterid, snUnqctrl)) {
                // 判断序列号在补录单中是否重复输入
                Set<String> snNumberUnqs = new HashSet<>(16);
                // Errors are collected across all rows rather than stopping at the first, so a
                // single save reports every problem.
                for (Row row : snSuppleDataSet) {
                    String snnumber = row.getString("sn");
                    Long createorg = row.getLong("createorg");
                    String lotnum = row.getString("lotnumber");
                    Long mainfileid = row.getLong("mainfileid");
                    // The row's createorg is passed as the organization part of the key, so the
                    // organization rule compares creating organizations.
                    String snNumberUnq =
                        buildSnunqstr(snUnqctrl, snnumber, materialmasterid, createorg, lotnum);
                    // The first row with a key is recorded; every later row with the same key adds
                    // one "duplicate" error, so three equal entries give two errors.
                    if (snNumberUnqs.contains(snNumberUnq)) {
                        errors.add(String.format(ResManager.loadKDString("序列号“%s”重复。",
                            "SerialNumberSupOperator_9", "scmc-sbs-form"), snnumber));
                    } else {
                        snNumberUnqs.add(snNumberUnq);
                    }
                    // A zero or null mainfileid means the left join found no master-file record;
                    // such serial numbers skip the checks below.
                    if (!isEmpty(mainfileid)) {
                        // 序列号的合法性检查
                        Long finalaudittrailid = row.getLong("finalaudittrailid");
                        String snstatus = row.getString("snstatus");
                        // The master file's material must equal the bill header's material, even
                        // when the material rule "2" is not configured.
                        if (!materialmasterid.equals(row.getLong("mfmaterialid"))) {
                            errors.add(String.format(ResManager.loadKDString("序列号“%s”对应物料与单据上不一致。",
                                "SerialNumberSupOperator_10", "scmc-sbs-form"), snnumber));
                        }
                        // Only status code "B" is accepted; any other code is reported with its
                        // text from snStatusENToCN.
                        if (!"B".equals(snstatus)) {
                            errors.add(String.format(
                                ResManager.loadKDString("引用了错误状态的序列号：%1$s-%2$s。",
                                    "SerialNumberSupOperator_11", "scmc-sbs-form"),
                                snnumber, snStatusENToCN.get(snstatus)));
                        }
                        // A non-empty finalaudittrailid means the serial number is already linked
                        // to another stock record.
                        if (!isEmpty(finalaudittrailid)) {
                            errors.add(String.format(
                                ResManager.loadKDString("序列号“%s”已被其它库存记录引用,请到序列号主档查询当前位置。",
                                    "SerialNumberSupOperator_12", "scmc-sbs-form"),
                                snnumber, snStatusENToCN.get(snstatus)));
                        }
                    }
                }
            }
        }
        return errors;
    }

    /**
     * 构造序列号唯一性标识
     * 
     * @param unqctrl 序列号唯一控制规则
     * @param snnumber 序列号
     * @param materialmasterid 主物料ID
     * @param invorgid 库存组织ID
     * @param lotnum 批号
     * @return 序列号唯一性标识
     */
    private static String buildSnunqstr(Set<String> unqctrl, String snnumber, Long materialmasterid,
        Long invorgid, String lotnum) {
        // snnumber.物料.库存组织.批号
        StringBuilder unqstrbuilder = new StringBuilder(snnumber);
        // The order of parts is fixed (material, then organization, then lot) whatever order the
        // set holds. Example: rules {"2","3"}, sn "A1", material 100, lot "L1" give "A1.100.L1";
        // with no rules the key is just "A1".
        if (unqctrl.contains("2")) {
            unqstrbuilder.append('.').append(materialmasterid);
        }
        if (unqctrl.contains("1")) {
            unqstrbuilder.append('.').append(invorgid);
        }
        if (unqctrl.contains("3")) {
            unqstrbuilder.append('.').append(lotnum);
        }
        return unqstrbuilder.toString();
    }

    /**
     * 判断传入的Long是否为空 包括null和0
     * 
     * @param id 输入Long
     * @return 是否为空
     */
    private static boolean isEmpty(Long id) {
        // Treats 0 the same as null, matching how unset id fields appear in queried rows.
        return id == null || id.equals(0L);
    }

    /**
     * 补录单按单据内码查询(去掉已处理的单据体行)
     *
     * @param invaccid 单据内码
     * @param materialmasterid 主物料ID
     * @param snUnqctrl 序列号唯一控制规则
     * @return 补录单与序列号主档关联后的数据
     */
    private static DataSet getSuppleSNDataSet(Long invaccid, Long materialmasterid,
        Set<String> snUnqctrl) {

        // Only entry rows not yet handled are read, so re-saving a partly processed bill checks
        // just the remaining rows.
        DataSet snSuppleDataSet = QueryServiceHelper.queryDataSet(
            SerialNumberSupOperator.class.getName(), "sbs_snsupplement", SUPPLEMENT_SELECTS,
            new QFilter("invaccid", "=", invaccid).and("entryentity.ishandle", "=", Boolean.FALSE)
                .toArray(),
            "");
        // 判断单据条数上限
        int counts = snSuppleDataSet.copy().count("entryid", false);
        if (counts == 0) {
            // The dataset is closed here because the exception means the caller never receives it
            // to close.
            snSuppleDataSet.close();
            throw new KDBizException(String.format(ResManager.loadKDString("没有需要处理的数据。",
                "SerialNumberSupOperator_13", "scmc-sbs-form"), SNSET_LIMIT));
        }
        // The check compares the row count with SNSET_LIMIT_CHECK (100000).
        if (counts > SNSET_LIMIT_CHECK) {
            snSuppleDataSet.close();
            throw new KDBizException(String.format(ResManager.loadKDString(
                "序列号单次处理的数量不能超过%d,请分批处理。", "SerialNumberSupOperator_14", "scmc-sbs-form"),
                SNSET_LIMIT));
        }
        // 根据补录单的子表序列号，搜索该序列号对应的序列号主档与序列号移动轨迹
        SqlBuilder snmainFileSqlBuilder = new SqlBuilder();
        // A set is used so each serial number appears only once in the IN list, even when entries
        // repeat it.
        Set<String> snumbers = new HashSet<>(SNSET_LIMIT_CHECK);
        // 取补录单上的序列号
        try (DataSet copyDataSet = snSuppleDataSet.copy().select("sn");) {
            // The copy is read and closed in its own try block, again keeping the original dataset
            // available.
            copyDataSet.forEach(row -> snumbers.add(row.getString("sn")));
        }
        snmainFileSqlBuilder
            .append("select ts.fid as mainfileid,ts.fnumber as mfsnnumber,"
                + " ts.fmaterialid as mfmaterialid,ts.finvorgid as mfinvorg,"
                + "ts.flotnumber as mflotnumber")
            .append(",ts.ffinalaudittrailid as finalaudittrailid,"
                + "ts.foccupybillid as occupybillid,ts.fsnstatus as snstatus")
            .append(",tsm_f.fkeeporgid as cur_orgid,tsm_f.fwarehouseid as cur_warehouseid,"
                + "tsm_f.flocationid as cur_locationid")
            .append(" from t_bd_snmainfile ts").append(" left join t_bd_snmovetrack_rel tsr")
            .append(" on ts.ffinalaudittrailid = tsr.fid").append(" left join t_bd_snmovetrack tsm_f")
            .append(" on tsr.ftrackid = tsm_f.fid").append(" where ")
            .appendIn("ts.fnumber", snumbers.toArray())
            .append(" and fmasterfiletypeid = ?", new Object[] {SNBillConfigConsts.DEFAULT_MASTERFILETYPEID});
        // When the material rule "2" is configured, the master file query is narrowed to the
        // header material, which the join later requires anyway.
        if (snUnqctrl.contains("2")) {
            snmainFileSqlBuilder.append(" and ts.fmaterialid = ?", new Object[] {materialmasterid});
        }
        // 序列号主档的查询得到的是该补录单上所有序列号，根据补录单上的序列号在序列号主档中筛选，得到补录单在主档中的 实存数据
        DataSet snMainFileDataSet = DB.queryDataSet(SerialNumberSupOperator.class.getName(),
            DBRoute.of("sys"), snmainFileSqlBuilder);
        // snSuppleDataSet为补录单已选择的序列号
        // snMainFileDataSet为序列号ID，序列号，物料，批号，序列号状态
        // 将补录单已选择的序列号与序列号主档的内容关联，filter("sn
        // is not null")是为了筛选出补录单中所有存在于序列号主档中的序列号
        // select(snSuppleDataSet.getRowMeta().getFieldNames(),
        // snMainFileDataSet.getRowMeta().getFieldNames()是为了防止关联查询造成的字段重复
        JoinDataSet joinDataSet = snSuppleDataSet.leftJoin(snMainFileDataSet).on("sn", "mfsnnumber");
        // 按唯一控制规则追加关联条件：物料、库存组织、批号
        for (String unqctrl : snUnqctrl) {
            // Each rule code adds one more join key pair; codes other than "1", "2" and "3" add
            // nothing.
            if (unqctrl.equals("2")) {
                joinDataSet = joinDataSet.on("material", "mfmaterialid");
            }
            if (unqctrl.equals("1")) {
                joinDataSet = joinDataSet.on("createorg", "mfinvorg");
            }
            if (unqctrl.equals("3")) {
                joinDataSet = joinDataSet.on("lotnumber", "mflotnumber");
            }
        }
        // The result keeps every supplement row, with master-file columns left empty when there is
        // no match, and drops rows whose sn is null. It replaces snSuppleDataSet, and the caller's
        // try-with-resources closes it.
        snSuppleDataSet = joinDataSet
            .select(snSuppleDataSet.getRowMeta().getFieldNames(),
                snMainFileDataSet.getRowMeta().getFieldNames())
            .finish().filter("sn is not null");

        return snSuppleDataSet;
    }

    /** 序列号状态到中文的map. */
    private static Map<String, String> snStatusENToCN = SerialNumberSupOperator.snStatusENToCN;

}
