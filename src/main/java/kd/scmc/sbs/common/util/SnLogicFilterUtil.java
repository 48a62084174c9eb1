/*
 * Answers, by exact and case-sensitive match against two fixed lists of entity names, whether an
 * entity skips the occupancy and sameness checks or skips validating serial numbers taken from its
 * source bill.
 */
package kd.scmc.sbs.common.util;

import java.util.Arrays;
import java.util.List;

public class SnLogicFilterUtil {
    /**
     * 不校验占用及相同性的实体
     */
    private static final List<String> noCheckOccupyAndSameEntityNames = Arrays.asList("sfc_processreportbill",
            "om_processreport", "qcpp_manuinspec", "qcpp_manubaddeal", "qcpp_manuinspecapply", "qcpp_urgentpass");

    /**
     * 不需要对源单的序列号进行验证
     */
    private static final List<String> noCheckSNFromSourceBillEntityNames = Arrays.asList("pom_mftstock",
            "prop_mftstock", "om_componentlist", "om_mftstock", "om_mftstockplan", "im_mdc_mftfeedorder",
            "im_mdc_omfeedbill", "im_mdc_mftomreqapplybill");

    public static boolean isNoCheckOccupyAndSame(String entityName) {
        // A null name returns false, since neither list holds null.
        return noCheckOccupyAndSameEntityNames.contains(entityName);
    }

    public static boolean isNoCheckSNFromSourceBill(String entityName) {
        return noCheckSNFromSourceBillEntityNames.contains(entityName);
    }
}
