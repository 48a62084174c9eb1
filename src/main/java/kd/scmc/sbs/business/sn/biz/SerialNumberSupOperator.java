/*
 * Applies a serial-number supplement bill, keyed by its invaccid, to the serial-number master
 * files and movement tracks, and can undo one supplemented number. The two handle methods load the
 * bill header and build, through getSuppleSNDataSet, a dataset of the bill's unhandled entries
 * left-joined to matching master files. They find or create a single movement track with
 * getSnmoveTrack, then check every row before any master-file or link write. Valid rows become new
 * master files or updates of existing ones, plus one track link each, written in chunks of
 * SNSET_LIMIT through batchDoSqlParams; any error skips these writes and comes back as message
 * text. handleSuppleDelete checks that a number's latest trail is still the supplement's own link
 * before it removes the link, then the master file or its trail pointer, then the supplement
 * entry.
 */
package kd.scmc.sbs.business.sn.biz;

import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.sbs.business.sn.SNBillConfigHelper;
import kd.scmc.sbs.common.consts.SNBillConfigConsts;

/**
 * All members are static and no state is kept between calls apart from the status-text map, which
 * is filled once when the class loads.
 */
public class SerialNumberSupOperator {

    /**
     * Chunk size for batched SQL: a list of 2,350 parameter rows is sent as batches of 1000, 1000
     * and 350. handleSuppleDelete also uses it as a list capacity.
     */
    private static int SNSET_LIMIT = 1000;
    /**
     * Upper bound on the number of unhandled entries one call accepts; getSuppleSNDataSet throws
     * above it, and the handle methods size their lists and sets to it.
     */
    private static int SNSET_LIMIT_CHECK = 100000;
    /**
     * The aliases (entryid, sn, note, createorg) are the column names that the handle loops and
     * the join keys read. lotnumber and auxpty have no entryentity prefix, unlike the entry
     * fields.
     */
    private static final String SUPPLEMENT_SELECTS = "entryentity.id as entryid,entryentity.sn as sn,entryentity.note as note,material,entryentity.createorg as createorg,lotnumber,auxpty";
    /**
     * Maps the one-letter master-file status codes to localized text for error messages; a code
     * missing from the map puts null into the message. Only B is accepted as a valid state for an
     * existing number being supplemented.
     */
    public static Map<String, String> snStatusENToCN = new HashMap<String, String>(5);
    static{
        snStatusENToCN.put("A", ResManager.loadKDString("待入库", "SerialNumberSupOperator_3", "scmc-sbs-form", new Object[0]));
        snStatusENToCN.put("B", ResManager.loadKDString("在库", "SerialNumberSupOperator_4", "scmc-sbs-form", new Object[0]));
        snStatusENToCN.put("C", ResManager.loadKDString("待出库", "SerialNumberSupOperator_5", "scmc-sbs-form", new Object[0]));
        snStatusENToCN.put("D", ResManager.loadKDString("出库", "SerialNumberSupOperator_6", "scmc-sbs-form", new Object[0]));
        snStatusENToCN.put("E", ResManager.loadKDString("调拨在途", "SerialNumberSupOperator_7", "scmc-sbs-form", new Object[0]));
    }

