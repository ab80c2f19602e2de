/* Stand-in of the host platform (kd.bos): registry of the remote services reached by DispatchServiceHelper. */
package kd.bos.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.log.api.AppLogInfo;

public final class Services {
    private static final Map<String, Object> REGISTRY = new HashMap<>();
    private static final List<String> ASKED = new ArrayList<>();
    private static final List<AppLogInfo> APP_LOGS = new ArrayList<>();

    static {
        reset();
    }

    private Services() {
    }

    /** Restores the default stand-in services and empties what was recorded. */
    public static synchronized void reset() {
        REGISTRY.clear();
        ASKED.clear();
        APP_LOGS.clear();
        register("tctb", "OrgService", new RemoteServices.OrgService());
        register("tctb", "OrgCheckService", new RemoteServices.OrgCheckService());
        register("tctb", "RegisterAddressService", new RemoteServices.RegisterAddressService());
        register("tctb", "OrgChangeRecordService", new RemoteServices.OrgChangeRecordService());
        register("bdtaxr", "DeclareService", new kd.taxc.bdtaxr.common.declare.service.DeclareService());
        register("bdtaxr", "TdmBalanceFilterService", new RemoteServices.TdmBalanceFilterService());
        register("iscb", "ISCDataCopyService", new RemoteServices.IscDataCopyService());
        register("iscb", "IscFlowService", new RemoteServices.IscFlowService());
    }

    public static synchronized void register(String appId, String serviceName, Object impl) {
        REGISTRY.put(appId + "/" + serviceName, impl);
    }

    /** Calls the public method of that name and argument count on the registered service. */
    public static Object invoke(String appId, String serviceName, String methodName, Object... args) {
        Object impl;
        synchronized (Services.class) {
            impl = REGISTRY.get(appId + "/" + serviceName);
        }
        if (impl == null) {
            throw new IllegalStateException("no service " + appId + "/" + serviceName);
        }
        Object[] a = args == null ? new Object[0] : args;
        for (Method m : impl.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == a.length) {
                return call(m, impl, a);
            }
        }
        throw new IllegalStateException("no method " + serviceName + "." + methodName + "/" + a.length);
    }

    /** Calls the method by reflection; a runtime exception it throws comes out as it is. */
    static Object call(Method m, Object target, Object... args) {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the recording services (isc data copy and flows) were asked to run, e.g. "IscFlowService.start KDflow_x [..]". */
    public static synchronized List<String> asked() {
        return ASKED;
    }

    /** The application log entries written through ILogService. */
    public static synchronized List<AppLogInfo> appLogs() {
        return APP_LOGS;
    }
}
