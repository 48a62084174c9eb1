package kd.bos.servicehelper;

import kd.bos.stub.runtime.Services;

/** Stand-in for the platform's micro-service dispatch: calls the service in this process. */
public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object[] args) {
        return Services.invoke(serviceName, methodName, args);
    }
}
