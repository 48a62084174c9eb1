package kd.bos.web.actions.export;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/** Stand-in for the platform type of this name: only the members this module calls. */
public class ExportSheetStyle {
    public ExportSheetStyle(SXSSFWorkbook p0) {
    }
}
