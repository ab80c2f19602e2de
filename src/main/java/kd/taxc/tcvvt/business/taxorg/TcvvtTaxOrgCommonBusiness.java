/*
 * Wraps tax-platform data-service helpers in static lookups that either unwrap a TaxResult or fall
 * back to a default. Each method makes one helper call, tests the result, and returns its data, a
 * list mapped from it, or false, an empty list or null. Seven methods, counting the private
 * queryByCustomFilter, compare the result code with TAXC_SUCCESS_CODE after an emptiness check.
 * The other six ask the result's isSuccess(), and setTaxauthority only checks that result and data
 * are non-empty. The methods share no state and can be called in any order.
 */
package kd.taxc.tcvvt.business.taxorg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tcvvt.common.util.EmptyCheckUtils;

/**
 * Description: 组织相关的查询方法
 *
 */

public class TcvvtTaxOrgCommonBusiness {


    /**
     * Yields the helper's Boolean only when the result is non-empty and its code equals the
     * success code; an empty result or any other code gives false, so a failed lookup reads the
     * same as a missing org.
     */
    public static boolean isTaxcOrgExistByOrgId(Long orgid) {
        TaxResult<Boolean> taxResult = TaxcOrgDataServiceHelper.isTaxcOrgExistByOrgId(orgid);
        boolean isExist = false;
        if (EmptyCheckUtils.isNotEmpty(taxResult) && StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            isExist = taxResult.getData();

        }
        return isExist;
    }

    /**
     * Same success-code rule as the method above, applied to the helper's taxpayer variant; any
     * failure is reported as false.
     */
    public static boolean isTaxcOrgExistByOrgIdAndIsTaxpayer(Long orgid) {
        TaxResult<Boolean> taxResult = TaxcOrgDataServiceHelper.isTaxcOrgExistByOrgIdAndIsTaxpayer(orgid);
        boolean isExist = false;
        if (EmptyCheckUtils.isNotEmpty(taxResult) && StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            isExist = taxResult.getData();

        }
        return isExist;
    }

    public static List<Long> queryTaxcOrgByOrgIdAndIsTaxpayer(List<Long> orgIds) {
        // orgIds.size() is read before the helper call, so a null list throws here; the size only
        // presizes the fallback list returned on failure.
        List<Long> list = new ArrayList<>(orgIds.size());
        TaxResult<List<DynamicObject>> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIdAndIsTaxpayer(orgIds);
        if (EmptyCheckUtils.isNotEmpty(taxResult) && StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            // Each returned record contributes its own "id" field, so the list holds the ids of
            // the returned records, not the input org ids, and its length follows the helper's
            // result rather than orgIds.
            list = taxResult.getData().stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        }
        return list;
    }

    /**
     * 查询是纳税人的法人实体ID
     *
     * @return list
     */
    public static List<Long> queryTaxcOrgIdByIsTaxpayer() {
        List<Long> list = new ArrayList<>();
        TaxResult<List<Long>> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgIdByIsTaxpayer();
        if (EmptyCheckUtils.isNotEmpty(taxResult) && StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            // On success the helper's list object itself is returned; on failure the new empty
            // list created above is returned.
            list = taxResult.getData();

        }
        return list;

    }

    /**
     * 查询具备纳税主体信息的组织ID
     *
     * @param orgIds 组织的IDs
     * @return list
     */
    public static List<Long> queryTaxcMainOrgIdsByOrgIds(List<Long> orgIds) {
        List<Long> list = new ArrayList<>();
        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(orgIds);
        if (EmptyCheckUtils.isNotEmpty(taxResult) && StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            // Each tax-main record is reduced to the org id reached through the taxorg.org.id
            // path, so the result is expressed in org ids rather than tax-main record ids.
            list = taxResult.getData().stream().map(v -> v.getLong("taxorg.org.id")).collect(Collectors.toList());
        }
        return list;
    }

    public static List<DynamicObject> queryTaxcMainByOrgIds(List<Long> orgIds) {
        List<DynamicObject> list = new ArrayList<>();
        // Issues the same helper query as queryTaxcMainOrgIdsByOrgIds but returns the records
        // unmapped.
        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(orgIds);
        if (EmptyCheckUtils.isNotEmpty(taxResult) && StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            list = taxResult.getData();

        }
        return list;
    }

    public static List<Long> queryTaxcMainByCustomFilter(List<Long> orgIds, QFilter[] customFilters) {
        // Fixes the taxation system to the CHN entry's id and passes no ordering, so results come
        // in whatever order the helper returns them.
        return queryByCustomFilter(orgIds, TaxationsysMappingEnum.CHN.getId(), customFilters, null);
    }

