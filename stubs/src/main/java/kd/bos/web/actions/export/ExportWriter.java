package kd.bos.web.actions.export;

import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Stand-in for the platform's Excel export writer: one header row of the format's column names,
 * then one sheet row per object, each cell the text of the object's value for that column.
 */
public class ExportWriter {
    /**
     * Writes one object at the row index; the count of sheet rows it took (always 1 here: the
     * stand-in writes no entry rows). The two flags and the file name do not change what it writes.
     */
    public static int writeData(SXSSFWorkbook workbook, SXSSFSheet sheet, ExportSheetStyle styles, JSONObject data,
            int rowIndex, ExportWriterFormat format, boolean flag, String fileName, boolean otherFlag) {
        Row row = sheet.createRow(rowIndex);
        for (int i = 0; i < format.getFieldKeys().size(); i++) {
            Object value = data.get(format.getFieldKeys().get(i));
            Cell cell = row.createCell(i);
            cell.setCellStyle(styles.getTextStyle());
            cell.setCellValue(value == null ? "" : value.toString());
        }
        return 1;
    }

    /** Writes the header row (row 0): the display name of each column. */
    public static void writeHeader(SXSSFWorkbook workbook, SXSSFSheet sheet, ExportSheetStyle styles, ExportWriterFormat format) {
        Row row = sheet.createRow(0);
        for (int i = 0; i < format.getFieldNames().size(); i++) {
            Cell cell = row.createCell(i);
            cell.setCellStyle(styles.getHeaderStyle());
            cell.setCellValue(format.getFieldNames().get(i));
        }
    }
}
