/*
 * Drives a modal dialog that splits one declaration cell's value into rule-fetched parts and lets
 * the user adjust them. When the dialog's data is created, it reads org, tax period and cell id
 * from the show parameters and queries fetch summary records for the cell. It adds one card row
 * per access-project/serial-number pair, or a single manual-adjustment row when there are none;
 * each row shows the summed reporting amount, an adjustment and their total. Clicking a card row
 * refills the detail list from fetch detail records with that row's serial number, and editing an
 * adjustment or total keeps the pair consistent and re-sums the totals. The save operation writes
 * the adjustments into the parent page cache under "updateCellMap" and "updateCellEntityMap",
 * returns them to the parent, and closes the dialog; showDetailDialog builds the parameters this
 * dialog reads.
 */
package kd.taxc.tcvvt.formplugin.taxdeclare;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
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
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.taxdeclare.NsrxxValidatorUtils;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.EmptyCheckUtils;
import kd.taxc.tcvvt.common.util.JsonUtil;
import kd.taxc.tcvvt.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * 规则取数明细插件
 */
public class RuleFetchDetailPlugin extends AbstractFormPlugin implements SelectRowsEventListener, RowClickEventListener {

    /**
     * Field names for the tax period start and end; they serve both as custom-parameter keys and
     * as query filter fields.
     */
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    /**
     * Card-entry field that receives the row's serial number, alongside "serialno".
     */
    private static final String RULEID = "ruleid";
    //卡片分录
    private static final String ENTRYENTITY_CARD = "entryentitycard";
    //明细页面表格
    private static final String ENTRYENTITY_LIST = "entryentitylist";

    @Override
    public void initialize() {
        // Makes this plugin the card entry's select-rows listener; the row-click listener is added
        // separately in registerListener.
        CardEntry cardEntry = this.getControl(ENTRYENTITY_CARD);
        cardEntry.addSelectRowsListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Row clicks on the card entry are routed to entryRowClick.
        CardEntry entryentitycard = this.getControl(ENTRYENTITY_CARD);
        entryentitycard.addRowClickListener(this);
    }

