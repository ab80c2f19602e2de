/* Replacement of the base tax library (kd.taxc.bdtaxr): result of a tax data service (code, message, data). */
package kd.taxc.bdtaxr.common.dto;

import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;

public class TaxResult<T> {
    private String code;
    private String message;
    private T data;

    public static <T> TaxResult<T> success(T data) {
        return success(data, null);
    }

    public static <T> TaxResult<T> success(T data, String message) {
        TaxResult<T> result = new TaxResult<>();
        result.code = TaxcErrorCode.TAXC_SUCCESS_CODE.getCode();
        result.message = message;
        result.data = data;
        return result;
    }

    public T getData() {
        return data;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /** True when the code is the success code. */
    public boolean isSuccess() {
        return TaxcErrorCode.TAXC_SUCCESS_CODE.getCode().equals(code);
    }
}
