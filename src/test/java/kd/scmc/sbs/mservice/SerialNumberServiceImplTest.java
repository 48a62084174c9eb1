package kd.scmc.sbs.mservice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.HostRunner;

/**
 * The SerialNumberService jobs on the runner: two purchase receipts (adding stock) and a sales
 * issue (taking stock), each with its serial-number configuration and entered serial numbers.
 */
class SerialNumberServiceImplTest {

    private static final String DATA = "{"
        + "'bos_org':[{'id':100,'number':'ORG1','name':'库存组织一'}],"
        + "'bos_entityobject':[{'id':'im_purinbill','number':'im_purinbill'},{'id':'im_saloutbill','number':'im_saloutbill'}],"
        + "'bd_material':[{'id':201,'number':'M1'},{'id':202,'number':'M2'}],"
        + "'bd_materialinventoryinfo':[{'id':301,'masterid':201,'createorg':100,'enableserial':true,'sngentimepoint':'2'},"
        + "  {'id':302,'masterid':202,'createorg':100,'enableserial':true,'sngentimepoint':'2'}],"
        + "'bd_snmasterfiletype':[{'id':1401417099242528768,'number':'SN'}],"
        + "'bd_sndimension':[{'id':1,'number':'SNUMBER','enable':true,'sncheckrange':',2,','relcolumn':'entryentity.snnumber'}],"
        + "'bal_balanceinfo':[{'id':501,'number':'im_inv_realbalance','tablename':'t_im_inv_realbalance'}],"
        + "'sbs_snbillconfig':[{'id':1001,'number':'CFG-PUR','srcbillobj':'im_purinbill','srcbillentry':'billentry','enable':true,"
        + "  'masterfiletype':1401417099242528768,'invflu':'1','gensn':true,'snstatus':',D,','balancetype':501,"
        + "  'materialcol':'billentry.material','snbaseqtycol':'billentry.baseqty',"
        + "  'billfilter':'{\"filterRow\":[{\"fieldName\":\"isinitbill\",\"compareType\":\"=\",\"value\":false}]}',"
        + "  'operateentry':[{'operate':'submit','snservices':',1,'},{'operate':'unsubmit','snservices':',2,'},"
        + "    {'operate':'audit','snservices':',3,'},{'operate':'unaudit','snservices':',4,'}],"
        + "  'snmainfentry':[{'snmainfcol':'invorg','snmainfsrcbillcol':'org'},{'snmainfcol':'lotnumber','snmainfsrcbillcol':'billentry.lotnumber'}],"
        + "  'sntrackentry':[{'sntrackcol':'keeporg','sntracksrcbillcol':'org'}]},"
        + " {'id':1002,'number':'CFG-SAL','srcbillobj':'im_saloutbill','srcbillentry':'billentry','enable':true,"
        + "  'masterfiletype':1401417099242528768,'invflu':'2','snstatus':',B,','balancetype':501,"
        + "  'materialcol':'billentry.material','snbaseqtycol':'billentry.baseqty',"
        + "  'operateentry':[{'operate':'submit','snservices':',1,'},{'operate':'unsubmit','snservices':',2,'},"
        + "    {'operate':'audit','snservices':',3,'},{'operate':'unaudit','snservices':',4,'},"
        + "    {'operate':'release','snservices':',5,'},{'operate':'unrelease','snservices':',6,'}],"
        + "  'snmainfentry':[{'snmainfcol':'invorg','snmainfsrcbillcol':'org'}]}],"
        + "'im_purinbill':[{'id':1,'billno':'PI-001','org':100,'billentry':["
        + "    {'id':11,'seq':1,'material':301,'baseqty':2,'lotnumber':'L1'},{'id':12,'seq':2,'material':302,'baseqty':1,'lotnumber':'L1'}]},"
        + "  {'id':2,'billno':'PI-002','org':100,'billentry':[{'id':21,'seq':1,'material':301,'baseqty':1,'lotnumber':'L2'}]}],"
        + "'im_saloutbill':[{'id':5,'billno':'SO-001','org':100,'billentry':[{'id':51,'seq':1,'material':301,'baseqty':1}]},"
        + "  {'id':6,'billno':'SO-002','org':100,'billentry':[{'id':61,'seq':1,'material':301,'baseqty':1}]}],"
        + "'sbs_billsnrelation':["
        + "  {'id':9011,'billtype':'im_purinbill','billid':1,'entrykey':'billentry','entryid':11,'entryentity':[{'snnumber':'SN001'},{'snnumber':'SN002'}]},"
        + "  {'id':9012,'billtype':'im_purinbill','billid':1,'entrykey':'billentry','entryid':12,'entryentity':[{'snnumber':'SN101'}]},"
        + "  {'id':9021,'billtype':'im_purinbill','billid':2,'entrykey':'billentry','entryid':21,'entryentity':[{'snnumber':'SN003'}]},"
        + "  {'id':9051,'billtype':'im_saloutbill','billid':5,'entrykey':'billentry','entryid':51,'entryentity':[{'snnumber':'SN001'}]},"
        + "  {'id':9061,'billtype':'im_saloutbill','billid':6,'entrykey':'billentry','entryid':61,'entryentity':[{'snnumber':'SN001'}]}],"
        + "'t_bal_updateinfo':[{'fbalancetype':'im_inv_realbalance','fbilltype':'im_purinbill','fbillid':1,'fentryid':11,'fbalid':7001,'fbaseqty':2}]}";

