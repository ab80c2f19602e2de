/*
 * Maps each declaration step to the form entity to open and the way to show it. Two constants name
 * the same entity, bdtaxr_declare.
 */
package kd.taxc.tcvvt.common.enums;

/**
 * 申报步骤页：页面编码与打开方式（Form/Bill/BillList）
 */
public enum DeclarePageType {
    /** 政策确认（旧流程） */
    TCVVT_PAGE1("tcvvt_policy_confirm", "Form"),
    /** 申报表（旧流程） */
    TCVVT_PAGE2("bdtaxr_declare", "Form"),
    /** 报表选择：tcvvt_check_report 列表（控件 billlistap） */
    TCVVTREPORT_PAGE1("tcvvt_check_report", "BillList"),
    /** 申报表 */
    TCVVTREPORT_PAGE2("bdtaxr_declare", "Form");

    /**
     * The entity number opened for the step.
     */
    private final String entity;
    /**
     * One of Form, Bill or BillList.
     */
    private final String showType;

    DeclarePageType(String entity, String showType) {
        this.entity = entity;
        this.showType = showType;
    }

    public String getEntity() {
        return entity;
    }

    public String getShowType() {
        return showType;
    }
}
