/*
 * Maps each of six report keys to a fixed list of numeric ids. Together the constants cover every
 * id from 1 to 48, each exactly once, so an id identifies exactly one report. Nothing here indexes
 * the ids, so looking up a report by id means scanning values() and each constant's list.
 */
package kd.taxc.tcvvt.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加校验项的数据标识
 */
public enum CheckReportEnum {

    /**
     * Double-brace initialisation creates an anonymous ArrayList subclass for each constant, and
     * the resulting list is mutable.
     */
    zcfzb("zcfzb", new ArrayList<Long>() {{
        add(1L);
        add(5L);
        add(9L);
        add(12L);
        add(16L);
        add(22L);
        add(26L);
        add(30L);
        add(33L);
        add(37L);
        add(43L);
    }}),
    lrb("lrb", new ArrayList<Long>() {{
        add(2L);
        add(6L);
        add(10L);
        add(13L);
        add(17L);
        add(23L);
        add(27L);
        add(31L);
        add(34L);
        add(38L);
        add(44L);
    }}),
    xjllb("xjllb", new ArrayList<Long>() {{
        add(3L);
        add(7L);
        add(11L);
        add(14L);
        add(18L);
        add(24L);
        add(28L);
        add(32L);
        add(35L);
        add(39L);
        add(45L);
    }}),
    syzqybdb("syzqybdb", new ArrayList<Long>() {{
        add(4L);
        add(8L);
        add(15L);
        add(19L);
        add(25L);
        add(29L);
        add(36L);
        add(40L);
        add(46L);
    }}),
    scjyxxb("scjyxxb", new ArrayList<Long>() {{
        add(20L);
        add(41L);
    }}),
    qykjzzfz("qykjzzfz", new ArrayList<Long>() {{
        add(21L);
        add(42L);
        add(47L);
        add(48L);
    }});
    private String reportName;
    private List<Long> reportIds;

    CheckReportEnum(String reportName, List<Long> reportIds) {
        this.reportName = reportName;
        this.reportIds = reportIds;
    }

    public String getReportName() {
        return reportName;
    }

    /**
     * Enum constants are single shared instances. Calling either setter changes the value every
     * user of that constant sees, for the rest of the JVM's life.
     */
    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public List<Long> getReportIds() {
        return reportIds;
    }

    public void setReportIds(List<Long> reportIds) {
        this.reportIds = reportIds;
    }
}
