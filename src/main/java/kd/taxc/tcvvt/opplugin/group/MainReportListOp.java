/*
 * Carries out report deletion across three transaction hooks that share instance state.
 * beginOperationTransaction loads each report and captures message data for listed types. It then
 * deletes the report data, the messages and the related tcvvt rows, and narrows the operation to
 * the reports that succeeded. endOperationTransaction removes the risk items and tam_declare_entry
 * rows for those reports. afterExecuteOperationTransaction sends a pre-delete MQ message for each
 * of them. successObj and successBeforeDeleteEntryData carry data from the first hook to the later
 * ones, so all three must run in that order on the same plugin instance.
 */
package kd.taxc.tcvvt.opplugin.group;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.declare.service.DeclareService;
import kd.taxc.bdtaxr.common.mq.DeclareMQMessageData;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.tcvvt.common.util.EmptyCheckUtils;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.TcvvtTemplateUtils;

import org.apache.commons.lang3.ObjectUtils;

public class MainReportListOp extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(MainReportListOp.class);

    //以下为需要调用刷新接口的报表type
    List<String> declareTypes = Arrays.asList("FR0001", "FR0002", "FR0003", "FR0004", "FR0005", "FR0006",
            "FR0007", "FR0008", "FR0009", "FR0010", "FR0011");

    //已经删除成功的报表
    private List<DynamicObject> successObj = Lists.newArrayList();
    /**
     * Keyed by report id as a string; filled before the deletes because the source row is queried
     * then.
     */
    private Map<String, List<DeclareMQMessageData>> successBeforeDeleteEntryData = new HashMap<>();

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        if ("delete".equals(operationKey)) {
            // Reports of unlisted types have no map entry, so null is passed as their data list.
            for (DynamicObject entity : successObj) {
                callElementFresh(entity, operationKey, successBeforeDeleteEntryData.get(entity.getString("id")));
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operationKey = args.getOperationKey();
        if ("delete".equals(operationKey)) {
            DynamicObject[] dataEntities = args.getDataEntities();
            List<DynamicObject> successObjs = new ArrayList<>();
            for (DynamicObject entity : dataEntities) {
                Object pkValue = entity.getPkValue();
                try {
                    //当前报表
                    DynamicObject declare = BusinessDataServiceHelper.loadSingle(pkValue, billEntityType.getName());
                    //构造参数
                    String templatetype = declare.getString("type");

                    //队列任务所需的数据在当前方法独立出来
                    queryBeforeDelete(pkValue.toString(), templatetype);

                    //删除报表数据
                    Long orgId = declare.getDynamicObject("org").getLong("id");
                    Date skssqq = declare.getDate("skssqq");
                    Date skssqz = declare.getDate("skssqz");
                    TemplateUtils.deleteReport(orgId, templatetype, skssqq, skssqz, null);

                    //删除消息
                    List<QFilter> qFilters = new ArrayList<>();
                    qFilters.add(new QFilter("startdate", "=", skssqq));
                    qFilters.add(new QFilter("enddate", "=", skssqz));
                    qFilters.add(new QFilter("orgid", "=", orgId));

                    DynamicObject template = TcvvtTemplateUtils.getTemplateType(String.valueOf(orgId), skssqq, skssqz);
                    // When no template is found, the type and template id filters compare with
                    // null.
                    QFilter nsrtypeQ = new QFilter("type", "=", ObjectUtils.isNotEmpty(template) ? template.getString("type.number") : null);
                    QFilter templateidQ = new QFilter("templateid", "=", ObjectUtils.isNotEmpty(template) ? template.getString("id") : null);
                    qFilters.add(nsrtypeQ);
                    qFilters.add(templateidQ);
                    DeleteServiceHelper.delete("tcvvt_message", qFilters.toArray(new QFilter[0]));

                    // 删除
                    QFilter orgFilter = new QFilter("org", "=", orgId);
                    // Period start and end are joined with AND inside one filter; each delete
                    // below also gets the org filter.
                    QFilter skssqqzFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
                    DeleteServiceHelper.delete("tcvvt_main_account",new QFilter[]{orgFilter, skssqqzFilter});
                    DeleteServiceHelper.delete("tcvvt_main_detail",new QFilter[]{orgFilter, skssqqzFilter});
                    DeleteServiceHelper.delete("tcvvt_main_adjust",new QFilter[]{orgFilter, skssqqzFilter});
                    DeleteServiceHelper.delete("tcvvt_main_adjust_tp",new QFilter[]{orgFilter, skssqqzFilter});
                    // Finance init records are further restricted by the template's tax type
                    // filter.
                    DeleteServiceHelper.delete("tcvvt_finance_init_record",new QFilter[]{orgFilter, skssqqzFilter, nsrtypeQ});

                    //记录删除成功的报表
                    successObjs.add(entity);
                    // successObj keeps the loaded report, with its period fields, for the later
                    // hooks; successObjs keeps the original entity for the operation.
                    successObj.add(declare);
                } catch (Exception e) {
                    logger.error(e);
                    String msg = String.format(ResManager.loadKDString("%s：删除申报数据失败。", "MainReportListOp_0", "taxc-tcvvt", new Object[0]), entity.getString("billno"));
                    ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "delete_declare_error", "", msg, ErrorLevel.Error);
                    operationResult.addErrorInfo(info);
                    // Removes captured data so the message map holds nothing for a report whose
                    // deletion failed.
                    successBeforeDeleteEntryData.remove(pkValue.toString());
                }
            }
            // Replacing the entities means the rest of the operation only handles reports whose
            // related data was removed.
            args.setDataEntities(successObjs.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        if ("delete".equals(operationKey)) {
            //删除风险检测数据
            Set<Object> sbbids = successObj.stream().map(a -> a.getLong("id")).collect(Collectors.toSet());
            new DeclareService().deleteRiskItem(sbbids);
            //删除申报主表数据
            deleteTamEntry(sbbids);
        }

    }

    /**
     * 调用元素刷新接口
     */
    private void callElementFresh(DynamicObject entity, String operationKey, List<DeclareMQMessageData> queryBeforeDeleteData) {
        try {
            Date skssqq = entity.getDate("skssqq");
            Date skssqz = entity.getDate("skssqz");
            // Failures are only logged, so a messaging error never fails the completed deletion.
            DeclareMQSender.sendMQBeforeDelete(entity, skssqq, skssqz, DeclareMQType.DECLARE.name(), operationKey, queryBeforeDeleteData);
        } catch (Exception e1) {
            logger.error("调用元素刷新接口失败：" + e1);
        }
    }

    /**
     * 删除申报主表
     */
    private void deleteTamEntry(Set<Object> sbbIds) {
        try {
            if (EmptyCheckUtils.isNotEmpty(sbbIds)) {
                QFilter qFilter = new QFilter("id", "in", sbbIds);
                // Errors are logged at info level and swallowed, keeping the delete operation's
                // result unaffected.
                DeleteServiceHelper.delete("tam_declare_entry", qFilter.toArray());
            }
        } catch (Exception e) {
            logger.info(e.getMessage());
        }
    }

    private void queryBeforeDelete(String sbbid, String templatetype) {
        if (declareTypes.contains(templatetype)) {
            // The report id is parsed as a long and looked up in tcvat_nsrxx for the period fields
            // the message needs.
            QFilter sbbidFilter = new QFilter("id", "=", Long.parseLong(sbbid));
            DynamicObject sbbdyo = QueryServiceHelper.queryOne("tcvat_nsrxx", "id,skssqq,skssqz,paystatus", new QFilter[]{
                    sbbidFilter
            });
            List<DeclareMQMessageData> messageDataList = new ArrayList<>();
            // The key is reset to the queried id string so it matches the entity.getString("id")
            // lookup in afterExecuteOperationTransaction.
            sbbid = sbbdyo.getString("id");
            fillData(sbbid, messageDataList, sbbdyo);
            successBeforeDeleteEntryData.put(sbbid, messageDataList);
        }
    }

    /**
     * 填充申报数据列表
     */
    private void fillData(String sbbid, List<DeclareMQMessageData> messageDataList, DynamicObject tcvatNsrxx) {
        // Builds one entry per report, with both period dates formatted by DateUtils.format.
        DeclareMQMessageData declareMQMessageData = new DeclareMQMessageData();
        declareMQMessageData.setSbbid(sbbid);
        declareMQMessageData.setSkssqq(DateUtils.format(tcvatNsrxx.getDate("skssqq")));
        declareMQMessageData.setSkssqz(DateUtils.format(tcvatNsrxx.getDate("skssqz")));
        messageDataList.add(declareMQMessageData);
    }
}
