/*
 * Holds the field keys that rule-fetch code reads from a fetch-rule object: two header references
 * and two parallel sets of entry fields. Each key of the second set is the first set's key with 1
 * appended, and the second set lives in entryentity1. So code written for one entry can serve the
 * other by switching sets.
 */
package kd.taxc.tcvvt.business.abstractbusiness;

/**
 * 取数规则字段标识（取数配置表头、分录 entryentity 及含税取不含税分录 entryentity1）
 */
public abstract class AbstractDeclareRuleFetchBusiness {

    /**
     * These keys end in .id, so a query returns the referenced project and caliber ids rather than
     * the referenced objects.
     */
    protected static final String accessProject = "accessproject.id";
    protected static final String projectcaliber = "projectcaliber.id";

    /**
     * The fields below are read from each row of entryentity.
     */
    protected static final String entryentity = "entryentity";
    protected static final String ftable = "table";
    protected static final String amountfield = "amountfield";
    protected static final String filtercondition = "filtercondition";
    protected static final String conditionjson = "conditionjson";
    protected static final String advancedconfjson = "advancedconfjson";
    protected static final String datatype = "datatype";
    protected static final String datadirection = "datadirection";
    protected static final String bizname = "bizname";
    protected static final String absolute = "absolute";
    protected static final String exratejson = "exratejson";
    protected static final String jsbl = "jsbl";

    /**
     * The same fields, read from each row of entryentity1.
     */
    protected static final String entryentity1 = "entryentity1";
    protected static final String ftable1 = "table1";
    protected static final String amountfield1 = "amountfield1";
    protected static final String filtercondition1 = "filtercondition1";
    protected static final String conditionjson1 = "conditionjson1";
    protected static final String advancedconfjson1 = "advancedconfjson1";
    protected static final String datatype1 = "datatype1";
    protected static final String datadirection1 = "datadirection1";
    protected static final String bizname1 = "bizname1";
    protected static final String absolute1 = "absolute1";
    protected static final String exratejson1 = "exratejson1";
    protected static final String jsbl1 = "jsbl1";
}
