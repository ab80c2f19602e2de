/* Replacement of the base tax library (kd.taxc.bdtaxr): kinds of refresh messages. */
package kd.taxc.bdtaxr.common.mq;

public enum DeclareMQType {
    DECLARE
}