    private static final String MAINFILES = "{'show':'bd_snmainfile','fields':'number,snstatus,occupybillid,increaseinvcounter,substractinvcounter,curinvorg','order':'number'}";

    private static final String TRACKS = "{'show':'bd_snmovetrack','fields':'billid,billentryid,billstatus,nowinvaccid','order':'billentryid'}";

    private static final String RELATION_STATUS = "{'show':'t_sbs_billsqnrelation_e','fields':'fsnnumber,fhandlestatus','order':'fentryid'}";

    /** Runs the steps on the base data, with the given changes: each entity's rows replace or extend the base's. */
    private static String run(String changes, String... steps) {
        JSONObject data = JSON.parseObject(DATA);
        if (changes != null) {
            JSONObject changed = JSON.parseObject(changes);
            for (String entity : changed.keySet()) {
                JSONArray rows = data.getJSONArray(entity);
                for (Object row : changed.getJSONArray(entity)) {
                    JSONObject given = (JSONObject)row;
                    JSONObject same = rows == null ? null : rows.stream().map(JSONObject.class::cast)
                        .filter(r -> r.get("id") != null && r.get("id").equals(given.get("id"))).findFirst().orElse(null);
                    if (same != null) {
                        same.putAll(given);
                    } else {
                        if (rows == null) {
                            rows = new JSONArray();
                            data.put(entity, rows);
                        }
                        rows.add(given);
                    }
                }
            }
        }
        JSONObject scenario = new JSONObject();
        scenario.put("data", data);
        scenario.put("steps", JSON.parseArray("[" + String.join(",", steps) + "]"));
        return HostRunner.run(scenario.toJSONString());
    }

    /** The printed text of each step, the first step at 1. */
    private static String[] steps(String out) {
        return ("\n" + out).split("\n> ");
    }

    private static String call(String method, String args) {
        return "{'invoke':'SerialNumberService','method':'" + method + "','args':" + args + "}";
    }

    @Test
    void validateReportsCountAndRepeatedNumbersPerBill() {
        String out = run("{'im_purinbill':[{'id':1,'billentry':[{'id':11,'seq':1,'material':301,'baseqty':3},"
            + "{'id':12,'seq':2,'material':302,'baseqty':1}]}],"
            + "'sbs_billsnrelation':[{'id':9021,'entryentity':[{'snnumber':'SN003'},{'snnumber':'SN003'}]}]}",
            call("validateSNByBillOperate", "['im_purinbill','submit',[1,2]]"));
        assertTrue(out.contains("1:[\"物料明细第1行序列号数量“2”和物料数量“3”不一致。\"]"), out);
        assertTrue(out.contains("物料明细第1行序列号“SN003”重复。"), out);
    }

