/* Stand-in of the host platform (kd.bos): a licence check result; always unlicensed. */
package kd.bos.license.api;

public class LicenseCheckResult {
    public Boolean getHasLicense() {
        return Boolean.FALSE;
    }

    public String getMsg() {
        return "未获得许可：当前组织或应用没有可用的许可。";
    }
}
