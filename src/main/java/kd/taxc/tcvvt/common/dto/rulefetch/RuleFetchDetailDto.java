/*
 * Holds one detail line of a rule-based fetch. It records where the amount comes from (table and
 * amount field ids, filter condition, data type and direction), plus the period, rule id, row
 * number, template type and exchange rate. The constructor fixes everything except the fetch type,
 * fetch amount and reporting amount. Those three start out null and are filled in later through
 * setters, so any reader of them must handle null.
 */
package kd.taxc.tcvvt.common.dto.rulefetch;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/*********************************************************
 *@Deacription: 规则取数详情DTO
 **********************************************************/
public class RuleFetchDetailDto implements Serializable {

    private Long orgid;
    /** 筛选条件分录*/
    private String filtercondition;

    /** 表*/
    private Long table;

    /** 金额*/
    private Long amountfield;

    /** 数据类型*/
    private String datatype;

    /** 金额方向*/
    private String datadirection;

    /** 取数金额*/
    private BigDecimal fetchamount;

    /** 业务名称*/
    private String bizname;

    /** 所属税款所属期起*/
    private Date skssqq;

    /** 所属税款所属期止*/
    private Date skssqz;

    /** 规则id */
    private String ruleid;
    /**计算方法*/
    private String fetchtype;
    /** 行次*/
    private String serialno;

    /** 取绝对值 */
    private String  absolute;
    private String templateType;
    /** 金额*/
    private BigDecimal reportingamount;
    /**
     * Stored exactly as passed to the constructor. No conversion uses it inside this class.
     */
    private BigDecimal exrate;
    public String getFetchtype() {
        return fetchtype;
    }

    public void setFetchtype(String fetchtype) {
        this.fetchtype = fetchtype;
    }

    /**
     * fetchtype, fetchamount and reportingamount are not parameters. The parameter order also
     * differs from the field order (bizname comes before the dates), so positional calls must
     * follow this signature exactly.
     */
    public RuleFetchDetailDto(Long orgid, String filtercondition, Long table, Long amountfield, String datatype,
                              String datadirection, String bizname, Date skssqq, Date skssqz, String ruleid, String serialno, String absolute,String templateType,BigDecimal exrate){
        this.orgid = orgid;
        this.filtercondition = filtercondition;
        this.table = table;
        this.amountfield = amountfield;
        this.datatype = datatype;
        this.datadirection = datadirection;
        this.bizname = bizname;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.ruleid = ruleid;
        this.serialno = serialno;
        this.absolute = absolute;
        this.templateType = templateType;
        this.exrate = exrate;
    }

    public Long getOrgid() {
        return orgid;
    }

    public BigDecimal getExrate() {
        return exrate;
    }

    public BigDecimal getReportingamount() {
        return reportingamount;
    }

    public void setReportingamount(BigDecimal reportingamount) {
        this.reportingamount = reportingamount;
    }

    public String getFiltercondition() {
        return filtercondition;
    }

    public Long getTable() {
        return table;
    }

    public Long getAmountfield() {
        return amountfield;
    }

    public String getDatatype() {
        return datatype;
    }

    public String getDatadirection() {
        return datadirection;
    }

    public BigDecimal getFetchamount() {
        return fetchamount;
    }

    public String getBizname() {
        return bizname;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public String getRuleid() {
        return ruleid;
    }

    public String getSerialno() {
        return serialno;
    }

    /**
     * Kept as a String flag rather than a boolean. Its value is not interpreted here.
     */
    public String getAbsolute() {
        return absolute;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setFetchamount(BigDecimal fetchamount) {
        this.fetchamount = fetchamount;
    }


}
