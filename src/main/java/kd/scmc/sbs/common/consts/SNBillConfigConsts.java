package kd.scmc.sbs.common.consts;

import java.util.Arrays;
import java.util.List;

/**
 * <h1>序列号单据配置查询Const</h1>
 */
public class SNBillConfigConsts{

    /**
     * 实体：单据序列号配置
     */
    public static final String KEY_SNBILLCONFIG="sbs_snbillconfig";// 单据序列号配置
    
    /** 编号 */
    public static final String NUMBER="number";// 编号
    
    /** 名称 */
    public static final String NAME="name";
    /** 来源单据 */
    public static final String SRCBILLOBJ="srcbillobj";// 来源单据
    /** 来源单据分录 */
    public static final String SRCBILLENTRY="srcbillentry";// 来源单据分录
    /** 来源单据分录名称 */
    public static final String SRCBILLENTRYNAME="srcbillentryname";// 来源单据分录名称
    /** 是否启用 */
    public static final String ENABLE="enable";// 是否启用
    /** 默认子类型 */
    public static final String MASTERFILETYPE="masterfiletype";// 默认子类型
    /** 页面预设 */
    public static final String ISPRESET="ispreset";// 页面预设
    /** 序列号过滤设置 */
    public static final String BILLFILTERGRID="billfiltergrid";// 序列号过滤设置
    /** 单据单据过滤 */
    public static final String BILLFILTER="billfilter";// 单据单据过滤
    /** 数量增减 */
    public static final String INVFLU="invflu";// 数量增减
    /** 是否调拨业务 */
    public static final String ISTRAN="istran";// 是否调拨业务
    /** 允许选择序列号需求单 */
    public static final String SNREQBILL="snreqbill";// 选择序列号需求单
    /**序列号表占用移动字段*/
    public static final String OCCUPYMOVE="occupymove";
    /** 物料字段 */
    public static final String MATERIALCOL="materialcol";// 物料字段
    /** 物料辅助属性字段 */
    public static final String MATERIAL_MASTER_COL="materialmastercol";
    /** 库存组织字段 */
    public static final String INV_ORG_COL="invorgcol";// 库存组织字段
    /** 参与序列号管理数量字段 */
    public static final String SNBASEQTYCOL="snbaseqtycol";// 参与序列号管理数量字段
    /** 序列号处理状态 */
    public static final String SNSTATUS="snstatus";// 序列号处理状态
    /** 单据差异序列号生成点设置 */
    public static final String GENSN="gensn";// 单据差异序列号生成点设置
    /** 余额类型 */
    public static final String BALANCETYPE="balancetype";// 余额类型
    /**实时库存余额表*/
    public static final String BALANCE_TABLE="tablename";
    /**实时库存余额表快照*/
    public static final String BALANCE_SNAPSHOT="snapshottable";
    /**余额表数据库路由*/
    public static final String BALANCE_DBROUTE="balancedbroute";
    /** 参与数量允许为空 */
    public static final String ALLOWEMPTY="allowempty";// 参与数量允许为空
    /**序列号允许拆分*/
    public static final String ALLOWSPLIT = "allowsplit";
    /** 选择序列号模版 */
    public static final String ENTER_LAYOUT="enterlayout";// 选择序列号模版
    /** 初始化操作分录 */
    public static final String OPERATEENTRY="operateentry";// 初始化操作分录
    /** 操作 */
    public static final String OPERATE="operate";// 操作
    /**序列号相关服务*/
    public static final String SNSERVICES="snservices";
    
    /**初始化操作分录 where字段*/
    public static final String OPERATE_WHERE = OPERATEENTRY+"."+OPERATE;
    
