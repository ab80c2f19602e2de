/*
 * Checks each group record in the current operation batch. It tests the date order, the phone
 * format, the review flag and whether the organizations are usable. It rejects a login account or
 * taxpayer already used in an overlapping validity period, and stops synchronized records from
 * changing their taxpayer. Uniqueness is tested both against stored rows, minus the record itself,
 * and against records earlier in the same batch, which build up in entityList as the loop goes.
 * Overlap is decided by check and chekcInterDate, where a null end date means the period has no
 * end. The unusable organization ids are loaded once by getDisabledOrgList and shared by every
 * record.
 */
package kd.taxc.tcvvt.opplugin.group;

import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.common.constant.PatternUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class GroupOp extends AbstractOperationServicePlugIn {
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Queried once, before the validator is built, so the lookup runs once per operation
        // rather than once per record; the anonymous validator captures the list.
        List<Long> disabledOrgIds = this.getDisabledOrgList();
        e.addValidator(new AbstractValidator() {
            public void validate() {
                // Collects the records of this batch that have already been checked. They are not
                // in the database yet, so duplicates among them are only found by matching against
                // this list.
                DynamicObjectCollection entityList = new DynamicObjectCollection();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject entity = dataEntity.getDataEntity();
                    Date startdate = entity.getDate("startdate");
                    Date enddate = entity.getDate("enddate");
                    String datasource = entity.getString("datasource");
                    // A null end date means the period never ends, so the order test runs only
                    // when an end exists; a start later than the end is rejected.
                    if (enddate != null && startdate.compareTo(enddate) > 0) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("有效期起应早于或等于有效期止。", "GroupOp_0", "taxc-tcvvt", new Object[0]));
                    }

                    // 企业登录帐号
                    String loginaccount = entity.getString("loginaccount");
                    if (StringUtils.isNotEmpty(loginaccount)) {
                        QFilter filter = new QFilter("loginaccount", "=", loginaccount);
                        // Excluding the record's own id keeps an edited record from clashing with
                        // its stored copy; a record without a pk excludes nothing.
                        if (dataEntity.getBillPkId() != null) {
                            QFilter idFilter = new QFilter("id", "!=", dataEntity.getBillPkId());
                            filter.and(idFilter);
                        }
                        // 有效期内不可重复登录账号
                        DynamicObjectCollection dyoList = QueryServiceHelper.query("tcvvt_group", "startdate,enddate,id,loginaccount", new QFilter[]{
                                filter
                        });
                        // Earlier batch records with the same account are added, so two records
                        // with overlapping periods in one operation are also rejected; the id test
                        // skips the record itself.
                        List<DynamicObject> sameLoginaccountDyoList = entityList.stream().filter(dynamicObject -> loginaccount.equals(dynamicObject.getString("loginaccount")) && !dynamicObject.get("id").equals(dataEntity.getBillPkId())).collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(sameLoginaccountDyoList)) {
                            dyoList.addAll(sameLoginaccountDyoList);
                        }
                        if (check(dyoList, startdate, enddate)) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("有效期内已存在相同的“企业登录账号”，请修改。", "GroupOp_1", "taxc-tcvvt", new Object[0]));
                        }
                    }

                    //纳税人名称
                    Long nsrmcId = entity.getLong("nsrmc.id");
                    // Unlike the login account, this filter is always built, whether or not a
                    // taxpayer is set.
                    QFilter filter = new QFilter("nsrmc", "=", entity.get("nsrmc.id"));
                    if (dataEntity.getBillPkId() != null) {
                        QFilter idFilter = new QFilter("id", "!=", dataEntity.getBillPkId());
                        filter.and(idFilter);
                    }
                    // 有效期内不可重复纳税人名称
                    DynamicObjectCollection dyoList = QueryServiceHelper.query("tcvvt_group", "startdate,enddate,id,nsrmc", new QFilter[]{
                            filter
                    });
                    // Same batch matching as for the login account, comparing taxpayer ids by
                    // value with compareTo.
                    List<DynamicObject> sameNsrmcDyoList = entityList.stream().filter(dynamicObject -> nsrmcId.compareTo(dynamicObject.getLong("nsrmc.id")) == 0 && !dynamicObject.get("id").equals(dataEntity.getBillPkId())).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(sameNsrmcDyoList)) {
                        dyoList.addAll(sameNsrmcDyoList);
                    }
                    if (check(dyoList, startdate, enddate)) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("有效期内已存在相同的“纳税人名称”，请修改。", "GroupOp_2", "taxc-tcvvt", new Object[0]));
                    }

                    // 手机号码
                    String cellphoneno = entity.getString("cellphoneno");
                    // Spaces are stripped first, so "138 0013 8000" is checked as "13800138000".
                    if (StringUtils.isNotEmpty(cellphoneno)) { //含有空格去空格
                        cellphoneno = cellphoneno.replaceAll(" ", "");
                    }
                    if (StringUtils.isNotEmpty(cellphoneno)) {
                        // Only the part after the first dash is kept, e.g. "852-91234567" is
                        // checked as "91234567"; anything after a second dash is dropped.
                        if (cellphoneno.contains("-")) {
                            cellphoneno = cellphoneno.split("-", -1)[1];
                        }
                        if (!isPhone(cellphoneno)) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("请输入正确的手机号码 。", "GroupOp_3", "taxc-tcvvt", new Object[0]));
                        }
                    }


                    //是否企业集团确认,只能为是或者否
                    String quoofreview = entity.getString("quoofreview");
                    // Only the exact strings "1" and "0" pass; null and empty fail.
                    if (!"1".equals(quoofreview) && !"0".equals(quoofreview)) {
                        //请输入企业集团确认情况。
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("请输入企业集团确认情况。", "GroupOp_4", "taxc-tcvvt", new Object[0]));
                    }
                    // disabledOrgIds holds org ids, not tax-org ids, so it can be compared directly
                    // with the taxpayer and superior ids.
                    if (disabledOrgIds.contains(nsrmcId)) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("该纳税人名称组织不可用。", "GroupOp_5", "taxc-tcvvt", new Object[0]));
                    }
                    Long sjnsrmcid = entity.getLong("sjnsrmc.id");
                    if (disabledOrgIds.contains(sjnsrmcid)) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("该上级企业名称组织不可用。", "GroupOp_6", "taxc-tcvvt", new Object[0]));
                    }
                    //数据同步类型的数据不允许修改纳税人名称
                    if ("sjtb".equals(datasource)) {
                        // The stored taxpayer is read by record id; when no stored row exists the
                        // result is null and the check is skipped.
                        DynamicObject dataFromDb = QueryServiceHelper.queryOne("tcvvt_group", "nsrmc.id", new QFilter[]{
                                new QFilter("id", "=", entity.get("id"))
                        });
                        // A differing stored taxpayer id means the submitted record changed it.
                        if (dataFromDb != null && nsrmcId != dataFromDb.getLong("nsrmc.id")) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("数据同步类型的数据不能修改税务组织。", "GroupOp_7", "taxc-tcvvt", new Object[0]));
                        }
                    }
                    // Added only after all checks, so a record is never matched against itself and
                    // later records in the batch see it.
                    entityList.add(entity);
                }
            }
        });
    }

    /**
     * 判断是否为手机号码
     *
     * @param value 值
     * @return true为是
     */
    public static boolean isPhone(CharSequence value) {
        // True when any one of the four regional patterns matches the whole value.
        return isMobile(value) || isMobileHk(value) || isMobileTw(value) || isMobileMo(value);
    }

    /**
     * 验证是否为手机号码（中国）
     *
     * @param value 值
     * @return true为是
     */
    public static boolean isMobile(CharSequence value) {
        return isMatch(PatternUtils.MOBILE, value);
    }

    /**
     * 验证是否为手机号码（中国香港）
     *
     * @param value 值
     * @return true为是
     */
    public static boolean isMobileHk(CharSequence value) {
        return isMatch(PatternUtils.MOBILE_HK, value);
    }

    /**
     * 验证是否为手机号码（中国台湾）
     *
     * @param value 值
     * @return true为是
     */
    public static boolean isMobileTw(CharSequence value) {
        return isMatch(PatternUtils.MOBILE_TW, value);
    }

    /**
     * 验证是否为手机号码（中国澳门）
     *
     * @param value 值
     * @return true为是
     */
    public static boolean isMobileMo(CharSequence value) {
        return isMatch(PatternUtils.MOBILE_MO, value);
    }

    /**
     * 判断是否匹配正则
     *
     * @param pattern 正则
     * @param content 待验证的文本
     * @return true为是
     */
    public static boolean isMatch(Pattern pattern, CharSequence content) {
        // Null content or pattern gives false instead of an exception, so callers need no null
        // check.
        if (content == null || pattern == null) {
            return false;
        }
        // matches() requires the entire text to match, not just a substring.
        return pattern.matcher(content).matches();
    }

    /**
     * Returns true at the first stored period that overlaps [startDate, endDate]; a null or empty
     * collection means no conflict.
     */
    private boolean check(DynamicObjectCollection dynamicObjects, Date startDate, Date endDate) {
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return false;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            Date startdate = dynamicObject.getDate("startdate");
            Date enddate = dynamicObject.getDate("enddate");
            if (chekcInterDate(startdate, enddate, startDate, endDate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断两个日期区间是否有交集，结束日期为空表示不限
     */
    private boolean chekcInterDate(Date startDate, Date endDate, Date startDateInput, Date endDateInput) {
        // Periods are closed, so sharing one day counts as overlap. With an open stored end, e.g.
        // stored start 10: input ending 9 gives false, input ending 10 gives true.
        if (endDate == null) {
            return endDateInput == null || endDateInput.compareTo(startDate) >= 0;
        }
        // An open input end overlaps whenever the input starts on or before the stored end.
        if (endDateInput == null) {
            return startDateInput.compareTo(endDate) <= 0;
        }
        // Both periods bounded: e.g. stored [1,10] and input [10,20] gives 10<=10 and 20>=1, so
        // they overlap.
        return startDateInput.compareTo(endDate) <= 0 && endDateInput.compareTo(startDate) >= 0;
    }

    /**
     * An organization is unusable when its tax-org row has status "3" OR is not flagged as a
     * taxpayer ("1").
     */
    private List<Long> getDisabledOrgList() {
        // 状态为3或非纳税人的组织不可用
        QFilter statusFilter = new QFilter("status", "=", "3");
        QFilter nsQFilter = new QFilter("istaxpayer", "!=", "1");
        DynamicObjectCollection collection = QueryServiceHelper.query("bastax_taxorg", "id,org.id as orgid", new QFilter[]{statusFilter.or(nsQFilter)});
        // Maps to the aliased org.id (orgid), because callers compare taxpayer and superior ids
        // against organization ids.
        return collection.stream().map(o -> o.getLong("orgid")).collect(Collectors.toList());
    }
}
