/*
 * Static wrappers that send calls to ISC services through DispatchServiceHelper.invokeBizService,
 * targeting cloud "isc" and app "iscb". copyHelper calls the data-copy service's synchronous
 * method. The other two call the flow service by flow number, one with the "execute" method and
 * one with "start". Results come back as Object and are cast unchecked to whatever type the caller
 * expects.
 */
package kd.taxc.tcvvt.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @description ISC数据复制自定义方法调用的工具类
 * */
public class ISCDataCopyHelper {

    private static String ISC_CLOUD_ID = "isc";
    private static String ISCB_APPID = "iscb";
    private static String ISC_FLOW_SERVICE_NAME = "IscFlowService";
    // 异步调用的方法名
    private static String ASYNC_METHOD = "start";
    // 同步调用的方法名
    private static String SYNC_METHOD = "execute";
    // 获取ISC任务状态的方法名
    private static String GET_STATE = "getState";
    // 重新执行失败的ISC任务
    private static String RETRY = "retry";
    // 中止执行中的ISC任务
    private static String TERMINATE = "terminate";

    public static Map<String, Object> copyHelper(Map<String, Object> params, String number) {
      // The third argument is always null. The argument order (number, params, null) must match
      // the remote method's parameters.
      return (Map<String, Object>)DispatchServiceHelper.invokeBizService(ISC_CLOUD_ID, ISCB_APPID, "ISCDataCopyService", SYNC_METHOD, new Object[] {number,params,null});
    }

    /**
     * T is inferred at the call site. A wrong target type fails with ClassCastException in the
     * caller, not here.
     */
    public static <T> T syncInvokeBizByIscFlowServiceWithParams(String number, List<Object> params) {
        return (T) DispatchServiceHelper.invokeBizService(ISC_CLOUD_ID, ISCB_APPID,
                ISC_FLOW_SERVICE_NAME, SYNC_METHOD, new Object[] {number, params});
    }

    /**
     * Same call as the sync variant but using "start". The value returned is whatever the remote
     * start method returns, not the flow's final result.
     */
    public static <T> T asyncInvokeBizByIscFlowServiceWithParams(String number,
                                                                 List<Object> params) {
        return (T) DispatchServiceHelper.invokeBizService(ISC_CLOUD_ID, ISCB_APPID,
                ISC_FLOW_SERVICE_NAME, ASYNC_METHOD, new Object[] {number, params});
    }

}
