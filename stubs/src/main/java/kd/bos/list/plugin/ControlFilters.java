/* Stand-in of the host platform (kd.bos): the values set in a list's filter columns. Plain, in memory, only what the module calls. */
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<Object>> filters = new HashMap<>();

    public List<Object> getFilter(String fieldName) {
        List<Object> v = filters.get(fieldName);
        return v == null ? new ArrayList<>() : v;
    }

    public Map<String, List<Object>> getFilters() {
        return filters;
    }
}
