/*
 * Synchronizes tax organizations into "tcvvt_group" rows, either updating rows already flagged for
 * sync or building new ones for qualifying organizations that have none. syncData runs under a
 * distributed lock and first loads every lookup it needs: organizations missing a taxpayer or
 * social-credit code, the "tcvvt_qhjt" group records, qualifying and all mainland tax-main
 * records, per-organization sync parameters and region paths. Candidate rows come from
 * getUpdateDynamicObject and getAddDynamicObject, pass through checkDyoBeforeSaveOrUpdate (which
 * uses check and chekcInterDate for overlapping validity periods), and are handed to a thread
 * pool, so saving finishes after syncData returns. The remaining public methods are independent
 * lookups returning distinct organization ids from four tables and accounting-organization names.
 */
package kd.taxc.tcvvt.business.qhjt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.view.ViewDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tcvvt.business.admindivision.TcvvtAdmindivisionBusiness;
import kd.taxc.tcvvt.common.util.engine.PartitionSaveTask;
import kd.taxc.tcvvt.common.util.threadpools.ThreadPoolsService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class QhjtCommonBusiness {
    private final static Log logger = LogFactory.getLog(QhjtCommonBusiness.class);

    /**
     * 同步数据
     *
     * @param userId
     */
    public static boolean syncData(Long userId, DynamicObject jtMc) {
        // tryLock does not wait, so a second concurrent call under the same lock name logs and
        // returns false instead of running the sync a second time.
        DLock lock = DLock.create("syncOrgData2QHJT");
        try {
            boolean getLock = lock.tryLock();
            if (!getLock) {
                logger.info("同步税务组织至千户集团未获取锁，不执行");
                return false;
            }

            // 查询出有问题的税务组织,即纳税人识别号或统一社会信用代码为null或空字符串的税务组织，这些组织不同步
            QFilter badTaxOrgFilter = new QFilter("taxpayer", "is null", null);
            badTaxOrgFilter = badTaxOrgFilter.or("taxpayer", "=", "");
            badTaxOrgFilter = badTaxOrgFilter.or("unifiedsocialcode", "is null", null);
            badTaxOrgFilter = badTaxOrgFilter.or("unifiedsocialcode", "=", "");
            DynamicObjectCollection badDataList = QueryServiceHelper.query("bastax_taxorg", "org.id,taxpayer,unifiedsocialcode", new QFilter[]{badTaxOrgFilter});
            List<Long> badOrgIds = badDataList.stream().map(m -> m.getLong("org.id")).distinct().collect(Collectors.toList());
            // 查询出所有集团名称
            DynamicObject[] allJtmcList = BusinessDataServiceHelper.load("tcvvt_qhjt", "id,number,groupname,taxorgentry", new QFilter[0]);
            // On a duplicate id the merge function returns null, and Map.merge treats a null
            // result as removing the entry, so an id loaded exactly twice ends up absent from the
            // map.
            Map<Long, DynamicObject> allJtmcListMap = Arrays.stream(allJtmcList).collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> null));


            // 从税务组织信息管理表的税务组织信息中，获取状态为可用、税收制度=中国大陆制下纳税主体=是且对应纳税主体信息审核状态为已审核的税务组织
            List<Long> orgIds = queryTaxcMainOrgIdByIsTaxpayer();
            logger.info("获取所有状态为可用、税收制度=中国大陆制下纳税主体=是、且对应纳税主体信息审核状态为已审核的税务组织数量为:{}", CollectionUtils.isEmpty(orgIds) ? 0 : orgIds.size());
            // 查询出所有开启同步的纳税组织 (千户集团表)
            DynamicObject[] groupList = BusinessDataServiceHelper.load("tcvvt_group", MetadataUtil.getAllFieldString("tcvvt_group"), new QFilter[]{new QFilter("tbsx", "=", "1")});
            // 获取符合条件的有效税务组织
            DynamicObject[] taxMainList = BusinessDataServiceHelper.load("tctb_tax_main", "orgid,orgid.id,orgid.name,registertime,taxationsys",
                    new QFilter[]{new QFilter("taxationsys", "=", 1L).and(new QFilter("orgid.id", "in", orgIds))});
            // This map decides two things: which organizations may get a new row, and whether an
            // existing row counts as currently qualified in getUpdateDynamicObject.
            Map<Long, DynamicObject> suitableTaxMainInfoMap = Arrays.stream(taxMainList).collect(Collectors.toMap(k -> k.getLong("orgid.id"), v -> v, (v1, v2) -> null));
            // 获取所有的税务组织
            DynamicObject[] allTaxMainList = BusinessDataServiceHelper.load("tctb_tax_main", "orgid,orgid.id,orgid.name,registertime,taxationsys", new QFilter[]{new QFilter("taxationsys", "=", 1L)});
            List<Long> allOrgIds = Arrays.stream(allTaxMainList).map(m -> m.getLong("orgid.id")).distinct().collect(Collectors.toList());


            // 未指定集团名称时，按组织读取同步参数
            Pair<Map<Long, Object>, Map<Long, Object>> sysArgs = null;
            // When a group record is passed in, sysArgs stays null; both row builders test jtMc
            // before calling getSuitableSyncArgs, so the null pair is never read.
            if (jtMc == null) {
                // 查询出所有税务组织的 是否开启数据同步 是否配置集团名称参数值信息
                Map<Long, Object> batchIssyncnszt = SystemParamUtil.getAppParameterBatch("tcvvt", "issyncnszt", allOrgIds);
                Map<Long, Object> batchJtmc = SystemParamUtil.getAppParameterBatch("tcvvt", "jtmc", allOrgIds);

                sysArgs = Pair.of(batchIssyncnszt, batchJtmc);
            }
            Map<Long, DynamicObject> allTaxMainInfoMap = Arrays.stream(allTaxMainList).collect(Collectors.toMap(k -> k.getLong("orgid.id"), v -> v, (v1, v2) -> null));
            Map<Long, Map<String, Object>> countryMap = new HashMap<>();
            Map<String, DynamicObject> cityMap = new HashMap<>();
            // countryMap and cityMap are filled in place; this runs before orgIds.removeAll below,
            // so region paths cover existing rows as well as new ones, but only for qualifying
            // organizations.
            TcvvtAdmindivisionBusiness.getPathNameByIds(orgIds, countryMap, cityMap);

            // A lambda may capture only an effectively final local, and sysArgs is reassigned
            // above, hence this copy.
            Pair<Map<Long, Object>, Map<Long, Object>> finalSysArgs = sysArgs;

            // Each existing row is modified in place by getUpdateDynamicObject; a null result
            // means the row is left as stored and is dropped before validation.
            List<DynamicObject> updateList = checkDyoBeforeSaveOrUpdate(Arrays.stream(groupList)
                    .filter(m -> !badOrgIds.contains(m.getLong("nsrmc.id")))
                    .map(m -> getUpdateDynamicObject(allJtmcListMap, suitableTaxMainInfoMap, allTaxMainInfoMap, m, jtMc, finalSysArgs, userId, countryMap, cityMap))
                    .filter(Objects::nonNull).collect(Collectors.toList()));
            // 处理需要新增的纳税组织
            // 1.找到所有组织Id
            List<Long> existingOrgIds = Arrays.stream(groupList).map(m -> m.getLong("nsrmc.id")).distinct().collect(Collectors.toList());
            // 2.然后从orgIds中移除已存在的组织,并转换为新增数据
            orgIds.removeAll(existingOrgIds);
            // The add list is validated separately from the update list, so
            // checkDyoBeforeSaveOrUpdate compares new rows only with stored rows and with earlier
            // new rows, not with pending updates.
            List<DynamicObject> addList = checkDyoBeforeSaveOrUpdate(orgIds.stream().filter(m -> !badOrgIds.contains(m))
                    .map(m -> getAddDynamicObject(allJtmcListMap, suitableTaxMainInfoMap, jtMc, finalSysArgs, m, userId, countryMap, cityMap))
                    .filter(Objects::nonNull).collect(Collectors.toList()));
            // 更新 纳税主体
            if (CollectionUtils.isNotEmpty(updateList)) {
                // 触发分组保存
                ThreadPoolsService.getInstance().submit(new PartitionSaveTask(updateList));
            }
            // 插入 纳税主体
            if (CollectionUtils.isNotEmpty(addList)) {
                // 触发分组保存
                ThreadPoolsService.getInstance().submit(new PartitionSaveTask(addList));
            }
        } catch (Exception ex) {
            // Any failure in the lookups or row building is logged with its stack trace and
            // reported as false; nothing has been submitted for saving at that point unless the
            // failure came from the submission itself.
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(ex);
            logger.error("同步税务组织出现异常：{}", exceptionStackTraceMessage);
            return false;
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
        // Returns false when the lock was not taken or an exception was caught. The saves run
        // asynchronously, so true does not mean the data was stored.
        return true;
    }

    /**
     * 新增纳税人信息
     *
     * @param taxMainInfoMap
     * @param orgId
     * @return
     */
    private static DynamicObject getAddDynamicObject(Map<Long, DynamicObject> allJtmcListMap, Map<Long, DynamicObject> taxMainInfoMap, Object jtMc, Pair<Map<Long, Object>, Map<Long, Object>> sysArgs, Long orgId, Long userId, Map<Long, Map<String, Object>> countryMap, Map<String, DynamicObject> cityMap) {

        // Only organizations in the qualified tax-main map get a new row; others return null and
        // are filtered out by the caller.
        DynamicObject tatbMainInfo = taxMainInfoMap.get(orgId);
        if (tatbMainInfo == null) {
            return null;
        }
        if (jtMc == null) {
            // Without an explicit group the row follows the organization's own parameters: missing
            // parameters or sync switched off (left false) skip the organization.
            Pair<Boolean, Object> suitableSyncArgs = getSuitableSyncArgs(orgId, sysArgs);
            if (suitableSyncArgs == null) {
                return null;
            }
            if (!suitableSyncArgs.getLeft()) {
                return null;
            }
            if (suitableSyncArgs.getRight() == null) {
                return null;
            }
            jtMc = suitableSyncArgs.getRight();
            // A Long here is a group id from the parameter map; if no loaded "tcvvt_qhjt" record
            // has that id, jtMc becomes null and the row is still built with an empty group.
            if (jtMc instanceof Long) {
                jtMc = allJtmcListMap.get(Long.parseLong(jtMc.toString()));
            }
        }
        DynamicObject data = new DynamicObject(EntityMetadataCache.getDataEntityType("tcvvt_group"));
        // The first superior organization becomes the parent; with no superiors the parent fields
        // are set to null.
        List<Long> superiorOrgs = OrgUnitServiceHelper.getSuperiorOrgs("40", orgId);
        //上级纳税主体取组织树的上一层
        Long parentOrgId = CollectionUtils.isEmpty(superiorOrgs) ? null : superiorOrgs.get(0);
        Date now = new Date();
        Date registerTime = tatbMainInfo.getDate("registertime");
        // New rows need a start date, and checkDyoBeforeSaveOrUpdate compares the start date
        // without a null check, so an organization without a registration time is skipped.
        if (registerTime == null) {
            return null;
        }
        DynamicObject org = tatbMainInfo.getDynamicObject("orgid");
        // loginaccount is left null, so the login-account overlap check in validation never runs
        // for new rows.
        data.set("number", null);
        data.set("name", null);
        data.set("status", "C");
        data.set("enable", 1);
        data.set("loginaccount", null);
        data.set("nsrmc", org);

        // The country comes straight from the region path; province and city are matched by
        // appending "_1" or "_2" to each number in the path, e.g. numbers [A, B] with cityMap keys
        // "A_1" and "B_2" give province from A_1 and city from B_2.
        if (countryMap.containsKey(org.get("id"))) {
            Map<String, Object> objectMap = countryMap.get(org.get("id"));
            data.set("country", objectMap.get("country"));
            List<String> numbers = (List<String>) objectMap.get("numbers");
            // Same lookup as in getUpdateDynamicObject: the last matching number sets province and
            // city.
            for (String number : numbers) {
                if (cityMap.containsKey(number + "_1")) {
                    data.set("province", cityMap.get(number + "_1").get("id"));
                }
                if (cityMap.containsKey(number + "_2")) {
                    data.set("city", cityMap.get(number + "_2").get("id"));
                }
            }
        }

        data.set("username", null);
        data.set("contactno", null);
        data.set("cellphoneno", null);
        data.set("jt_mc", jtMc);
        data.set("sjnsrmc", parentOrgId);
        data.set("quoofreview", "1");
        // The new row is valid from the registration time with no end date, i.e. open-ended.
        data.set("startdate", registerTime);
        data.set("enddate", null);
        // With tbsx true the row is loaded into groupList on the next run and goes through the
        // update path instead of being added again.
        data.set("tbsx", true);
        // Marking the source as "sjtb" makes validation refuse any later change of the row's tax
        // organization.
        data.set("datasource", "sjtb");
        data.set("creator", userId);
        data.set("createtime", now);
        data.set("modifier", userId);
        data.set("modifytime", now);
        data.set("ycsjnsrmc", parentOrgId);
        data.set("ycnsrmc", org);
        // The entry id is copied only when the group is a loaded record; a null group leaves the
        // field unset.
        if (jtMc instanceof DynamicObject) {
            data.set("taxorgentry", ((DynamicObject) jtMc).get("taxorgentry.id"));
        }
        data.set("isenterpriseabroad", "0");//纳税人类型 默认境内纳税人
        return data;
    }

    /**
     * 需要更新的有效期区间
     *
     * @param suitableTaxMainInfoMap 符合条件的有效税务组织
     * @param allTaxMainInfoMap      所有税务组织
     * @param data                   已存在的千户集团数据
     * @return
     */
    private static DynamicObject getUpdateDynamicObject(Map<Long, DynamicObject> allJtmcListMap, Map<Long, DynamicObject> suitableTaxMainInfoMap, Map<Long, DynamicObject> allTaxMainInfoMap, DynamicObject data, Object jtMc, Pair<Map<Long, Object>, Map<Long, Object>> sysArgs, Long userId, Map<Long, Map<String, Object>> countryMap, Map<String, DynamicObject> cityMap) {
        // isValid says whether the organization qualifies today, and validOfBd whether the stored
        // period covers today; the two are compared below to decide whether the end date changes.
        long orgId = data.getLong("nsrmc.id");
        boolean isValid = suitableTaxMainInfoMap.containsKey(orgId);
        Date startdate = data.getDate("startdate");
        Date enddate = data.getDate("enddate");
        Boolean validOfBd = getValid(startdate, enddate);
        if (jtMc == null) {
            Pair<Boolean, Object> suitableSyncArgs = getSuitableSyncArgs(orgId, sysArgs);
            if (suitableSyncArgs == null) {
                return null;
            }
            if (!suitableSyncArgs.getLeft()) {
                return null;
            }
            if (suitableSyncArgs.getRight() == null) {
                return null;
            }
            jtMc = suitableSyncArgs.getRight();
            if (jtMc instanceof Long) {
                jtMc = allJtmcListMap.get(Long.parseLong(jtMc.toString()));
            }
        }
        // Rows whose organization has no mainland tax-main record are not returned and therefore
        // keep their stored values.
        if (allTaxMainInfoMap.get(orgId) == null) {
            return null;
        }

        DynamicObject tctbMainInfo = allTaxMainInfoMap.get(orgId);
        List<Long> superiorOrgs = OrgUnitServiceHelper.getSuperiorOrgs("40", orgId);
        //上级纳税主体取组织树的上一层
        Long parentOrgId = CollectionUtils.isEmpty(superiorOrgs) ? null : superiorOrgs.get(0);
        Date now = new Date();
        Date registerTime = tctbMainInfo.getDate("registertime");
        if (registerTime == null) {
            return null;
        }
        data.set("nsrmc", data.get("nsrmc"));

        if (countryMap.containsKey(data.get("nsrmc.id"))) {
            Map<String, Object> objectMap = countryMap.get(data.get("nsrmc.id"));
            data.set("country", objectMap.get("country"));
            List<String> numbers = (List<String>) objectMap.get("numbers");
            for (String number : numbers) {
                if (cityMap.containsKey(number + "_1")) {
                    data.set("province", cityMap.get(number + "_1").get("id"));
                }
                if (cityMap.containsKey(number + "_2")) {
                    data.set("city", cityMap.get(number + "_2").get("id"));
                }
            }
        }
        data.set("jt_mc", jtMc);

        data.set("sjnsrmc", parentOrgId);
        // The start date is reset to the registration time on every sync; if that lands after an
        // unchanged stored end date, validation drops the row.
        data.set("startdate", registerTime);
        // The period is touched only when stored validity and qualification disagree: a
        // requalified organization gets an open end date, a disqualified one ends yesterday.
        if (!validOfBd.equals(isValid)) {
            if (isValid) {
                data.set("enddate", null);
            } else {
                // Example: registered today, yesterday = start of today minus one day, so
                // registertime is after yesterday; the start moves to the day before yesterday and
                // the end to yesterday, keeping start <= end so validation does not reject it.
                Date yesterday = DateUtils.addDay(DateUtils.getDayFirst(new Date()), -1);
                if (registerTime.compareTo(yesterday) > 0) {
                    Date newStartDate = DateUtils.addDay(yesterday, -1);
                    data.set("startdate", newStartDate);
                }
                data.set("enddate", yesterday);
            }
        }

        data.set("modifier", userId);
        data.set("modifytime", now);
        data.set("ycsjnsrmc", parentOrgId);
        data.set("ycnsrmc", data.get("nsrmc"));
        if (jtMc instanceof DynamicObject) {
            data.set("taxorgentry", ((DynamicObject) jtMc).get("taxorgentry.id"));
        }
        data.set("isenterpriseabroad", "0");//纳税人类型 默认境内纳税人
        return data;
    }

    /**
     * 计算当前有效性
     *
     * @param startDate 有效期起
     * @param endDate   有效期止
     * @return
     */
    private static Boolean getValid(Date startDate, Date endDate) {
        // Compares against the start of today, so both ends are inclusive: start = today and end =
        // today gives true, end = yesterday gives false, and a null start is never valid.
        Date now = DateUtils.getDayFirst(new Date());
        if (startDate == null || now.compareTo(startDate) < 0) {
            return false;
        }
        if (endDate == null || endDate.compareTo(now) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * 保存前校验数据，返回校验通过的数据
     *
     * @param datas
     * @return
     */
    private static List<DynamicObject> checkDyoBeforeSaveOrUpdate(List<DynamicObject> datas) {
        // Rejections are logged and skipped, never thrown; accepted rows accumulate in entityList,
        // and later entries are also checked against them, so duplicates within one batch are
        // caught.
        List<DynamicObject> entityList = new ArrayList<>(12);
        if (CollectionUtils.isEmpty(datas)) {
            return entityList;
        }
        List<Long> disabledOrgIds = getDisabledOrgList();
        for (DynamicObject entity : datas) {
            Long id = entity.getLong("id");
            Date startdate = entity.getDate("startdate");
            Date enddate = entity.getDate("enddate");
            String datasource = entity.getString("datasource");
            // A null result means the row is not stored yet; this is how new rows are told apart
            // for the exclusion filters and the rules that apply only to new rows.
            DynamicObject dataFromDb = QueryServiceHelper.queryOne("tcvvt_group", "nsrmc.id", new QFilter[]{new QFilter("id", "=", entity.get("id"))});
            // A start after the end is rejected; an open end date passes this rule.
            if (enddate != null && startdate.compareTo(enddate) > 0) {
                logger.info("有效期起不能晚于有效期止");
                continue;
            }
            String loginaccount = entity.getString("loginaccount");
            if (StringUtils.isNotEmpty(loginaccount)) {
                QFilter filter = new QFilter("loginaccount", "=", loginaccount);
                if (dataFromDb != null) {
                    // A stored row is excluded from its own overlap query so it does not conflict
                    // with its saved self.
                    QFilter idFilter = new QFilter("id", "!=", entity.getLong("id"));
                    filter.and(idFilter);
                }
                DynamicObjectCollection dyoList = QueryServiceHelper.query("tcvvt_group", "startdate,enddate,id,loginaccount", new QFilter[]{filter});
                // Rows already accepted in this batch with the same account but another id are
                // added to the stored matches before the overlap test.
                List<DynamicObject> sameLoginaccountDyoList = entityList.stream().filter(dynamicObject -> loginaccount.equals(dynamicObject.getString("loginaccount")) && !dynamicObject.get("id").equals(id)).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(sameLoginaccountDyoList)) {
                    dyoList.addAll(sameLoginaccountDyoList);
                }
                if (check(dyoList, startdate, enddate)) {
                    logger.info("有效期内已存在相同的企业登录账号，请修改");
                    continue;
                }
            }
            // The same overlap test is repeated for the tax organization: two rows for one
            // organization may not have overlapping validity periods, whether stored or in the
            // batch.
            Long nsrmcId = entity.getLong("nsrmc.id");
            QFilter filter = new QFilter("nsrmc", "=", entity.get("nsrmc.id"));
            if (dataFromDb != null) {
                QFilter idFilter = new QFilter("id", "!=", entity.getLong("id"));
                filter.and(idFilter);
            }
            DynamicObjectCollection dyoList = QueryServiceHelper.query("tcvvt_group", "startdate,enddate,id,nsrmc", new QFilter[]{filter});
            List<DynamicObject> sameNsrmcDyoList = entityList.stream().filter(dynamicObject -> nsrmcId.compareTo(dynamicObject.getLong("nsrmc.id")) == 0 && !dynamicObject.get("id").equals(id)).collect(Collectors.toList());
            if (org.apache.commons.collections.CollectionUtils.isNotEmpty(sameNsrmcDyoList)) {
                dyoList.addAll(sameNsrmcDyoList);
            }
            if (check(dyoList, startdate, enddate)) {
                logger.info("有效期内已存在相同的纳税人名称，请修改");
                continue;
            }
            String quoofreview = entity.getString("quoofreview");
            // Only "1" and "0" are accepted; new rows are given "1", while updated rows keep their
            // stored value.
            if (!"1".equals(quoofreview) && !"0".equals(quoofreview)) {
                logger.info("请输入企业集团确认情况");
                continue;
            }
            // Disabled organizations block only new rows; rows already stored are still updated.
            if (disabledOrgIds.contains(nsrmcId) && dataFromDb == null) {
                logger.info("该纳税人名称组织不可用");
                continue;
            }

            Long sjnsrmcid = entity.getLong("sjnsrmc.id");
            if (disabledOrgIds.contains(sjnsrmcid) && dataFromDb == null) {
                logger.info("该上级企业名称组织不可用");
                continue;
            }
            // For rows from the sync source that are already stored, the tax organization must
            // match the stored one.
            if ("sjtb".equals(datasource)) {
                if (dataFromDb != null) {
                    if (nsrmcId.longValue() != dataFromDb.getLong("nsrmc.id")) {
                        logger.info("数据同步类型的数据不能修改税务组织");
                        continue;
                    }
                }
            }
            entityList.add(entity);
        }
        return entityList;
    }


    /**
     * Collects the organization ids, not the tax-organization ids, that have status "3" or are not
     * marked as taxpayers; it is queried once per validation batch.
     */
    private static List<Long> getDisabledOrgList() {
        // status == '3' or istaxpayer != '1'
        QFilter statusFilter = new QFilter("status", "=", "3");
        QFilter nsQFilter = new QFilter("istaxpayer", "!=", "1");
        DynamicObjectCollection collection = QueryServiceHelper.query("bastax_taxorg", "id,org.id as orgid",
                new QFilter[]{statusFilter.or(nsQFilter)});
        return collection.stream().map(o -> o.getLong("orgid")).collect(Collectors.toList());
    }

    /**
     * 查询组织信息管理表，满足条件：1、状态=可用；2、税收制度=中国大陆制；3、纳税主体=是；4、纳税主体信息审核状态为已审核
     *
     * @return 组织id
     */
    private static List<Long> queryTaxcMainOrgIdByIsTaxpayer() {
        // A failed or empty result yields a new empty list, so the caller still gets a list it can
        // pass to queries and call removeAll on.
        final TaxResult<List<Long>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayer();
        if (!ObjectUtils.isEmpty(taxResult) && taxResult.isSuccess() && !ObjectUtils.isEmpty(taxResult.getData())) {
            return taxResult.getData();
        }
        return new ArrayList<>();
    }

    /**
     * Both parameters must be present and non-null for the organization; the sync flag must be a
     * Boolean, and the group must be a record (kept as is) or a map with an "id", e.g. {id: 42}
     * gives Pair(flag, 42L), later resolved through the loaded group map. Any other shape returns
     * null.
     */
    private static Pair<Boolean, Object> getSuitableSyncArgs(Long orgId, Pair<Map<Long, Object>, Map<Long, Object>> sysArgs) {
        Map<Long, Object> left = sysArgs.getLeft();
        Map<Long, Object> right = sysArgs.getRight();
        if (!left.containsKey(orgId) || left.get(orgId) == null || !right.containsKey(orgId) || right.get(orgId) == null) {
            return null;
        }
        Object issyncnszt = left.get(orgId);
        Object jtmc = right.get(orgId);
        Boolean leftValue = null;
        Object rightValue = null;
        if (issyncnszt instanceof Boolean) {
            leftValue = (Boolean) issyncnszt;
        }
        if (jtmc instanceof DynamicObject) {
            rightValue = jtmc;
        } else if (jtmc instanceof HashMap) {
            Map jtmcMap = (Map) jtmc;
            if (MapUtils.isNotEmpty(jtmcMap)) {
                Object id = jtmcMap.get("id");
                if (id != null) {
                    rightValue = Long.parseLong(id.toString());
                }
            }
        }
        // A pair may carry false on the left; callers treat that as sync switched off and skip the
        // organization.
        if (leftValue != null && rightValue != null) {
            return Pair.of(leftValue, rightValue);
        }
        return null;
    }


    /**
     * 判断是否存在与给定有效期区间重叠的数据
     *
     * @param dynamicObjects
     * @param startDateInput
     * @param endDateInput
     * @return
     */
    private static boolean check(DynamicObjectCollection dynamicObjects, Date startDateInput, Date endDateInput) {
        // Returns true on the first record whose period overlaps the given one; an empty or null
        // collection never overlaps.
        if (org.apache.commons.collections.CollectionUtils.isEmpty(dynamicObjects)) {
            return false;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            Date startdate = dynamicObject.getDate("startdate");
            Date enddate = dynamicObject.getDate("enddate");
            if (chekcInterDate(startdate, enddate, startDateInput, endDateInput)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断两个有效期区间是否重叠，有效期止为空表示无限期
     *
     * @param startDate
     * @param endDate
     * @param startDateInput
     * @param endDateInput
     * @return
     */
    private static boolean chekcInterDate(Date startDate, Date endDate, Date startDateInput, Date endDateInput) {
        // Periods are closed at both ends and a null end means open-ended. Example: existing day 1
        // to day 10 and input day 10 to day 20 share day 10 and overlap; an existing open period
        // overlaps any input that ends on or after its start.
        if (endDate == null) {
            return endDateInput == null || endDateInput.compareTo(startDate) >= 0;
        }
        if (endDateInput == null) {
            return startDateInput.compareTo(endDate) <= 0;
        }
        return startDateInput.compareTo(endDate) <= 0 && endDateInput.compareTo(startDate) >= 0;
    }

    /**
     * 根据公共账套获取组织
     *
     * @param filter
     * @return
     */
    public static List<Long> queryOrgCountByAccountSetIds(QFilter filter) {
        // Each query returns distinct organization ids from its own table; an empty result gives a
        // new empty list. The same pattern is used by the three methods below.
        DynamicObjectCollection orgRows = QueryServiceHelper.query("tcvvt_clique_accountset", "distinct(org) as org", new QFilter[]{filter});
        if (!org.apache.commons.lang3.ObjectUtils.isEmpty(orgRows)) {
            List<Long> orgIds = new ArrayList<>();
            for (DynamicObject dyo : orgRows) {
                orgIds.add(dyo.getLong("org"));
            }
            return orgIds;
        }
        return new ArrayList<>();
    }

    /**
     * 根据公共科目获取组织
     *
     * @param filter
     * @return
     */
    public static List<Long> queryOrgCountBySubjectIds(QFilter[] filter) {
        // Takes a filter array instead of a single filter, but otherwise collects distinct
        // organizations the same way from the account table.
        DynamicObjectCollection orgRows = QueryServiceHelper.query("tcvvt_clique_account", "distinct(org) as org", filter);
        if (!org.apache.commons.lang3.ObjectUtils.isEmpty(orgRows)) {
            List<Long> orgIds = new ArrayList<>();
            for (DynamicObject dyo : orgRows) {
                orgIds.add(dyo.getLong("org"));
            }
            return orgIds;
        }
        return new ArrayList<>();
    }

    /**
     * 根据公共录入期末余额表获取组织
     *
     * @param filter
     * @return
     */
    public static List<Long> queryOrgCountByQcyeSetIds(QFilter filter) {
        DynamicObjectCollection orgRows = QueryServiceHelper.query("tcvvt_clique_qcye", "distinct(org) as org", new QFilter[]{filter});
        if (!org.apache.commons.lang3.ObjectUtils.isEmpty(orgRows)) {
            List<Long> orgIds = new ArrayList<>();
            for (DynamicObject dyo : orgRows) {
                orgIds.add(dyo.getLong("org"));
            }
            return orgIds;
        }
        return new ArrayList<>();
    }

    /**
     * 根据公共业务场景表获取组织
     *
     * @param filter
     * @return
     */
    public static List<Long> queryOrgCountByVoucherSetIds(QFilter[] filter) {
        DynamicObjectCollection orgRows = QueryServiceHelper.query("tcvvt_voucher", "distinct(org) as org", filter);
        if (!org.apache.commons.lang3.ObjectUtils.isEmpty(orgRows)) {
            List<Long> orgIds = new ArrayList<>();
            for (DynamicObject dyo : orgRows) {
                orgIds.add(dyo.getLong("org"));
            }
            return orgIds;
        }
        return new ArrayList<>();
    }

    /**
     * 查询出会计主体
     *
     * @param orgIds 组织ID
     * @return
     */
    public static Map<String, String> queryAccountingOrgByIds(List<Long> orgIds) {
        Map<String, String> orgMap = new HashMap<>();
        // Organizations are looked up under view number "10"; the map is keyed by id as a string
        // with the name as value, and is empty when the result or its data is empty.
        TaxResult<DynamicObject[]> result = ViewDataServiceHelper.queryOrgUnitByOrgIdsAndViewNumber(orgIds, "10");
        //判空
        if (!org.apache.commons.lang3.ObjectUtils.isEmpty(result) && !org.apache.commons.lang3.ObjectUtils.isEmpty(result.getData())) {
            DynamicObject[] data = result.getData();
            for (DynamicObject datum : data) {
                orgMap.put(datum.getString("id"), datum.getString("name"));
            }
        }
        return orgMap;
    }


}
