/* Replacement of the base tax library (kd.taxc.bdtaxr): plain stand-in of the report formula state (drops pending cell edits on cancel). */
package kd.taxc.bdtaxr.common.formula.biz;

import kd.bos.form.IPageCache;

public class FormulaService {
    /** Cancel of an edit: the pending cell edits of the page are dropped. */
    public static void cancel(IPageCache pageCache) {
        pageCache.remove("updata_cellid");
        pageCache.remove("changeDataParams");
    }
}
