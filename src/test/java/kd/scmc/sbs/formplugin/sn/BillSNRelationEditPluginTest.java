/*
 * Works the purchase-in serial-number relation form through scripted host runs. The runs
 * batch-generate numbers, paste lists that drop duplicates, and save with a count check against
 * the entry quantity. A bill pushed from a source bill takes only the source's numbers and their
 * attributes. Handled rows are locked and cannot be deleted, and clearing asks first. In view mode
 * the editing buttons are hidden and export writes an xlsx file.
 */
package kd.scmc.sbs.formplugin.sn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.HostRunner;

class BillSNRelationEditPluginTest {
    /** A purchase-in bill whose entry of quantity 3 opens the relation form. */
    static final String DATA = "{'bos_org':[{'id':1,'number':'O1'}],'bd_material':[{'id':21,'number':'MAT01'}],"
            + "'bd_materialinventoryinfo':[{'id':31,'number':'MAT01','masterid':21}],"
            + "'im_purinbill':[{'id':4100000001,'billno':'PI001','org':1,'billentry':[{'id':4110000001,'material':31,'baseqty':3}]}]";
    static final String PARAMS = "'params':{'billid':4100000001,'billtype':'im_purinbill','entrykey':'billentry',"
            + "'entryid':4110000001,'material':31,'qty':3,'invorg':1}";
    /**
     * OPEN ends with a comma so more steps can follow it directly.
     */
    static final String OPEN = "{'open':'im_purinbill','pk':4100000001},{'open':'sbs_billsnrelation'," + PARAMS + "},";
    /** A stored relation of that entry: one row handled, one not. */
    private static final String RELATION = ",'sbs_billsnrelation':[{'id':81,'billid':4100000001,'billtype':'im_purinbill',"
            + "'entrykey':'billentry','entryid':4110000001,'material':31,'qty':3,'entryentity':["
            + "{'id':811,'seq':1,'snnumber':'SN-1','invorg':1,'handlestatus':'B','remark':'first'},"
            + "{'id':812,'seq':2,'snnumber':'SN-2','invorg':1,'handlestatus':'A','remark':'second'}]}]";
    private static final String OPEN_STORED = "{'open':'im_purinbill','pk':4100000001},{'open':'sbs_billsnrelation','pk':81,"
            + PARAMS + "},";
    private static final String SHOW_ROWS = "{'show':'t_sbs_billsqnrelation_e','fields':'fsnnumber,fremark','order':'fseq'}";

    static String run(String data, String steps) {
        // data and steps are spliced into one script: the data object first, then the steps array.
        return HostRunner.run("{'data':" + data + "},'steps':[" + steps + "]}");
    }

    @Test
    void batchGeneratePasteAndSave() {
        // Three numbers are generated, a second generate is refused, the pasted 'X1' and 'X1 '
        // collapse to one X1, the save fails, and row 3 (X1) is deleted before a second save.
        String out = run(DATA, OPEN + "{'operate':'batchgenerate'},{'close':true,'returnData':{'qty':3,'invorg':1}},"
                + "{'operate':'batchgenerate'},{'operate':'batchinsert'},{'close':true,'returnData':{'content':'X1\\nX1 \\n'}},"
                + "{'operate':'save'},{'deleteRow':'entryentity','rows':[3]},{'operate':'save'}," + SHOW_ROWS);
        assertTrue(out.contains("shows form sbs_batchcreatesn (Modal)") && out.contains("qty=3"), out);
        // Generated numbers are built from the material number MAT01 followed by a running
        // sequence, from 00001 to 00003.
        assertTrue(out.contains("value snnumber[0] = MAT0100001") && out.contains("value snnumber[2] = MAT0100003"), out);
        assertTrue(out.contains("tip: 当前录入序列号数量已等于或超过分录基本数量，无法批量生成序列号。"), out);
        // 'X1 ' with a trailing space counts as a duplicate of X1.
        assertTrue(out.contains("tip: 系统自动删除如下重复的序列号：X1。"), out);
        // Three generated numbers plus X1 make 4, against a quantity of 3.
        assertTrue(out.contains("operation save: failed: 0: 序列号数量“4”应小于或等于物料数量“3”。"), out);
        assertTrue(out.contains("{fsnnumber=MAT0100001, fremark=}\n{fsnnumber=MAT0100002, fremark=}\n{fsnnumber=MAT0100003, fremark=}\n"), out);
    }

