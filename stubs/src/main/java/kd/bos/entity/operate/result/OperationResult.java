/* Stand-in of the host platform (kd.bos): the result of an operation. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.validate.ValidationErrorInfo;

public class OperationResult {
    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<ValidationErrorInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void addErrorInfo(ValidationErrorInfo info) {
        errors.add(info);
    }

    public List<ValidationErrorInfo> getAllErrorInfo() {
        return errors;
    }

    /** The error messages, one a line. */
    public String getMessage() {
        return errors.stream().map(ValidationErrorInfo::getMessage).collect(Collectors.joining("\n"));
    }
}
