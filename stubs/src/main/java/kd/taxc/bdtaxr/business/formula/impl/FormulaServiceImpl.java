/* Replacement of the base tax library (kd.taxc.bdtaxr): plain stand-in of the report check-formula service (no check formulas are kept, so none fails). */
package kd.taxc.bdtaxr.business.formula.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.business.formula.FormulaService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public class FormulaServiceImpl implements FormulaService {
    @Override
    public List<Map<String, String>> checkFormulasNew(DeclareRequestModel request, Map<String, String> data, Object paramMap, Object extra) {
        return new ArrayList<>();
    }
}