    @Test
    void generatingAgainFillsBlankRowsFirstAndNumbersGoOnAfterTheStoredOnes() {
        // The stored relation has two rows; a blank row 2 is added before generating one number,
        // and a second blank row is added before saving.
        String out = run(DATA + RELATION, OPEN_STORED + "{'addRow':'entryentity'},"
                + "{'operate':'batchgenerate'},{'close':true,'returnData':{'qty':1,'invorg':1}},"
                + "{'addRow':'entryentity'},{'operate':'save'}," + SHOW_ROWS);
        assertTrue(out.contains("shows form sbs_batchcreatesn (Modal)") && out.contains("qty=1"), out);
        // The generated number fills the blank row 2 instead of being appended as a new row.
        assertTrue(out.contains("value snnumber[2] = MAT0100001"), out);
        assertTrue(out.contains("operation save: success"), out);
        // The trailing blank row is not stored, so only three rows remain.
        assertTrue(out.contains("{fsnnumber=SN-1, fremark=first}\n{fsnnumber=SN-2, fremark=second}\n{fsnnumber=MAT0100001, fremark=}\n"), out);
    }

    @Test
    void aPushedBillTakesOnlyTheSourceBillsNumbersWithTheirAttributes() {
        // A receive-bill relation holds S1 with a remark and an imei, and the link row ties its
        // entry to the purchase-in entry.
        String source = ",'sbs_billsnrelation':[{'id':91,'billid':4000000001,'billtype':'im_purreceivebill','entrykey':'billentry',"
                + "'entryid':4010000001,'qty':2,'entryentity':[{'id':911,'snnumber':'S1','invorg':1,'remark':'from source','imei':'I1'}]}],"
                + "'t_botp_link':[{'fsbilltype':'im_purreceivebill','fsentrykey':'billentry','fsbillid':4000000001,"
                + "'fsentryid':4010000001,'ftbilltype':'im_purinbill','ftentrykey':'billentry','ftbillid':4100000001,'ftentryid':4110000001}]";
        String out = run(DATA + source, OPEN + "{'operate':'batchinsert'},{'close':true,'returnData':{'content':'S1\\nS9'}},"
                + "{'operate':'save'},{'show':'t_sbs_billsqnrelation_e','fields':'fsnnumber,fremark,fimei','order':'fid,fseq'}");
        // S9 is not in the source relation and is dropped.
        assertTrue(out.contains("tip: 如下序列号在来源单据中不存在，系统自动删除：S9。"), out);
        // Ordered by fid, the source row and the new row both show S1 with the copied remark and
        // imei.
        assertTrue(out.contains("{fsnnumber=S1, fremark=from source, fimei=I1}\n{fsnnumber=S1, fremark=from source, fimei=I1}\n"), out);
    }

    @Test
    void clearAsksFirstAndHandledRowsCannotBeDeleted() {
        // Deleting rows 0 and 1 includes handled row 0; row 1 alone is unhandled; clear is
        // answered Cancel and then OK.
        String out = run(DATA + RELATION, OPEN_STORED + "{'deleteRow':'entryentity','rows':[0,1]},{'deleteRow':'entryentity','rows':[1]},"
                + "{'operate':'clear'},{'confirm':'Cancel'},{'operate':'clear'},{'confirm':'OK'}");
        // Row 0, with handlestatus 'B', has its number and remark locked.
        assertTrue(out.contains("visible false: advconbaritemap1") && out.contains("enable false row 0: snnumber, remark"), out);
        assertTrue(out.contains("tip: 不能删除状态为已处理的分录。\ndelete of rows entryentity[0, 1] cancelled"), out);
        assertTrue(out.contains("deletes rows entryentity[1]"), out);
        assertTrue(out.contains("confirm [OKCancel]: 是否清空已填？"), out);
        // The split count minus one gives the number of clears, so only the OK answer clears.
        assertEquals(1, out.split("clears entry entryentity", -1).length - 1, out);
    }

    @Test
    void exportWritesTheNumbersAndRemarks() throws Exception {
        // The stored relation is opened in VIEW status before exporting.
        String out = run(DATA + RELATION, "{'open':'im_purinbill','pk':4100000001},{'open':'sbs_billsnrelation','pk':81,"
                + "'status':'VIEW'," + PARAMS + "},{'operate':'export'}");
        assertTrue(out.contains("visible false: save, batchgenerate, selectsn, add, reduce, advconbaritemap1, batchinsert"), out);
        assertTrue(out.contains("success: 导出成功。"), out);
        Matcher download = Pattern.compile("download (\\S+)").matcher(out);
        assertTrue(download.find(), out);
        // The download URL from the transcript is opened and read as an xlsx workbook.
        try (InputStream in = URI.create(download.group(1)).toURL().openStream(); XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            // Row 0 holds the headers, and the stored rows follow in seq order.
            assertEquals("序列号", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("SN-1", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("first", sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals("SN-2", sheet.getRow(2).getCell(0).getStringCellValue());
            // The last row index 2 means the header plus the two stored rows.
            assertEquals(2, sheet.getLastRowNum());
        }
    }
}
