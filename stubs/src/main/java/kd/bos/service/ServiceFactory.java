/* Stand-in of the host platform (kd.bos): local services by interface (the log service records into kd.bos.host.Services). */
package kd.bos.service;

import kd.bos.host.Services;
import kd.bos.log.api.ILogService;

public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return (T) (ILogService) info -> Services.appLogs().add(info);
        }
        throw new IllegalStateException("no service " + type.getName());
    }
}
