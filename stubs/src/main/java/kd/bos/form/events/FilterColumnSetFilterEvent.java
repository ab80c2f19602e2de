/* Stand-in of the host platform (kd.bos): a list filter column set by the user. Plain, in memory, only what the module calls. */
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterColumnSetFilterEvent extends SetFilterEvent {
    private final Map<String, List<Object>> commonFilterValues;

    public FilterColumnSetFilterEvent(Object source, List<QFilter> qFilters, Map<String, List<Object>> commonFilterValues) {
        super(source, qFilters);
        this.commonFilterValues = commonFilterValues;
    }

    public List getCommonFilterValue(String fieldName) {
        return commonFilterValues.get(fieldName);
    }
}
