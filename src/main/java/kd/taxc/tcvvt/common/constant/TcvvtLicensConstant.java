/*
 * License check that always reports true by returning the constant flag.
 */
package kd.taxc.tcvvt.common.constant;

/**
 * 授权信息
 *
 */
public class TcvvtLicensConstant {

    public static final boolean TCVVT_LICENSE = true;
    public static  boolean isCheckoutLicense(){
        return TCVVT_LICENSE;
    }

}
