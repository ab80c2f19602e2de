/* Stand-in of the host platform (kd.bos): a named lock, in process. */
package kd.bos.dlock;

import java.util.HashSet;
import java.util.Set;

public class DLock {
    /**
     * Locks are held only within this JVM, whereas the platform's DLock spans servers.
     */
    private static final Set<String> HELD = new HashSet<>();
    private final String key;
    private boolean mine;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public boolean tryLock() {
        synchronized (HELD) {
            mine = HELD.add(key);
            return mine;
        }
    }

    public void unlock() {
        synchronized (HELD) {
            if (mine) {
                HELD.remove(key);
                mine = false;
            }
        }
    }
}
