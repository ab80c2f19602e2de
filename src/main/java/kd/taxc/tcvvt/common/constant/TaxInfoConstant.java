/*
 * Holds string keys for tax-info forms and entities: the main entity and change-record entity ids,
 * entry and dialog form ids, field and page keys, two separators, a cache region name, and a
 * localized message for a successful save. Apart from that message method, every member is a plain
 * string constant.
 */
package kd.taxc.tcvvt.common.constant;

import kd.bos.dataentity.resource.ResManager;

public class TaxInfoConstant {

    /**
     * Holds the same value as TcvvtEntityConstant.TCTB_TAX_MAIN.
     */
    public final static String MAIN_ENTITY = "tctb_tax_main";

    public final static String KEY_SAVE = "save";

    public final static String KEY_PAGEID = "pageid";

    /**
     * CATEGORYENTRYENTITY further down holds the same string.
     */
    public final static String ENTRY_ENTITY_CATEGORY = "categoryentryentity";

    public final static String ENTRY_ENTITY_APITUDE = "apitudeentryentity";

    public final static String ENTITY_APITUDE_DIALOG = "tctb_apitude_dialog";

    public final static String TAX_VER_DIALOG = "tctb_tax_ver_changlist";

    public final static String ENTITY_CATEGORY_DIALOG = "tctb_category_dialog";

    public final static String ENTITY_CATEGORY_ADDTIONAL_DIALOG = "tctb_addtional_tax_dialog";

    public final static String ENTITY_CATEGORY_YHS_DIALOG = "tctb_yhs_dialog";

    public final static String ENTITY_CATEGORY_XFS_DIALOG = "tctb_xfs_dialog";

    public final static String ENTITY_CATEGORY_FCS_DIALOG = "tctb_fcscztdsys_dialog";

    public final static String ENTITY_CATEGORY_HJBHS_DIALOG = "tctb_hjbhs_dialog";

    public final static String ENTITY_CATEGORY_SZYS_DIALOG = "tctb_szys_dialog";

    public final static String ENTITY_TCCIT_BIZDEF = "tpo_tccit_bizdef_entry";

    public final static String KEY_IMAGE = "newcreate";

    public final static String KEY_APITUDE_TYPE = "apitudetype";

    public final static String KEY_COMPANY_TYPE = "companytype";

    public final static String KEY_EXPORT_TYPE = "exporttype";

    public final static String KEY_START_DATE = "apitudestartdate";

    public final static String KEY_END_DATE = "apitudeenddate";

    public final static String KEY_YXSY = "yxsy";

    public final static String KEY_PROFIT_YEAR = "profitmyear";

    public final static String KEY_PROFIT_TYPE = "profittype";

    public final static String KEY_SHANG_HAI = "shanghai";

    public final static String PARENT_NUMBER = "parentnumber";

    public final static String ISSUE_DATE = "issuedate";

    public final static String CERTIFICATE_NO = "certificateno";

    public final static String KEY_TAX_TYPE = "taxtype";


    public final static String KEY_LEVY_TYPE = "levytype";

    public final static String KEY_DEADLINE = "deadline";

    public final static String KEY_TAXPAYERTYPE = "taxpayertype";

    public final static String KEY_RESIDENTTYPE = "residenttype";
    
    public final static String KEY_ENABLE = "enable";

    public final static String TAX_STARTDATE = "taxstartdate";

    public final static String TAX_ENDDATE = "taxenddate";
    
    /**
     * Camel-case key, unlike the lower-case field keys above it.
     */
    public final static String IS_FORBIDDEN = "isForbidden";

    /**
     * Holds the text "true" as a String rather than a boolean.
     */
    public final static String TRUE = "true";



    /**
     * ORIGINAL_ENTRY_ID through ORIGINAL_TAXPAYER_TYPE_VALUE use camel-case values, as do
     * ORIGINAL_ENABLE_VALUE and ORIGINAL_LEVY_TYPE_VALUE further down.
     */
    public static final String ORIGINAL_ENTRY_ID = "originalEntryId";
    public static final String MAIN_ID = "mainId";
    public static final String SEQ = "seq";
    public static final String ORIGINAL_DEADLINE_VALUE = "originalDeadlineValue";
    public static final String ORIGINAL_TAXPAYER_TYPE_VALUE = "originalTaxpayerTypeValue";
    public static final String JIDU = "jidu";


    /**
     * PRIMARYKEY and PRIMARY hold different strings, "maintableid" and "primarykey", so they
     * cannot be swapped for one another.
     */
    public final static String PRIMARYKEY = "maintableid";

    public final static String CATEGORYENTRYENTITY = "categoryentryentity";

    public final static String ORGID = "orgid";

    /**
     * id
     */
    public final static String ID = "id";

    public final static String INDEX = "index";

    public final static String PERIOD = "period";

    public final static String DECLARESTATUS = "declarestatus";

    public final static String TCTB_TAX_CHANGE_RECORD = "tctb_tax_change_record";

    public final static String SORTED = "sorted";

    public final static String ALL_SIZE = "allSize";

    /**
     * 类型
     */
    public static final String TYPE = "type";

    public static final String CREATEDATE = "createdate";

    public static final String MODIFYDATE = "modifydate";

    public static final String CREATER = "creater";
    public static final String MODIFIER  = "modifier";
    /**
     * Separators used when joining or splitting keys: a comma and a full stop.
     */
    public final static String COMMA = ",";
    public final static String FULLPOINT = ".";

    public final static String SORTED_TIME = "sortedTime";

    public final static String LAST_DEAD_LINE = "lastDeadLine";

    public static final String ORIGINAL_ENABLE_VALUE = "originalEnableValue";
    public static final String ORIGINAL_LEVY_TYPE_VALUE = "originalLevyTypeValue";


    public final static String PRIMARY="primarykey";

    public static final String NUMBER = "number";

    /**
     * 缓存标识
     */
    public static final String CACHE_REGION  = "taxc";
	
	/**
	 * Resolves the message through ResManager on each call, using key TaxInfoConstant_0 in the
	 * taxc-tcvvt resource project with the Chinese literal as default text and no format
	 * arguments, rather than holding it in a constant.
	 */
	public static String getSuccessSave() {
		//保存成功。
        return ResManager.loadKDString("保存成功。", "TaxInfoConstant_0", "taxc-tcvvt", new Object[0]);
	}


}
