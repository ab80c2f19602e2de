/*
 * Maps step numbers, given as the strings "1" and "2", to DeclarePageType pages for two
 * declaration flows. Both maps are filled once in the static block, and the getters return the
 * HashMaps themselves, so a change made by one caller is seen by all.
 */
package kd.taxc.tcvvt.common.constant;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.tcvvt.common.enums.DeclarePageType;

public class TaxStepsConstant {

    private static final Map<String, DeclarePageType> TCVVT = new HashMap<>();
    private static final Map<String, DeclarePageType> TCVVTREPORT = new HashMap<>();

    static {
        //纳税申报表
        TCVVT.put("1", DeclarePageType.TCVVT_PAGE1);
        TCVVT.put("2", DeclarePageType.TCVVT_PAGE2);


        TCVVTREPORT.put("1", DeclarePageType.TCVVTREPORT_PAGE1);
        TCVVTREPORT.put("2", DeclarePageType.TCVVTREPORT_PAGE2);

    }


    public static Map<String, DeclarePageType> getTcvvt() {
        return TCVVT;
    }

    public static Map<String, DeclarePageType> getTcvvtReport() {
        return TCVVTREPORT;
    }
}
