/* Stand-in of the host platform (kd.bos): options of an operation (none are read here). */
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}
