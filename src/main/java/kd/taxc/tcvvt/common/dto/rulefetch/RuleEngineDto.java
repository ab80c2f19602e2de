/*
 * Carries the inputs for one rule-engine run: an org id, the period start and end dates, a
 * template type and a list of access-configuration records. Only the config list can be replaced
 * after construction.
 */
package kd.taxc.tcvvt.common.dto.rulefetch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/*********************************************************
 *@Deacription: 规则DTO
 **********************************************************/
public class RuleEngineDto implements Serializable {
    private Long orgId;

    private Date skssqq;

    private Date skssqz;
    private String templateType;
    //项目
    private List<DynamicObject> accessConfigList;

    public RuleEngineDto(Long orgId, Date skssqq, Date skssqz, String templateType, List<DynamicObject> accessConfigList) {
        this.orgId = orgId;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.templateType = templateType;
        // A null list becomes a new empty ArrayList, so the getter returns non-null until
        // setAccessConfigList is passed null. A non-null list is kept by reference, not copied.
        this.accessConfigList = null == accessConfigList ? new ArrayList<>() : accessConfigList;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public List<DynamicObject> getAccessConfigList() {
        return accessConfigList;
    }
    public String getTemplateType() {
        return templateType;
    }
    /**
     * Unlike the constructor, this setter has no null guard.
     */
    public void setAccessConfigList(List<DynamicObject> accessConfigList) {
        this.accessConfigList = accessConfigList;
    }
}