    /**
     * Applies the unhandled entries of the supplement bill with the given invaccid and returns one
     * message per failed check. An empty list means the writes ran and the bill's entries were
     * marked handled. Throws when the id is null or 0, or when getSuppleSNDataSet finds no rows or
     * too many. Returns an empty list without writing when no supplement bill has that invaccid.
     */
    public static List<String> handleSupple(Long invaccid) {
        
        if (invaccid == null || invaccid.equals(0L)) {
            throw new KDBizException(ResManager.loadKDString("调用参数不能为空。", "SerialNumberSupOperator_8", "scmc-sbs-form", new Object[0]));
        }

        List<String> errors = new ArrayList<String>(20);
        //查询补录单的其他信息
        DynamicObject supRel = QueryServiceHelper.queryOne("sbs_snsupplement", "id,material,invorg,warehouse,location,lotnumber,auxpty", new QFilter("invaccid", "=", invaccid).toArray());
        if(supRel == null){
            return errors;
        }
        long suprelid = supRel.getLong("id");
        Long materialmasterid = supRel.getLong("material");
        
        // Active uniqueness controls as codes (1 inventory org, 2 material, 3 lot number, per the
        // comments in buildSnunqstr). They shape both the join in getSuppleSNDataSet and the
        // duplicate key built in the loop.
        Set<String> snUnqctrl = SNBillConfigHelper.getSnUnqctrl();
        
        DataSet serialNumberDataSet = getSuppleSNDataSet(invaccid, materialmasterid, snUnqctrl);
        
        // The finally block closes the dataset however the method ends, including when an SQL call
        // throws.
        try {
            // Called once per bill; every link row collected below points at this one track id.
            Long snmoveTrackId = getSnmoveTrack(invaccid, supRel);
            // Parameters are only collected during the loop and nothing is written until all rows
            // are checked, so one bad row blocks the whole bill.
            List<Object[]> snmainfInsertParams = new ArrayList<Object[]>(SNSET_LIMIT_CHECK);
            List<Object[]> snmainfUpdateParams = new ArrayList<Object[]>(SNSET_LIMIT_CHECK);
            List<Object[]> sntrackrelInsertParams = new ArrayList<Object[]>(SNSET_LIMIT_CHECK);
            // Keys already seen in this bill, used to catch the same number entered twice; the
            // first occurrence is kept and only later ones are reported.
            Set<String> snNumberUnqs = new HashSet<String>(SNSET_LIMIT_CHECK);
            for (Row row : serialNumberDataSet) {
            	
            	boolean errorFlag = false;
                String snnumber = row.getString("sn");
            	Long createorg = row.getLong("createorg");
            	String lotnum = row.getString("lotnumber");//批号
                Long mainfileid = row.getLong("mainfileid");
            	Long auxpty = row.getLong("auxpty");
            	String note = row.getString("note");
            	
            	// Example: with controls {2,3}, number SN01, material 100 and lot L1 give the key
            	// SN01.100.L1; the same number with lot L2 gives a different key and is not a
            	// duplicate.
            	String snNumberUnq = buildSnunqstr(snUnqctrl,snnumber,materialmasterid,createorg,lotnum);
            	if(snNumberUnqs.contains(snNumberUnq)){
                	errorFlag = true;
            		errors.add(String.format(ResManager.loadKDString("序列号“%s”重复。", "SerialNumberSupOperator_9", "scmc-sbs-form", new Object[0]),snnumber));
            	}else{
            		snNumberUnqs.add(snNumberUnq);
            	}
            	// A non-empty mainfileid means the left join found an existing master file. That
            	// file must hold the same material, be in status B and have no current trail, or
            	// the row is rejected. A null or 0 id means the number is new.
            	if(!isEmpty(mainfileid)){
                    Long finalaudittrailid = row.getLong("finalaudittrailid");
                    String snstatus = row.getString("snstatus");
                    //判断物料是否一致
                	Long mfmaterialid = row.getLong("mfmaterialid");
                	if(!materialmasterid.equals(mfmaterialid)){
                    	errorFlag = true;
                    	errors.add(String.format(ResManager.loadKDString("序列号“%s”对应物料与单据上不一致。", "SerialNumberSupOperator_10", "scmc-sbs-form", new Object[0]),snnumber));
                    }
                	//判断在库状态
                	if(!"B".equals(snstatus)){
                		errorFlag = true;
                		errors.add(String.format(ResManager.loadKDString("引用了错误状态的序列号：%1$s-%2$s。", "SerialNumberSupOperator_11", "scmc-sbs-form", new Object[0]),snnumber,snStatusENToCN.get(snstatus)));
                	}
                	//判断是否被引用	
                	if(!isEmpty(finalaudittrailid)){
                    	errorFlag = true;
                    	errors.add(String.format(ResManager.loadKDString("序列号“%s”已被其它库存记录引用,请到序列号主档查询当前位置。", "SerialNumberSupOperator_12", "scmc-sbs-form", new Object[0]),snnumber,snStatusENToCN.get(snstatus)));
                    }
                }
                
                // A failed check skips only this row; the loop goes on, so all messages for the
                // bill are gathered in one pass.
                if(errorFlag){
                	continue;
                }
                
                // The link id is generated before the branch because both branches use it, as the
                // new link row's id and as the master file's final trail id.
                Long relid = SNBillConfigHelper.genId("t_bd_snmovetrack_rel");
                if (isEmpty(mainfileid)) {
                    mainfileid = SNBillConfigHelper.genId("t_bd_snmainfile");
                    // New master file: status B, source bill type sbs_snsupplement with invaccid
                    // as bill id, final trail set to relid, and its own id repeated as fmasterid.
                    // The values follow the order of the 18 columns in the insert below.
                    snmainfInsertParams.add(new Object[]{mainfileid,snnumber,materialmasterid,createorg,lotnum,"B",Boolean.TRUE,"1",invaccid,"sbs_snsupplement","1","C",1,relid,auxpty,note,SNBillConfigConsts.DEFAULT_MASTERFILETYPEID,mainfileid});
                } else {
                    // Existing master file: only its final trail and its comment change. The
                    // values follow the update's placeholder order: trail, comment, id.
                    snmainfUpdateParams.add(new Object[]{relid,note,mainfileid});
                }
                
                // Links the master file to the shared track. The link id equals the master file's
                // final trail, which handleSuppleDelete relies on later.
                sntrackrelInsertParams.add(new Object[]{relid,mainfileid,snmoveTrackId});
            }
            // Writes happen only when no row failed. Master-file inserts and updates run before
            // the link inserts, and batchDoSqlParams chunks each list.
            if(errors.isEmpty()){
            	if (snmainfInsertParams.size() > 0) {
                    String snmainfInsertSql = "insert into t_bd_snmainfile(fid,fnumber,fmaterialid,finvorgid,flotnumber,fsnstatus,fisimport,fsbillinvfluctuation,fbillid,fsourcebilltype,fenable,fstatus,fincreaseinvcounter,ffinalaudittrailid,fauxptyid,fcomment,fmasterfiletypeid,fmasterid) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                    batchDoSqlParams(snmainfInsertParams, snmainfInsertSql);
                }
                if (snmainfUpdateParams.size() > 0) {
                    String snmainfUpdateSql = "update t_bd_snmainfile set ffinalaudittrailid = ?, fcomment = ? where fid = ?";
                    batchDoSqlParams(snmainfUpdateParams, snmainfUpdateSql);
                }
                if (sntrackrelInsertParams.size() > 0) {
                    String sntrackrelInsertSql = "insert into t_bd_snmovetrack_rel(fid,fsnmainfileid,ftrackid) values(?,?,?)";
                    batchDoSqlParams(sntrackrelInsertParams, sntrackrelInsertSql);
                }
                //更新补录单的处理状态
                String suppleEntryUpdateSql = "update t_sbs_snsupplement_e set fishandle = '1' where fid = ?";
                // Marks every entry row of the supplement bill, matched by its header id, as
                // handled, so the ishandle-false filter in getSuppleSNDataSet skips them on a
                // later call.
                DB.execute(DBRoute.of("scm"), suppleEntryUpdateSql, new Object[]{suprelid});
            }
        }finally{
            if(serialNumberDataSet != null){
                serialNumberDataSet.close();
            }
        }
        return errors;
    }

