/* Stand-in of the host platform (kd.bos): builders of show parameters. Plain, in memory, only what the module calls. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** A list parameter of the entity's list; lookUp marks it as a picker (closing returns the selection). */
    public static ListShowParameter createShowListForm(String entity, boolean lookUp) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(entity);
        p.setBillFormId(entity);
        p.setLookUp(lookUp);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
