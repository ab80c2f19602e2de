/* Stand-in of the host platform (kd.bos): one application log entry. */
package kd.bos.log.api;

/**
 * Setters only here; the platform's AppLogInfo also has getters.
 */
public class AppLogInfo {
    private String bizAppID;
    private String bizObjID;
    private Long orgID;
    private String opName;
    private String opDescription;

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }





}
