/*
 * Names the real-time inventory balance table and the property keys of the inventory entity:
 * organization, material, owner, keeper, warehouse, location, status, units, dates, project and
 * the three quantities. Interface fields are implicitly public static final, so callers read them
 * as ImInvacc.F_material, or by simple name in implementing classes.
 */
package kd.scmc.sbs.common.pagemodel;

import kd.sdk.annotation.SdkDeprecated;

/**
 * A class that implements this interface inherits every key below by its simple name.
 */
public interface ImInvacc {
	/**
	 * 实时库存余额表
	 */
	public static final String REAL_BAL_TB ="im_inv_realbalance";
	
	/**
	 * 实体：即时库存
	 */
	@Deprecated
	public static final String P_name="im_invacc";
	
	/**
	 * 字段：库存组织
	 */
	public static final String F_org="org";
	
	/**
	 * 字段：物料
	 */
	public static final String F_material="material";
	
	/**
	 * 字段：货主类型
	 */
	public static final String F_ownertype="ownertype";
	
	/**
	 * 字段：货主
	 */
	public static final String F_owner="owner";
	
	/**
	 * 字段：仓库
	 */
	public static final String F_warehouse="warehouse";
	
	/**
	 * 字段：库位
	 */
	public static final String F_location="location";
	
	/**
	 * 字段：库存状态
	 */
	public static final String F_invstatus="invstatus";
	
	/**
	 * 字段：保管者类型
	 */
	public static final String F_keepertype="keepertype";
	
	/**
	 * 字段：辅助属性
	 */
	public static final String F_auxpty="auxpty";
	
	/**
	 * 字段：保管者
	 */
	public static final String F_keeper="keeper";
	
	/**
	 * 字段：基本单位
	 */
	public static final String F_baseunit="baseunit";
	
	/**
	 * 字段：单位
	 */
	public static final String F_unit="unit";
	
	/**
	 * 字段：辅助单位
	 */
	public static final String F_unit2nd="unit2nd";
	
	/**
	 * 字段：生产日期
	 */
	public static final String F_producedate="producedate";
	
	/**
	 * 字段：有效期至
	 */
	public static final String F_expirydate="expirydate";
	
	/**
	 * 字段：业务流转类型
	 */
	public static final String F_invtype="invtype";
	
	/**
	 * 字段：项目
	 */
	public static final String F_project="project";

	/**
	 * 字段：基本数量
	 */
	public static final String F_baseqty="baseqty";
	
	/**
	 * 字段：数量
	 */
	public static final String F_qty="qty";
	
	/**
	 * 字段：辅助数量
	 */
	public static final String F_qty2nd="qty2nd";
	
	/**
	 * This static interface method is called only as ImInvacc.getBalTb(). It returns the same
	 * string as REAL_BAL_TB, so switching between the two gives the same result.
	 */
	@SdkDeprecated
	public static String getBalTb(){
		return ImInvacc.REAL_BAL_TB;
	}
}
