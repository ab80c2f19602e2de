/* Stand-in of the host platform (kd.bos): the answer to a confirm. Plain, in memory, only what the module calls. */
package kd.bos.form;

public enum MessageBoxResult {
    Yes(6), No(7), Cancel(2);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
