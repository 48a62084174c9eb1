/*
 * Holds the string keys of the supply relation entity: its number, the entry panel that lists
 * supply organizations in order, and the fields for demand and supply inventory organizations,
 * order, safety-stock replenishment and number.
 */
package kd.scmc.sbs.constants.balanceinv;

public class SupplyRelationConstants {

    public static final String DT = "balanceinv_supplyrelation";
    /**供应库存组织*/
    public static final String SUPPLY_ORG_UNIT = "supplyorgunit";
    /**供应顺序*/
    public static final String SUPPLY_ORDER = "supplyorder";
    /**供应组织关系列表面板*/
    public static final String ENTRY_ENTITY = "entryentity";
    /**供应顺序*/
    public static final String SEQ = "seq";
    /**需求库存组织*/
    public static final String DEMAND_ORG_UNIT = "demandorgunit";
    /**主键*/
    public static final String ID = "id";

    public static final String SCMC_SBS_FORM = "scmc-sbs-form";
    /**是否安全库存补货*/
    public static final String IS_SAFE_INV_PROVIDE = "issafeinvprovide";
    /**编码*/
    public static final String NUMBER = "number";

}
