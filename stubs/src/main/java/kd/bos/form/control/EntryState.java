/* Stand-in of the host platform (kd.bos): the state of an entry grid (focus row). Plain, in memory, only what the module calls. */
package kd.bos.form.control;

public class EntryState {
    private final int focusRow;

    public EntryState(int focusRow) {
        this.focusRow = focusRow;
    }

    public int getFocusRow() {
        return focusRow;
    }
}
