/*
 * Engine input for this module. Only org and period reach the parent constructor, and the two
 * getters return null until their setters run.
 */
package kd.taxc.tcvvt.common.util.engine;

import kd.bos.form.IPageCache;

/**
 * 取数引擎入参：即 bdtaxr 引擎入参，申报类型与页面缓存在构造后设置
 */
public class EngineModel extends kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel {

    private String declareType;
    private IPageCache pageCache;

    public EngineModel(String orgId, String skssqq, String skssqz) {
        super(orgId, skssqq, skssqz, null, null);
    }

    public void setDeclareType(String declareType) {
        this.declareType = declareType;
    }

    /**
     * TcvvtEngineUtils reads this value as the declare type when it picks rules and formulas.
     */
    @Override
    public String getTemplateType() {
        return declareType;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }
}