    /** 序列号主档字段设置分录 */
    public static final String SNMAINFENTRY="snmainfentry";// 序列号主档字段设置分录
    /** 序列号主档字段设置分录-字段编号 */
    public static final String SNMAINFCOLNO="snmainfcolno";// 序列号主档字段设置分录-字段编号
    /** 序列号主档字段设置分录-字段 */
    public static final String SNMAINFCOL="snmainfcol";// 序列号主档字段设置分录-字段
    /** 更新条件 */
    public static final String UPDATECONDITION="updatecondition";// 更新条件
    /**无条件值 */
    public static final String NOCONDITION="1";// 更新条件
    /** 序列号主档的来源单据字段 */
    public static final String SNMAINFSRCBILLCOLNO="snmainfsrcbillcolno";// 序列号主档的来源单据字段
    /** 序列号主档的来源单据字段-字段 */
    public static final String SNMAINFSRCBILLCOL="snmainfsrcbillcol";// 序列号主档的来源单据字段
    /** 序列号轨迹（移动信息）字段设置分录 */
    public static final String SNTRACKENTRY="sntrackentry";// 序列号轨迹（移动信息）字段设置分录
    /** 序列号轨迹（移动信息）字段设置分录-字段编号 */
    public static final String SNTRACKCOLNO="sntrackcolno";// 序列号轨迹（移动信息）字段设置分录-字段编号
    /** 序列号轨迹（移动信息）字段设置分录-字段 */
    public static final String SNTRACKCOL="sntrackcol";// 序列号轨迹（移动信息）字段设置分录-字段
    /** 序列号轨迹的来源单据字段 */
    public static final String SNTRACKSRCBILLCOLNO="sntracksrcbillcolno";// 序列号轨迹的来源单据字段
    /** 序列号轨迹的来源单据字段 */
    public static final String SNTRACKSRCBILLCOL="sntracksrcbillcol";// 序列号轨迹的来源单据字段
    /** 序列号特征字段设置分录 */
    public static final String SNTRKVALENTRY="sntrkvalentry";// 序列号特征字段设置分录
    /** 序列号特征字段设置分录-字段编号 */
    public static final String SNTRKVALCOLNO="sntrkvalcolno";// 序列号特征字段设置分录-字段编号
    /** 序列号特征字段设置分录-字段 */
    public static final String SNTRKVALCOL="sntrkvalcol";// 序列号特征字段设置分录-字段
    /** 序列号特征的来源单据字段 */
    public static final String SNTRKVALSRCBILLCOLNO="sntrkvalsrcbillcolno";// 序列号特征的来源单据字段
    /** 序列号特征的来源单据字段 */
    public static final String SNTRKVALSRCBILLCOL="sntrkvalsrcbillcol";// 序列号特征的来源单据字段
    /** 录入序列号单据体标识 */
    public static final String INPUTSNENTITY="inputsnentity";// 录入序列号单据体标识
    /** 单据分录与序列号建立关联关系字段名称 */
    public static final String BILLSNRELATIONCOLNAME="billsnrelationcolname";// 单据分录与序列号建立关联关系字段名称
    /** 单据分录与序列号建立关联关系字段 */
    public static final String BILLSNRELATIONCOL="billsnrelationcol";// 单据分录与序列号建立关联关系字段
    /** 序列号移动信息与序列号主档的关联关系字段名称 */
    public static final String SNMOVETRACKRELCOLNAME="snmovetrackrelcolname";// 序列号移动信息与序列号主档的关联关系字段名称
    /** 序列号轨迹与序列号主档的关联关系字段 */
    public static final String SNMOVETRACKRELCOL="snmovetrackrelcol";// 序列号轨迹与序列号主档的关联关系字段
    /** 更新序列号主档的关联关系字段名称 */
    public static final String UPDATEMAINFILE="updatemainfile";// 更新序列号主档的关联关系字段名称
    /** 序列号主档与业务单据的关联关系字段关联关系字段 */
    public static final String SNMAINFILECOLNAME="snmainfilecolname";// 序列号主档与业务单据的关联关系字段关联关系字段
    /** 序列号主档与业务单据的关联关系字段 */
    public static final String SNMAINFILECOL="snmainfilecol";// 序列号主档与业务单据的关联关系字段
    /** 数量修改方式 */
    public static final String UPDATEWAY="updateway";// 数量修改方式
    /** 新增序列号操作 */
    public static final String OPERATEADDENTRY="operateaddentry";// 新增序列号操作
    /** 删除序列号操作 */
    public static final String OPERATEDELENTRY="operatedelentry";// 删除序列号操作
    /** 新增序列号主档 */
    public static final String SNMAINFADDENTRY="snmainfaddentry";// 新增序列号主档
    /** 删除序列号主档 */
    public static final String SNMAINFDELENTRY="snmainfdelentry";// 删除序列号主档
    /** 新增序列号轨迹 */
    public static final String SNTRACKADDENTRY="sntrackaddentry";// 新增序列号轨迹
    /** 删除序列号轨迹 */
    public static final String SNTRACKDELENTRY="sntrackdelentry";// 删除序列号轨迹
    /** 新增序列号特征 */
    public static final String SNTRKVALADDENTRY="sntrkvaladdentry";// 新增序列号特征
    /** 删除序列号特征 */
    public static final String SNTRKVALDELENTRY="sntrkvaldelentry";// 删除序列号特征
    /** 新增录入序列号 */
    public static final String INPUTSNADDENTRY="inputsnaddentry";// 新增录入序列号
    /** 删除录入序列号 */
    public static final String INPUTSNDELETEENTRY="inputsndeleteentry";// 删除录入序列号
    
    
    //数量增减的选项
    public static final String INVFLU_ADD="1";//增加
    /**
     * Quantity change codes are strings "1" to "3"; compare them with equals, not ==.
     */
    public static final String INVFLU_SUB="2";//减少
    public static final String INVFLU_TRAN="3";//调拨
    public static final String BIZDIRECTION_POSI="0";//收入
    /**
     * BIZDIRECTION_NEGA shares the code "1" with INVFLU_ADD, so a code means nothing without
     * knowing which field it came from.
     */
    public static final String BIZDIRECTION_NEGA="1";//发出
    
