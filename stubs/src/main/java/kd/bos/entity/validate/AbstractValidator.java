/* Stand-in of the host platform (kd.bos): base of an operation's validators. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final List<ValidationErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    /** Host machinery: the rows to validate. */
    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity entity, String msg) {
        add(entity, msg, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity entity, String msg) {
        add(entity, msg, ErrorLevel.FatalError);
    }

    /** Host machinery: the errors added by validate(). */
    public List<ValidationErrorInfo> getErrors() {
        return errors;
    }

    private void add(ExtendedDataEntity entity, String msg, ErrorLevel level) {
        errors.add(new ValidationErrorInfo("", getClass().getName(), entity == null ? null : entity.getBillPkId(),
                entity == null ? 0 : entity.getDataEntityIndex(), "", "", msg, level));
    }
}
