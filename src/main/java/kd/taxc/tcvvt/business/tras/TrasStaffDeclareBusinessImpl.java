package kd.taxc.tcvvt.business.tras;

import kd.taxc.tcvvt.business.rulefetch.DeclareBusinessImpl;

/**
 * 重点税源（zdsybs_yd/zdsybs_jd）取数，即 DeclareBusinessImpl
 */
public class TrasStaffDeclareBusinessImpl extends DeclareBusinessImpl {
}
