/* Replacement of the base tax library (kd.taxc.bdtaxr): tax apps and the tax category each one requires. */
package kd.taxc.bdtaxr.common.constant;

public enum TaxAppEnum {
    /** The tcvvt pages check their own categories (qhjt, zdsy, cwbb), so the app requires none. */
    TCVVT("tcvvt", null);

    private final String appId;
    private final String categoryCode;

    TaxAppEnum(String appId, String categoryCode) {
        this.appId = appId;
        this.categoryCode = categoryCode;
    }

    /** The app's entry, or null for an unknown app. */
    public static TaxAppEnum getEnumInstanceByAppid(String appId) {
        for (TaxAppEnum e : values()) {
            if (e.appId.equalsIgnoreCase(appId)) {
                return e;
            }
        }
        return null;
    }

    /** The categoryentryentity taxtype of tctb_tax_main the app requires enabled, or null. */
    public String getCategoryCode() {
        return categoryCode;
    }
}
