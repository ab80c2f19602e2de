/* Replacement of the base tax library (kd.taxc.bdtaxr): the report template shown on the declaration page (JSON bean). */
package kd.taxc.bdtaxr.common.vo;

public class TemplateVo {
    private String templateNumber;

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }
}
