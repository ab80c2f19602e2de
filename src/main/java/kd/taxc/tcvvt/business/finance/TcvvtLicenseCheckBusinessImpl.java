/*
 * License checks for tax orgs, gated by a switch read once when the class loads. The single-org
 * method skips empty ids, a closed switch and zero-declare orgs, and otherwise asks the license
 * service, throwing KDBizException with the service's message when the service returns success
 * code and data TRUE. The batch method removes zero-declare orgs, sends the rest to one batch
 * license check, and returns a map of org id to result.
 */
package kd.taxc.tcvvt.business.finance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.tcvvt.common.constant.TcvvtLicensConstant;
import kd.taxc.tcvvt.common.util.MainReportUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @description: 校验是否开启许可开关
 */
public class TcvvtLicenseCheckBusinessImpl {


    /**
     * Because the field is static final, a later change to the switch is not seen by this class
     * until the class is loaded again.
     */
    private static final boolean ISOPENLICENSE = TcvvtLicensConstant.isCheckoutLicense();


    /**
     * orgId must parse as a long once it passes the emptiness and zero-declare checks.
     */
    public static void orgLicenseCheck(String orgId, String appId) {
        if (!ObjectUtils.isEmpty(orgId) && ISOPENLICENSE) {
            boolean isZeroDeclare = MainReportUtil.isZeroDeclareOrg(orgId);
            if (!ObjectUtils.isEmpty(orgId) && !isZeroDeclare) {
                TaxResult<Boolean> license = TaxcLicenseCheckDataServiceHelper.check(Long.parseLong(orgId), appId);
                // Throws only when the response, its data and its code are all present, the code
                // equals the success code ignoring case, and the data is TRUE.
                if (!ObjectUtils.isEmpty(license) && !ObjectUtils.isEmpty(license.getData()) &&
                        !ObjectUtils.isEmpty(license.getCode()) && license.getCode().equalsIgnoreCase(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode())
                        && license.getData().equals(Boolean.TRUE)) {
                    throw new KDBizException(license.getMessage());
                }
            }


        }
    }

    /**
     * Returns an empty map for null or empty input, or when the zero-declare lookup returns
     * nothing. Orgs whose batch check fails are left out of the map.
     */
    public static Map<Long, Boolean> orgLicenseCheck(List<Long> orgIds, String appId) {
        Map<Long, Boolean> result = new HashMap<>(12);
        if (!ObjectUtils.isEmpty(orgIds)) {
            if (ISOPENLICENSE) {
                //MainReportUtil.queryZeroDeclareOrgs 入参：List<Long> ,出参：<组织id,true(零申报)/false>
                //验证许可时，需要剔除掉零申报的组织：如果查询结果为true表示零申报，不参与许可校验，直接放入返回结果中（key：组织id，value：false）,反之查询结果为false，则参与校验。
                Map<Long, Object> queryZeroDeclareOrgs = MainReportUtil.queryZeroDeclareOrgs(orgIds);
                if (ObjectUtils.isNotEmpty(queryZeroDeclareOrgs)) {
                    List<Long> needCheckOrgList = new ArrayList<>(12);
                    Set<Map.Entry<Long, Object>> entries = queryZeroDeclareOrgs.entrySet();
                    entries.stream().forEach(entry -> {
                        // Only an explicit false value sends an org to the license check; a true
                        // or null value maps it straight to false. Values must be Boolean or the
                        // cast throws ClassCastException.
                        if (ObjectUtils.isNotEmpty(entry.getValue()) && !(Boolean) entry.getValue()) {
                            needCheckOrgList.add(entry.getKey());
                        } else {
                            //不用校验许可的组织，无论是否已有许可，此处都放入false。
                            result.put(entry.getKey(), false);
                        }
                    });
                    TaxResult<Map<Long, Boolean>> mapTaxResult = TaxcLicenseCheckDataServiceHelper.checkBatch(needCheckOrgList, appId);
                    if (mapTaxResult.isSuccess() && ObjectUtils.isNotEmpty(mapTaxResult.getData())) {
                        result.putAll(mapTaxResult.getData());
                    }
                }
            } else {
                // With the switch closed, the map holds only the key -1 with false, which is not a
                // real org id.
                result.put(-1l, false);
            }
        }
        return result;
    }

}
