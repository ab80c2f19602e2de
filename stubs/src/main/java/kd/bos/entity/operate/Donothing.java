/* Stand-in of the host platform (kd.bos): an operation that writes nothing. */
package kd.bos.entity.operate;

public class Donothing extends FormOperate {
    public Donothing(String operateKey) {
        super("donothing", operateKey);
    }
}
