package kd.scmc.sbs.lang;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/**
 * 序列号多语言文本
 * <p>
 * Messages shared by the serial number forms and validators, loaded from project scmc-sbs-form.
 */
public class SNLang {

    private static final String PROJECT = "scmc-sbs-form";

    /**
     * 第{0}行序列号“{1}”重复。
     */
    public static String theSNLineIsRepeat(int seq, String snnumber) {
        return ResManager.loadKDString("第{0}行序列号“{1}”重复。", "SNLang_0", PROJECT, new Object[]{seq, snnumber});
    }

    /**
     * 导出成功。
     */
    public static String exportSuccess() {
        return ResManager.loadKDString("导出成功。", "SNLang_1", PROJECT, new Object[0]);
    }

    /**
     * The name of the exported workbook, e.g. "序列号_20240101120000.xlsx".
     */
    public static String exportFileName(Date date) {
        String time = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
        return String.format(ResManager.loadKDString("序列号_%s.xlsx", "SNLang_2", PROJECT, new Object[0]), time);
    }

    /**
     * 请选择序列号主档。
     */
    public static String plsSelectSnMainFile() {
        return ResManager.loadKDString("请选择序列号主档。", "SNLang_3", PROJECT, new Object[0]);
    }

    /**
     * 第{0}行
     */
    public static String theLines(int rowNum) {
        return ResManager.loadKDString("第{0}行", "SNLang_4", PROJECT, new Object[]{rowNum});
    }
}
