/* Replacement of the base tax library (kd.taxc.bdtaxr): swaps tax orgs for their related accounting orgs when fetching data. */
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EngineCalcFilterService {
    /**
     * Each tax org with related accounting orgs in the map is replaced by them; one without stays.
     * The host metadata carries no org function per field, so the relation rows decide.
     */
    public static List<Long> getOrgListByRelation(Map<String, List<Long>> orgRelationMap, List<Long> orgList, String entity,
                                                  String entityKey, String orgField) {
        List<Long> result = new ArrayList<>();
        for (Long org : orgList) {
            List<Long> related = orgRelationMap == null ? null : orgRelationMap.get(String.valueOf(org));
            for (Long id : related == null || related.isEmpty() ? Collections.singletonList(org) : related) {
                if (!result.contains(id)) {
                    result.add(id);
                }
            }
        }
        return result;
    }
}
