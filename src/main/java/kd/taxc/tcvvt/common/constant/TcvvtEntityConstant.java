/*
 * Collects the form and entity ids passed to platform queries, each a plain string constant with
 * no behaviour. TCVAT_NSRXX, for example, is the entity that
 * TrasQueryRecentlyDeclareChangeBusinessImpl queries for the latest matching record.
 */
package kd.taxc.tcvvt.common.constant;

/**
 * TCTB_TAX_MAIN repeats the value of TaxInfoConstant.MAIN_ENTITY, and TCVAT_NSRXX's value starts
 * with tcvat_, not tcvvt_ like the sharing-plan and fetch ids; since these strings are looked up
 * by value, a constant can be renamed freely, but editing a value changes which entity is queried.
 */
public class TcvvtEntityConstant {
    /**
     * 国家地区ENT
     */
    public static final String BD_ADMINDIVISION = "bd_admindivision";
    /**
     * 法人实体ENT
     */
    public static final String BASTAX_TAXORG = "bastax_taxorg";


    /**
     * 纳税主体ENT
     */
    public static final String TCTB_TAX_MAIN = "tctb_tax_main";

    /**
     * 跨省信息表
     */
    public static final String TCVVT_SHARINGPLAN = "tcvvt_sharingplan";

    /**
     * 跨省分配因子表
     */
    public static final String TCVVT_ACCESSCONFIG = "tcvvt_accessconfig";
    /**
     * 纳税人信息登记表
     */
    public static final String TCVAT_NSRXX = "tcvat_nsrxx";


    /**
     * 计算公式基础
     */
    public static final String TPO_FORMULA_EDIT = "tpo_formula_edit";

    /**
     * 取数单元设计
     */
    public static final String TCTB_CUSTOM_DATASOURCE = "tctb_custom_datasource";

    /**
     * 省内取数汇总单
     */
    public static final String TCVVT_FETCH_SUMMARY = "tcvvt_fetch_summary";

    /**
     * 省内取数明细单
     */
    public static final String TCVVT_FETCH_DETAIL = "tcvvt_fetch_detail";

    /**
     * 省内取数调整单
     */
    public static final String TCVVT_FETCH_ADJUST = "tcvvt_fetch_adjust";

    /**
     * 省内取数明细单详情
     */
    public static final String TCVVT_FETCH_DETAIL_DIALOG = "tcvvt_fetch_detail_dialog";

    /**
     * 汇算清缴集团信息单
     */
    public static final String TCVVT_QHJT_SHARING_PLAN = "tcvvt_qhjt_sharingplan";

    /**
     * 跨省集团信息表
     */
    public static final String TCVVT_QH_ACCESSCONFIG = "tcvvt_qh_accessconfig";


    /**
     * 跨省项目基础设置
     */
    public static final String TPO_QHBBXM = "tpo_qhbbxm";

    /**
     * 跨省集团
     */
    public static final String TCVVT_GROUP = "tcvvt_group";

    /**
     * 分机构信息表
     */
    public static final String TCVVT_TAX_SHARING_PLAN = "tcvvt_tax_sharingplan";
    /**
     * 分机构风险因子设置
     */
    public static final String TCVVT_TAX_ACCESSCONFIG = "tcvvt_tax_accessconfig";
    /**
     * 关键风险指标
     */
    public static final String TPO_KEYTAXSRC = "tpo_keytaxsrc";


    /**
     * 引航费问卷调查单
     */
    public static final String TCVVT_BOOM_SURVEY = "tcvvt_boom_survey";

    /**
     * 特许权使用费（接入）
     */
    public static final String TCVVT_TAX = "tcvvt_tax";

    /**
     * 特许权使用费（债务重组）
     */
    public static final String TCVVT_DEBTY = "tcvvt_debty";

    /**
     * 特许权使用费附报信息列表
     */
    public static final String TCVVT_TRAS_ATTACHED = "tcvvt_tras_attached";
}
