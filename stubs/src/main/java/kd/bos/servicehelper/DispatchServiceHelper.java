/* Stand-in of the host platform (kd.bos): remote service calls, answered by kd.bos.host.Services. */
package kd.bos.servicehelper;

import kd.bos.host.Services;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... args) {
        return Services.invoke(appId, serviceName, methodName, args);
    }
}
