/*
 * Runs rule fetching for one organisation, period and template type in batches. getValue first
 * resolves the template number and loads formula keys from numeric-named formula definitions. It
 * then deletes earlier summary, detail and adjustment records for the period and splits the access
 * configs into batches of eight. executor handles each batch: it gets summary amounts from
 * ruleFetchBusiness, attaches formula keys from the two maps, builds unsaved summary objects and
 * appends the DTOs to ruleFetchResultList. The maps and the result list are shared by every batch.
 */
package kd.taxc.tcvvt.business.rulefetch;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.tcvvt.business.abstractbusiness.AbstractRuleFetchBusiness;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleEngineDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDto;
import kd.taxc.tcvvt.common.util.StringUtil;
import kd.taxc.tcvvt.common.util.threadpools.Task;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 规则取数执行器-批量查询
 */
public class DeclareRuleFetchTask extends Task<List<DynamicObject>> {
	private static Log logger = LogFactory.getLog(DeclareRuleFetchTask.class);
	private Long orgId;
	private Date skssqq;
	private Date skssqz;
	private String templateType;// 模板类型
	/**
	 * Passed as given to getRuleFetchSummaryAmount; getValue derives its own template number
	 * separately for the formula query.
	 */
	private String templatenum;//模板标识
	private AbstractRuleFetchBusiness ruleFetchBusiness;
	private Map<String, String> formulakeyMap;
	/**
	 * Filled only for 2024 templates and read only for DTOs whose fetchtype is "sn".
	 */
	private Map<String, String> formulakeyMapSn;// 比对中公式key-值的同步缓存集合
	private int batchSize = 8;
	private List<DynamicObject> accessConfigList;
	/**
	 * Collects the DTOs of every batch, with formula keys already attached, for reading once the
	 * batches finish.
	 */
	public List<RuleFetchDto> ruleFetchResultList;

	public DeclareRuleFetchTask(Long orgId, Date skssqq, Date skssqz, String templateType,
			List<DynamicObject> accessConfigList, AbstractRuleFetchBusiness ruleFetchBusiness,
			Map<String, String> formulakeyMap, Map<String, String> formulakeyMapSn, String templatenum) {
		this.orgId = orgId;
		this.skssqq = skssqq;
		this.skssqz = skssqz;
		this.templateType = templateType;
		this.templatenum = templatenum;
		this.accessConfigList = accessConfigList;
		this.ruleFetchBusiness = ruleFetchBusiness;
		// A non-empty caller map is used and filled in place; a null or empty one is replaced with
		// a new synchronized map, so the caller never sees what is added to it.
		this.formulakeyMap = !ObjectUtils.isEmpty(formulakeyMap) ? formulakeyMap
				: Collections.synchronizedMap(new HashMap<>());
		this.formulakeyMapSn = !ObjectUtils.isEmpty(formulakeyMapSn) ? formulakeyMapSn
				: Collections.synchronizedMap(new HashMap<>());
		this.ruleFetchResultList = Collections.synchronizedList(new ArrayList<>());
	}

	/**
	 * 加载公式key缓存，删除本期原取数结果，并将配置分批
	 */
	@Override
	public List<List<DynamicObject>> getValue() {
		String templateNum = "";
		// An empty config list skips key loading and the deletes entirely.
		if (ObjectUtils.isEmpty(accessConfigList))
			return Lists.partition(accessConfigList, batchSize);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(skssqq);
		// Same year rule as DeclareBusinessImpl.gettemplatenum; templateNum stays "" for other
		// template types.
		if ("zdsybs_yd".equalsIgnoreCase(templateType)) {
			if (calendar.get(Calendar.YEAR) >= 2024) {
				templateNum = "ZDSYBSYD2024";
			} else if (calendar.get(Calendar.YEAR) == 2023) {
				templateNum = "ZDSYBSYD2023";
			} else {
				templateNum = "ZDSYBSYD2020";
			}
		}

		if ("zdsybs_jd".equalsIgnoreCase(templateType)) {
			if (calendar.get(Calendar.YEAR) >= 2024) {
				templateNum = "ZDSYBSJD2024";
			} else if (calendar.get(Calendar.YEAR) == 2023) {
				templateNum = "ZDSYBSJD2023";
			} else {
				templateNum = "ZDSYBSJD2020";
			}
		}
		
		QFilter taxTypeFilter = new QFilter("taxtype.number", "=", templateType);
		// Only formulas containing "{P" with formulatype "1" are read; the template-number filter
		// applies only to the two zdsy types, and other types match every template of that tax
		// type.
		QFilter formulaFilter = new QFilter("formula", "like", "%{P%");
		QFilter formulaTypeFilter = new QFilter("formulatype", "=", "1");
		QFilter templateNumFilter = new QFilter("templatenum", "=", templateNum);
		DynamicObjectCollection collection = null;
		if ("zdsybs_yd".equalsIgnoreCase(templateType) || "zdsybs_jd".equalsIgnoreCase(templateType)) {
			collection = QueryServiceHelper.query("tpo_formula_edit", "id,formulaname,formulakey",
					new QFilter[] { taxTypeFilter, formulaFilter, formulaTypeFilter, templateNumFilter });
		} else {
			collection = QueryServiceHelper.query("tpo_formula_edit", "id,formulaname,formulakey",
					new QFilter[] { taxTypeFilter, formulaFilter, formulaTypeFilter });
		}
		// For 2024 templates each key is split on "#" and needs at least three parts. A key whose
		// third part contains "sn" and whose first part contains "tax" or "product" goes to
		// formulakeyMapSn; every other key goes to formulakeyMap. For example, "tcvvt_tax#33#bnbq"
		// has third part "bnbq", so it goes to formulakeyMap.
		if ("ZDSYBSYD2024".equalsIgnoreCase(templateNum) || "ZDSYBSJD2024".equalsIgnoreCase(templateNum)) {
			for (DynamicObject dyo : collection) {
				if (StringUtil.isOnlyNumber(dyo.getString("formulaname"))) {
					String formulakey = dyo.getString("formulakey");
					String[] keyParts = formulakey.split("#");
          if (!(keyParts[2].contains("sn") && (keyParts[0].contains("tax") || keyParts[0].contains("product")))) {
						formulakeyMap.put(dyo.getString("formulaname"), dyo.getString("formulakey"));
					}
					if (keyParts[2].contains("sn") && (keyParts[0].contains("tax") || keyParts[0].contains("product"))){
						formulakeyMapSn.put(dyo.getString("formulaname"), dyo.getString("formulakey"));
					}
				}
			}
		} else {
			// Older templates put every numeric-named formula into formulakeyMap and leave
			// formulakeyMapSn as given.
			for (DynamicObject dyo : collection) {
				if (StringUtil.isOnlyNumber(dyo.getString("formulaname"))) {
					formulakeyMap.put(dyo.getString("formulaname"), dyo.getString("formulakey"));
				}
			}
		}

		// 删除原部分
		QFilter orgFilter = new QFilter("org", "=", orgId).and(new QFilter("templatetype", "=", templateType));
		QFilter skssqqzFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
		DeleteServiceHelper.delete("tcvvt_fetch_summary", new QFilter[] { orgFilter, skssqqzFilter });
		DeleteServiceHelper.delete("tcvvt_fetch_detail", new QFilter[] { orgFilter, skssqqzFilter });
		DeleteServiceHelper.delete("tcvvt_fetch_adjust", new QFilter[] { orgFilter, skssqqzFilter });
		// Batches are consecutive slices, for example 20 configs give 8, 8 and 4.
		return Lists.partition(accessConfigList, batchSize);
	}

