/* Replacement of the base tax library (kd.taxc.bdtaxr): plain stand-in of the report-template utilities (deletes a declaration's report cells). */
package kd.taxc.bdtaxr.common.refactor.template;

import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.declare.service.DeclareService;

public class TemplateUtils {

    /** Deletes the report cells of the declarations (tcvat_nsrxx) of the org, period and template type; the heads stay. */
    public static void deleteReport(Long orgId, String templateType, Date skssqq, Date skssqz, Object extra) {
        DeclareService.deleteCells(DeclareService.heads(orgId, templateType, skssqq, skssqz).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }
}