    /**
     * 分录行点击时触发
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        CardEntry cardEntry = (CardEntry) evt.getSource();
        // setEntryentitylist only appends rows, so the list is emptied first; otherwise rows from
        // the previously clicked card would stay.
        clearEntry(ENTRYENTITY_LIST);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgId = (String) customParams.get("org");
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        // Manual-adjustment card rows carry an empty serial number, so for them the check below
        // fails and the list stays empty.
        String serialNo = (String) cardEntry.getModel().getValue("serialno");
        if (StringUtil.isNotBlank(orgId) && StringUtil.isNotBlank(serialNo)) {

            // The org id arrives as a string parameter and must parse as a long.
            this.setEntryentitylist(Long.parseLong(orgId), skssqq, skssqz, serialNo);
        }

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // "org" must be present in the parameters, because toString on a missing value throws.
        String orgId = customParams.get("org").toString();
        // A blank "cellvalue" parameter leaves the cell value at 0.00; the key itself must still
        // exist.
        BigDecimal cellvalue = new BigDecimal("0.00");
        if (!StringUtil.isEmpty(customParams.get("cellvalue").toString())) {
            cellvalue = new BigDecimal(customParams.get("cellvalue").toString());
        }
        //模板类型
        Object templatetype = this
                .getView()
                .getParentView()
                .getFormShowParameter()
                .getCustomParam("templatetype");
        //按模板类型切换显示的列
        if (templatetype != null && "qhjtydbs".equalsIgnoreCase(templatetype.toString())) {
            // Template type "qhjtydbs" shows the ysz_yy/jgz_yy columns and hides ysz_y/jgz_y, and
            // any other template type does the reverse; both branches then run getDateSource.
            this.getView().setVisible(true, new String[]{"ysz_yy", "jgz_yy",""});
            this.getView().setVisible(false, new String[]{"ysz_y", "jgz_y"});
            this.getDateSource();
        } else {
            this.getView().setVisible(false, new String[]{"ysz_yy", "jgz_yy",""});
            this.getView().setVisible(true, new String[]{"ysz_y", "jgz_y"});
            this.getDateSource();
        }
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        String cellId = customParams.get("cellid").toString();
        // A missing "operation" becomes the empty string, which setCancelVisible treats as
        // non-edit mode.
        String operation = customParams.get("operation") != null ? customParams.get("operation").toString() : "";
        this.getModel().setValue("operation", operation);
        this.setCancelVisible(operation);
        // One pair per fetch summary record for this cell, with the access project id on the left
        // and the serial number on the right.
        List<ImmutablePair<String, String>> immutablePairs = this.getAccessprojectidAndSerialno();

        for (ImmutablePair<String, String> immutablePair : immutablePairs) {
            String accessprojectid = immutablePair.getLeft();
            String serialNo = immutablePair.getRight();
            // Each call also makes sure the original cell amounts are stored before it adds its
            // card row.
            this.setCartModel(Long.parseLong(orgId), skssqq, skssqz, cellId, cellvalue, accessprojectid, serialNo);
        }
        //没有取数汇总数据时，直接按单元格生成一行手工调整
        if (EmptyCheckUtils.isEmpty(immutablePairs)) {
            // With no summaries, a single row with a null project id and an empty serial number is
            // added; getTitleName returns the manual title before it would parse the null id.
            setCartModel(Long.parseLong(orgId), skssqq, skssqz, cellId, cellvalue, null, "");
        }
        //单元格原始金额
        BigDecimal sumAmount = getSumAmount(Long.parseLong(orgId), skssqq, skssqz, cellId, "");

        this.getModel().setValue("sumamount", sumAmount);

        // The adjusted total starts at the value passed in for the cell, not at the sum of the
        // card rows; refreshAdjustSumAmount replaces it once a row is edited.
        this.getModel().setValue("adjustsumamount", cellvalue);
        this.clearEntry(ENTRYENTITY_LIST);
        String serialNoFirst = "";
        // The detail list initially shows the first summary's details, matching the first card
        // row.
        if (immutablePairs.size() > 0) {
            serialNoFirst = immutablePairs.get(0).getRight();
        }
        if (StringUtils.isNotEmpty(serialNoFirst)) {
            this.setEntryentitylist(Long.parseLong(orgId), skssqq, skssqz, serialNoFirst);
        } else {
            // With no serial number there are no fetch details to list, so the form is marked as
            // containing items instead.
            getModel().setValue("containsitem", "true");
        }


    }


    /**
     * Edit mode swaps the close button for the cancel button; any other mode only hides cancel and
     * leaves close as it is.
     */
    private void setCancelVisible(String type) {
        if ("edit".equalsIgnoreCase(type)) {
            this.getView().setVisible(false, new String[]{"close"});
            this.getView().setVisible(true, new String[]{"btncancel"});
        } else {
            this.getView().setVisible(false, new String[]{"btncancel"});
        }
    }

