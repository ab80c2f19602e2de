/* Replacement of the base tax library (kd.taxc.bdtaxr): plain stand-in of the declaration request service (parses the request, fills the template number). */
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.business.service.taxdeclare.DeclareRequestService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public class DeclareRequestServiceImpl implements DeclareRequestService {

    /** The request from its JSON, with templateNumber = bdtaxr_template_main.number of its templateId. */
    @Override
    public DeclareRequestModel build(String requestJson) {
        DeclareRequestModel request = SerializationUtils.fromJsonString(requestJson, DeclareRequestModel.class);
        if (request.getTemplateId() != null) {
            DynamicObject template = Store.get("bdtaxr_template_main", request.getTemplateId());
            if (template != null) {
                request.setTemplateNumber(template.getString("number"));
            }
        }
        return request;
    }
}
