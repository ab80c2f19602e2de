/* Replacement of the base tax library (kd.taxc.bdtaxr): plain stand-in of the report-template metadata helper (no template cell metadata is kept). */
package kd.taxc.bdtaxr.common.declare.helper;

import java.util.HashMap;
import java.util.Map;

public class TemplateFormulaServiceHelper {
    /** Cell key → metadata of the template; empty here. */
    public static Map<String, String> getMetaDataListByTmpId(Long templateId) {
        return new HashMap<>();
    }
}
