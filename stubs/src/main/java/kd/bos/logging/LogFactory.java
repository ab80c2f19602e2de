/* Stand-in of the host platform (kd.bos): loggers over java.util.logging; "{}" takes the next argument. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger l = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void error(String message, Throwable t) {
                l.log(Level.SEVERE, message, t);
            }

            @Override
            public void error(String message, Object... args) {
                l.severe(format(message, args));
            }

            @Override
            public void error(String message) {
                l.severe(message);
            }

            @Override
            public void error(Throwable t) {
                l.log(Level.SEVERE, String.valueOf(t), t);
            }

            @Override
            public void info(String message, Object... args) {
                l.info(format(message, args));
            }

            @Override
            public void info(String message) {
                l.info(message);
            }
        };
    }

    private static String format(String message, Object... args) {
        StringBuilder sb = new StringBuilder(String.valueOf(message));
        for (Object a : args == null ? new Object[0] : args) {
            int i = sb.indexOf("{}");
            if (i < 0) {
                break;
            }
            sb.replace(i, i + 2, String.valueOf(a));
        }
        return sb.toString();
    }
}
