package kd.taxc.tcvvt.formplugin.status;

/**
 * 旧版申报向导的状态服务，与财务报表申报同存于 tcvvt_message
 */
public class StatusService extends StatusServiceReport {
}
