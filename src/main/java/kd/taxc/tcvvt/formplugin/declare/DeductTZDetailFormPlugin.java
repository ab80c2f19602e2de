/*
 * Runs the adjustment dialog for one declaration cell. On creation it reads the org, tax period,
 * cell id and cell value from the custom parameters, which showDetailDialog also builds. It finds
 * the cell's project and row number (serialno) in tcvvt_main_account. It makes sure pre-adjustment
 * amounts are stored in tcvvt_main_adjust before it fills one card row (fetched amount,
 * adjustment, total) and a list of detail fetch rows from tcvvt_main_detail. While the user edits,
 * total = amount + adjustment is kept. A "save" Donothing operation records the adjustment in the
 * parent page cache's updateCellMap, returns the data to the parent and closes.
 */
package kd.taxc.tcvvt.formplugin.declare;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.EmptyCheckUtils;
import kd.taxc.tcvvt.common.util.JsonUtil;
import kd.taxc.tcvvt.common.util.MainReportUtil;
import kd.taxc.tcvvt.common.util.StringUtil;
import kd.taxc.tcvvt.formplugin.facility.DeclareCheckFacility;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Registers itself in initialize as the row-select listener of the card entry; the parent view's
 * page cache (declareData, htmlTemplate, updateCellMap, needRuleFeatch) is the state it shares
 * with the opening page.
 */
public class DeductTZDetailFormPlugin extends AbstractFormPlugin implements SelectRowsEventListener {

    /**
     * Field keys used by every query here, which always match on the same org plus tax period
     * start (skssqq) and end (skssqz).
     */
    private static final String ORG = "org";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String RULEID = "ruleid";
    private static final String ENTRYENTITY_CARD = "entryentitycard";
    private static final String ENTRYENTITY_LIST = "entryentitylist";
    private static final String TCVVT_MAIN_DETAIL = "tcvvt_main_detail";
    private static final String SERIALNO = "serialno";
    private static final String TCVVT_MAIN_ADJUST = "tcvvt_main_adjust";
    public static final String DECLARE_PAGE_ID = "declarepageid";