    /**
     * Runs the same checks and writes as handleSupple, but track creation and the master-file and
     * link writes run in a new transaction that is rolled back on any exception. New master files
     * here also record the current org, warehouse and location.
     */
    public static List<String> handleSuppleByEcService(Long invaccid) {

        if (invaccid == null || invaccid.equals(0L)) {
            throw new KDBizException(ResManager.loadKDString("调用参数不能为空。", "SerialNumberSupOperator_8", "scmc-sbs-form", new Object[0]));
        }

        List<String> errors = new ArrayList<String>(20);
        //查询补录单的其他信息
        DynamicObject supRel = QueryServiceHelper.queryOne("sbs_snsupplement", "id,material,invorg,warehouse,location,lotnumber,auxpty", new QFilter("invaccid", "=", invaccid).toArray());
        if(supRel == null){
            return errors;
        }
        long suprelid = supRel.getLong("id");
        Long materialmasterid = supRel.getLong("material");

        Set<String> snUnqctrl = SNBillConfigHelper.getSnUnqctrl();

        DataSet serialNumberDataSet = getSuppleSNDataSet(invaccid, materialmasterid, snUnqctrl);

        try {
            // requiresNew starts a transaction separate from any caller's transaction;
            // markRollback in the catch and close in the finally end it.
            TXHandle txHandle = TX.requiresNew("SerialNumberSupOperator.handleSupple");
            try {
                Long snmoveTrackId = getSnmoveTrack(invaccid, supRel);
                List<Object[]> snmainfInsertParams = new ArrayList<Object[]>(SNSET_LIMIT_CHECK);
                List<Object[]> snmainfUpdateParams = new ArrayList<Object[]>(SNSET_LIMIT_CHECK);
                List<Object[]> sntrackrelInsertParams = new ArrayList<Object[]>(SNSET_LIMIT_CHECK);
                Set<String> snNumberUnqs = new HashSet<String>(SNSET_LIMIT_CHECK);
                for (Row row : serialNumberDataSet) {

                    boolean errorFlag = false;
                    String snnumber = row.getString("sn");
                    Long createorg = row.getLong("createorg");
                    String lotnum = row.getString("lotnumber");//批号
                    Long mainfileid = row.getLong("mainfileid");
                    Long auxpty = row.getLong("auxpty");
                    String note = row.getString("note");

                    String snNumberUnq = buildSnunqstr(snUnqctrl, snnumber, materialmasterid, createorg, lotnum);
                    if (snNumberUnqs.contains(snNumberUnq)) {
                        errorFlag = true;
                        errors.add(String.format(ResManager.loadKDString("序列号“%s”重复。", "SerialNumberSupOperator_9", "scmc-sbs-form", new Object[0]), snnumber));
                    } else {
                        snNumberUnqs.add(snNumberUnq);
                    }
                    if (!isEmpty(mainfileid)) {
                        Long finalaudittrailid = row.getLong("finalaudittrailid");
                        String snstatus = row.getString("snstatus");
                        //判断物料是否一致
                        Long mfmaterialid = row.getLong("mfmaterialid");
                        if (!materialmasterid.equals(mfmaterialid)) {
                            errorFlag = true;
                            errors.add(String.format(ResManager.loadKDString("序列号“%s”对应物料与单据上不一致。", "SerialNumberSupOperator_10", "scmc-sbs-form", new Object[0]), snnumber));
                        }
                        //判断在库状态
                        if (!"B".equals(snstatus)) {
                            errorFlag = true;
                            errors.add(String.format(ResManager.loadKDString("引用了错误状态的序列号：%1$s-%2$s。", "SerialNumberSupOperator_11", "scmc-sbs-form", new Object[0]), snnumber, snStatusENToCN.get(snstatus)));
                        }
                        //判断是否被引用
                        if (!isEmpty(finalaudittrailid)) {
                            errorFlag = true;
                            errors.add(String.format(ResManager.loadKDString("序列号“%s”已被其它库存记录引用,请到序列号主档查询当前位置。", "SerialNumberSupOperator_12", "scmc-sbs-form", new Object[0]), snnumber, snStatusENToCN.get(snstatus)));
                        }
                    }

                    if (errorFlag) {
                        continue;
                    }

                    Long relid = SNBillConfigHelper.genId("t_bd_snmovetrack_rel");
                    if (isEmpty(mainfileid)) {
                        mainfileid = SNBillConfigHelper.genId("t_bd_snmainfile");
                        //新序列号同时记录当前库存组织、仓库、仓位
                        snmainfInsertParams.add(new Object[]{mainfileid, snnumber, materialmasterid, createorg,
                                lotnum, "B", Boolean.TRUE, "1", invaccid, "sbs_snsupplement", "1", "C",
                                1, relid, auxpty, note, SNBillConfigConsts.DEFAULT_MASTERFILETYPEID, mainfileid, createorg,
                                supRel.getLong("warehouse"), supRel.getLong("location")});
                    } else {
                        snmainfUpdateParams.add(new Object[]{relid, note, mainfileid});
                    }

                    sntrackrelInsertParams.add(new Object[]{relid, mainfileid, snmoveTrackId});
                }
                // Returns the messages before any master-file or link write and without marking
                // the bill handled; the return still passes through the finally, which closes the
                // transaction handle.
                if (!errors.isEmpty()) {
                    return errors;
                }
                if (snmainfInsertParams.size() > 0) {
                    // Same columns as in handleSupple plus fcurinvorg, fcurwarehous and
                    // fcurlocation, filled from the entry's createorg and the header's warehouse
                    // and location.
                    String snmainfInsertSql = "insert into t_bd_snmainfile(fid,fnumber,fmaterialid,finvorgid,flotnumber,fsnstatus,fisimport,fsbillinvfluctuation,fbillid,fsourcebilltype,fenable,fstatus,fincreaseinvcounter,ffinalaudittrailid,fauxptyid,fcomment,fmasterfiletypeid,fmasterid,fcurinvorg,fcurwarehous,fcurlocation) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                    batchDoSqlParams(snmainfInsertParams, snmainfInsertSql);
                }
                if (snmainfUpdateParams.size() > 0) {
                    String snmainfUpdateSql = "update t_bd_snmainfile set ffinalaudittrailid = ?, fcomment = ? where fid = ?";
                    batchDoSqlParams(snmainfUpdateParams, snmainfUpdateSql);
                }
                if (sntrackrelInsertParams.size() > 0) {
                    String sntrackrelInsertSql = "insert into t_bd_snmovetrack_rel(fid,fsnmainfileid,ftrackid) values(?,?,?)";
                    batchDoSqlParams(sntrackrelInsertParams, sntrackrelInsertSql);
                }
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }finally {
                txHandle.close();
            }
            //更新补录单的处理状态
            String suppleEntryUpdateSql = "update t_sbs_snsupplement_e set fishandle = '1' where fid = ?";
            // Runs after the transaction handle is closed, so it is outside that new transaction.
            // It is reached only when no check failed and no exception was thrown.
            DB.execute(DBRoute.of("scm"), suppleEntryUpdateSql, new Object[]{suprelid});
        }finally{
            if(serialNumberDataSet != null){
                serialNumberDataSet.close();
            }
        }
        return errors;
    }