    @Test
    void validateRefusesEmptyArgumentsAmbiguousConfigurationsAndWrongStatus() {
        String out = run("{'sbs_snbillconfig':[{'id':1003,'number':'CFG-PUR2','srcbillobj':'im_purinbill','srcbillentry':'billentry',"
            + "'enable':true,'masterfiletype':1401417099242528768,'invflu':'1','materialcol':'billentry.material',"
            + "'snbaseqtycol':'billentry.baseqty','billfilter':'{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"=\",\"value\":\"PI-002\"}]}'}]}",
            call("validateSNByBillOperate", "['im_purinbill','submit',[]]"),
            call("validateSNByBillOperate", "['im_purinbill','submit',[1,2]]"),
            call("handleSNByBillOperate", "['im_purinbill','submit',[1]]"),
            call("validateSNByBillOperate", "['im_saloutbill','submit',[5]]"));
        assertTrue(out.contains("error: KDBizException: 调用参数不能为空。"), out);
        // Bill 2 matches both purchase configurations, bill 1 only the first.
        assertTrue(out.contains("= {2:[\"同时匹配了多个序列号服务配置：["), out);
        // SN001 is only submitted on the receipt (to be stocked), the issue needs it in stock.
        assertTrue(out.contains("物料明细第1行引用了错误状态的序列号：SN001-待入库。"), out);
    }

    @Test
    void validateUnauditRefusesNumbersALaterBillHolds() {
        String out = run(null,
            call("handleSNByBillOperate", "['im_purinbill','submit',[1]]"),
            call("handleSNByBillOperate", "['im_purinbill','audit',[1]]"),
            call("handleSNByBillOperate", "['im_saloutbill','submit',[5]]"),
            call("validateSNByBillOperate", "['im_purinbill','unaudit',[1]]"));
        assertTrue(out.endsWith("= {1:[\"物料明细第1行序列号“SN001”:已被其它单据占用。\"]}\n"), out);
    }

    @Test
    void validateRefusesDeletingBillsOrEntriesWhoseNumbersMovedOn() {
        // Receipt 1 is saved again; SN001 (entry 11) moved on since, SN101 (entry 12) did not.
        String out = run("{'bd_snmovetrack':[{'id':4001,'billid':1,'billentryid':11,'billtype':'im_purinbill','billentrytype':'billentry','billstatus':'A'},"
            + "{'id':4002,'billid':1,'billentryid':12,'billtype':'im_purinbill','billentrytype':'billentry','billstatus':'A'}],"
            + "'bd_snmovetrack_rel':[{'id':4101,'snmainfileid':4201,'trackid':4001},{'id':4103,'snmainfileid':4202,'trackid':4002}],"
            + "'bd_snmainfile':[{'id':4201,'number':'SN001','material':201,'finalaudittrailid':4102},"
            + "{'id':4202,'number':'SN101','material':202,'finalaudittrailid':4103}]}",
            call("validateSNByBillOperate", "['im_purinbill','delete',[1]]"),
            call("validateSNByBillDelEntry", "['im_purinbill','deleteentry',[1],[11]]"),
            call("validateSNByBillDelEntry", "['im_purinbill','deleteentry',[1],[12]]"));
        assertTrue(out.contains("error: KDBizException: 单据包含已在后续环节使用的序列号,不允许删除。"), out);
        assertTrue(steps(out)[2].trim().endsWith("= {}"), out);
        assertTrue(out.contains("error: KDBizException: 不允许删除已在后续环节使用了的序列号的行。"), out);
    }

    @Test
    void validateSingleBillChecksTheUnsavedObject() {
        String out = run("{'sbs_billsnrelation':[{'id':9031,'billtype':'im_purinbill','billid':3,'entrykey':'billentry','entryid':31,"
            + "'entryentity':[{'snnumber':'SN007'}]}]}",
            call("validateSNBySingleBillOperate", "['im_purinbill','submit',{'$new':'im_purinbill','id':3,'billno':'PI-003','org':100,"
                + "'billentry':[{'id':31,'seq':1,'material':301,'baseqty':2},{'id':32,'seq':2,'material':302,'baseqty':1}]}]"));
        assertTrue(out.contains("= {3:[\"物料明细第1行序列号数量“1”和物料数量“2”不一致。\",\"物料明细第2行未录入序列号。\"]}"), out);
    }

