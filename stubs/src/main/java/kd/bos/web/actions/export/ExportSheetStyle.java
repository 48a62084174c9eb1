package kd.bos.web.actions.export;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/** Stand-in for the platform's export cell styles: a bold style for the header row and a plain text style for data. */
public class ExportSheetStyle {
    private final CellStyle headerStyle;
    private final CellStyle textStyle;

    public ExportSheetStyle(SXSSFWorkbook workbook) {
        headerStyle = workbook.createCellStyle();
        Font bold = workbook.createFont();
        bold.setBold(true);
        headerStyle.setFont(bold);
        textStyle = workbook.createCellStyle();
        textStyle.setDataFormat(workbook.createDataFormat().getFormat("@"));
    }

    CellStyle getHeaderStyle() {
        return headerStyle;
    }

    CellStyle getTextStyle() {
        return textStyle;
    }
}
