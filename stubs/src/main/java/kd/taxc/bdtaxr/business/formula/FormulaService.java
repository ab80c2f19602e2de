/* Replacement of the base tax library (kd.taxc.bdtaxr): plain stand-in of the report check-formula service (interface). */
package kd.taxc.bdtaxr.business.formula;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public interface FormulaService {
    /** Runs the template's check formulas on the cells; one map per failed check. */
    List<Map<String, String>> checkFormulasNew(DeclareRequestModel request, Map<String, String> data, Object paramMap, Object extra);
}