    /**
     * Sends params in chunks of SNSET_LIMIT rows. With 2,350 rows the loop runs twice (0–1000,
     * 1000–2000) and the remainder 2000–2350 goes last. An empty list sends nothing, and a size
     * that is an exact multiple skips the remainder step.
     */
    private static void batchDoSqlParams(List<Object[]> params, String sql) {
        for (int i = 0; i < params.size()/SNSET_LIMIT; i++) {
            List<Object[]> insertList = params.subList(i*SNSET_LIMIT, (i+1)*SNSET_LIMIT);
            executeBatchSql(insertList, sql);
        }
        if((params.size()%SNSET_LIMIT) != 0){
            List<Object[]> insertList = params.subList(params.size()/SNSET_LIMIT*SNSET_LIMIT, params.size());
            executeBatchSql(insertList, sql);
        }
    }

    /**
     * Returns the id of the track whose billid and nowinvaccid both equal invaccid, creating one
     * when none exists, so repeated calls for the same bill reuse one track. A new track takes
     * org, warehouse, location and lot from the supplement header, with master file 0, status C,
     * balance type im_inv_realbalance and the current time as audit date.
     */
    @SuppressWarnings("deprecation")
    private static Long getSnmoveTrack(Long invaccid, DynamicObject supRel) {
        DynamicObject snmoveTrack =
                QueryServiceHelper.queryOne("bd_snmovetrack", "id as trackid", 
                        new QFilter("billid","=",invaccid).and("nowinvaccid","=",invaccid).toArray());
        if(snmoveTrack == null){
            String sntrackInsertSql = "insert into t_bd_snmovetrack(fid,fsnmainfileid,fbillstatus,fbillid,fbllentityid,fkeeporgid,fwarehouseid,flocationid,finlotnum,fincreaseinvcounter,fbalancetype,fnowinvaccid,fauditdate) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
            Object[] sntrackInsertParam = new Object[13];
            // The track id comes from DB.genLongId, while master files and links get their ids
            // from SNBillConfigHelper.genId.
            Long snmoveTrackId = DB.genLongId("t_bd_snmovetrack");
            sntrackInsertParam[0] = snmoveTrackId;
            sntrackInsertParam[1] = 0;
            sntrackInsertParam[2] = "C";
            sntrackInsertParam[3] = invaccid;
            sntrackInsertParam[4] = "sbs_snsupplement";
            sntrackInsertParam[5] = supRel.getLong("invorg");
            sntrackInsertParam[6] = supRel.getLong("warehouse");
            sntrackInsertParam[7] = supRel.getLong("location");
            sntrackInsertParam[8] = supRel.getString("lotnumber");
            sntrackInsertParam[9] = 1;
            sntrackInsertParam[10] = "im_inv_realbalance";
            sntrackInsertParam[11] = invaccid;
            sntrackInsertParam[12] = new Date();
            
            DB.execute(DBRoute.basedata, sntrackInsertSql, sntrackInsertParam);
            return snmoveTrackId;
        }else {
            return snmoveTrack.getLong("trackid");
        }
    }

