/* Stand-in of the host platform (kd.bos): the result of a data upgrade. */
package kd.bos.service.upgrade;

public class UpgradeResult {
    private String log;
    private String errorInfo;

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
