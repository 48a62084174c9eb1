/*
 * Hands out long ids one at a time from a cached set, refilling it through DB. With a nonzero
 * fixedSize, exactly that many global ids are fetched on first use, and running out throws. With
 * fixedSize 0, a batch of 100 is fetched whenever the set is empty. Both getters share the same
 * idSet.
 */
package kd.scmc.sbs.common.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.sdk.annotation.SdkDeprecated;

/**
 * <h1>获取id</h1>
 */
@SdkDeprecated
public class IDGenerator{
	/** 默认的制定id大小 */
	private static final int DEFAULT_BATCHSIZE=100;

	/** 固定生成数量 */
	private int fixedSize=0;
	/** 语句执行可能影响的表名称 */
	private String tblName;

	/** 需要的数据 */
	private Set<Long> idSet;

	public IDGenerator(String tblName,int fixedSize){
		this.fixedSize=fixedSize;
		this.tblName=tblName;
	}

	public IDGenerator(String tblName){
		this.tblName=tblName;
	}

	public IDGenerator(int fixedSize){
		this.fixedSize=fixedSize;
	}

	public IDGenerator(){

	}

	/**
	 * <h6>获取id 业务键使用</h6>
	 * 
	 * @return Long
	 */
	public Long getIdByTabName(){
		// The first call fills the set. In fixed mode this method also fetches global ids, not ids
		// for tblName.
		if(idSet==null){// 初始化固定指定的数量
			if(fixedSize==0){
				idSet=new HashSet<Long>(DEFAULT_BATCHSIZE);
			}else{
				idSet=new HashSet<Long>(fixedSize);
				// 获取固定数量
				long[] ids=DB.genGlobalLongIds(fixedSize);
				for(long id:ids)
					idSet.add(id);
			}
		}
		// With fixedSize 3, the fourth call finds the set empty and throws. Refills happen only
		// when fixedSize is 0, in batches of DEFAULT_BATCHSIZE ids for tblName.
		if(idSet.isEmpty()){
			if(fixedSize!=0){
				// 超出预定范围--多次更新数据范围内不应出现
				throw new KDBizException(ResManager.loadKDString("获取“ID”数量已超出预定上限。","IDGenerator_0","fi-cal-common"));
			}else{
				long[] ids=DB.genLongIds(tblName,DEFAULT_BATCHSIZE);
				for(long id:ids)
					idSet.add(id);
			}
		}

		// Ids come out in HashSet iteration order, not ascending order. Removing each id stops
		// this instance from returning it twice.
		Iterator<Long> it=idSet.iterator();

		Long id=it.next();
		it.remove();
		return id;

	}

	/**
	 * <h6>获取id 系统主键</h6>
	 * 
	 * @return Long
	 */
	@SdkDeprecated
	public Long getGlobalId(){
		if(idSet==null){// 初始化固定指定的数量
			if(fixedSize==0){
				idSet=new HashSet<Long>(DEFAULT_BATCHSIZE);
			}else{
				idSet=new HashSet<Long>(fixedSize);
				// 获取固定数量
				long[] ids=DB.genGlobalLongIds(fixedSize);
				for(long id:ids)
					idSet.add(id);
			}
		}
		// Because idSet is shared, mixing both getters on one instance can return table-keyed ids
		// here, or global ids from getIdByTabName.
		if(idSet.isEmpty()){
			if(fixedSize!=0){
				// 超出预定范围--多次更新数据范围内不应出现
				throw new KDBizException(ResManager.loadKDString("获取“ID”数量已超出预定上限。","IDGenerator_0","fi-cal-common"));
			}else{
				long[] ids=DB.genGlobalLongIds(DEFAULT_BATCHSIZE);
				for(long id:ids)
					idSet.add(id);
			}
		}

		Iterator<Long> it=idSet.iterator();

		Long id=it.next();
		it.remove();
		return id;

	}
}