    /**
     * Builds the rows the handle loops read: each unhandled supplement entry, with master-file
     * columns (mainfileid, mfmaterialid, snstatus, finalaudittrailid and others) wherever a master
     * file of the default type matches. Throws when there is no entry or more than
     * SNSET_LIMIT_CHECK. The caller closes the returned dataset.
     */
    private static DataSet getSuppleSNDataSet(Long invaccid, Long materialmasterid, Set<String> snUnqctrl) {
        DataSet snSuppleDataSet =
                QueryServiceHelper.queryDataSet(SerialNumberSupOperator.class.getName(), "sbs_snsupplement", SUPPLEMENT_SELECTS,
                        new QFilter("invaccid", "=", invaccid).and("entryentity.ishandle", "=", Boolean.FALSE).toArray(),"");
        // Counts on a copy so the original dataset can still be read and joined below.
        int counts = snSuppleDataSet.copy().count("entryid",false);
        if(counts == 0){
            snSuppleDataSet.close();
            throw new KDBizException(String.format(ResManager.loadKDString("没有需要处理的数据。", "SerialNumberSupOperator_13", "scmc-sbs-form", new Object[0]),SNSET_LIMIT));
        }
        if(counts > SNSET_LIMIT_CHECK){
        	snSuppleDataSet.close();
        	throw new KDBizException(String.format(ResManager.loadKDString("序列号单次处理的数量不能超过%d,请分批处理。", "SerialNumberSupOperator_14", "scmc-sbs-form", new Object[0]),SNSET_LIMIT_CHECK));
        }
        
        // Distinct numbers of the bill, used in the IN clause so that only master files with those
        // numbers are read.
        Set<String> snumbers = new HashSet<String>(SNSET_LIMIT_CHECK);
        DataSet copyDataSet = snSuppleDataSet.copy().select(new String[] {"sn"});
        try {
            copyDataSet.forEach(row -> {
                snumbers.add(row.getString("sn")); 
                });
        }finally {
            if(copyDataSet != null) {
                copyDataSet.close();
            }
        }
        
        // Each master file is joined to its final trail link and that link's track to expose the
        // current org, warehouse and location. The left joins keep master files that have no
        // trail.
        SqlBuilder snmainFileSqlBuilder = new SqlBuilder();
        snmainFileSqlBuilder.append(
                "select ts.fid as mainfileid,ts.fnumber as mfsnnumber, ts.fmaterialid as mfmaterialid,ts.finvorgid as mfinvorg,ts.flotnumber as mflotnumber",
                new Object[0]).append(
                        ",ts.ffinalaudittrailid as finalaudittrailid,ts.foccupybillid as occupybillid,ts.fsnstatus as snstatus",
                        new Object[0]).append(
                                ",tsm_f.fkeeporgid as cur_orgid,tsm_f.fwarehouseid as cur_warehouseid,tsm_f.flocationid as cur_locationid",
                                new Object[0]).append(" from t_bd_snmainfile ts", new Object[0]).append(" left join t_bd_snmovetrack_rel tsr", new Object[0]).append(" on ts.ffinalaudittrailid = tsr.fid", new Object[0]).append(" left join t_bd_snmovetrack tsm_f", new Object[0]).append(" on tsr.ftrackid = tsm_f.fid", new Object[0]).append(" where ", new Object[0]).appendIn("ts.fnumber",
                                        snumbers.toArray()).append(" and fmasterfiletypeid = ?", new Object[] {SNBillConfigConsts.DEFAULT_MASTERFILETYPEID});
        
        //物料启用
        if(snUnqctrl.contains("2")){
        	// With material control on, the material filter is applied in SQL as well, narrowing
        	// the rows before the join below also matches on material.
        	snmainFileSqlBuilder.append(" and ts.fmaterialid = ?", new Object[] {materialmasterid});
        }
        
        DataSet snMainFileDataSet = DB.queryDataSet(SerialNumberSupOperator.class.getName(), DBRoute.of("sys"), snmainFileSqlBuilder);
        
        // The left join keeps every supplement entry. Entries without a master file get null
        // master-file columns, which the handle loops treat as new numbers.
        JoinDataSet joinDataSet = snSuppleDataSet.leftJoin(snMainFileDataSet).on("sn", "mfsnnumber");
        
        // Adds one join key per active control, so a master file matches only when the number and
        // each controlled field agree. Example: with controls {1}, number SN01 of org 10 does not
        // match SN01 held by org 20.
        for(String unqctrl : snUnqctrl) {
            if(unqctrl.equals("2")) {
                joinDataSet = joinDataSet.on("material", "mfmaterialid");
            }
            
            if(unqctrl.equals("1")) {
                joinDataSet = joinDataSet.on("createorg", "mfinvorg");
            }
            if(unqctrl.equals("3")) {
                joinDataSet = joinDataSet.on("lotnumber", "mflotnumber");
            }
        }
        
        // Keeps all columns of both sides; the filter drops entries whose number is null.
        snSuppleDataSet = joinDataSet.select(snSuppleDataSet.getRowMeta().getFieldNames(), snMainFileDataSet.getRowMeta().getFieldNames())
                .finish()
                .filter("sn is not null");  
        return snSuppleDataSet;
    }

