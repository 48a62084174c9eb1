package kd.scmc.sbs.common.consts;

import java.util.HashMap;
import java.util.Map;

/**
 * <h1>序列号状态辅助资料</h1>
 * The preset entries of the serial number status assistant data (bos_assistantdata_detail), one
 * per status letter of the main file (t_bd_snmainfile.fsnstatus): their ids, and the letter an
 * entry's number stands for.
 */
public class SNMainFileStatusAssistantConsts {

    /** 待入库 (A) */
    public static final Long SN_STATUS_PENDING_IN_INV_ID = 1101L;

    /** 在库 (B) */
    public static final Long SN_STATUS_IN_INV_ID = 1102L;

    /** 待出库 (C) */
    public static final Long SN_STATUS_PENDING_OUT_INV_ID = 1103L;

    /** 出库 (D) */
    public static final Long SN_STATUS_OUT_INV_ID = 1104L;

    /** 调拨在途 (E) */
    public static final Long SN_STATUS_TRANS_OUT_INV_ID = 1105L;

    /** Number of a status entry -> the main file status letter. */
    private static final Map<String, String> NUMBER_TO_STATUS = new HashMap<>(5);

    static {
        NUMBER_TO_STATUS.put("PENDING_IN_INV", "A");
        NUMBER_TO_STATUS.put("IN_INV", "B");
        NUMBER_TO_STATUS.put("PENDING_OUT_INV", "C");
        NUMBER_TO_STATUS.put("OUT_INV", "D");
        NUMBER_TO_STATUS.put("TRANS_OUT_INV", "E");
    }

    /**
     * The main file status letter (A to E) of a status entry's number. A number that is already a
     * letter, or that is no status entry's, is returned unchanged.
     */
    public static String transferSnStatus(String number) {
        String status = NUMBER_TO_STATUS.get(number);
        return status == null ? number : status;
    }
}
