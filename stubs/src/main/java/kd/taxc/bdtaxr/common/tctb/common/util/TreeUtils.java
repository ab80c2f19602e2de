/* Replacement of the base tax library (kd.taxc.bdtaxr): page-cache JSON reader of the tctb utilities. */
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.form.IPageCache;

public class TreeUtils {
    /** The JSON entry read back as the given type; null when absent. */
    public static <T> T getCache(IPageCache cache, String key, Class<T> type) {
        return kd.taxc.bdtaxr.common.util.tree.TreeUtils.getCache(cache, key, type);
    }
}
