/* Stand-in of the host platform (kd.bos): user texts; one language, the text as written. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String message, String key, String project, Object... args) {
        return message;
    }
}
