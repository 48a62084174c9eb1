/*
 * Runs one eventual-consistency step of a distributed transaction for serial numbers, inside a
 * trace span. It reads billtype, operate and billIds from the CommonParam, calls the
 * handleSNOperateByKDTX method of the sbs SerialNumberService in scmc, and throws a KDBizException
 * carrying failreason when the returned result flag is false.
 */
package kd.scmc.sbs.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * EC服务
 */
public class SerialNumberECService extends BaseECService {

	/**
	 * 日志服务
	 */
	private static final Log logger = LogFactory.getLog("kd.scmc.sbs.mservice.SerialNumberAuditOpService");

	@SuppressWarnings("unchecked")
	@Override
	public DtxResponse doExecute(Object param, Object lastReturn) throws Exception {
		try (TraceSpan span = Tracer.create("SerialNumberAuditECService", "handleSNByBillOperate")) {
			if (logger.isDebugEnabled()) {		
				logger.debug("SerialNumberAuditECService序列号最终一致处理开始");
			}

			// 获取参数
			String billtype = ((CommonParam) param).getString("billtype");
			String operate = ((CommonParam) param).getString("operate");
			// Assumes billIds was stored as a list of longs; the cast is unchecked.
			List<Long> billIds = (List<Long>) ((CommonParam) param).get("billIds");
			if (logger.isDebugEnabled()) {
				logger.debug("SerialNumberAuditECService调用序列号服务开始");
			}
			Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scmc", "sbs",
					"SerialNumberService", "handleSNOperateByKDTX", new Object[] { billtype, operate, billIds });
			if (logger.isDebugEnabled()) {
				logger.debug("SerialNumberAuditECService调用序列号服务完成");
			}
			Object resultInfo = result.get("result");
			// A missing result entry counts as success; any value whose text is not "true",
			// ignoring case, counts as failure.
			if (resultInfo != null && !Boolean.parseBoolean(resultInfo.toString())) {
				throw new KDBizException(result.get("failreason").toString());
			}
			// Returns null once the service reports success.
			return null;
		}
	}
}
