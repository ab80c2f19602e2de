/* Replacement of the base tax library (kd.taxc.bdtaxr): result codes of the tax data services. */
package kd.taxc.bdtaxr.common.errorcode;

public enum TaxcErrorCode {
    TAXC_SUCCESS_CODE("200");

    private final String code;

    TaxcErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
