/*
 * Chooses the field-key mapper that tells callers which keys hold a bill's fields, such as date,
 * material, quantity and warehouse. The one-argument method maps each bill type string to a mapper
 * class. The two-argument method first sends the afterentity entry of assembly, disassembly and
 * adjustment bills to the sub entry mapper, then delegates to it.
 */
package kd.scmc.sbs.business.sn.billFiledMapper;

import kd.scmc.sbs.business.sn.billFiledMapper.impl.ImAdjustBillFieldMapper;
import kd.scmc.sbs.business.sn.billFiledMapper.impl.ImAdjustSubBillEntryFieldMapper;
import kd.scmc.sbs.business.sn.billFiledMapper.impl.ImInitBillFieldMapper;
import kd.scmc.sbs.business.sn.billFiledMapper.impl.ImInvTplBillFieldMapper;
import kd.scmc.sbs.business.sn.billFiledMapper.impl.ImLocationTransferBillFieldMapper;
import kd.scmc.sbs.business.sn.billFiledMapper.impl.ImTransInBillFieldMapper;
import kd.scmc.sbs.business.sn.billFiledMapper.impl.MdcInvBillFieldMapper;
import kd.scmc.sbs.business.sn.billFiledMapper.impl.POMInvBillFieldMapper;
import kd.scmc.sbs.business.sn.billFiledMapper.impl.QcppManuBadDealMapper;
import kd.scmc.sbs.business.sn.billFiledMapper.impl.QcppManuInspecApplyMapper;
import kd.scmc.sbs.business.sn.billFiledMapper.impl.QcppManuInspecMapper;
import kd.scmc.sbs.business.sn.billFiledMapper.impl.QcppUrgentPassMapper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 单据字段mapper工厂
 * kd.scmc.sbs.business.sn.billFiledMapper
 */
public class BillFieldMapperFactory {

    /**
     * 根据单据获取对应单据的字段映射mapper
     * @param billType 单据类型
     */
    @SdkDeprecated
    public static BillFieldMapper getBillFieldMapper(String billType){
        // A null billType makes the String switch throw NullPointerException. Matching is exact
        // and case-sensitive, and each call builds a new mapper.
        switch (billType){
            case "im_transapply":
            case "im_transinbill":
                return new ImTransInBillFieldMapper();
            case "im_initbill":
                return new ImInitBillFieldMapper();
            case "im_locationtransfer":
                return new ImLocationTransferBillFieldMapper();
            case "im_assembbill":
            case "im_disassemblebill":
            // These three bill types share one mapper, which reports a sub entry and returns null
            // link keys.
            case "im_adjustbill":
                return new ImAdjustBillFieldMapper();
            case "pom_mftorderreport":
            case "sfc_processreportbill":
            case "om_processreport":
                return new MdcInvBillFieldMapper();
            case "pom_mftorder":
            case "om_mftorder":
                return new POMInvBillFieldMapper();
            case "qcpp_manubaddeal":
                return new QcppManuBadDealMapper();
            case "qcpp_manuinspecapply":
                return new QcppManuInspecApplyMapper();
            case "qcpp_manuinspec":
                return new QcppManuInspecMapper();
            case "qcpp_urgentpass":
                return new QcppUrgentPassMapper();
            // Any unlisted type gets the generic inventory template mapper rather than an error.
            default:
                return new ImInvTplBillFieldMapper();

        }

    }

    // 组装、拆卸、调整单的 afterentity 分录使用子分录映射
    public static BillFieldMapper getBillFieldMapper(String billType, String entryName) {
        // Example: (im_adjustbill, afterentity) returns keys such as material1, while
        // (im_adjustbill, billentry) falls through to the adjustment mapper. Calling equals on the
        // literals means a null argument never matches here.
        if (("im_assembbill".equals(billType) || "im_adjustbill".equals(billType) || "im_disassemblebill".equals(billType))
                && "afterentity".equals(entryName)) {
            return new ImAdjustSubBillEntryFieldMapper();
        }
        return getBillFieldMapper(billType);
    }

}
