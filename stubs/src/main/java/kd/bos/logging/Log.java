/* Stand-in of the host platform (kd.bos): a logger. */
package kd.bos.logging;

public interface Log {
    void error(String message, Throwable t);

    void error(String message, Object... args);

    void error(String message);

    void error(Throwable t);

    void info(String message, Object... args);

    void info(String message);
}
