package kd.bos.web;

import kd.bos.stub.runtime.Services;

/** Stand-in for the platform's call of its own services by app id: the service is looked up by name as kd.bos.stub.runtime.Services does it. */
public class DispatchServiceHelper {
    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object[] args) {
        return Services.invoke(serviceName, methodName, args);
    }
}