    /**
     * Service codes "1" to "6" mark which bill action runs the serial number services; they are
     * stored as strings.
     */
    public static final String SNSERVICE_SUBMIT="1";                //提交
    public static final String SNSERVICE_UNSUBMIT="2";                //撤销
    public static final String SNSERVICE_AUDIT="3";         //审核
    public static final String SNSERVICE_UNAUDIT="4";         //反审核
    public static final String SNSERVICE_RELEASE="5";         //下推
    public static final String SNSERVICE_UNRELEASE="6";         //弃审
    
    /**
     * <pre>
     * 数量修改方式：
     * UPDATEWAY_COVER 参与数量覆盖
     * UPDATEWAY_ADD   参与数量累加
     * UPDATEWAY_SUB   参与数量累减
     * 
     * </pre>
     */
    public static final String UPDATEWAY_COVER="1";         //覆盖
    /**
     * Same codes as SNSERVICE_SUBMIT and SNSERVICE_UNSUBMIT, but for a different field; the field
     * decides the meaning.
     */
    public static final String UPDATEWAY_ADD="2";         //累加
    public static final String UPDATEWAY_SUB="3";         //累减
    
    /**
     * 默认序列号主档类型id
     */
    public static final long DEFAULT_MASTERFILETYPEID=1401417099242528768L;
    
    /**库存增减为增加时序列号的生成时机
     * 可多选
     * 字符要与querybar值一致
     *   1--仅预留
     *   2--入库生成
     *   3--出库生成
     *   4--调拨生成
     * */
    public static final String SNGENPOINT_ONLYPRE="1";
    /**
     * Generation point settings allow several choices at once, so one stored setting may hold more
     * than one of these codes. Per the note above, the characters must match the querybar values.
     */
    public static final String SNGENPOINT_IN="2";
    public static final String SNGENPOINT_OUT="3";
    public static final String SNGENPOINT_INOUT="4";
    
    /**序列号维度实体*/    
    public static final List<String> SNDIMENTITY_FIXCOLS = 
        Arrays.asList("sndimentity.sndimitem","sndimentity.sndimnumber");
    
    /**
     * Every path is prefixed with "moveentry.", so these name columns of the move entry rather
     * than header fields. Arrays.asList gives a fixed-size list shared by all callers: add or
     * remove throws UnsupportedOperationException, while set changes it for everyone.
     */
    public static final List<String> MOVETRACK_FIXCOLS = 
    		Arrays.asList("moveentry.emovedirect",
    					  "moveentry.emovedate",
    					  "moveentry.ebillentity",
    					  "moveentry.ebillno",
    					  "moveentry.esnunit",
    					  "moveentry.esrcsupplier",
    					  "moveentry.esrcbizorg",
    					  "moveentry.esrcdept",
    					  "moveentry.esrcwarehouse" ,
    					  "moveentry.esrclocation",
    					  "moveentry.edescustomer",
    					  "moveentry.edesbizorg",
    					  "moveentry.edesdept",
    					  "moveentry.edeswarehouse",
    					  "moveentry.edeslocation",
    					  "moveentry.biztime",
    					  "moveentry.biztype",
    					  "moveentry.supplier",
    					  "moveentry.customer",
    					  "moveentry.bizdept",
    					  "moveentry.bizorg",
    					  "moveentry.bizlocation",
    					  "moveentry.billstatus",
    					  "moveentry.auditdate",
    					  "moveentry.bizwarehouse",
    					  "moveentry.warehousedept",
    					  "moveentry.realtimeinventoryid",
    					  "moveentry.balancetype",
    					  "moveentry.issueinvenorg",
    					  "moveentry.inlotnum",
    					  "moveentry.outlotnum");
    
