/* Replacement of the base tax library (kd.taxc.bdtaxr): rule-fetch data types converted with the VAT rate (codes = stored datatype values). */
package kd.taxc.bdtaxr.common.enums;

public enum DataType {
    /** amount / (1 + rate) */
    JSFLQS("jsflqs"),
    /** amount / rate */
    CYSLDSQS("cysldsqs"),
    /** amount / rate * (1 + rate) */
    SEHSHSJ("sehshsj");

    private final String code;

    DataType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
