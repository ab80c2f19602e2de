/* Stand-in of the host platform (kd.bos): one validation or operation error. */
package kd.bos.entity.validate;

public class ValidationErrorInfo {
    private final String message;

    public ValidationErrorInfo(String groupKey, String validatorKey, Object pkValue, int dataEntityIndex,
                               String errorCode, String title, String message, ErrorLevel level) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
