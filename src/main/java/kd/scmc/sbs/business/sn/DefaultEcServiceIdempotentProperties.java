/*
 * Builds idempotency settings for a call from a class name and a parameter object. The JSON form
 * of the parameter, minus some request-context properties, is joined to the class name with "#".
 * That string is hashed into a fixed-length key. The key is stored in the "scm" database route for
 * 40 minutes, and concurrent duplicates use the quick-return policy.
 */
package kd.scmc.sbs.business.sn;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.PropertyPreFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.idemponent.properties.ConcurrentPolicyEnum;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.properties.StorageStrategyEnum;

/**
 * @Description 默认的云-电商接口配置类
 */
public class DefaultEcServiceIdempotentProperties {

	public static IdempotentProperties generate(String className, Object param) {

		// ParamPropertyPreFilter drops userName, userId, orgId and requestId, so two calls that
		// differ only in those values get the same key.
		String keyStr = className + "#"
				+ JSON.toJSONString(param, new ParamPropertyPreFilter(), SerializerFeature.EMPTY);

		IdempotentProperties idemProp = new IdempotentProperties();
		// SHA-256 plus Base64 always gives a 44-character key (32 bytes encoded), however large
		// the parameter JSON is.
		idemProp.setIdempotentKey(encode(keyStr));
		// 防重控制缓存时间长度：40min
		idemProp.setAlivedTime(40 * 60 * 1000);
		idemProp.setDbRoute(new DBRoute("scm"));
		idemProp.setStorageStrategy(StorageStrategyEnum.DB);
		idemProp.setConcurrentPolicy(ConcurrentPolicyEnum.QUICK_RETURN);
		return idemProp;
	}

	private static String encode(String message) {// 对字符串进行SHA256摘要并Base64编码

		try {
			// Every standard Java platform must support SHA-256, so the catch below is not
			// expected to run.
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(message.getBytes(StandardCharsets.UTF_8));
			byte[] computation = digest.digest();

			return Base64.getEncoder().encodeToString(computation);
		} catch (NoSuchAlgorithmException e) {

			// The error text includes the full unhashed key string, which helps tracing the
			// failing input.
			throw new KDBizException(e, new ErrorCode("",
					String.format("IM-SHA256Base64Util:[%s] " + "args:[%s]", e.getMessage(), message)));
		}

	}

	/**
	 * 拼接防重key的时候需要忽略的参数
	 */
	static class ParamPropertyPreFilter implements PropertyPreFilter {

		/**
		 * Returning false leaves the property out of the JSON. Names are compared ignoring case,
		 * so "USERID" and "userid" are dropped too.
		 */
		public boolean apply(JSONSerializer serializer, Object source, String name) {
			if (name.equalsIgnoreCase("userName")) {
				return false;
			}
			if (name.equalsIgnoreCase("userId")) {
				return false;
			}
			if (name.equalsIgnoreCase("orgId")) {
				return false;
			}
			if (name.equalsIgnoreCase("requestId")) {
				return false;
			}
			return true;
		}
	}

	
}
