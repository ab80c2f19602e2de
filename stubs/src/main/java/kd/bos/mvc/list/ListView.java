/* Stand-in of the host platform (kd.bos): a list view (rows, selection, filters). Plain, in memory, only what the module calls. */
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.host.View;
import kd.bos.list.ListShowParameter;

public abstract class ListView extends View {
    protected ListView(FormShowParameter param, String entity, String type) {
        super(param, entity, type);
    }

    public String getBillFormId() {
        String id = getFormShowParameter() instanceof ListShowParameter
                ? ((ListShowParameter) getFormShowParameter()).getBillFormId() : null;
        return id == null ? getEntityId() : id;
    }
}
