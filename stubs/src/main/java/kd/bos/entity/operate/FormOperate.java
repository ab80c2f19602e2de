/* Stand-in of the host platform (kd.bos): an operation as the source of the form's operation events. */
package kd.bos.entity.operate;

public class FormOperate {
    private final String operateKey;
    private final String type;

    public FormOperate(String type, String operateKey) {
        this.type = type;
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** Operation type (save, delete, submit, audit, donothing, ...). */
    public String getType() {
        return type;
    }
}
