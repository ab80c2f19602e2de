/*
 * Wraps the remote OrgService of the tctb app through DispatchServiceHelper.invokeBizService and
 * turns its untyped replies into platform objects. Replies come in three shapes: lists of field
 * maps, copied key by key into new dynamic objects of a fixed entity (tctb_org_entity or
 * bastax_taxorg); JSON strings, parsed with SerializationUtils into maps, TreeNode lists or one
 * object; and plain values, which are cast. A QFilter argument is sent as a JSON string, or as
 * null when absent. The class keeps no state, so calls can come in any order, and getAllOrgByView
 * is the one method that also reads the local database, loading bos_org rows for the ids the
 * service returns.
 */
package kd.taxc.tcvvt.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

public class OrgServiceHelper {

	/**
	 * 获取数据库中所有财务核算主体
	 */
	public static DynamicObjectCollection getOrgLists() {
		DynamicObjectCollection rs = new DynamicObjectCollection();
		List<Map<String, Object>> list = (List<Map<String, Object>>) DispatchServiceHelper
				.invokeBizService("taxc", "tctb", "OrgService", "getOrgLists", new Object[] {});
		// Each returned map becomes one tctb_org_entity object whose properties are set by key
		// name, so the collection follows the order of the service's list.
		list.stream().forEach(map -> {
			DynamicObject orgEntity = BusinessDataServiceHelper.newDynamicObject("tctb_org_entity");
			orgEntity.getDynamicObjectType().getProperties();
			map.keySet().stream().forEach(key -> {
				orgEntity.set(key, map.get(key));
			});
			rs.add(orgEntity);
		});
		return rs;
	}
	
	/**
	 * 根据条件获取数据库中所有财务核算主体
	 */
	public static DynamicObjectCollection queryOrgListByCondition(Map<String, List<Object>> condition) {
		DynamicObjectCollection rs = new DynamicObjectCollection();
		// The condition map is forwarded unchanged as the only argument, and the reply is mapped
		// into tctb_org_entity objects the same way as in getOrgLists.
		List<Map<String, Object>> list = (List<Map<String, Object>>) DispatchServiceHelper
				.invokeBizService("taxc", "tctb", "OrgService", "queryOrgListByCondition", new Object[] {condition});
		list.stream().forEach(map -> {
			DynamicObject orgEntity = BusinessDataServiceHelper.newDynamicObject("tctb_org_entity");
			orgEntity.getDynamicObjectType().getProperties();
			map.keySet().stream().forEach(key -> {
				orgEntity.set(key, map.get(key));
			});
			rs.add(orgEntity);
		});
		return rs;
	}
	
	/**
	 * 获取组织的共享方案：服务返回的字段填入 tctb_org_group_latest 对象
	 */
	public static DynamicObject getOrgDeclarePlan(Long orgid, Date startDate, Date endDate) {
		DynamicObject rs = BusinessDataServiceHelper.newDynamicObject("tctb_org_group_latest");
		String result = (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService",
				"getOrgDeclarePlan", new Object[] { orgid, startDate, endDate });		
		// The reply is a JSON object, and each of its entries is written onto the new
		// tctb_org_group_latest object, so the result carries just the fields the service sends.
		Map<String, Object> map = SerializationUtils.fromJsonString(result, Map.class);
		map.forEach(rs::set);
		return rs;
	}

	/**
	 * Returns the service's string reply unchanged; the arguments must keep the order type,
	 * shareid, orgid, startdate, enddate that the remote method reads.
	 */
	public static String queryOrgGroupDetailForAggregator(String type, String shareid, String orgid, Date startdate,
			Date enddate) {
		return (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService",
				"queryOrgGroupDetailForAggregator", new Object[] { type, shareid, orgid, startdate, enddate });
	}
	
	/**
	 * 通过组织id获取名称
	 */
	public static String getOrgNameById(String orgid) {
		return (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService",
				"getOrgNameById", new Object[]{orgid});
	}
	
	/**
	 * 获取组织主数据的状态
	 */
	public static String getOrgStatusById(String orgid) {
		return (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService",
				"getOrgStatusById", new Object[]{orgid});
	}
	
