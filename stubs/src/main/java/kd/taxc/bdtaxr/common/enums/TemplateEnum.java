/* Replacement of the base tax library (kd.taxc.bdtaxr): declaration types and their working papers (tctb_draft_main templatetype, editor and list forms). */
package kd.taxc.bdtaxr.common.enums;

public enum TemplateEnum {
    QHJTYDBS("qhjtydbs", "qhjtydbs_draft"),
    QHJTBS("qhjtbs", "qhjtbs_draft"),
    ZDSYBS_YD("zdsybs_yd", "zdsybs_yd_draft"),
    ZDSYBS_JD("zdsybs_jd", "zdsybs_jd_draft");

    private final String declareType;
    private final String draftType;

    TemplateEnum(String declareType, String draftType) {
        this.declareType = declareType;
        this.draftType = draftType;
    }

    /** The entry of a declaration type, or null. */
    public static TemplateEnum getEnumByDeclareType(String declareType) {
        for (TemplateEnum e : values()) {
            if (e.declareType.equalsIgnoreCase(declareType)) {
                return e;
            }
        }
        return null;
    }

    /** The tctb_draft_main templatetype of the working paper. */
    public String getDraftType() {
        return draftType;
    }

    /** The working-paper editor: the tctb_draft_main bill form. */
    public String getDraftPage() {
        return "tctb_draft_main";
    }

    /** The working-paper list: the bill form whose list is shown. */
    public String getDraftQueryPage() {
        return "tctb_draft_main";
    }
}
