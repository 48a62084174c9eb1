/*
 * Derives a serial-number master file status letter from the source bill's inventory fluctuation
 * code and the counts of stock and transit stock interface calls. The instance method memoises the
 * static calculation for each distinct input combination.
 */
package kd.scmc.sbs.business.sn.mainfile;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 计算序列号主档状态
 */
@SdkDeprecated
public class SNMainFileStatusCalHelper {

	/**
	 * Grows by one entry per distinct input combination and is never cleared; a plain HashMap, not
	 * synchronized.
	 */
	private Map<String, String> calResultCache = new HashMap<>();

	@SdkDeprecated
	public String calMainFileStatusWithCache(String sourceBillInvFluctuation, //源单的库存异动
                                             int increaseInvCounter, // 增加库存接口调用次数	 
                                             int substractInvCounter, // 减少库存接口调用次数
                                             int transIncreaseInvCounter, // 运输增加库存接口调用次数
                                             int transSubstractInvCounter) { // 运输减少库存接口调用次数
		// For inputs "2", 1, 0, 0, 0 the key is "2_1_0_0_0".
		String key = sourceBillInvFluctuation + "_" + increaseInvCounter + "_" + substractInvCounter + "_"
				+ transIncreaseInvCounter + "_" + transSubstractInvCounter;
		String status = null;
		if (!calResultCache.containsKey(key)) {
			status = calMainFileStatus(sourceBillInvFluctuation, increaseInvCounter, substractInvCounter,
					transIncreaseInvCounter, transSubstractInvCounter);
			calResultCache.put(key, status);
		} else {
			status = calResultCache.get(key);
		}
		return status;
	}

	// 计算序列号主档状态
	public static String calMainFileStatus(String sourceBillInvFluctuation, // 源单的库存异动
                                           int increaseInvCounter, // 增加库存接口调用次数	 
                                           int substractInvCounter, // 减少库存接口调用次数
                                           int transIncreaseInvCounter, // 运输增加库存接口调用次数
                                           int transSubstractInvCounter) { // 运输减少库存接口调用次数
		String status = null;
		// Stock net is increases minus decreases, while transit net is the reverse: transit
		// decreases minus transit increases.
		Integer totalInvCounter = increaseInvCounter - substractInvCounter;
		Integer totalTransInvCounter = transSubstractInvCounter - transIncreaseInvCounter;
		if (totalInvCounter > 0) {
			return "B";// 总库存接口调用次数大于0，返回在库
		} else if (totalInvCounter == 0) {
			// 根据总库存接口调用次数为零，分为单据库存异动为增加或减少和其他两种情况分别计算
			boolean isZero = increaseInvCounter == 0 && substractInvCounter == 0;
			// Example: code "1", one increase, one decrease, one transit decrease and no transit
			// increase give stock net 0, not all-zero, transit net 1, so "E". A null code here
			// throws NullPointerException.
			switch (sourceBillInvFluctuation) {
				case "2": 
				case "3":
					// 增加或减少
					if (isZero) {
						status = "C";
					} else {
						status = "B";
					}
					break;
				default:
					// 不增不减
					if (isZero) {
						status = "A";
					} else if (totalTransInvCounter > 0) {
						status = "E";
					} else {
						status = "D";
					}
			}
		} else {
			// 总库存接口调用次数小于0
			if (totalTransInvCounter > 0) {
				status = "E";
			} else {
				status = "D";
			}
		}
		return status;
	}

}