    @Test
    void handleSubmitAuditThenUndoRestoresMasterFilesAndRelations() {
        String out = run(null,
            call("handleSNByBillOperate", "['im_purinbill','submit',[1,2]]"), MAINFILES, RELATION_STATUS,
            call("handleSNByBillOperate", "['im_purinbill','audit',[1]]"), MAINFILES, TRACKS,
            call("handleSNByBillOperate", "['im_saloutbill','submit',[5]]"),
            call("handleSNByBillOperate", "['im_saloutbill','audit',[5]]"), MAINFILES,
            call("handleSNByBillOperate", "['im_saloutbill','unaudit',[5]]"),
            call("handleSNByBillOperate", "['im_saloutbill','unsubmit',[5]]"),
            call("handleSNByBillOperate", "['im_purinbill','unsubmit',[2]]"), MAINFILES, RELATION_STATUS);
        String[] parts = steps(out);
        String submitted = parts[2] + parts[3];
        String audited = parts[5] + parts[6];
        String undone = parts[13] + parts[14];
        // Submit: new master files, to be stocked and held by their receipt entry; relations handled.
        assertTrue(submitted.contains("{curinvorg=0, increaseinvcounter=0, number=SN001, occupybillid=1, snstatus=A, substractinvcounter=0}")
            && submitted.contains("{curinvorg=0, increaseinvcounter=0, number=SN003, occupybillid=2, snstatus=A, substractinvcounter=0}")
            && submitted.contains("{fsnnumber=SN101, fhandlestatus=B}"), submitted);
        // Audit of receipt 1: in stock, counted, freed, placed in the receiving org; its tracks audited with their balance row.
        assertTrue(audited.contains("{curinvorg=100, increaseinvcounter=1, number=SN001, occupybillid=0, snstatus=B, substractinvcounter=0}")
            && audited.contains("{billentryid=11, billid=1, billstatus=C, nowinvaccid=7001}")
            && audited.contains("{billentryid=21, billid=2, billstatus=B, nowinvaccid=0}"), audited);
        // Audit of the issue: SN001 is out of stock, in no org (the track names none).
        assertTrue(parts[9].contains("{curinvorg=0, increaseinvcounter=1, number=SN001, occupybillid=0, snstatus=D, substractinvcounter=1}"), parts[9]);
        // Unaudit and unsubmit of the issue put SN001 back in stock; unsubmit of receipt 2 drops the master file it made.
        assertTrue(undone.contains("{curinvorg=100, increaseinvcounter=1, number=SN001, occupybillid=0, snstatus=B, substractinvcounter=0}")
            && !undone.contains("SN003, occupybillid") && undone.contains("{fsnnumber=SN003, fhandlestatus=A}"), undone);
    }

    @Test
    void anOperationMappedToNoServiceChecksAndChangesNothing() {
        String out = run("{'sbs_snbillconfig':[{'id':1001,'operateentry':[{'operate':'submit','snservices':',1,'},{'operate':'audit','snservices':''}]}]}",
            call("handleSNByBillOperate", "['im_purinbill','submit',[1]]"),
            call("validateSNByBillOperate", "['im_purinbill','audit',[1]]"),
            call("handleSNByBillOperate", "['im_purinbill','audit',[1]]"), MAINFILES);
        assertTrue(!out.contains("error:") && steps(out)[4].contains("number=SN001, occupybillid=1, snstatus=A"), out);
    }

    @Test
    void aMappingToAFieldNotOnTheTrackRelationIsLeftOutOnSubmitResubmitAndAudit() {
        String out = run("{'sbs_snbillconfig':[{'id':1001,'inputsnentity':[{'billsnrelationcol':'entryentity.remark','snmovetrackrelcol':'nosuchfield'}]}]}",
            call("handleSNByBillOperate", "['im_purinbill','submit',[2]]"),
            call("handleSNByBillOperate", "['im_purinbill','submit',[2]]"),
            call("handleSNByBillOperate", "['im_purinbill','audit',[2]]"), MAINFILES);
        assertTrue(!out.contains("error:") && out.contains("number=SN003, occupybillid=0, snstatus=B"), out);
    }

    @Test
    void handleRefusesNumbersHeldByAnotherBill() {
        String out = run(null,
            call("handleSNByBillOperate", "['im_purinbill','submit',[1]]"),
            call("handleSNByBillOperate", "['im_purinbill','audit',[1]]"),
            call("handleSNByBillOperate", "['im_saloutbill','submit',[5]]"),
            call("handleSNByBillOperate", "['im_saloutbill','submit',[6]]"), MAINFILES);
        assertTrue(out.contains("error: KDBizException: SO-002:第1行引用了已被其他单据引用的序列号：SN001。"), out);
        assertTrue(out.contains("number=SN001, occupybillid=5, snstatus=C"), out);
    }