    @Override
    public void initialize() {
        // The listener is attached in initialize so it is in place before any data is created or
        // bound.
        CardEntry cardEntry = this.getControl(ENTRYENTITY_CARD);
        cardEntry.addSelectRowsListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // org, cellvalue and cellid are required: a missing one throws NullPointerException at
        // toString, and cellvalue must parse as a decimal; skssqq and skssqz are date strings.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgId = customParams.get("org").toString();
        BigDecimal cellvalue = new BigDecimal(customParams.get("cellvalue").toString());
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        String cellId = customParams.get("cellid").toString();
        // operation is optional and becomes an empty string when absent.
        String operation = customParams.get("operation") != null ? customParams.get("operation").toString() : "";
        this.getModel().setValue("operation", operation);
        //获取项目和行次
        ImmutablePair<String, String> immutablePair = getAccessprojectidAndSerialno();
        String accessprojectid = immutablePair.left;
        String serialNo = immutablePair.right;
        //填充卡片信息
        this.setCartModel(Long.parseLong(orgId), skssqq, skssqz, cellId, cellvalue, accessprojectid, serialNo);
        //填充列表信息
        //先清空原有列表数据
        this.clearEntry(ENTRYENTITY_LIST);
        // Without a row number there are no detail rows to query, so the list stays empty.
        if(StringUtils.isNotEmpty(serialNo)){
            this.setEntryentitylist(Long.parseLong(orgId), skssqq, skssqz, serialNo);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgId = customParams.get("org").toString();
        // For a zero-declaration org the editable amounts and the OK button are disabled;
        // otherwise they are re-enabled explicitly.
        if (MainReportUtil.isZeroDeclareOrg(orgId)){
            this.getView().setEnable(Boolean.FALSE, "amount","adjustamount","totalamount","btnok");
        }else {
            this.getView().setEnable(Boolean.TRUE,"amount","adjustamount","totalamount","btnok");
        }
    }

    /**
     * Snapshots pre-adjustment amounts if needed, then fills a single card row and the header
     * sums, choosing between the fetched-row path (serialNo present) and the manual path (serialNo
     * empty).
     */
    private void setCartModel(Long orgId, Date skssqq, Date skssqz, String cellId, BigDecimal cellValue,  String accessprojectid, String serialNo) {
        //1、调整表中尚无调整前金额时，先保存调整前金额
        boolean hasSaveOldValue = this.hasSaveOldValue(orgId, skssqq, skssqz, null);
        if (!hasSaveOldValue) {
            // First visit for the period: every type-6 cell's current value is taken from
            // declareData cached by the parent and saved as oldamount, one tcvvt_main_adjust row
            // per cell.
            DeclareResponseModel declareData = TreeUtils.getCache(this.getView().getParentView().getPageCache(), "declareData", DeclareResponseModel.class);
            List<String> cellIdList = this.getCellIdList(orgId, skssqq, skssqz);
            // Keeps only cells whose id is in the type-6 list; an empty list yields no rows and
            // the save below is skipped.
            Map<String, String> cellValues = declareData.getData().entrySet().stream().filter(m -> cellIdList.contains(m.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            // Each cached value is parsed with new BigDecimal, so it must be a numeric string.
            List<DynamicObject> adjustRows = cellValues.entrySet().stream().map(entry -> saveNewAdjust(entry.getKey(), orgId, skssqq, skssqz, new BigDecimal(entry.getValue())))
                    .collect(Collectors.toList());
            if(adjustRows.size()>0){
                SaveServiceHelper.save(adjustRows.toArray(new DynamicObject[0]));
            }
        } else {
            // The period already has rows; only this cell is checked, and if it has none its
            // current dialog value is stored as oldamount.
            hasSaveOldValue = this.hasSaveOldValue(orgId, skssqq, skssqz, cellId);
            if (!hasSaveOldValue) {
                DynamicObject newAdjust = this.saveNewAdjust(cellId, orgId, skssqq, skssqz, cellValue);
                SaveServiceHelper.save(new DynamicObject[]{newAdjust});
            }
        }
        //2.根据接口取数获取相关字段并赋值
        int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);
        String titleName = this.getTitleName(accessprojectid, serialNo);
        this.getModel().setValue("titlename", titleName, rowIndex);
        BigDecimal amount = this.getAmount(orgId, skssqq, skssqz, cellId, serialNo);
        this.getModel().setValue("amount", amount, rowIndex);
        // sumamount starts as the stored oldamount of this cell, or zero when no adjust row
        // exists.
        BigDecimal sumAmount = this.getSumAmount(orgId, skssqq, skssqz, cellId);
        this.getModel().setValue("sumamount", sumAmount);
        // With a row number the fetched detail sum replaces sumamount; without one the card amount
        // takes the stored old amount, e.g. oldamount 100 gives amount 100.
        if(StringUtil.isNotEmpty(serialNo)){
            // 存在项目行次
            sumAmount = amount;
            this.getModel().setValue("sumamount", sumAmount);
        }else {
            this.getModel().setValue("amount",this.getModel().getValue("sumamount"), rowIndex);
        }
        // adjustsumamount starts at the value the cell currently shows.
        this.getModel().setValue("adjustsumamount",cellValue);

        BigDecimal adjustamount = this.getAdjustamount(orgId, skssqq, skssqz, cellId, serialNo, sumAmount,cellValue);
        this.getModel().setValue("adjustamount", adjustamount, rowIndex);
        //是否需要重算
        IPageCache parentCache = this.getView().getParentView().getPageCache();
        // When the parent flags needRuleFeatch as "1", the adjustment is recomputed as cellValue
        // minus the card amount, overriding any cached or stored value; e.g. cellValue 150 and
        // amount 120 give 30.
        if(!ObjectUtils.isEmpty(parentCache.get("needRuleFeatch"))
                &&"1".equalsIgnoreCase(parentCache.get("needRuleFeatch"))){
            adjustamount = BigDecimalUtil.subtractObject(cellValue, this.getModel().getValue("amount"));
            this.getModel().setValue("adjustamount", adjustamount,rowIndex);
        }
        // Either way the total is amount plus adjustment, e.g. 120 + 30 = 150, which matches the
        // cell value after a recompute.
        if(StringUtil.isNotEmpty(serialNo)){
            // 存在项目行次
            BigDecimal totalAmount = this.getTotalAmount(amount, adjustamount);
            this.getModel().setValue("totalamount", totalAmount, rowIndex);
        }else {
            // On the manual path sumamount already equals the card amount set above, so the total
            // uses the same base.
            amount= new BigDecimal(this.getModel().getValue("sumamount").toString());
            BigDecimal totalAmount = this.getTotalAmount(amount, adjustamount);
            this.getModel().setValue("totalamount", totalAmount, rowIndex);
        }
        // ruleid on the header holds the row number, which is null on the manual path.
        this.getModel().setValue("ruleid", serialNo);
    }

    /**
     * Builds but does not save the row; callers save it. titlename gets the fixed manual-entry
     * label and adjustamount is left unset.
     */
    private DynamicObject saveNewAdjust(String cellId, Object orgid, Date skssqq, Date skssqz, BigDecimal value) {
        DynamicObject adjustObj = new DynamicObject(EntityMetadataCache.getDataEntityType("tcvvt_main_adjust"));
        adjustObj.set("org", orgid);
        adjustObj.set("cellid", cellId);
        adjustObj.set("skssqq", skssqq);
        adjustObj.set("skssqz", skssqz);
        adjustObj.set("titlename", ResManager.loadKDString("手工录入调整金额", "DeductTZDetailFormPlugin_0",
                "taxc-tcvvt", new Object[0]));
        adjustObj.set("oldamount", value);
        return adjustObj;
    }

    /**
     * The cellId parameter is matched against cellid; a null or empty value widens the check to
     * the whole org and period.
     */
    private boolean hasSaveOldValue(Long orgId, Date skssqq, Date skssqz, String cellId) {

        QFilter qFilter = new QFilter(ORG, QCP.equals, orgId)
                .and(new QFilter(SKSSQQ, QCP.equals, skssqq))
                .and(new QFilter(SKSSQZ, QCP.equals, skssqz));
        if (StringUtils.isNotEmpty(cellId)) {
            qFilter.and(new QFilter("cellid", QCP.equals, cellId));
        }
        return QueryServiceHelper.exists(TCVVT_MAIN_ADJUST, qFilter.toArray());
    }

    /**
     * The template type comes from the parent's cached htmlTemplate via its template number, else
     * from DeclareCheckFacility for the org and period. The result is the formulakey of every
     * tpo_formula_edit row of that tax type with celltype "6".
     */
    private List<String> getCellIdList(Long orgId, Date skssqq, Date skssqz) {
        String templatetype = "";
        if (!ObjectUtils.isEmpty(this.getView().getParentView().getPageCache().getAll().get("htmlTemplate"))) {
            TemplateVo htmlTemplate = SerializationUtils.fromJsonString(this.getView().getParentView().getPageCache().getAll().get("htmlTemplate"),  TemplateVo.class);
            String templateNumber = htmlTemplate.getTemplateNumber();
            if (!ObjectUtils.isEmpty(templateNumber)) {
                QFilter numberQ = new QFilter("templatenum", QCP.equals, templateNumber);
                DynamicObject template = QueryServiceHelper.queryOne("tpo_formula_edit", "taxtype.number as templatetype", new QFilter[]{numberQ});
                // A template with no formula-edit row gives no type.
                templatetype = template == null ? "" : template.getString("templatetype");
            }
        } else {
            DynamicObject templateDyo = DeclareCheckFacility.getTemplateType(orgId.toString(), skssqq, skssqz);
            if (!ObjectUtils.isEmpty(templateDyo)) {
                templatetype = templateDyo.getString("type.number");
            }
        }
        // With no template type there is nothing to snapshot, so setCartModel saves no rows.
        if (StringUtils.isEmpty(templatetype)) {
            return new ArrayList<>();
        }
        QFilter qFilter = new QFilter("taxtype.number", QCP.equals, templatetype)
                .and(new QFilter("celltype", QCP.equals, "6"));
        DynamicObjectCollection formulas = QueryServiceHelper.query("tpo_formula_edit", "formulakey", qFilter.toArray());
        return formulas.stream()
            .map(m -> m.getString("formulakey"))
            .collect(Collectors.toList());

    }

    /**
     * Without a row number the manual-entry label is used; otherwise the name comes from
     * tpo_bbbscwbb_tree, with accessprojectid parsed as a long id.
     */
    private String getTitleName(String accessprojectid, String serialNo) {
        if (StringUtils.isEmpty(serialNo)) {
            return ResManager.loadKDString("手工录入调整金额", "DeductTZDetailFormPlugin_0",
                    "taxc-tcvvt", new Object[0]);
        }

        QFilter idFilter = new QFilter("id", QCP.equals, Long.parseLong(accessprojectid));

        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tpo_bbbscwbb_tree", "name", new QFilter[]{idFilter});
        return dynamicObject.getString("name");
    }


    /**
     * Sums fetchamount over the detail rows of this row number and rounds to 2 places HALF_UP,
     * e.g. 10.005 + 2 = 12.005 becomes 12.01; with no row number the amount is zero.
     */
    private BigDecimal getAmount(Long orgId, Date skssqq, Date skssqz, String cellId, String serialNo) {
        if (StringUtil.isEmpty(serialNo)) {
            return BigDecimal.ZERO;
        }
        DynamicObjectCollection calDetailList = this.getDetailData(orgId, skssqq, skssqz, serialNo);
        BigDecimal sum =
                calDetailList.stream().map(s -> s.getBigDecimal("fetchamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        return sum.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Chooses the adjustment in order: zero without a parent view; cellValue minus sumAmount on
     * the manual path; otherwise the value cached in updateCellMap, then the stored adjustamount,
     * then zero.
     */
    private BigDecimal getAdjustamount(Long orgId, Date skssqq, Date skssqz, String cellId, String serialNo, BigDecimal sumAmount, BigDecimal cellValue) {
        if(this.getView().getParentView()==null){
            return BigDecimal.ZERO;
        }
        IPageCache parentCache = this.getView().getParentView().getPageCache();
        String updateCellListStr = parentCache.get("updateCellMap");
        // updateCellMap is a JSON map in the parent cache from cell id to adjustment string,
        // shared with beforeDoOperation.
        Map<String, String> updateCellMap = StringUtils.isEmpty(updateCellListStr) ? new HashMap<>() : JsonUtil.fromJson(updateCellListStr, Map.class);
        if (StringUtil.isEmpty(serialNo)) {
            // e.g. cellValue 150 and sumAmount 100 give 50.
            BigDecimal subtract = cellValue.subtract(sumAmount);
            updateCellMap.put(cellId, subtract.toString());
            // Written back so the parent cache holds the computed manual adjustment for this cell.
            parentCache.put("updateCellMap", JsonUtil.toJson(updateCellMap));
            return subtract;
        }
        String value = updateCellMap.get(cellId);
        if (StringUtils.isNotEmpty(value)) {
            return new BigDecimal(value);
        }
        DynamicObject adjustData = this.getAdjustData(orgId, skssqq, skssqz, cellId);
        if (adjustData != null) {
            return adjustData.getBigDecimal("adjustamount");
        }
        return BigDecimal.ZERO;
    }

    private BigDecimal getTotalAmount(BigDecimal amount, BigDecimal adjustAmount) {
        //合计金额=调整金额+计组单元接口取值
        return amount.add(adjustAmount);
    }

    /**
     * Zero when the cell has no adjust row yet.
     */
    private BigDecimal getSumAmount(Long orgId, Date skssqq, Date skssqz, String cellId) {
        // 合计金额 = 调整表中调整前金额
        BigDecimal result = BigDecimal.ZERO;

        DynamicObject adjustDetail = this.getAdjustData(orgId, skssqq, skssqz, cellId);
        if (EmptyCheckUtils.isNotEmpty(adjustDetail)) {
            result = adjustDetail.getBigDecimal("oldamount");
        }
        return result;

    }

    /**
     * Looks up this cell's single adjust row for the org and period; the result is null when none
     * exists.
     */
    private DynamicObject getAdjustData(Long orgId, Date skssqq, Date skssqz, String cellId) {
        String selectPrope = "id,org,skssqq,skssqz,cellid,titlename,adjustamount,oldamount";
        QFilter orgFilter = new QFilter(ORG, QCP.equals, orgId)
                .and(new QFilter(SKSSQQ, QCP.equals, skssqq))
                .and(new QFilter(SKSSQZ, QCP.equals, skssqz))
                .and(new QFilter("cellid", QCP.equals, cellId));
        return QueryServiceHelper.queryOne(TCVVT_MAIN_ADJUST, selectPrope, orgFilter.toArray());
    }


    /**
     * Returns every detail fetch row for the org, period and row number, which feeds both
     * getAmount and the list entry.
     */
    private DynamicObjectCollection getDetailData(Long orgId, Date skssqq, Date skssqz, String serialno) {
        String selectPrope = "skssqq,absolute,bizname,table,amountfield,datadirection,fetchamount,filtercondition,ruleid,serialno";
        QFilter orgFilter = new QFilter(ORG, QCP.equals, orgId)
                .and(new QFilter(SKSSQQ, QCP.equals, skssqq))
                .and(new QFilter(SKSSQZ, QCP.equals, skssqz))
                .and(new QFilter(SERIALNO, QCP.equals, serialno));
        return QueryServiceHelper.query(TCVVT_MAIN_DETAIL, selectPrope, orgFilter.toArray());
    }

    /**
     * Keeps total = amount + adjustment on the changed card row: an edited adjustment sets the
     * total, and an edited total derives the adjustment, e.g. amount 120 and total 200 give
     * adjustment 80.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String  name = e.getProperty().getName();
        // Only the first entry of the change set is used to find the row.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        if ("adjustamount".equals(name) || "totalamount".equals(name)) {
            if ("adjustamount".equals(name)) {
                BigDecimal adjustamount = (BigDecimal) changeData.getNewValue();
                BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
                this.getModel().setValue("totalamount", adjustamount.add(amount), rowIndex);
            }else {
                BigDecimal totalamount = (BigDecimal) changeData.getNewValue();
                BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
                BigDecimal adjustamount = totalamount.subtract(amount);
                this.getModel().setValue("adjustamount", adjustamount,rowIndex);
            }
            // After either edit adjustsumamount becomes the sum of totalamount over all card rows.
            refreshAdjustSumAmount();
        }

    }

    private void refreshAdjustSumAmount() {
        DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
        BigDecimal adjustsumamount = entryentitycard.stream().map(s->s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
        this.getModel().setValue("adjustsumamount", adjustsumamount);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Reacts only to a Donothing operation whose key is "save"; other operations pass through
        // untouched.
        if ((args.getSource() instanceof Donothing) && "save".equals(((Donothing) (args.getSource())).getOperateKey())) {
            IPageCache parentCache = this.getView().getParentView().getPageCache();
            String updateCellListStr = parentCache.get("updateCellMap");
            Map<String, String> updateCellMap = StringUtils.isEmpty(updateCellListStr) ? new HashMap<>() : JsonUtil.fromJson(updateCellListStr, Map.class);
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object cellId = customParams.get("cellid");
            BigDecimal adjustamount = (BigDecimal) this.getModel().getValue("adjustamount");
            // Stored under the dialog's cellid, the same key getAdjustamount reads on later opens.
            updateCellMap.put(cellId.toString(), adjustamount.toString());
            parentCache.put("updateCellMap", JsonUtil.toJson(updateCellMap));
            //填充窗口数据
            customParams.put("adjustsumamout", this.getModel().getValue("adjustsumamount").toString());
            customParams.put("adjustamount", this.getModel().getValue("adjustamount"));
            // Data is returned first, the form action is then sent to the parent view, and the
            // dialog closes last.
            this.getView().returnDataToParent(customParams);
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();

        }

    }

    /**
     * Adds one list row per detail fetch row; taxperiod is the start and end dates in
     * yyyymmChinese format joined by "-".
     */
    private void setEntryentitylist(Long orgId, Date skssqq, Date skssqz, String serialno) {
        DynamicObjectCollection collection = this.getDetailData(orgId, skssqq, skssqz, serialno);
        String startDate = DateUtils.format(skssqq, new DateUtils().yyyymmChinese());
        String endDate = DateUtils.format(skssqz, new DateUtils().yyyymmChinese());
        String taxperiod = startDate + "-" + endDate;
        for (DynamicObject object : collection) {
            int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_LIST);
            this.getModel().setValue("taxperiod", taxperiod, rowIndex);
            this.getModel().setValue("bizname", object.get("bizname"), rowIndex);
            this.getModel().setValue("table", object.get("table"), rowIndex);
            this.getModel().setValue("amountfield", object.get("amountfield"), rowIndex);
            this.getModel().setValue("absolute", object.get("absolute"), rowIndex);
            this.getModel().setValue("datadirection", object.get("datadirection"), rowIndex);
            this.getModel().setValue("fetchamount", object.get("fetchamount"), rowIndex);
            // A null condition becomes empty and all spaces are removed; the same text fills both
            // filtercondition and filtercondition_tag.
            this.getModel().setValue("filtercondition", Optional.ofNullable(object.getString("filtercondition")).orElse("").replace(" ", ""), rowIndex);
            this.getModel().setValue("filtercondition_tag", Optional.ofNullable(object.getString("filtercondition")).orElse("").replace(" ", ""), rowIndex);
        }
    }

    /**
     * Deletes all rows of each named entry.
     */
    private void clearEntry(String... entryNames) {
        for (String entry : entryNames) {
            this.getModel().deleteEntryData(entry);
        }
    }

    //获取项目id,和行次serialno
    private ImmutablePair<String, String> getAccessprojectidAndSerialno() {
        // Finds the account row whose formulakey equals the cell id for the given org and period.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String cellId = customParams.get("cellid").toString();
        String orgId = customParams.get("org").toString();
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter orgidFilter = new QFilter(ORG, QCP.equals, Long.parseLong(orgId));
        QFilter startDataFilter = new QFilter(SKSSQQ, QCP.equals, skssqq);
        QFilter endDataFilter = new QFilter(SKSSQZ, QCP.equals, skssqz);
        QFilter formulakeyFilter = new QFilter("formulakey", QCP.equals, cellId);
        DynamicObject mainAccount = QueryServiceHelper.queryOne("tcvvt_main_account",
                "id,serialno,accessprojectid", new QFilter[]{orgidFilter, startDataFilter, endDataFilter, formulakeyFilter});
        // No match yields a pair of nulls rather than null, so callers can read left and right
        // directly.
        if(mainAccount==null){
            return ImmutablePair.of((String)null,(String)null);
        }
        return ImmutablePair.of( mainAccount.getString("accessprojectid"),mainAccount.getString("serialno"));
    }

    /**
     * Called against the opening view: it builds the custom parameters this dialog reads and opens
     * tcvvt_detail_tz_dialog modally.
     */
    public void showDetailDialog(String cellid, JSONObject params, IFormView view, IFormPlugin plugin) {
        // '#' is replaced by '_' only for the cache lookup; the unchanged cellid is passed on.
        String replaceCellId = cellid.replace("#", "_");
        IPageCache childPageCache = view.getPageCache();
        Map updateMap = TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
        //页面缓存中已有修改值时，优先使用缓存中的值
        if(!CollectionUtils.isEmpty(updateMap) &&updateMap.containsKey(replaceCellId)){
            // A cached edited value replaces the cellvalue in params before they are copied below.
            params.put("cellvalue",updateMap.get(replaceCellId).toString());
        }
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(32);
        view.getFormShowParameter().getCustomParams();
        // declareRequest must be cached on the view; org and period come from it.
        DeclareRequestModel declareModel = SerializationUtils.fromJsonString(childPageCache.get("declareRequest"), DeclareRequestModel.class);
        customParams.put("org",declareModel.getOrgId().toString());
        customParams.put("skssqq", declareModel.getSkssqq());
        customParams.put("skssqz", declareModel.getSkssqz());
        customParams.put("operation", params.getString("operation"));
        // params are copied after org, period and operation, so the same keys in params override
        // them; cellid and fromForm are set afterwards and always win.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            customParams.put(entry.getKey(), entry.getValue());
        }
        customParams.put("cellid", cellid);
        customParams.put("fromForm", "tcvvt_detail_tz_dialog");

        FormShowParameter param = new FormShowParameter();
        param.setFormId("tcvvt_detail_tz_dialog");
        param.setCustomParams(customParams);
        // customCaption is optional and sets the dialog title when present.
        if (customParams.get("customCaption") != null) {
            param.setCaption((String) customParams.get("customCaption"));
        }
        param.getOpenStyle().setShowType(ShowType.Modal);
        // When the dialog closes, the given plugin is called back with action id
        // "cell_click_popup".
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "cell_click_popup");
        param.setCloseCallBack(closeCallBack);
        view.showForm(param);
    }




}