    public static List<Long> queryTaxcOrgIdsWithPerm(Long userId) {
        TaxResult<List<Long>> result = TaxcCombineDataServiceHelper.queryTaxcOrgIdsWithPerm(userId);
        // Tests success with isSuccess() rather than the code comparison used above, and hands
        // back the helper's data list directly.
        if (result.isSuccess()) {
            return result.getData();
        }
        return new ArrayList<>(0);
    }

    public static List<Long> queryTaxcOrgIdsByViewWithPerm(Long userId, String appId, String entityNum, String permItemId) {
        // Passes the app id, entity number and permission item through unchanged; failure yields
        // an empty list with capacity 0.
        TaxResult<List<Long>> result = TaxcCombineDataServiceHelper.queryOrgIdByViewWithPerm(userId, appId, entityNum, permItemId);
        if (result.isSuccess()) {
            return result.getData();
        }
        return new ArrayList<>(0);
    }

    private static List<Long> queryByCustomFilter(List<Long> orgIds, Long taxationsysId, QFilter[] customFilters, String orderBy) {
        List<Long> list = new ArrayList<>();
        // Asks the helper to select only "taxorg.org.id", the one field the mapping below reads
        // from each row.
        TaxResult<DynamicObjectCollection> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByCustomFilter(orgIds, taxationsysId, "taxorg.org.id", customFilters, orderBy);
        if (EmptyCheckUtils.isNotEmpty(taxResult) && StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            list = taxResult.getData().stream().map(v -> v.getLong("taxorg.org.id")).collect(Collectors.toList());
        }
        return list;
    }

    /**
     * 按视图权限查询用户有权限的组织id集合
     *
     * @param userId    用户id
     * @param viewNumber 视图编码
     * @return
     */
    public static List<Long> queryOrgIdByViewWithPerm(Long userId, String viewNumber) {
        List<Long> result = new ArrayList<>(12);
        TaxResult<List<Long>> listTaxResult = TaxcCombineDataServiceHelper.queryOrgIdByViewWithPerm(userId, viewNumber);

        // A null result, a failed result or empty data all leave the list empty; otherwise the ids
        // are copied into the new list, whose starting capacity of 12 is only a sizing hint.
        if (!ObjectUtils.isEmpty(listTaxResult) && listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())) {
            result.addAll(listTaxResult.getData());
        }
        return result;
    }

    /**
     * 根据组织id集合 查询纳税主体的信息
     *
     * @return list
     */
    public static List<DynamicObject> queryTaxMainInfoByOrgIds(List<Long> orgsList) {
        List<DynamicObject> result = new ArrayList<>(12);
        // Same guard and copy as queryOrgIdByViewWithPerm, with null passed as the helper's second
        // argument.
        TaxResult<List<DynamicObject>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdsWithNoStatus(orgsList, null);
        if (!ObjectUtils.isEmpty(listTaxResult) && listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())) {

            result.addAll(listTaxResult.getData());
        }
        return result;
    }

    /**
     * 查询当前用户有权限的纳税人法人实体ID
     *
     * @return list
     */
    public static List<Long> queryTaxcOrgIdByIsTaxpayerWithPerm() {
        // The user id is read from the current RequestContext, so this must run where a request
        // context is set; a successful but empty result also falls back to a new empty list.
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryTaxcOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId(), null, false);
        if (taxResult != null && taxResult.isSuccess() && CollectionUtils.isNotEmpty(taxResult.getData())) {
            return taxResult.getData();
        }
        return new ArrayList<>();
    }

    public static List<DynamicObject> queryTaxcOrgByIds(List<Long> orgIds, Long taxationsysId) {
        TaxResult<List<DynamicObject>> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByIds(orgIds, taxationsysId);
        // A successful result holding an empty list is returned as is; only failure or null data
        // yields a new empty list.
        if (taxResult.isSuccess() && taxResult.getData() !=null) {
            return taxResult.getData();
        }
        return new ArrayList<>();
    }


    public static Long setTaxauthority(String orgId) {
        Long taxauthorityid = null;
        //查税务机关id
        TaxResult<List<Long>> result = TaxcMainDataServiceHelper.queryTaxOfficeIdByOrgId(Collections.singletonList(Long.parseLong(orgId)));
        // The commons-lang3 ObjectUtils is fully qualified because the kd.bos ObjectUtils import
        // already holds the simple name; the result code is not checked, the first office id is
        // taken when data is non-empty, and otherwise null is returned.
        if (!org.apache.commons.lang3.ObjectUtils.isEmpty(result) && !org.apache.commons.lang3.ObjectUtils.isEmpty(result.getData())) {
            taxauthorityid = result.getData().get(0);
        }

        return taxauthorityid;

    }

}