   /**
    * Header fields of the serial number master file, with no entry prefix. The four counter fields
    * match those in SNMOVETRACK_FIXCOLS by name. Like the other lists, add or remove throws
    * UnsupportedOperationException.
    */
   public static final List<String> SNMAINFILE_FIXCOLS = 
		   	Arrays.asList("masterfiletype",//序列号类型
				     "number",//编号
				     "snstatus",//序列号状态
				     "isimport",//是否导入
				     "status",//单据状态
				     "enable",//启用状态
				     "material",//物料
				     "sbillinvfluctuation",//数量变化率
				     "billid",//创建序列号单据id
				     "sourcebilltype",//创建序列号单据类型
				     "sourcebillentrytype",//创建序列号单据分录类型
				     "sourcebillentryid",//创建序列号单据分录id
				     "occupybillid",//当前占用单据id
				     "occupybilltype",//当前占用单据类型
				     "occupybillentrytype",//当前占用单据分录类型
				     "occupybillentryid",//当前占用单据分录id
				     "finalaudittrailid",//最后一次审核轨迹id
				     "increaseinvcounter",//库存增加序号
				     "substractinvcounter",//库存扣减序号
				     "traincreaseinvcounter",//在途增加序号
				     "trasubstractinvcounter",//在途扣减序号
				     "nowinvaccid",//现存量id
				     "creator",//创建人
				     "createtime",//创建时间
				     "modifier",//修改人
				     "modifytime",//修改时间
				     "disabler",//禁用人
				     "disabledate",//禁用时间
				     "curinvorg",//当前访问库存组织
				     "curwarehous",//当前仓库
				     "curlocation");//当前库位
   
	/**序列号轨迹中保存固定的字段*/    
	public static final List<String> SNMOVETRACK_FIXCOLS = 
			Arrays.asList("snmainfile",//序列号档案
					  	  "snid",//序列号
						 "billstatus",//单据状态
						 "auditdate",//单据审核日期
						 "billid",//单据id,用于创建追踪单时，记录关联单据id
						 "billtype",//单据类型
						 "billentryid",//单据分录id
						 "billentrytype",//单据分录类型
						 "srcinvaccid",//当前出库库存表id
						 "nowinvaccid",//当前入库库存表id
						 "balancetype",//余额类型
						 "increaseinvcounter",//库存增加序号
						 "substractinvcounter",//库存扣减序号
						 "traincreaseinvcounter",//在途增加序号
						 "trasubstractinvcounter");//在途扣减序号

   /**
    * Only two columns, the master file id and the track id, which together form one link row.
    */
   public static final List<String> SNMOVETRACKREL_FIXCOLS = 
   		Arrays.asList("snmainfileid",//序列号主档
   					  "trackid");//序列号轨迹
	/**
	 *单据分录与序列号建立关联关系中保存固定的字段
	 */
	public static final List<String> BILLRELATION_FIXCOLS = 
			Arrays.asList("material",//物料
					  "unit",//录入单位
					  "qty",//录入数量
					  "billtype",//单据类型
					  "entrykey",//单据分录标识
					  "billid",//单据id
					  "entryid",//单据分录id
					  "srcbilltype",//来源单据类型
					  "srcbillid",//来源单据id
					  "srcentrykey",//来源单据分录标识
					  "srcentryid",//来源单据分录id
					  "srcisreq",//是序列号需求单
					  "srcisoccupymove",//序列号表占用移动
					  "srcinvflu");//数量变化
	
    
}
