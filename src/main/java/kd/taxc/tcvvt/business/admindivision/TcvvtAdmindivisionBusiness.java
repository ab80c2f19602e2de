/*
 * Resolves administrative division records from the bd_admindivision entity into country plus
 * province and city level entries, either for a list of organizations or for one division id.
 * getPathNameByIds reads tax main data for the org ids and loads each row's registeraddress
 * division. It splits each division's longnumber into segment numbers and records them per org in
 * returnMap. It then loads, in one query, every division whose number matches any segment and
 * whose basedatafield is 1 or 2, and indexes them in numberssMap. getPathNameByIdsSingle follows
 * the same path for one division id and returns the first level 1 and level 2 matches. The class
 * keeps no state, so results leave only through caller-supplied maps or return values.
 */
package kd.taxc.tcvvt.business.admindivision;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description: 基础资料
 */
public class TcvvtAdmindivisionBusiness {
	private final static Log logger = LogFactory.getLog(TcvvtAdmindivisionBusiness.class);

    /**
     * Writes only into the two caller maps, which must be mutable; if the tax main query fails or
     * returns null data, both maps stay untouched. Each returnMap value holds "country" (an id
     * string) and "numbers" (the longnumber segments).
     */
    public static void getPathNameByIds(List<Long> orgIds, Map<Long, Map<String, Object>> returnMap, Map<String, DynamicObject> numberssMap) {
        Set<String> numberSet = new HashSet<String>(8);
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(orgIds);
        if (result.isSuccess() && result.getData() != null) {
            List<DynamicObject> data = result.getData();
            // Several orgs may share a registered address, so this list can hold duplicate ids;
            // the "in" filter loads each division once.
            List<Long> registeraddress = data.stream().map(row -> row.getLong("registeraddress")).collect(Collectors.toList());
            DynamicObject[] targets = TcvvtAdmindivisionBusiness.getByIdsList(registeraddress);
            // Indexes the loaded divisions by id so that each tax main row can find its division
            // without another query.
            Map<Object, DynamicObject> registeraddressMap = Arrays.stream(targets).collect(Collectors.toMap(target -> target.get("id"), target -> target));
            for (DynamicObject datum : data) {
                DynamicObject registeradd = registeraddressMap.get(datum.getLong("registeraddress"));
                // An org whose registered division was not loaded is only logged, so it gets no
                // entry in returnMap.
                if(registeradd!=null){
                    List<String> numbers = getNumbers(registeradd);
                    numberSet.addAll(numbers);
                    Map<String, Object> detailMap = new HashMap<String, Object>(3);
                    detailMap.put("country", registeradd.getString("country.id"));
                    detailMap.put("numbers", numbers);
                    // Keyed by the org id, so a second tax main row for the same org replaces the
                    // first one's entry.
                    returnMap.put(datum.getLong("orgid.id"), detailMap);
                }else {
                    logger.info("AdmindivisionBusiness {}组织，不存在注册区域={}",datum.getLong("id"),datum.getLong("registeraddress"));
                }
            }
            // numberSet is the union of segments over all orgs, so all province and city rows are
            // fetched in a single load instead of one per org.
            DynamicObject[] byNumberss = TcvvtAdmindivisionBusiness.getByNumberss(numberSet);
            for (DynamicObject numberss : byNumberss) {
                // The key joins number and level, for example number "11" at basedatafield 1 gives
                // "11_1", so the same number at two levels yields two entries.
                numberssMap.put(numberss.getString("number")+"_"+numberss.getLong("basedatafield.id"), numberss);
            }
        }
    }

