/* Replacement of the base tax library (kd.taxc.bdtaxr): input of the one-key generation engine. */
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import kd.bos.form.IPageCache;

public class EngineModel {
    private final String orgId;
    private final String skssqq;
    private final String skssqz;
    private final String templateType;
    private final IPageCache pageCache;

    public EngineModel(String orgId, String skssqq, String skssqz, String templateType, IPageCache pageCache) {
        this.orgId = orgId;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.templateType = templateType;
        this.pageCache = pageCache;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public String getTemplateType() {
        return templateType;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }
}
