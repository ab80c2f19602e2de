/* Stand-in of the host platform (kd.bos): one validation or operation error. */
package kd.bos.entity.validate;

public class ValidationErrorInfo {
    private final Object pkValue;
    private final String errorCode;
    private final String message;
    private final ErrorLevel level;

    public ValidationErrorInfo(String groupKey, String validatorKey, Object pkValue, int dataEntityIndex,
                               String errorCode, String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.errorCode = errorCode;
        this.message = message;
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

}
