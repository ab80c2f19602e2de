/* Stand-in of the host platform (kd.bos): level of a validation error. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, FatalError
}
