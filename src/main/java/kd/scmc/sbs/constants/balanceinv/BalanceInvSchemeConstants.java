/*
 * Holds the string keys for the demand and supply balance scheme: its entity number, field and
 * entry-panel keys, fixed option values, and a set of modify actions, each paired with the number
 * of the form that edits it. The class has no logic; each value is a literal key and must stay
 * equal to the key it names.
 */
package kd.scmc.sbs.constants.balanceinv;

public class BalanceInvSchemeConstants {

    /**
     * Number of the scheme entity that the field keys in this class describe.
     */
    public static final String DT = "balanceinv_scheme";

    /**需求供应平衡组织范围字段*/
    public static final String BALANCEINVORG = "balanceinvorg";

    /**需求供应平衡管控范围字段*/
    public static final String INVLEVEL = "invlevel";

    /**需求组织字段*/
    public static final String DEMANDORG = "demandorg";

    public static final String SUPPLYRELATION = "supplyrelation";

    /**管理范围字段*/
    public static final String DEMANDORGUNIT = "demandorgunit";

    /**范围策略字段*/
    public static final String INVSTRATEGY = "invstrategy";

    /**需求字段*/
    public static final String DEMANDMODEL = "demandmodel";

    /**供应字段*/
    public static final String SUPPLYMODEL = "supplymodel";

    /** 方案类型字段 */
    public static final String TYPE = "modeltype";

    /**需求**/
    public static final String TYPE_DEMAND = "2";

    /**供应**/
    public static final String TYPE_SUPPLY = "1";

    /**启用字段*/
    public static final String ENABLE = "enable";

    /** 需求单据源 */
    public static final String DEMANDSRC = "demandsrc";

    /** 供应单据源 */
    public static final String SUPPLYSRC = "supplysrc";

    /** 映射维度 */
    public static final String MAPPINGDIMEN = "mappingdimen";

    /** 需求指标单据下推*/
    public static final String DEMOUTPUTBOTP = "demoutputbotp";

    /**自动审核目标 */
    public static final String AUTOAUDITTARGET = "autoaudittarget";

    /**自动投放 */
    public static final String AUTOPUT = "autoput";

    /**目标投放单据 */
    public static final String TARGETPUTBILL = "targetputbill";

    /**自动投放适用转换规则*/
    public static final String AUTOPUTBOTP = "autoputbotp";

    /**自动投放单参数面板*/
    public static final String AUTOPUTPARAMENTRY = "autoputparamentry";

    /**需求单据源分录*/
    public static final String DEMANDSRCENTRY = "demandsrcentry";

    /**
     * Supply-side counterpart of DEMANDSRCENTRY, the entry panel for supply source bills.
     */
    public static final String SUPPLYSRCENTRY = "supplysrcentry";


    public static final String DEMOUTPUTTYPE = "demoutputtype";


    public static final String ENTRYDEMANDLOGO = "entrydemandlogo";


    public static final String ID = "id";

    /**需求优先级面板*/
    public static final String DEMPRIORITYENTRY = "dempriorityentry";

    /**需求单据名称*/
    public static final String ENTRYDEMANDNAME = "entrydemandname";

    /**需求实体面板*/
    public static final String DEMANDENTITY = "demandentity";

    /**过滤条件自定义参数字段*/
    public static final String FILTERCONDITION = "filtercondition";

    /**
     * Has the same value as FFILTERVALUE, so both constants name one field key, and changing one
     * without the other splits them.
     */
    public static final String FILTERVALUE = "filtervalue";

    /**回写过滤条件*/
    public static final String CONDITIONSETCALLBACK = "conditionsetcallback";

    /**需求组织面板*/
    public static final String ORGENTRYENTITY = "orgentryentity";

    /**目标单据*/
    public static final String TARGETBILLOP = "targetbillop";

    /**供应过滤条件自定义参数字段*/
    public static final String FFILTERVALUE = "filtervalue";

    /**
     * Opaque identifier literal, to be compared only exactly as written.
     */
    public static final String IM_APP = "=9Q86DR2P+Q";

    public static final String BALANCEINV_DEMANDBILL = "balanceinv_demandbill";

    public static final String BALANCEINV_SUPPLYBILL = "balanceinv_supplybill";

