/* Replacement of the base tax library (kd.taxc.bdtaxr): org function numbers. */
package kd.taxc.bdtaxr.common.constant;

public enum OrgFuncEnum {
    ACCOUNT("10");

    private final String number;

    OrgFuncEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
