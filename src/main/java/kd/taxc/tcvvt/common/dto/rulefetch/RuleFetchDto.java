/*
 * Aggregates one fetched row (org, period, row number, source, project ids, fetch type) with its
 * amounts and its list of RuleFetchDetailDto entries. The constructor derives the tax-year string
 * from the period through DateUtils.getTaxLimit. It starts both amounts at zero and the detail
 * list empty. Callers then add details through the live list from getRuleFetchDetailDtoList and
 * store totals through the setters.
 */
package kd.taxc.tcvvt.common.dto.rulefetch;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.taxc.tcvvt.common.util.DateUtils;

/*********************************************************
 *@Deacription: 规则取数DTO
 **********************************************************/
public class RuleFetchDto implements Serializable {


    /** 组织id*/
    private Long orgid;

    /** 课税年度*/
    private String taxlimit;

    /** 来源*/
    private String datasource;

    /** 行次*/
    private String serialno;

    /** 所属税款所属期起*/
    private Date skssqq;

    /** 所属税款所属期止*/
    private Date skssqz;

    /** 计算方法*/
    private String fetchtype;

    /** 取数金额*/
    private BigDecimal fetchamount;

    /** 项目登记id*/
    private String accessprojectid;
    /** 项目规则引擎取数id**/
    private String projectcaliberid;

    /** 特殊计算关键字*/
    private String formulakey;

    private String templateType;
    /** 金额*/
    private BigDecimal reportingamount;
    /** 取数详情*/
    private List<RuleFetchDetailDto> ruleFetchDetailDtoList;

    public RuleFetchDto(Long orgid, String datasource, String serialno, Date skssqq, Date skssqz,String accessprojectid,String templateType,String projectcaliberid,String fetchtype){
        this.orgid = orgid;
        // Computed once from the given dates and has no setter. It stays consistent with skssqq
        // and skssqz because those fields have no setters either.
        this.taxlimit = DateUtils.getTaxLimit(skssqq,skssqz);
        this.datasource = datasource;
        this.serialno = serialno;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        // Starting at zero rather than null lets callers add onto the amounts without a null
        // check, until a setter stores null.
        this.fetchamount = BigDecimal.ZERO;
        this.reportingamount = BigDecimal.ZERO;
        this.accessprojectid = accessprojectid;
        this.projectcaliberid = projectcaliberid;
        this.templateType = templateType;
        this.fetchtype = fetchtype;
        // The initial capacity of 8 is only a sizing hint; the list grows as needed.
        this.ruleFetchDetailDtoList = new ArrayList<>(8);
    }

    public Long getOrgid() {
        return orgid;
    }

    public BigDecimal getReportingAmount() {
        return reportingamount;
    }

    public void setReportingAmount(BigDecimal reportingAmount) {
        this.reportingamount = reportingAmount;
    }

    public String getTaxlimit() {
        return taxlimit;
    }

    public String getDatasource() {
        return datasource;
    }

    public String getSerialno() {
        return serialno;
    }

    public String getFetchtype() {
        return fetchtype;
    }

    public void setFetchtype(String fetchtype) {
        this.fetchtype = fetchtype;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public BigDecimal getFetchamount() {
        return fetchamount;
    }

    public String getAccessprojectid() {
        return accessprojectid;
    }

    /**
     * The constructor does not set formulakey, so this returns null until setFormulakey is called.
     */
    public String getFormulakey() {
        return formulakey;
    }
    public String getTemplateType() {
        return templateType;
    }


    public void setFetchamount(BigDecimal fetchamount) {
        this.fetchamount = fetchamount;
    }

    public void setFormulakey(String formulakey) {
        this.formulakey = formulakey;
    }

    /**
     * Returns the internal list itself, so adding to or removing from it changes this object's
     * details.
     */
    public List<RuleFetchDetailDto> getRuleFetchDetailDtoList() {
        return ruleFetchDetailDtoList;
    }

    public String getProjectcaliberid() {
        return projectcaliberid;
    }

    public void setProjectcaliberid(String projectcaliberid) {
        this.projectcaliberid = projectcaliberid;
    }
}