    /**
     * 申报列表的数据类型为2时，标记包含分项数据
     */
    private void getDateSource() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The template type here comes from the grandparent view's page cache, not from the
        // parent's show parameter that afterCreateNewData reads.
        String templatetype = this.getView().getParentView().getParentView().getPageCache().get("templatetype");
        String orgId = customParams.get("org").toString();
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));

        QFilter orgidFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter startDataFilter = new QFilter(SKSSQQ, "=", skssqq);
        QFilter endDataFilter = new QFilter(SKSSQZ, "=", skssqz);
        QFilter templatetypeidFilter = new QFilter("type", "=", templatetype);
        // loadSingle yields null when no declare list record matches org, period and type, which
        // is why null is checked below.
        DynamicObject declare = BusinessDataServiceHelper.loadSingle("tcvvt_tras_declare_list", "id,datatype",
                new QFilter[]{
                        orgidFilter,
                        startDataFilter,
                        endDataFilter,
                        templatetypeidFilter
                });
        if (declare != null) {
            // Only a datatype of "2" sets containsitem; other values leave it unchanged.
            if ("2".equalsIgnoreCase(declare.getString("datatype"))) {
                this.getModel().setValue("containsitem", "true");
            }
        }


    }


    /**
     * Besides adding one card row, the first call for an org and period snapshots the original
     * values of the relevant cells into tcvvt_fetch_adjust.
     */
    private void setCartModel(Long orgId, Date skssqq, Date skssqz, String cellId, BigDecimal cellValue, String accessprojectid, String serialNo) {
        //保存单元格的原始金额

        boolean hasSaveOldValue = this.hasSaveOldValue(orgId, skssqq, skssqz, null);
        if (!hasSaveOldValue) {
            // Reads the declaration data cached on the parent page as cell id to value strings.
            DeclareResponseModel declareData = TreeUtils.getCache(this.getView().getParentView().getPageCache(), "declareData", DeclareResponseModel.class);
            List<String> cellIdList = this.getCellIdList();
            // Only cells whose ids are formula keys of celltype 6 for the current template type
            // are kept; without a template type the list is empty, so nothing is saved.
            Map<String, String> cellValues = declareData.getData().entrySet().stream().filter(m -> cellIdList.contains(m.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            List<DynamicObject> adjustRows = cellValues.entrySet().stream().map(entry -> {
                // Each kept cell gets an unsaved adjust record with its current value as
                // oldamount, and an empty value is stored as 0.
                return this.saveNewAdjust(entry.getKey(), orgId, skssqq, skssqz, new BigDecimal(
                        StringUtil.isNotEmpty(entry.getValue()) ? entry.getValue() : "0"
                ));
            }).collect(Collectors.toList());
            if (adjustRows.size() > 0) {
                // All snapshot records are saved in one call, and only when at least one exists.
                SaveServiceHelper.save(adjustRows.toArray(new DynamicObject[0]));
            }
        } else {
            // Once some record exists for the period, only this cell is checked, and it is saved
            // with the passed-in cell value if it is still missing.
            hasSaveOldValue = this.hasSaveOldValue(orgId, skssqq, skssqz, cellId);
            if (!hasSaveOldValue) {
                DynamicObject newAdjust = this.saveNewAdjust(cellId, orgId, skssqq, skssqz, cellValue);
                SaveServiceHelper.save(new DynamicObject[]{newAdjust});
            }
        }
        // Fields below are written to the row index just created, so each pair fills its own card
        // row.
        int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);
        //名称 有流水号时显示勾稽项目名称，否则为手工录入调整金额
        String titleName = this.getTitleName(accessprojectid, serialNo);
        this.getModel().setValue("titlename", titleName, rowIndex);

        //取报表金额
        BigDecimal amount = this.getAmount(orgId, skssqq, skssqz, cellId, serialNo);
        this.getModel().setValue("amount", amount, rowIndex);
        //调整金额
        BigDecimal sumAmount = getSumAmount(orgId, skssqq, skssqz, cellId, serialNo);
        // The adjustment comes from the parent cache of a previous save first, then from the
        // stored adjust record, else zero.
        BigDecimal adjustamount = this.getAdjustamount(orgId, skssqq, skssqz, cellId, serialNo, sumAmount, cellValue);
        this.getModel().setValue("adjustamount", adjustamount, rowIndex);
        //调整后金额
        BigDecimal totalAmount = this.getTotalAmount(amount, adjustamount);
        this.getModel().setValue("totalamount", totalAmount, rowIndex);

        //规则id
        this.getModel().setValue(RULEID, serialNo, rowIndex);
        this.getModel().setValue("serialno", serialNo, rowIndex);

    }

    /**
     * Builds an unsaved adjust record without a serial number or adjustment amount; callers save
     * it through SaveServiceHelper.
     */
    private DynamicObject saveNewAdjust(String cellId, Object orgid, Date skssqq, Date skssqz, BigDecimal value) {
        String templatetype = this.getView().getParentView().getParentView().getPageCache().get("templatetype");
        DynamicObject adjustObj = new DynamicObject(EntityMetadataCache.getDataEntityType("tcvvt_fetch_adjust"));
        adjustObj.set("org", orgid);
        adjustObj.set("cellid", cellId);
        adjustObj.set(SKSSQQ, skssqq);
        adjustObj.set(SKSSQZ, skssqz);
        // Every snapshot record gets the localized manual-adjustment title.
        adjustObj.set("titlename", ResManager.loadKDString("手工录入调整金额", "RuleFetchDetailPlugin_0", "taxc-tcvvt", new Object[0]));
        adjustObj.set("oldamount", value);
        adjustObj.set("templatetype", templatetype);
        return adjustObj;
    }

    /**
     * Reports whether an adjust record exists for org and period, narrowed to one cell only when
     * cellId is non-empty.
     */
    private boolean hasSaveOldValue(Long orgId, Date skssqq, Date skssqz, String cellId) {
        QFilter qFilter = new QFilter("org", "=", orgId).and(new QFilter(SKSSQQ, "=", skssqq)).and(new QFilter(SKSSQZ, "=", skssqz));
        if (StringUtils.isNotEmpty(cellId)) {
            qFilter.and(new QFilter("cellid", "=", cellId));
        }
        return QueryServiceHelper.exists("tcvvt_fetch_adjust", qFilter.toArray());

    }



    private List<String> getCellIdList() {

        String templatetype = this.getView().getParentView().getParentView().getPageCache().get("templatetype");
        if (StringUtils.isEmpty(templatetype)) {
            return new ArrayList<>();
        }
        // Selects formulas of the given tax type number whose celltype is "6"; their formula keys
        // are the cell ids.
        QFilter qFilter = new QFilter("taxtype.number", "=", templatetype).and(new QFilter("celltype", "=", "6"));
        DynamicObjectCollection formulas = QueryServiceHelper.query("tpo_formula_edit", "formulakey", qFilter.toArray());
        return formulas.stream().map(m -> m.getString("formulakey")).collect(Collectors.toList());
    }

    /**
     * 获取名称
     */
    private String getTitleName(String accessprojectid, String serialNo) {

        // The entity holding access-project names is named by the grandparent page cache rather
        // than fixed here.
        String accessProjectEntity = this.getView().getParentView().getParentView().getPageCache().get("accessProjectEntity");
        // An empty serial number means a manual row, so the fixed localized title is returned
        // without any query.
        if (StringUtils.isEmpty(serialNo)) {
            return ResManager.loadKDString("手工录入调整金额", "RuleFetchDetailPlugin_0", "taxc-tcvvt", new Object[0]);
        }
        // accessprojectid must parse as a long whenever a serial number is present.
        QFilter idFilter = new QFilter("id", "=", Long.parseLong(accessprojectid));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(accessProjectEntity, "name", new QFilter[]{idFilter});


        return dynamicObject.getString("name");

    }

    /**
     * 计算取数金额（报表金额），合计明细的申报金额
     */
    private BigDecimal getAmount(Long orgId, Date skssqq, Date skssqz, String cellId, String serialNo) {
        // No serial number means no fetch details, so the report amount is zero.
        if (StringUtil.isEmpty(serialNo)) {
            return BigDecimal.ZERO;
        }
        DynamicObjectCollection calDetailList = this.getDetailData(orgId, skssqq, skssqz, serialNo);
        // Sums reportingamount over every fetch detail with this serial number; an empty result
        // gives zero.
        BigDecimal sum = calDetailList.stream().map((s) -> s.getBigDecimal("reportingamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Rounds to two places half-up, so 100.005 plus 50 gives 150.005, which becomes 150.01.
        return sum.setScale(2, BigDecimal.ROUND_HALF_UP);
    }


    private BigDecimal getAdjustamount(Long orgId, Date skssqq, Date skssqz, String cellId, String serialNo, BigDecimal sumAmount, BigDecimal cellValue) {
        // Without a parent view there is no cache to read, so no adjustment is shown.
        if (this.getView().getParentView() == null) {
            return BigDecimal.ZERO;
        }
        IPageCache parentCache = this.getView().getParentView().getPageCache();
        String updateCellListStr = parentCache.get("updateCellMap");

        Map<String, String> updateCellMap = StringUtils.isEmpty(updateCellListStr) ? new HashMap() : JsonUtil.fromJson(updateCellListStr, Map.class);

        String updateCellEntityListStr = parentCache.get("updateCellEntityMap");
        Map<String, String> updateCellEntityMap = StringUtils.isEmpty(updateCellEntityListStr) ? new HashMap() : JsonUtil.fromJson(updateCellEntityListStr, Map.class);

        // The parent cache maps a cell id to a JSON list of card maps written by
        // beforeDoOperation; the first entry with the same serial number supplies the adjustment.
        if (StringUtil.isNotBlank(updateCellEntityMap.get(cellId))) {
            List<Map<String, Object>> ruleFetchCardList = JsonUtil.fromJson(updateCellEntityMap.get(cellId), List.class);
            for (Map<String, Object> map : ruleFetchCardList) {
                if (serialNo.equals(map.get("serialno"))) {
                    return (BigDecimal) map.get("adjustAmount");
                }
            }
        }

        // Falls back to the adjustment stored on the matching tcvvt_fetch_adjust record.
        DynamicObject adjustData = getAdjustData(orgId, skssqq, skssqz, cellId, serialNo);
        if (adjustData != null) {
            return adjustData.getBigDecimal("adjustamount");
        }

        return BigDecimal.ZERO;
    }

    /**
     * 调整后金额
     *
     * @param amount       取数金额
     * @param adjustAmount 调整金额
     */
    private BigDecimal getTotalAmount(BigDecimal amount, BigDecimal adjustAmount) {
        // Neither argument may be null; both callers pass values that default to zero.
        return amount.add(adjustAmount);
    }

    /**
     * Returns the original amount stored when the cell was snapshotted, or zero when no record
     * matches.
     */
    private BigDecimal getSumAmount(Long orgId, Date skssqq, Date skssqz, String cellId, String serialno) {
        DynamicObject adjustDetail = getAdjustData(orgId, skssqq, skssqz, cellId, serialno);
        if (adjustDetail != null) {
            return adjustDetail.getBigDecimal("oldamount");
        }
        return BigDecimal.ZERO;
    }

    private DynamicObject getAdjustData(Long orgId, Date skssqq, Date skssqz, String cellId, String serialNo) {
        // The template type here comes from the parent view's show parameter, so adjust records
        // are matched on that value.
        String templatetype = (String) this.getView().getParentView().getFormShowParameter().getCustomParam("templatetype");
        String selectPrope = "id,org,skssqq,skssqz,cellid,titlename,adjustamount,oldamount";
        QFilter orgFilter = new QFilter("org", "=", orgId).and(new QFilter(SKSSQQ, "=", skssqq)).and(new QFilter(SKSSQZ, "=", skssqz)).and(new QFilter("cellid", "=", cellId)).and(new QFilter("templatetype", "=", templatetype)).and(new QFilter("serialno", "=", serialNo));
        // All six conditions must match, and queryOne yields one row or null.
        return QueryServiceHelper.queryOne("tcvvt_fetch_adjust", selectPrope, orgFilter.toArray());
    }

    private DynamicObjectCollection getDetailData(Long orgId, Date skssqq, Date skssqz, String serialno) {
        String templatetype = this.getView().getParentView().getParentView().getPageCache().get("templatetype");
        String selectPrope = "skssqq,absolute,bizname,table,amountfield,datadirection,fetchamount,filtercondition,ruleid,serialno,reportingamount,exrate";
        QFilter orgFilter = new QFilter("org", "=", orgId).and(new QFilter(SKSSQQ, "=", skssqq)).and(new QFilter(SKSSQZ, "=", skssqz)).and(new QFilter("serialno", "=", serialno)).and(new QFilter("templatetype", "=", templatetype));
        // Fetch details are matched by serial number and period only, not by cell id, with the
        // template type taken from the grandparent cache.
        return QueryServiceHelper.query("tcvvt_fetch_detail", selectPrope, orgFilter.toArray());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the change set is handled.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();


        //变更调整金额或调整后金额
        if ("adjustamount".equals(name) || "totalamount".equals(name)) {
            if ("adjustamount".equals(name)) {
                BigDecimal adjustamount = (BigDecimal) changeData.getNewValue();
                BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
                // Editing the adjustment sets total = amount + adjustment; for example, an amount
                // of 1000 with an adjustment of 50 gives a total of 1050.
                this.getModel().setValue("totalamount", adjustamount.add(amount), rowIndex);
            } else {
                BigDecimal totalamount = (BigDecimal) changeData.getNewValue();
                BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
                // Editing the total derives the adjustment instead; for example, a total of 900
                // against an amount of 1000 gives an adjustment of -100.
                BigDecimal adjustamount = totalamount.subtract(amount);
                this.getModel().setValue("adjustamount", adjustamount, rowIndex);

            }
            // Either edit changes a row total, so the form-level sum is recomputed.
            this.refreshAdjustSumAmount();
        }


    }

    private void refreshAdjustSumAmount() {
        //重新汇总调整后金额
        DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
        // Adds up the totals of all card rows; for example, rows totalling 1050 and 300 give 1350.
        BigDecimal adjustsumamount = entryentitycard.stream().map((s) -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        this.getModel().setValue("adjustsumamount", adjustsumamount);
    }


    /**
     * 保存时将调整数据回传父页面
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only a Donothing operation whose key is "save" is handled; other operations proceed
        // untouched.
        if (args.getSource() instanceof Donothing) {
            if ("save".equals(((Donothing) args.getSource()).getOperateKey())) {
                // If this org check throws, none of the cache writes or the return to the parent
                // below happen.
                NsrxxValidatorUtils.nsrxxReviewed(Long.parseLong(this.getView().getFormShowParameter().getCustomParams()
                        .get("org").toString()));
                IPageCache parentCache = this.getView().getParentView().getPageCache();
                //cellid,金额
                String updateCellListStr = parentCache.get("updateCellMap");
                Map<String, String> updateCellMap = StringUtils.isEmpty(updateCellListStr) ? new HashMap() : JsonUtil.fromJson(updateCellListStr, Map.class);

                String updateCellEntityListStr = parentCache.get("updateCellEntityMap");
                Map<String, String> updateCellEntityMap = StringUtils.isEmpty(updateCellEntityListStr) ? new HashMap() : JsonUtil.fromJson(updateCellEntityListStr, Map.class);
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

                Object cellId = customParams.get("cellid");
                DynamicObjectCollection cardEntry = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
                // Uses the last card row, or index 0 when there are no card rows.
                int lastIndex = EmptyCheckUtils.isNotEmpty(cardEntry) ? cardEntry.size() - 1 : 0;
                BigDecimal adjustamount = (BigDecimal) this.getModel().getValue("adjustamount", lastIndex);
                // The cell's adjustment recorded for the parent is the last card row's adjustment,
                // stored as a string under the cell id.
                updateCellMap.put(cellId.toString(), adjustamount.toString());
                parentCache.put("updateCellMap", JsonUtil.toJson(updateCellMap));

                List<Map<String, Object>> ruleFetchCardList = new ArrayList<>(cardEntry.size());
                for (int i = 0; i < cardEntry.size(); i++) {
                    ruleFetchCardList.add(this.doCreateCardMap(i));
                }
                // Each card row's title, serial number, adjustment and total are stored as JSON
                // under the cell id, so reopening the dialog for this cell restores the
                // adjustments through getAdjustamount.
                updateCellEntityMap.put(cellId.toString(), JsonUtil.toJson(ruleFetchCardList));
                parentCache.put("updateCellEntityMap", JsonUtil.toJson(updateCellEntityMap));

                // The key "adjustsumamout" is what gets returned to the parent, holding the
                // form-level adjusted sum as a string.
                customParams.put("adjustsumamout", this.getModel().getValue("adjustsumamount").toString());
                customParams.put("adjustamount", this.getModel().getValue("adjustamount", lastIndex));
                // Returns the enriched show parameters to the parent, pushes the parent's pending
                // view updates, then closes this dialog.
                this.getView().returnDataToParent(customParams);
                this.getView().sendFormAction(this.getView().getParentView());
                this.getView().close();
            }

        }

    }

    /**
     * The key "adjustAmount" must match what getAdjustamount reads back from the cache.
     */
    private Map<String, Object> doCreateCardMap(int i) {
        String titlename = (String) this.getModel().getValue("titlename", i);
        String serialno = (String) this.getModel().getValue("serialno", i);
        BigDecimal adjustAmount = (BigDecimal) this.getModel().getValue("adjustamount", i);
        BigDecimal totalAmount = (BigDecimal) this.getModel().getValue("totalamount", i);
        Map<String, Object> map = new HashMap<>();
        map.put("titlename", titlename);
        map.put("serialno", serialno);
        map.put("adjustAmount", adjustAmount);
        map.put("totalAmount", totalAmount);
        return map;
    }

    /**
     * 设置明细分录
     */
    private void setEntryentitylist(Long orgId, Date skssqq, Date skssqz, String serialno) {

        DynamicObjectCollection collection = this.getDetailData(orgId, skssqq, skssqz, serialno);
        // Both period ends use the yyyymmChinese pattern and are joined with "-" into one period
        // label for every row.
        String startDate = DateUtils.format(skssqq, new DateUtils().yyyymmChinese());
        String endDate = DateUtils.format(skssqz, new DateUtils().yyyymmChinese());
        String taxperiod = startDate + "-" + endDate;
        // Adds one list row per fetch detail record, in query order.
        for (DynamicObject object : collection) {
            int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_LIST);
            this.getModel().setValue("taxperiod", taxperiod, rowIndex);
            this.getModel().setValue("bizname", object.get("bizname"), rowIndex);
            this.getModel().setValue("table", object.get("table"), rowIndex);
            this.getModel().setValue("amountfield", object.get("amountfield"), rowIndex);
            this.getModel().setValue("absolute", object.get("absolute"), rowIndex);

            this.getModel().setValue("datadirection", object.get("datadirection"), rowIndex);
            this.getModel().setValue("fetchamount", object.get("fetchamount"), rowIndex);
            this.getModel().setValue("exrate", object.get("exrate"), rowIndex);
            this.getModel().setValue("reportingamount", object.get("reportingamount"), rowIndex);
            // The filter condition is stored with all spaces removed, with null treated as empty,
            // in both the visible field and its tag field.
            this.getModel().setValue("filtercondition", Optional.ofNullable(object.getString("filtercondition")).orElse("").replace(" ", ""), rowIndex);
            this.getModel().setValue("filtercondition_tag", Optional.ofNullable(object.getString("filtercondition")).orElse("").replace(" ", ""), rowIndex);

        }

    }

    /**
     * 清除分录数据
     */
    private void clearEntry(String... entryNames) {
        for (String entry : entryNames) {
            // Removes every row of each named entry.
            this.getModel().deleteEntryData(entry);

        }
    }

    /**
     * 查询取数汇总，返回勾稽项目id和流水号
     */
    private List<ImmutablePair<String, String>> getAccessprojectidAndSerialno() {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //模板类型
        String templatetype = this
                .getView()
                .getParentView()
                .getParentView()
                .getPageCache()
                .get("templatetype");
        QFilter templatetypeFilter = new QFilter("templatetype", "=", templatetype);
        String cellId = customParams.get("cellid").toString();
        String orgId = customParams.get("org").toString();
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter orgidFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter startDataFilter = new QFilter(SKSSQQ, "=", skssqq);
        QFilter endDataFilter = new QFilter(SKSSQZ, "=", skssqz);
        QFilter formulakeyFilter = new QFilter("formulakey", "=", cellId);
        // Matches summaries whose formula key equals the cell id for this org, period and template
        // type.
        DynamicObjectCollection summaries = QueryServiceHelper.query("tcvvt_fetch_summary", "id,serialno,datasource,accessprojectid", new QFilter[]{orgidFilter, startDataFilter, endDataFilter, formulakeyFilter, templatetypeFilter});
        if (summaries == null) {
            return new ArrayList<>();
        }
        List<ImmutablePair<String, String>> list = new ArrayList<>();
        for(DynamicObject summary:summaries){
            // Pairs keep the query order, so the first pair determines the initially shown detail
            // list.
            list.add(ImmutablePair.of(summary.getString("accessprojectid"),summary.getString("serialno")));
        }
        return list;
    }

    /**
     * Opens the fetch detail dialog modally for one cell and registers a close callback on the
     * given plugin.
     */
    public void showDetailDialog(String cellid, JSONObject params, IFormView view, IFormPlugin plugin) {
        // The cached update map is keyed with "#" replaced by "_", so "A#1" is looked up as "A_1".
        String replaceCellId = cellid.replace("#", "_");
        IPageCache childPageCache = view.getPageCache();
        Map updateMap = TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
        if (!CollectionUtils.isEmpty(updateMap) && updateMap.containsKey(replaceCellId)) {
            // A cached updated value replaces the caller's cellvalue, and the caller's JSON object
            // is modified in place.
            params.put("cellvalue", updateMap.get(replaceCellId).toString());
        }
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(32);
        Map<String, Object> viewParams = view.getFormShowParameter().getCustomParams();
        // The org and tax period come from the declaration request serialized in this view's
        // custom parameters.
        DeclareRequestModel declareModel = SerializationUtils.fromJsonString(
                (String) viewParams.get("declareRequestData"), DeclareRequestModel.class);
        customParams.put("org", declareModel.getOrgId().toString());
        customParams.put(SKSSQQ, declareModel.getSkssqq());
        customParams.put(SKSSQZ, declareModel.getSkssqz());
        customParams.put("operation", params.getString("operation"));
        // Caller parameters are copied after the fixed keys, so they can override org, period and
        // operation.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            customParams.put(entry.getKey(), entry.getValue());
        }
        // cellid and fromForm are set last, so params cannot override them.
        customParams.put("cellid", cellid);
        customParams.put("fromForm", "tcvvt_fetch_detail_dialog");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("tcvvt_fetch_detail_dialog");
        param.setCustomParams(customParams);
        if (customParams.get("customCaption") != null) {
            param.setCaption((String) customParams.get("customCaption"));
        }
        param.getOpenStyle().setShowType(ShowType.Modal);
        // When the dialog closes, the plugin is called back with the action id "cell_click_popup".
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "cell_click_popup");
        param.setCloseCallBack(closeCallBack);
        view.showForm(param);
    }
}
