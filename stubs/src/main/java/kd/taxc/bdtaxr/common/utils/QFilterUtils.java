/* Replacement of the base tax library (kd.taxc.bdtaxr): flattening of QFilter and/or nests into their leaves. */
package kd.taxc.bdtaxr.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;

public class QFilterUtils {
    /** The filter and every nested part, depth first: the same instances, so changes reach the original filter. */
    public static List<QFilter> plainQfilter(QFilter filter) {
        List<QFilter> list = new ArrayList<>();
        if (filter != null) {
            list.add(filter);
            for (QFilter.QFilterNest nest : filter.getNests()) {
                list.addAll(plainQfilter(nest.getFilter()));
            }
        }
        return list;
    }

    /** The leaves on the given property. */
    public static List<QFilter> getQfilterByProperty(List<QFilter> filters, String property) {
        return filters.stream().filter(f -> property != null && property.equals(f.getProperty())).collect(Collectors.toList());
    }
}