    @Test
    void handleReleaseAndUnreleaseMoveTheOccupier() {
        String out = run(null,
            call("handleSNByBillOperate", "['im_purinbill','submit',[1]]"),
            call("handleSNByBillOperate", "['im_purinbill','audit',[1]]"),
            call("handleSNByBillOperate", "['im_saloutbill','submit',[5]]"),
            call("handleSNByBillOperate", "['im_saloutbill','release',[5]]"),
            "{'show':'bd_snmainfile','fields':'number,snstatus,occupybillid,releasebillid','order':'number'}",
            call("handleSNByBillOperate", "['im_saloutbill','unrelease',[5]]"),
            "{'show':'bd_snmainfile','fields':'number,snstatus,occupybillid,releasebillid','order':'number'}");
        String[] parts = steps(out);
        assertTrue(parts[5].contains("{number=SN001, occupybillid=0, releasebillid=5, snstatus=B}"), parts[5]);
        assertTrue(parts[7].contains("{number=SN001, occupybillid=5, releasebillid=0, snstatus=C}"), parts[7]);
    }

    @Test
    void handleDeleteRemovesTheSavedBillsTracks() {
        String out = run(null,
            call("handleSNByBillOperate", "['im_purinbill','submit',[1,2]]"),
            call("handleSNByBillOperate", "['im_purinbill','unsubmit',[2]]"),
            call("handleSNByBillOperate", "['im_purinbill','delete',[1,2]]"), TRACKS,
            "{'show':'bd_snmovetrack_rel','fields':'trackid'}");
        String tracks = steps(out)[4] + steps(out)[5];
        // Receipt 1 is still submitted, so only receipt 2's saved track goes, with its relations.
        assertTrue(tracks.contains("billentryid=11, billid=1, billstatus=B") && !tracks.contains("billid=2"), tracks);
    }

    @Test
    void servicePropertiesNameTheBillFieldsTheConfigurationsRead() {
        String out = run(null, call("getSNServiceProperties", "['im_purinbill']"), call("getSNServiceProperties", "['im_unknownbill']"));
        String first = steps(out)[1];
        JSONArray props = JSON.parseArray(first.substring(first.indexOf("= ") + 2));
        assertTrue(props.containsAll(JSON.parseArray("['isinitbill','org','baseqty','material','lotnumber']")) && props.size() == 5, out);
        assertTrue(out.endsWith("= []\n") || out.trim().endsWith("= []"), out);
    }

    @Test
    void updateSrcSnRelationRewritesTheGivenEntriesOnly() {
        String relations = "{'show':'sbs_billsnrelation','fields':'entryid,srcbilltype,srcbillid,srcentryid,srcentrykey','order':'entryid'}";
        String out = run(null, call("updateSrcSnRelation", "[{1:{11:['im_purorder',801,8011,'billentry']}}]"),
            call("updateSrcSnRelation", "[{}]"), relations);
        assertTrue(out.contains("{entryid=11, srcbillid=801, srcbilltype=im_purorder, srcentryid=8011, srcentrykey=billentry}"), out);
        assertTrue(out.contains("{entryid=12, srcbillid=0, srcbilltype=, srcentryid=0, srcentrykey=}"), out);
    }

    @Test
    void eventualConsistencyServiceHandlesAndUpdatesRelationsOnCommit() {
        String out = run(null,
            "{'invoke':'kd.scmc.sbs.mservice.SerialNumberECService','method':'doExecute',"
                + "'args':[{'$param':{'billtype':'im_purinbill','operate':'submit','billIds':[1,2]}},null]}",
            MAINFILES, RELATION_STATUS,
            call("handleSNOperateByKDTX", "['im_purinbill','unsubmit',[1]]"), RELATION_STATUS);
        String[] parts = steps(out);
        String handled = parts[2] + parts[3];
        assertTrue(handled.contains("number=SN101, occupybillid=1, snstatus=A") && handled.contains("{fsnnumber=SN003, fhandlestatus=B}")
            && handled.contains("{fsnnumber=SN001, fhandlestatus=A}\n{fsnnumber=SN001, fhandlestatus=A}"), handled);
        assertTrue(parts[5].contains("{fsnnumber=SN002, fhandlestatus=A}") && parts[5].contains("{fsnnumber=SN003, fhandlestatus=B}"), parts[5]);
    }