	public static Long getDefaultViewSchemaInfoId() {
		return (Long) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService",
				"getDefaultViewSchemaInfoId", new Object[] {});
	}
	
	public static Long getLocalDefaultViewId() {
	    return (Long) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService",
	            "getLocalDefaultViewId", new Object[] {});
	}
	
	/**
	 * The id list and status go to the service, and its reply is cast back to a list of ids.
	 */
	public static List<Long> mergeOrgIds(List<Long> idList, String status){
		return (List<Long>) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService",
				"mergeOrgIds", new Object[] {idList, status});
	}

	/**
	 * 获取所有有权限的组织
	 */
	public static List<TreeNode> getAllPermNodes(String appNumber, String entityId, String type) {
		String result = (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", 
				"getAllPermNodes", new Object[] {appNumber, entityId, type});
		// The reply is a JSON array that is deserialized straight into TreeNode objects.
		return SerializationUtils.fromJsonStringToList(result, TreeNode.class);
	}
	
	/**
	 * 获取指定组织视图的有权限的组织节点
	 * @param orgViewSchemaId
	 * @param qFilter
	 */
	public static Map<String, DynamicObject> getAllOrgByView(Long orgViewSchemaId, QFilter qFilter ) {
		Map<String, DynamicObject> orgTreeMap = new HashMap<>();
		// Stays null when no filter is given, so the service then gets a null filter instead of
		// JSON.
		String qFilterJson = null;
		if(null != qFilter) {
			qFilterJson = SerializationUtils.toJsonString(qFilter);
		}
		//获取组织列表
		List<Long> ids = (List<Long>) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", 
				"getAllOrgByView", new Object[] {orgViewSchemaId, qFilterJson });
		// The bos_org load runs only for a non-empty id list, so an empty or null reply yields an
		// empty map.
		if(ObjectUtils.isNotEmpty(ids)) {
			QFilter orgIdFilter = new QFilter ("id", "in", ids);
			// Only these six fields are loaded for each organization.
			DynamicObject[] ordDynamicObjects =
		        	BusinessDataServiceHelper.load("bos_org",
		        			"id,uniformsocialcreditcode,orgpattern,registeredcapital,establishmentdate,frepresentative",
		        			new QFilter[] {orgIdFilter});
			if(Objects.nonNull(ordDynamicObjects) && ordDynamicObjects.length > 0) {
				for (DynamicObject dynamicObject : ordDynamicObjects) {
					// Keys are the id as a string, so org 1001 is stored under "1001".
					String orgId = dynamicObject.getString("id");				
					orgTreeMap.put(orgId, dynamicObject);					
				}
			}					
		}
		return orgTreeMap;
	}
	
	public static Map<String, Map<String, String>> getAllOrgByViewId(Long orgViewSchemaId, QFilter qFilter) {
		Map<String, Map<String, String>> map = new HashMap<>();
		String qFilterJson = null;
		if (null != qFilter) {
			qFilterJson = SerializationUtils.toJsonString(qFilter);
		}
		String result = (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService",
				"getAllOrgByViewId", new Object[] { orgViewSchemaId, qFilterJson });
		// The JSON reply is parsed into a map whose nested values are cast to string maps without
		// further checks.
		map = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(result, Map.class);
		return map;
	}
	public static boolean validationTaxOrgMustInput(IFormView formView,Long orgId , String name, boolean needErrorMsg) {
		Map<String,String> map = (Map<String,String>) DispatchServiceHelper.
				invokeBizService("taxc", "tctb", "OrgService", "validationTaxOrgMustInput",
            		new Object[] {orgId , name , needErrorMsg});
		// A code of "true" in any letter case makes this return true, after failInfo is shown as
		// an error notification when needErrorMsg is set and a view was given; any other code
		// returns false and shows nothing.
		if(StringUtils.equalsIgnoreCase(map.get("code"),"true")) {
			if(needErrorMsg && null != formView) {
				formView.showErrorNotification(map.get("failInfo"));
			}
			return true;
		}
		return false;
	}

	public static DynamicObjectCollection queryEnableOrgs(String selectFields, QFilter filter) {
		DynamicObjectCollection rs = new DynamicObjectCollection();
		// The filter is serialized only when StringUtils.isNotBlank accepts it; otherwise null is
		// sent.
		String json = StringUtils.isNotBlank(filter) ? SerializationUtils.toJsonString(filter) : null;
		List<Map<String, Object>> list = (List<Map<String, Object>>) DispatchServiceHelper
				.invokeBizService("taxc", "tctb", "OrgService", "queryEnableOrgs", new Object[] { selectFields, json });
		// Each returned row becomes a bastax_taxorg object, filled field by field as in
		// getOrgLists.
		list.stream().forEach(map -> {
			DynamicObject taxOrg = BusinessDataServiceHelper.newDynamicObject("bastax_taxorg");
			taxOrg.getDynamicObjectType().getProperties();
			map.keySet().stream().forEach(key -> {
				taxOrg.set(key, map.get(key));
			});
			rs.add(taxOrg);
		});
		return rs;
	}

	public static List<Long> queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long userId, List<Long> orgIds) {
		TaxResult<List<Long>> curUserOrgIds = TaxcCombineDataServiceHelper
				.queryTaxcMainOrgIdByOrgIdAndIsTaxpayerWithPerm(userId, orgIds);
		// A null result or empty data gives a new empty list, so callers get a list rather than
		// null.
		if (curUserOrgIds == null || ObjectUtils.isEmpty(curUserOrgIds.getData())) {
			return new ArrayList<>(16);
		}
		return curUserOrgIds.getData();
	}
}