    /**
     * Loads the full division objects for the given ids; the result is not aligned with the order
     * of the ids.
     */
    public static DynamicObject[] getByIdsList(Collection<Long> ids) {
        QFilter filter = new QFilter("id", "in", ids);
        return BusinessDataServiceHelper.load("bd_admindivision", "id,number,name,status,creator,"
                + "modifier,enable,createtime,modifytime,masterid,longnumber,level,fullname,isleaf,parent,disabler,"
                + "disabledate,description,fullspell,simplespell,citynumber,iscity,basedatafield,country,areacode,"
                + "upleveltype,issystem,uplevelnum,timezone", new QFilter[] { filter });
    }

    /**
     * Returns "country" always, and "province" and "city" only when a level 1 or level 2 division
     * matches one of the longnumber segments. For example, longnumber "11.1101.110101" gives three
     * numbers, and a level 1 row numbered "11" would supply the province id.
     */
    public static Map<String, String> getPathNameByIdsSingle(Long ids) {
        logger.info("TcvvtAdmindivisionBusiness.ids={}", ids);
        Map<String, String> returnMap = new HashMap<String, String>(3);
        Set<String> numberSet = new HashSet<String>(8);
        DynamicObject division = TcvvtAdmindivisionBusiness.getByIds(ids);
        numberSet.addAll(getNumbers(division));
        returnMap.put("country", division.getString("country.id"));
        DynamicObject[] byNumberss = TcvvtAdmindivisionBusiness.getByNumberss(numberSet);
        // If several level 1 rows match, only the first in load order is used, and the same holds
        // for level 2 below.
        List<DynamicObject> provincelist = Arrays.stream(byNumberss).filter(item -> item.getLong("basedatafield.id") == 1L).collect(Collectors.toList());
        logger.info("TcvvtAdmindivisionBusiness.provincelist={}", numberSet.size());
        if(CollectionUtils.isNotEmpty(provincelist)) {
            returnMap.put("province", provincelist.get(0).getString("id"));
        }
        List<DynamicObject> citylist = Arrays.stream(byNumberss).filter(item -> item.getLong("basedatafield.id") == 2L).collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(citylist)) {
            returnMap.put("city", citylist.get(0).getString("id"));
        }
        return returnMap;
    }


    /**
     * Takes a single id despite the plural name and loads that one division with the full field
     * list.
     */
    public static DynamicObject getByIds(Long ids) {
        QFilter filter = new QFilter("id", "=", ids);
        return BusinessDataServiceHelper.loadSingle("bd_admindivision", "id,number,name,status,creator,"
                + "modifier,enable,createtime,modifytime,masterid,longnumber,level,fullname,isleaf,parent,disabler,"
                + "disabledate,description,fullspell,simplespell,citynumber,iscity,basedatafield,country,areacode,"
                + "upleveltype,issystem,uplevelnum,timezone", new QFilter[] { filter });
    }

    /**
     * Matches on number and level only, so rows with the same number under any country are all
     * returned.
     */
    public static DynamicObject[] getByNumberss(Collection<String> numbers) {
        QFilter filter = new QFilter("number", "in", numbers);
        //添加省市的过滤
        List<Long> idList = new ArrayList<Long>(2);
        idList.add(1L);//省级别编码
        idList.add(2L);//市级别编码
        filter.and(new QFilter("basedatafield", "in", idList));
        return BusinessDataServiceHelper.load("bd_admindivision", "id,number,name,status,creator,"
                + "modifier,enable,createtime,modifytime,masterid,longnumber,level,fullname,isleaf,parent,disabler,"
                + "disabledate,description,fullspell,simplespell,citynumber,iscity,basedatafield,country,areacode,"
                + "upleveltype,issystem,uplevelnum,timezone", new QFilter[] { filter });
    }

    /**
     * split takes a regular expression, so the dot is escaped; an unescaped "." would match every
     * character and leave an empty array. "11.1101" becomes ["11", "1101"]. The returned list is
     * fixed-size, so callers cannot add to it.
     */
    private static List<String> getNumbers(DynamicObject dyn) {
        String longNumber = dyn.getString("longnumber");
        return Arrays.asList(longNumber.split("\\."));
    }

}