    /**
     * Builds the duplicate key from the number followed by the controlled fields, always in
     * material, org, lot order whatever the set's order. A null value appends the text null.
     */
    private static String buildSnunqstr(Set<String> unqctrl,String snnumber, Long materialmasterid, Long invorgid, String lotnum) {
        StringBuilder unqstrbuilder = new StringBuilder(snnumber);
        if(unqctrl.contains("2")){
            //物料启用
            unqstrbuilder.append('.').append(materialmasterid);
        }
        if(unqctrl.contains("1")){
            //库存组织启用
            unqstrbuilder.append('.').append(invorgid);
        }
        if(unqctrl.contains("3")){
            //批号启用
            unqstrbuilder.append('.').append(lotnum);
        }
        return unqstrbuilder.toString();
    }
    /**
     * Every batch runs on the basedata route.
     */
    private static void executeBatchSql(List<Object[]> params, String sql) {
        DB.executeBatch(DBRoute.basedata, sql,params);  
    }

   /**
    * Null and 0 both mean no id, the same way master-file and trail ids are checked in the other
    * methods.
    */
   private static boolean isEmpty(Long id) {
       return id == null || id.equals(0L);
    }
   
   /**
    * Removes one supplemented number: snMainId is the master file, relId the link the supplement
    * wrote, and invaccId the supplement bill's key. When a check fails it deletes nothing and
    * returns the messages; it throws when any id is null or 0.
    */
   public static List<String> handleSuppleDelete(Long snMainId,Long relId,Long invaccId) {
       
       if (invaccId == null || invaccId.equals(0L) || snMainId == null || snMainId.equals(0L) || relId == null || relId.equals(0L)) {
           throw new KDBizException(ResManager.loadKDString("调用参数不能为空。", "SerialNumberSupOperator_8", "scmc-sbs-form", new Object[0]));
       }
       List<String> errors = new ArrayList<>(20);
       StringBuilder sql = new StringBuilder();
       Long billid = 0L;  //单据id
       String sourcebilltype = "";//单据标识
       String snNumber = "";
       Object invorg = null;
       // Reaches the master file only through its final trail: the join requires the link to be
       // both the master file's final trail and tied to a track, so a file whose trail points
       // elsewhere or nowhere yields no row.
       sql.append("select t.ffinalaudittrailid as finalaudittrailid,t.fbillid as billid,t.foccupybillid as occupybillid,")
           .append("t.fsourcebilltype as sourcebilltype,t.fnumber as number,t.finvorgid as invorg,")
           .append(" t.fsnstatus as snstatus,trk.fbillid as trkbllid,trk.fbllentityid as trkbllentityid")
       .append(" from t_bd_snmovetrack trk join t_bd_snmovetrack_rel r")
       .append(" on trk.fid = r.ftrackid")
       .append(" join t_bd_snmainfile t on r.fsnmainfileid = t.fid and r.fid = t.ffinalaudittrailid")
       .append(" where t.fid = ?");
       DataSet latestTrailDataSet  = DB.queryDataSet(SerialNumberSupOperator.class.getName(), DBRoute.of("sys"),
                     sql.toString(), new Object[]{snMainId});
       // No row: the main file has no latest trail (or no such main file), so the given one is not it.
       if (!latestTrailDataSet.hasNext()) {
           errors.add(ResManager.loadKDString("补录序列号轨迹已发生变化，不允许删除。", "SerialNumberSupOperator_0", "scmc-sbs-form", new Object[0]));
       }
       while (latestTrailDataSet.hasNext()) {
           Row row = latestTrailDataSet.next();
           //最新追踪关系id
           Long finalaudittrailid = row.getLong("finalaudittrailid");
           //占用单据id
           Long occupybillid = row.getLong("occupybillid");
           //序列号状态
           Object snstatus = row.get("snstatus");
           //单据id
           billid = row.getLong("billid");
           //单据标识
           sourcebilltype = row.getString("sourcebilltype");
           //轨迹表单据id
           Long trkbillid = row.getLong("trkbllid");
           //轨迹表标识
           Object trkbillentityid = row.get("trkbllentityid");
           //序列号编码
           snNumber = row.getString("number");
           invorg = row.get("invorg");
           
           // The track behind the latest trail must be the one this supplement bill created, with
           // bill id invaccId and entity sbs_snsupplement.
           if(!trkbillid.equals(invaccId) || !"sbs_snsupplement".equals(trkbillentityid)) {
               errors.add(ResManager.loadKDString("不是补录新增轨迹，不允许删除。", "SerialNumberSupOperator_15", "scmc-sbs-form", new Object[0]));
           }
           
           if(!finalaudittrailid.equals(relId)) {
               errors.add(ResManager.loadKDString("补录序列号轨迹已发生变化，不允许删除。", "SerialNumberSupOperator_0", "scmc-sbs-form", new Object[0]));
           }
           
           // Deletable only while unoccupied (occupybillid 0) and in status B.
           if(!(occupybillid == 0L && "B".equals(snstatus))) {
               errors.add(ResManager.loadKDString("补录序列号已被占用，不允许删除。", "SerialNumberSupOperator_1", "scmc-sbs-form", new Object[0]));
           }
       }
       latestTrailDataSet.close();
       // All writes below run only after every check has passed.
       if(errors.isEmpty()) {
           String deleteSnRelSql = "delete from t_bd_snmovetrack_rel where fid = ?";
           // The link is removed first so that the count below sees only the links that remain.
           DB.execute(DBRoute.of("sys"), deleteSnRelSql, new Object[] {relId});
           StringBuilder trailLinkCountSql = new StringBuilder();
           // Counts the links that still tie the master file to a track.
           trailLinkCountSql.append("select count(1) as all_count from t_bd_snmainfile tbs ")
           .append(" join t_bd_snmovetrack_rel tbsr on tbs.fid = tbsr.fsnmainfileid ")
           .append(" join t_bd_snmovetrack tbm on tbsr.ftrackid = tbm.fid ")
           .append(" where tbs.fid = ").append(snMainId);
           DataSet trailLinkCountDataSet  = DB.queryDataSet(SerialNumberSupOperator.class.getName(), DBRoute.of("sys"),
                   trailLinkCountSql.toString());
           Long trailLinkCount = 0L;
           while (trailLinkCountDataSet.hasNext()) {
               Row row = trailLinkCountDataSet.next();
               trailLinkCount = row.getLong("all_count");
           }
           trailLinkCountDataSet.close();
           // The master file is deleted only when no other trail remains and this supplement bill
           // created it; otherwise the file stays with its final trail cleared to 0. Example: a
           // number that existed before the supplement keeps its master file.
           if(trailLinkCount == 0L && billid.equals(invaccId) && "sbs_snsupplement".equals(sourcebilltype)) {
               String deleteSnMainSql = "delete from t_bd_snmainfile where fid = ?";
               DB.execute(DBRoute.of("sys"), deleteSnMainSql, new Object[] {snMainId});
           }else {
               List<Object[]> snmainfUpdateParams = new ArrayList<Object[]>(SNSET_LIMIT);
               snmainfUpdateParams.add(new Object[]{0,snMainId});
               String upDateSnSql  = "update t_bd_snmainfile set ffinalaudittrailid = ? where fid = ?";
               executeBatchSql(snmainfUpdateParams, upDateSnSql);
           }
           //删除补录序列号辅助信息
           DynamicObject snsupplement = BusinessDataServiceHelper.loadSingle("sbs_snsupplement", "id", new QFilter[] {new QFilter("invaccid", "=", invaccId)});
           // The entry is found by the bill's id plus the number and org read from the master
           // file, so only that number's entry row is deleted.
           long snSupplementId = snsupplement.getLong("id");
           String snSuppDeleSql = "delete from t_sbs_snsupplement_e where fid = ? and fsn = ? and fcreateorg = ?";
           DB.execute(DBRoute.of("scm"), snSuppDeleSql, new Object[] {snSupplementId, snNumber, invorg});
       }
       return errors;
   }
}
