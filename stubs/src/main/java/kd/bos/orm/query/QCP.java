/* Stand-in of the host platform (kd.bos): filter comparison operators. */
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
}