    public static final String BALANCEINV_CONDITIONSETUP = "balanceinv_conditionsetup";

    /**
     * Generic keys shared across forms: the number field, the filter, a row and the bill head
     * node.
     */
    public static final String NUMBER = "number";

    public static final String FILTER = "filter";

    public static final String ROW = "row";

    public static final String BILL_HEAD = "billhead";

    /**
     * Paired with TARGETENTITY_NUMBER for the source and target sides of the same setting.
     */
    public static final String SOURCEENTITY_NUMBER = "sourceentitynumber";

    public static final String TARGETENTITY_NUMBER = "targetentitynumber";

    /**
     * ENABLED and ENABLED_ON "1" form a key and value pair for the enabled flag; the key differs
     * from ENABLE ("enable") above, so the two are not interchangeable.
     */
    public static final String ENABLED = "enabled";

    public static final String ENABLED_ON = "1";
    /**需求实体面板是否启用控制面板*/
    public static final String ISENABLE = "isenable";
    /**需求字段*/
    public static final String DEMAND_FIELD = "demandfield";
    /**需求字段key*/
    public static final String DEMAND_FIELD_KEY = "demandfieldkey";
    /**供应字段*/
    public static final String SUPPLY_FIELD = "supplyfield";
    /**供应字段key*/
    public static final String SUPPLY_FIELD_KEY = "supplyfieldkey";
    /**比较符*/
    public static final String COMPARISON = "comparison";
    /**平衡标记明细*/
    public static final String MATCH_ENTRY = "matchentry";
    /**匹配参数是否平衡库存*/
    public static final String DEMAND_BALANCE_INV = "deminbalanceinv";
    /**匹配参数是否平衡库存*/
    public static final String SUPPLY_BALANCE_INV = "supplyinbalanceinv";
    /**单据ID*/
    public static final String BILL_ID = "billid";
    /**策略配比*/
    public static final String SPLIT_RULE = "splitrule";
    /**是否默认*/
    public static final String IS_DEFAULT = "isdefault";
    /**默认设置*/
    public static final String DEFAULT_SET = "defaultset";

    /**
     * These six action names match, by name, the six *_FORM_DT form numbers further down: demand,
     * supply, supply adjust, match, demand priority and push.
     */
    public static final String DEMAND_MODIFY = "demand";

    public static final String SUPPLY_MODIFY = "supply";

    public static final String SUPPLY_ADJUST_MODIFY = "supplyadjust";

    public static final String MATCH_MODIFY = "match";

    public static final String DEMAND_PRIORITY_MODIFY = "demandpriority";

    public static final String DO_PUSH_MODIFY = "dopush";

    /**
     * Callback key for closing a batch modify form; BATCH_MODIFY_SUCCESS is the value that marks
     * success.
     */
    public static final String BATCH_MODIFY_CLOSE_BACK = "batchmodifycb";

    public static final String BATCH_MODIFY_SUCCESS = "success";

    public static final String DEMAND_MODIFY_FORM_DT = "balanceinv_demand_modify";

    public static final String SUPPLY_MODIFY_FORM_DT = "balanceinv_supply_modify";

    public static final String SUPPLY_ADJUST_FORM_DT = "balanceinv_adjust_modify";

    public static final String MATCH_MODIFY_FORM_DT = "balanceinv_match_modify";

    /**
     * Unlike the other form numbers this one starts with balance_ instead of balanceinv_, so it
     * cannot be built from a common prefix.
     */
    public static final String DEMAND_PRIORITY_MODIFY_FORM_DT = "balance_priority_modify";

    public static final String DO_PUSH_MODIFY_FORM_DT = "balanceinv_push_modify";
    /**排序类型*/
    public static final String SORT_TYPE = "sorttype";
    /**供应调整设置面板*/
    public static final String SUP_ADJUST_ENTRY = "supadjustentry";
    /**实体类型*/
    public static final String ENTITY_TYPE = "entitytype";
    /**供应是否允许提前调整*/
    public static final String ALLOW_LEAD_TIME = "allowleadtime";
    /**供应调整策略*/
    public static final String ADJUST_STRATEGY = "adjuststrategy";

}
