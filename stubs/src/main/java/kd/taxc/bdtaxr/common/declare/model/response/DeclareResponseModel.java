/* Replacement of the base tax library (kd.taxc.bdtaxr): the declaration cells (entity#row#field -> value) as JSON bean. */
package kd.taxc.bdtaxr.common.declare.model.response;

import java.util.HashMap;
import java.util.Map;

public class DeclareResponseModel {
    private Map<String, String> data = new HashMap<>();
    private Map<String, Object> paramMap = new HashMap<>();

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }
}
