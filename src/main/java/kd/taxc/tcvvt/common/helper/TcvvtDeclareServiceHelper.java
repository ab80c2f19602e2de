/*
 * Sends declaration requests to the remote DeclareService of the bdtaxr app as JSON. queryData
 * serializes the request, calls queryData and parses the JSON reply into a DeclareResponseModel,
 * while resetBySbbId serializes the same request type and ignores the reply.
 */
package kd.taxc.tcvvt.common.helper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;

public class TcvvtDeclareServiceHelper {
    public static DeclareResponseModel queryData(DeclareRequestModel requestModel) {
        String requestJson = SerializationUtils.toJsonString(requestModel);
        String responseJson = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeclareService",
                "queryData", new Object[]{requestJson});
        return SerializationUtils.fromJsonString(responseJson, DeclareResponseModel.class);
    }

    /**
     * 根据申报表id撤销申报
     */
    public static void resetBySbbId(DeclareRequestModel requestModel) {
        String requestJson = SerializationUtils.toJsonString(requestModel);
        // The remote operation is named resetBySbbid, and its return value is not used.
        DispatchServiceHelper.invokeBizService("taxc", "bdtaxr",
                "DeclareService", "resetBySbbid", new Object[]{requestJson});

    }

}