	/**
	 * 按批次获取汇总取数结果并生成取数汇总对象
	 */
	@Override
	public List<DynamicObject> executor(List<DynamicObject> batch) {
		List<DynamicObject> summaries = new ArrayList<>(8);
		if (ObjectUtils.isEmpty(batch))
			return summaries;
		// 根据规则解析服务获取汇总取数规则
		RuleEngineDto ruleEngineDto = new RuleEngineDto(orgId, skssqq, skssqz, templateType, batch);
		Long startTime = System.currentTimeMillis();
		List<RuleFetchDto> ruleFetchAmountList = ruleFetchBusiness.getRuleFetchSummaryAmount(ruleEngineDto,
				templatenum);

		logger.info("getRuleFetchSummaryAmount耗时：" + (System.currentTimeMillis() - startTime));
		// The lookup key is accessprojectid, or "accessprojectid-projectcaliberid" when a caliber
		// is present, for example "12-3". An "sn" fetchtype uses formulakeyMapSn, an empty
		// fetchtype uses formulakeyMap, and any other fetchtype or an empty detail list keeps the
		// returned key. A missing entry sets a null key.
		for (RuleFetchDto ruleFetchDto : ruleFetchAmountList) {
			List<RuleFetchDetailDto> ruleFetchDetailDtoList = ruleFetchDto.getRuleFetchDetailDtoList();
			if (!ObjectUtils.isEmpty(ruleFetchDetailDtoList)) {
				String fetchtype = ruleFetchDto.getFetchtype();
				String projectcaliberid = ruleFetchDto.getProjectcaliberid();
				if (!ObjectUtils.isEmpty(fetchtype)) {
					if ("sn".equalsIgnoreCase(fetchtype)) {
						if (!ObjectUtils.isEmpty(projectcaliberid)) {
							ruleFetchDto.setFormulakey(formulakeyMapSn
									.get(ruleFetchDto.getAccessprojectid() + "-" + projectcaliberid));
						} else {
							ruleFetchDto.setFormulakey(formulakeyMapSn.get(ruleFetchDto.getAccessprojectid()));
						}
					}
				} else {
					if (!ObjectUtils.isEmpty(projectcaliberid)) {
						ruleFetchDto.setFormulakey(
								formulakeyMap.get(ruleFetchDto.getAccessprojectid() + "-" + projectcaliberid));
					} else {
						ruleFetchDto.setFormulakey(formulakeyMap.get(ruleFetchDto.getAccessprojectid()));
					}
				}
			}
			// A summary is built for every DTO, including those without detail rows. Nothing is
			// saved here; the objects are returned for the caller to store. The template type is
			// taken from the DTO, not from this task.
			DynamicObject summary = BusinessDataServiceHelper.newDynamicObject("tcvvt_fetch_summary");
			summary.set("org", orgId);
			summary.set("skssqq", skssqq);
			summary.set("skssqz", skssqz);
			summary.set("datasource", "system");
			summary.set("creater", RequestContext.get().getCurrUserId());
			summary.set("modifier", RequestContext.get().getCurrUserId());
			summary.set("accessprojectid", ruleFetchDto.getAccessprojectid());
			summary.set("formulakey", ruleFetchDto.getFormulakey());
			summary.set("taxlimit", ruleFetchDto.getTaxlimit());
			summary.set("serialno", ruleFetchDto.getSerialno());
			summary.set("fetchamount", ruleFetchDto.getFetchamount());
			summary.set("templatetype", ruleFetchDto.getTemplateType());
			summaries.add(summary);
		}
		// Added after the loop so the stored DTOs carry the formula keys resolved above.
		ruleFetchResultList.addAll(ruleFetchAmountList);
		return summaries;

	}
}
