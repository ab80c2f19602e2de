/* Replacement of the base tax library (kd.taxc.bdtaxr): result of a declaration page action (code 500 = failure). */
package kd.taxc.bdtaxr.common.declare.model.result;

public class BaseResult {
    private Integer code;
    private String message;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
