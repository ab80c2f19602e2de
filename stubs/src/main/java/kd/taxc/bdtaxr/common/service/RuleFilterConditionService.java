/* Replacement of the base tax library (kd.taxc.bdtaxr): auxiliary-dimension (assgrp) conditions of rule filters. */
package kd.taxc.bdtaxr.common.service;

public class RuleFilterConditionService {
    /** The in-memory gl_voucher / gl_balance rows hold assgrp values directly, so the condition stands as given. */
    public static String queryAssgrp(String conditionJson) {
        return conditionJson;
    }
}
