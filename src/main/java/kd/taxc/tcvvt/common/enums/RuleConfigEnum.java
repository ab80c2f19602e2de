/*
 * Lists the date-range options of a fetch rule's advanced setting, each carrying the lower-case
 * code that is stored and compared.
 */
package kd.taxc.tcvvt.common.enums;

/**
 * 取数规则高级设置（日期范围），编码即高级设置保存在 advancedconfjson 中的值
 */
public enum RuleConfigEnum {
    /** 本年累计 */
    CUMULATIVE("cumulative"),
    /** 期初所在月 */
    TOBEGIN("tobegin"),
    /** 期末所在月 */
    TOEND("toend"),
    /** 上期期末数 */
    SQQMS("sqqms"),
    /** 上年累计数 */
    SNLJS("snljs"),
    /** 上年下期数 */
    SNXQS("snxqs"),
    /** 上年同期数 */
    SNTQS("sntqs"),
    /** 上年下下期数 */
    SNXXQS("snxxqs"),
    /** 上年最后期数 */
    SNZHQS("snzhqs");

    /**
     * For example, cumulative for CUMULATIVE and sqqms for SQQMS.
     */
    private final String ruleConfigCode;

    RuleConfigEnum(String ruleConfigCode) {
        this.ruleConfigCode = ruleConfigCode;
    }

    public String getRuleConfigCode() {
        return ruleConfigCode;
    }
}
