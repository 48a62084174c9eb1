package kd.bos.web.actions.export;

import com.alibaba.fastjson.JSONObject;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/** Stand-in for the platform type of this name: only the members this module calls. */
public class ExportWriter {
    public static int writeData(SXSSFWorkbook p0, SXSSFSheet p1, ExportSheetStyle p2, JSONObject p3, int p4, ExportWriterFormat p5, boolean p6, String p7, boolean p8) {
        return 0;
    }
    public static void writeHeader(SXSSFWorkbook p0, SXSSFSheet p1, ExportSheetStyle p2, ExportWriterFormat p3) {
    }
}
