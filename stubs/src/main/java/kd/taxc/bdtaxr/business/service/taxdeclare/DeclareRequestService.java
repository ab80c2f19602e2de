/* Replacement of the base tax library (kd.taxc.bdtaxr): plain stand-in of the declaration request service (interface). */
package kd.taxc.bdtaxr.business.service.taxdeclare;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public interface DeclareRequestService {
    DeclareRequestModel build(String requestJson);
}
