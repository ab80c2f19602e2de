/* Replacement of the base tax library (kd.taxc.bdtaxr): plain stand-in of the report-template utilities (deletes a declaration's report cells). */
package kd.taxc.bdtaxr.common.refactor.template;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Conv;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.declare.service.DeclareService;

public class TemplateUtils {

    /** Deletes the report cells of the declarations (tcvat_nsrxx) of the org, period and template type; the heads stay. */
    public static void deleteReport(Long orgId, String templateType, Date skssqq, Date skssqz, Object extra) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject head : new ArrayList<>(Store.rows("tcvat_nsrxx"))) {
            if (Conv.eq(head.getLong("org.id"), orgId) && Conv.eq(head.getString("type"), templateType)
                    && Conv.eq(head.getDate("skssqq"), skssqq) && Conv.eq(head.getDate("skssqz"), skssqz)) {
                ids.add(head.getPkValue());
            }
        }
        DeclareService.deleteCells(ids);
    }
}
