/* Stand-in of the host platform (kd.bos): the log of a batch import (failed rows and messages). */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private final List<String> messages = new ArrayList<>();
    private int failCount;

    public ImportLogger log(int rowIndex, String msg) {
        messages.add(rowIndex + ": " + msg);
        return this;
    }

    public ImportLogger fail() {
        failCount++;
        return this;
    }

    /** Host machinery: the logged lines ("row: message"). */
    public List<String> getMessages() {
        return messages;
    }

}
