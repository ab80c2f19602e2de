/* Stand-in of the host platform (kd.bos): the configuration of a form (its app from the metadata "app"). Plain, in memory, only what the module calls. */
package kd.bos.form;

import java.util.Map;

import kd.bos.host.Meta;

public class FormConfig {
    private final String formId;

    public FormConfig(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        Map<String, Object> form = Meta.form(formId);
        return form == null || form.get("app") == null ? null : String.valueOf(form.get("app"));
    }
}
