/* Stand-in of the host platform (kd.bos): what to show: form number, custom parameters, open style, close callback. Plain, in memory, only what the module calls. */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class FormShowParameter {
    private static final AtomicLong PAGES = new AtomicLong();
    private String formId;
    private String caption;
    private String appId;
    private String pageId;
    private final Map<String, Object> customParams = new HashMap<>();
    private CloseCallBack closeCallBack;
    private final OpenStyle openStyle = new OpenStyle();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getAppId() {
        return appId;
    }


    /** The page id of the view this parameter opens (made on first use). */
    public String getPageId() {
        if (pageId == null) {
            pageId = "page" + PAGES.incrementAndGet();
        }
        return pageId;
    }


    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> params) {
        if (params != customParams && params != null) {
            customParams.putAll(params);
        }
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public FormConfig getFormConfig() {
        return new FormConfig(formId);
    }
}
