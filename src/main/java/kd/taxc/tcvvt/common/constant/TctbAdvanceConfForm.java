/*
 * Keys for an advanced-configuration form: two private button keys, the configuration field with
 * its JSON, data and value keys, a data-type key and a VAT-rate key.
 */
package kd.taxc.tcvvt.common.constant;

public class TctbAdvanceConfForm {
    private static final String KEY_BTNCANCEL = "btncancel";
    private static final String KEY_BTNOK = "btnok";

    public static final String ADVANCED_CONF = "advancedconf";

    public static final String ADVANCED_CONF_JSON = "advancedconfjson";
    public static final String ADVANCED_CONF_DATA = "advancedConfData";

    public static final String ADVANCED_CONF_VALUE = "advancedConfValue";


    public static final String DATA_TYPE = "datatype";


    public static final String VATRATE = "vatrate";


}