    @Test
    void oldStyleTracksAreAuditedUnauditedAndClearedOnSubmit() {
        // An old-style track per serial number (it names its master file) from before the bill was re-saved.
        String out = run("{'bd_snmainfile':[{'id':4201,'number':'SN009','material':201,'snstatus':'A','sbillinvfluctuation':'1',"
            + "'occupybillid':2,'occupybillentryid':21}],"
            + "'bd_snmovetrack':[{'id':4001,'snmainfile':4201,'billid':2,'billentryid':21,'billtype':'im_purinbill','billentrytype':'billentry','billstatus':'B'},"
            + "{'id':4002,'snmainfile':4201,'billid':1,'billentryid':11,'billtype':'im_purinbill','billentrytype':'billentry','billstatus':'A'}]}",
            call("handleSNByBillOperate", "['im_purinbill','audit',[2]]"),
            "{'show':'bd_snmainfile','fields':'number,snstatus,occupybillid,increaseinvcounter','order':'number'}",
            "{'show':'bd_snmovetrack','fields':'id,billstatus,increaseinvcounter','order':'id'}",
            call("handleSNByBillOperate", "['im_purinbill','unaudit',[2]]"),
            "{'show':'bd_snmainfile','fields':'number,snstatus,occupybillid,increaseinvcounter','order':'number'}",
            call("handleSNByBillOperate", "['im_purinbill','submit',[1]]"),
            "{'show':'bd_snmovetrack','fields':'id,billstatus,increaseinvcounter','order':'id'}");
        String[] parts = steps(out);
        String audited = parts[2] + parts[3];
        assertTrue(audited.contains("{increaseinvcounter=1, number=SN009, occupybillid=0, snstatus=B}")
            && audited.contains("{billstatus=C, id=4001, increaseinvcounter=1}"), audited);
        assertTrue(parts[5].contains("{increaseinvcounter=0, number=SN009, occupybillid=0, snstatus=A}"), parts[5]);
        // Submitting receipt 1 clears its saved old-style track; receipt 2's stays.
        assertTrue(parts[7].contains("id=4001") && !parts[7].contains("id=4002"), parts[7]);
    }

    @Test
    void pushedBillMayTakeItsSourcesNumbersButNoOthers() {
        // Issue 6 was pushed from issue 5: it may take over SN001 from it, SN002 is not on issue 5.
        String out = run("{'sbs_snbillconfig':[{'id':1002,'occupymove':true}],'t_botp_link':[{'fsbilltype':'im_saloutbill','fsentrykey':'billentry','fsbillid':5,'fsentryid':51,"
            + "'ftbilltype':'im_saloutbill','ftentrykey':'billentry','ftbillid':6,'ftentryid':61}],"
            + "'im_saloutbill':[{'id':6,'billentry':[{'id':61,'seq':1,'material':301,'baseqty':2}]}],"
            + "'sbs_billsnrelation':[{'id':9061,'entryentity':[{'snnumber':'SN001'},{'snnumber':'SN002'}]}]}",
            call("handleSNByBillOperate", "['im_purinbill','submit',[1]]"),
            call("handleSNByBillOperate", "['im_purinbill','audit',[1]]"),
            call("handleSNByBillOperate", "['im_saloutbill','submit',[5]]"),
            call("validateSNByBillOperate", "['im_saloutbill','submit',[6]]"),
            call("handleSNByBillOperate", "['im_saloutbill','submit',[6]]"), MAINFILES);
        assertTrue(steps(out)[4].contains("物料明细第1行序列号“SN002”不在来源单据中。") && !steps(out)[4].contains("已被其他单据引用"), steps(out)[4]);
        assertTrue(steps(out)[6].contains("number=SN001, occupybillid=6, snstatus=C")
            && steps(out)[6].contains("number=SN002, occupybillid=6, snstatus=C"), out);
    }
}
