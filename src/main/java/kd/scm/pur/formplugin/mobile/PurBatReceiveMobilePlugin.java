/*
 * Builds goods receipts on a mobile form from a pur_saloutstock bill opened by its pkId custom
 * parameter, whose open entries (entrystatus "A") are copied into the entryentity grid with an
 * editable receive quantity. afterCreateNewData must run first: through allotDynamicData it fills
 * the grid and the botplist rule combo, and bindBotpListData stores the "isEAS" page-cache flag
 * that pushReceive later reads to choose its path. When ApiConfigUtil.hasEASConfig() is true, the
 * selected rows go to ReceiptUtil.toRecive, and a JSON reply keyed by source entry id is read
 * back. Otherwise the linked pm_purorderbill entries are pushed to im_purreceivebill, and the
 * receipts are then saved, submitted and audited. The "list" and "qcode" page-cache flags set at
 * creation decide whether the form closes or shows a success tip afterwards.
 */
package kd.scm.pur.formplugin.mobile;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.pur.common.ReceiptUtil;

import net.sf.json.JSONArray;

/**
 * 采购收货扫码生成收货单移动端插件
 */


public class PurBatReceiveMobilePlugin extends AbstractMobFormPlugin implements BeforeF7SelectListener {
    /**
     * Shared by every instance; records stack traces and the error text of failed pushes, saves,
     * submits and audits.
     */
    private static Log log = LogFactory.getLog(PurBatReceiveMobilePlugin.class);
    /**
     * Grid field holding the quantity to receive on each row; also used in pushReceive as the key
     * prefix for per-order-entry quantities in dataMap.
     */
    private static final String RECEIVEQTY = "receiveqty";
    /**
     * Property list passed to loadSingle in allotDynamicData, so a field that bindEntityData
     * starts reading from the bill or its materialentry rows has to be added here as well.
     */
    protected final StringBuilder selectProperties = new StringBuilder("id," +
            "billno," +
            "billdate," +
            "curr," +
            "supplier," +
            "org," +
            "logstatus," +
            "materialentry.pobillno," +
            "materialentry.material," +
            "materialentry.unit," +
            "materialentry.unit1," +
            "materialentry.price," +
            "materialentry.sumreceiptqty," +
            "materialentry.qty," +
            "materialentry.goods," +
            "materialentry.pobillid," +
            "materialentry.poentryid," +
            "materialentry.warehouse," +
            "materialentry.lot," +
            "materialentry.project," +
            "materialentry.trace," +
            "materialentry.basicunit," +
            "materialentry.entrystatus");

    @Override
    public void registerListener(EventObject e) {
        // Registers the toolbar receive button and the plus/minus image buttons, which click
        // dispatches by control key.
        super.registerListener(e);
        this.addClickListeners(new String[]{"mbarreceive", "addimg", "minimg"});
        // Both basedata fields share one handler, which tells them apart by property name.
        BasedataEdit warehouse = this.getControl("warehouse");
        warehouse.addBeforeF7SelectListener(this::beforeF7Select);
        BasedataEdit location = this.getControl("location");
        location.addBeforeF7SelectListener(this::beforeF7Select);
    }

    /**
     * Narrows the F7 list for the grid's warehouse and location fields, or cancels the lookup with
     * a message when the value it depends on is missing.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        int row = beforeF7SelectEvent.getRow();
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        switch (name) {
            case "warehouse":
                // The warehouse lookup is limited to warehouses whose createorg is the header org
                // that bindEntityData copied from the bill.
                DynamicObject org = (DynamicObject) getModel().getValue("org");
                if (org != null) {
                    formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("createorg", "=", org.getPkValue()));
                    beforeF7SelectEvent.setFormShowParameter(formShowParameter);
                } else {
                    beforeF7SelectEvent.setCancel(true);
                    this.getView().showMessage(ResManager.loadKDString("收货单无收货方不能添加仓库。", "PurBatReceiveMobilePlugin_0", "scm-pur-mobile"));
                }
                break;
            case "location":
                // The location lookup depends on the warehouse chosen on the same grid row, so
                // each row can offer a different set of locations.
                DynamicObject warehouse = (DynamicObject) getModel().getValue("warehouse", row);
                if (warehouse != null) {
                    QFilter destFilter = new QFilter("id", "=", warehouse.getPkValue());
                    // Locations are not filtered by a field on the location itself: the
                    // warehouse's entryentity rows are loaded, and their location ids become the
                    // allowed id set.
                    DynamicObject[] destArray = BusinessDataServiceHelper.load("bd_warehouse", "id,name,number,entryentity.id,entryentity.location", new QFilter[]{destFilter});
                    Set<Long> idSet = new HashSet<>();
                    if (destArray.length > 0) {
                        for (int i = 0; i < destArray.length; i++) {
                            DynamicObjectCollection entry = destArray[i].getDynamicObjectCollection("entryentity");
                            for (int j = 0; j < entry.size(); j++) {
                                DynamicObject location = entry.get(j).getDynamicObject("location");
                                if (null != location) {
                                    idSet.add(location.getLong("id"));
                                }
                            }
                        }
                    }
                    formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
                    beforeF7SelectEvent.setFormShowParameter(formShowParameter);
                } else {
                    beforeF7SelectEvent.setCancel(true);
                    this.getView().showMessage(ResManager.loadKDString("请先设置仓库", "PurBatReceiveMobilePlugin_1", "scm-pur-mobile"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks before the form opens, so a bill with no open line never shows an empty grid.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // pkId must be a numeric string, because it is passed through Long.valueOf for the filter.
        Object pkId = formShowParameter.getCustomParam("pkId");
        if (pkId != null) {
            List<Long> pkIds = new ArrayList<>();
            // The filter matches the bill only if at least one materialentry row has status "A".
            // The try-with-resources closes the DataSet.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pur_saloutstock", "id", new QFilter[]{
                    new QFilter("id", "in", Long.valueOf(pkId.toString()))
                        .and(new QFilter("materialentry.entrystatus", "=", "A"))
            }, "id")) {
                dataSet.forEach(row -> pkIds.add(row.getLong("id")));
            }
            if (pkIds.isEmpty()) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("当前单据所有行状态为已关闭，无法继续收货。", "PurBatReceiveMobilePlugin_11", "scm-pur-mobile"));
            }
        }
    }

    /**
     * Records in the page cache how the form was opened, then loads the bill. fromType "list" sets
     * "list", so the form closes after a successful receipt. A missing fromType sets "qcode", so a
     * success tip with the receipt numbers is shown. Any other fromType sets neither flag.
     */
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object fromType = customParams.get("fromType");
        if (fromType != null) {
            if ("list".equals(fromType)) {
                this.getPageCache().put("list", "true");
            }
        } else {
            this.getPageCache().put("qcode", "true");
        }
        Object pkId = customParams.get("pkId");
        if (null != pkId) {
            this.allotDynamicData(pkId);
        }
    }

    /**
     * Also called from pushReceive after a successful receipt on the hasEASConfig path, so the
     * grid is rebuilt with the bill's updated received quantities.
     */
    public void allotDynamicData(Object pkId) {
        // 根据pkId加载单据，并将数据加载进表头、分录字段及转换规则下拉列表
        DynamicObject purSaloutstockBill = BusinessDataServiceHelper.loadSingle(pkId, "pur_saloutstock", selectProperties.toString());
        this.bindEntityData(purSaloutstockBill, "entryentity", "");
        this.bindBotpListData(purSaloutstockBill.getDynamicObjectCollection("materialentry"));
    }

    /**
     * 加载单据头信息及状态为A的分录行
     *
     * @param entityKey 待映射的分录标识
     */
    protected void bindEntityData(DynamicObject purSaloutstockBill, String entityKey, String suffix) {
        // The cast is needed for deleteEntryData and batchCreateNewEntryRow, which the code calls
        // on AbstractFormDataModel.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 设置单据头信息
        Long billId = purSaloutstockBill.getLong("id");
        model.setValue("billno", purSaloutstockBill.get("billno"));
        // The "_id" values are primary keys, which the model's basedata fields accept directly.
        model.setValue("supplier", purSaloutstockBill.get("supplier_id"));
        model.setValue("curr", purSaloutstockBill.get("curr_id"));
        model.setValue("org", purSaloutstockBill.get("org_id"));
        Long orgId = purSaloutstockBill.getLong("org_id");
        Long warehouseId = null;
        Long locationId = null;
        // The default warehouse is the one pur_warehouse record that queryOne returns for the
        // bill's org, and it is written onto every copied row below.
        DynamicObject warehouse = QueryServiceHelper.queryOne("pur_warehouse", "id", new QFilter[]{new QFilter("org", "=", orgId)});
        if (warehouse != null) {
            warehouseId = warehouse.getLong("id");
        }
        // The default location is looked up from that warehouse. When no warehouse or location is
        // found, the rows get null and the user must pick one through the F7 filters.
        DynamicObject location = QueryServiceHelper.queryOne("pur_location", "id", new QFilter[]{new QFilter("warehouse", "=", warehouseId)});
        if (location != null) {
            locationId = location.getLong("id");
        }
        model.setValue("billdate", purSaloutstockBill.get("billdate"));

        // 设置单据体信息
        DynamicObjectCollection materialentry = purSaloutstockBill.getDynamicObjectCollection("materialentry");
        materialentry.getDynamicObjectType().getProperties();

        // 清空分录数据
        model.deleteEntryData(entityKey);

        // Counts only the rows actually copied. For source entries with statuses A, B, A, grid
        // rows 0 and 1 are filled from the first and third entries.
        int rowCount = 0;
        TableValueSetter vs = new TableValueSetter();
        for (DynamicObject mater : materialentry) {
            String entrystatus = mater.getString("entrystatus");
            // Only open lines are copied, matching the check in preOpenForm.
            if (entrystatus != null && "A".equals(entrystatus)) {
                vs.set("pobillno", mater.get("pobillno"), rowCount);
                vs.set("material", mater.get("material_id"), rowCount);
                vs.set("unit", mater.get("unit_id"), rowCount);
                vs.set("goods", mater.get("goods_id"), rowCount);
                // unit1 is filled with the same unit_id as unit.
                vs.set("unit1", mater.get("unit_id"), rowCount);
                vs.set("basicunit", mater.get("basicunit_id"), rowCount);
                vs.set("location", locationId, rowCount);
                vs.set("warehouse", warehouseId, rowCount);
                vs.set("lot", mater.get("lot_id"), rowCount);
                vs.set("project", mater.get("project_id"), rowCount);
                vs.set("trace", mater.get("trace_id"), rowCount);
                // billid and entryid link each grid row back to its source bill and line;
                // pushReceive uses entryid to find that line's result on the hasEASConfig path.
                vs.set("billid", billId, rowCount);
                vs.set("entryid", mater.get("id"), rowCount);
                // poentryid and pobillid carry the purchase-order link that the order-based push
                // relies on.
                vs.set("poentryid", mater.get("poentryid"), rowCount);
                vs.set("pobillid", mater.get("pobillid"), rowCount);
                vs.set("qty", mater.get("qty"), rowCount);
                vs.set("sumreceiptqty", mater.get("sumreceiptqty"), rowCount);
                // Defaults the receive quantity to what is still outstanding: qty 10 with
                // sumreceiptqty 3 gives 7.
                vs.set(RECEIVEQTY, mater.getBigDecimal("qty").subtract(mater.getBigDecimal("sumreceiptqty")), rowCount);
                rowCount++;
            }
        }
        // All copied rows are created in one batch from the values gathered by row index.
        model.batchCreateNewEntryRow(entityKey, vs);
    }

    /**
     * 加载botplist下拉列表
     *
     * @param materialentry 单据的物料分录集合
     */
    protected void bindBotpListData(DynamicObjectCollection materialentry) {
        // Fills the botplist combo and preselects its first item. The value "500" marks the "no
        // usable rule" placeholder, which pushReceive refuses.
        List<ComboItem> ruleItems = new ArrayList<>();
        ComboEdit ruleCombo = (ComboEdit) this.getView().getControl("botplist");
        if (ApiConfigUtil.hasEASConfig()) {
            // pushReceive reads this flag to choose between ReceiptUtil.toRecive and the order
            // push, so this method must run before the receive button is used.
            this.getPageCache().put("isEAS", "true");
            List<DynamicObject> selectDynaObj = new ArrayList<>();
            for (DynamicObject col : materialentry) {
                selectDynaObj.add(col);
            }
            String errorMessage = null;
            String inwareRules = null;
            try{
                // The rule list arrives as a JSON array string whose objects supply "number" and
                // "alias", used below as value and caption.
                inwareRules = ReceiptUtil.getBotpRule(selectDynaObj, "receive");
            } catch (KDException e) {
                log.info(ExceptionUtil.getStackTrace(e));
                // A lookup failure is not rethrown; it only leads to the placeholder item.
                errorMessage = e.getErrorCode().getMessage();
            }
            JSONArray array = null;
            // inwareRules is null when getBotpRule threw, and array stays null when parsing fails,
            // so at most one of the two placeholder blocks below adds an item.
            if(inwareRules != null){
                try {
                    array = JSONArray.fromObject(inwareRules);
                } catch (Exception e) {
                    log.info(ExceptionUtil.getStackTrace(e));
                    errorMessage = e.getLocalizedMessage();
                }
            }
            if(errorMessage != null){
                ComboItem ruleItem = new ComboItem();
                ruleItem.setValue("500");
                ruleItem.setCaption(new LocaleString(ResManager.loadKDString("无可用转换规则。", "PurBatReceiveMobilePlugin_2", "scm-pur-mobile")));
                ruleItems.add(ruleItem);
            }
            // A valid but empty rule array also gets the placeholder, so the combo is not left
            // empty on this path.
            if(( array != null) && (array.size() == 0)){
                ComboItem ruleItem = new ComboItem();
                ruleItem.setValue("500");
                ruleItem.setCaption(new LocaleString(ResManager.loadKDString("无可用转换规则。", "PurBatReceiveMobilePlugin_2", "scm-pur-mobile")));
                ruleItems.add(ruleItem);
            }
            if(array != null){
                for (Object rule : array) {
                    // Each array element is treated as a map of the rule's attributes.
                    Map<String, Object> ruleMap = (Map<String, Object>) rule;
                    ComboItem ruleItem = new ComboItem();
                    ruleItem.setValue(String.valueOf(ruleMap.get("number")));
                    ruleItem.setCaption(new LocaleString(String.valueOf(ruleMap.get("alias"))));
                    ruleItems.add(ruleItem);
                }
            }
        } else {
            this.getPageCache().put("isEAS", "false");
            // On the other path, the rules offered are the conversion rules from purchase order to
            // purchase receipt.
            List<ConvertRuleElement> rules = ConvertMetaServiceHelper.loadRules("pm_purorderbill", "im_purreceivebill");
            if (rules != null) {
                for (ConvertRuleElement convertRuleElement : rules) {
                    ComboItem ruleItem = new ComboItem();
                    // Disabled rules are skipped, so when every rule is disabled the list stays
                    // empty and botplist is set to "" below.
                    if (convertRuleElement.isEnabled()) {
                        ruleItem.setValue(String.valueOf(convertRuleElement.getId()));
                        ruleItem.setCaption(new LocaleString(String.valueOf(convertRuleElement.getName())));
                        ruleItems.add(ruleItem);
                    }
                }
            } else {
                ComboItem ruleItem = new ComboItem();
                ruleItem.setValue("500");
                ruleItem.setCaption(new LocaleString(ResManager.loadKDString("无可用转换规则。", "PurBatReceiveMobilePlugin_2", "scm-pur-mobile")));
                ruleItems.add(ruleItem);
            }
        }
        ruleCombo.setComboItems(ruleItems);
        if (ruleItems.size() == 0) {
            this.getModel().setValue("botplist", "");
        } else {
            // The first rule, or the placeholder, becomes the default selection.
            this.getModel().setValue("botplist", ruleItems.get(0).getValue());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "addimg":
                calOutStockQty("+");
                break;
            case "minimg":
                calOutStockQty("-");
                break;
            case "mbarreceive":
                // The toolbar is disabled before the push to stop repeated taps; each branch of
                // pushReceive enables it again before returning.
                this.getView().setEnable(Boolean.FALSE, new String[]{"mtoolbarap"});
                this.pushReceive();
                break;
            default:
                break;
        }
    }

    /**
     * Matches digits only. "123" passes and "-1" fails. Because of the "*", an empty string also
     * matches, which is why pushReceive tests for "" first.
     */
    public boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * Turns every grid row with a receive quantity above zero into a receipt, on the path chosen
     * by the "isEAS" flag, and reports the outcome.
     */
    private void pushReceive() {
        // The flag set by bindBotpListData: "true" sends rows to ReceiptUtil.toRecive, "false"
        // uses the order push.
        String isEAS = this.getPageCache().get("isEAS");
        DynamicObjectCollection entryCols = getModel().getEntryEntity("entryentity");
        List<DynamicObject> selectDynaObj = new ArrayList<>();
        List<Long> selectOrder = new ArrayList<>();
        Map<String, String> dataMap = new HashMap<>();
        entryCols.forEach(entry -> {
            BigDecimal qty = entry.getBigDecimal(RECEIVEQTY);
            // Rows left at zero, for example through the minus button, are not received.
            if (qty.compareTo(BigDecimal.ZERO) > 0) {
                selectDynaObj.add(entry);
                String poBillId = entry.getString("pobillid");
                // Order ids collected here feed the pm_purorderbill load on the push path; a
                // non-numeric pobillid is left out.
                if(poBillId != null && !"".equals(poBillId) && isNumeric(poBillId)){
                    selectOrder.add(Long.valueOf(poBillId));
                }
                if("false".equals(isEAS)){
                    // Keyed by the purchase order entry, so each receipt entry gets the warehouse,
                    // location and receive quantity of its own row.
                    String poEntryId = entry.getString("poentryid");
                    DynamicObject warehouse = entry.getDynamicObject("warehouse");
                    // For poentryid 1001 the keys become "warehouse1001", "location1001" and
                    // "receiveqty1001". Warehouse and location are stored by number and turned
                    // back into ids after the push.
                    dataMap.put("warehouse" + poEntryId, warehouse != null ? warehouse.getString("number") : null);
                    DynamicObject location =  entry.getDynamicObject("location");
                    dataMap.put("location" + poEntryId,  location != null ? location.getString("number") : null);
                    dataMap.put(RECEIVEQTY + poEntryId, qty.toPlainString());
                }
            }
        });

        StringBuilder errorMessage = new StringBuilder();
        // When ReceiptUtil.getAvailableData keeps none of the selected rows, the user gets an
        // error and nothing is sent.
        List<DynamicObject> availableData = ReceiptUtil.getAvailableData(selectDynaObj, "");
        if (availableData.size() == 0) {
            errorMessage.append(ResManager.loadKDString("没有选择分录或者所选分录收货数量为0。", "PurBatReceiveMobilePlugin_3", "scm-pur-mobile"));
            this.getView().showErrorNotification(errorMessage.toString());
            this.getView().setEnable(Boolean.TRUE, new String[]{"mtoolbarap"});
            return;
        }
        Object ruleNumber = getModel().getValue("botplist");
        // Refuses the "500" placeholder, a null value and the text "null" as the selected rule.
        if (ruleNumber == null || "500".equals(ruleNumber) || "null".equals(ruleNumber)) {
            errorMessage.append(ResManager.loadKDString("无可用转换规则无法生成收货单。", "PurBatReceiveMobilePlugin_4", "scm-pur-mobile"));
            this.getView().showErrorNotification(errorMessage.toString());
            this.getView().setEnable(Boolean.TRUE, new String[]{"mtoolbarap"});
            return;
        }
        if("true".equals(isEAS)){
            String result = null;
            try {
                // toRecive receives the selected rows and the chosen rule number, and returns a
                // JSON string. A KDException only adds its message to the error text.
                result = ReceiptUtil.toRecive(selectDynaObj, String.valueOf(ruleNumber), "");
            } catch (KDException e) {
                log.error(ExceptionUtil.getStackTrace(e));
                errorMessage.append(e.getLocalizedMessage());
            }
            Map<String, Object> map = null;
            if(result != null){
                try{
                    // The reply is read as a map from source entry id to a map holding "error" and
                    // "billnumber".
                    map  = JacksonJsonUtil.fromJson(result, Map.class);
                } catch (Exception e) {
                    log.info(ExceptionUtil.getStackTrace(e));
                    errorMessage.append(e.getLocalizedMessage());
                }
            }
            String srcEntryId = null;
            StringBuilder billNumber = new StringBuilder();
            for (DynamicObject col : selectDynaObj) {
                srcEntryId = col.getString("entryid");
                if(map != null){
                    Map<String, Object> msgMap = (Map<String, Object>) map.get(srcEntryId);
                    if(msgMap != null){
                        errorMessage.append(msgMap.get("error"));
                        Object billno = msgMap.get("billnumber");
                        // A receipt number is appended only if it is not already in the text, so
                        // several rows that end up in one receipt list its number once.
                        if(!billNumber.toString().contains(billno.toString())){
                            billNumber.append(msgMap.get("billnumber"));
                        }
                    }
                }
            }
            // Success means no error text was gathered from the call, the parsing or any row's
            // "error" entry.
            if ("".equals(errorMessage.toString())) {
                this.getView().showMessage(ResManager.loadKDString("收货成功", "PurBatReceiveMobilePlugin_5", "scm-pur-mobile"), "", MessageTypes.ImageWithText_m, null);
                Object pkId = this.getView().getFormShowParameter().getCustomParams().get("pkId");
                // Reloads the source bill so the grid shows only what is still outstanding.
                this.allotDynamicData(pkId);
                if ("true".equals(this.getPageCache().get("qcode"))) {
                    MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
                    StringBuilder message = new StringBuilder(ResManager.loadKDString("收货单号：", "PurBatReceiveMobilePlugin_6", "scm-pur-mobile"));
                    message.append(billNumber);
                    mobileFormShowParameter.setCaption(ResManager.loadKDString("EAS收货成功反馈。", "PurBatReceiveMobilePluginEasShsfk", "scm-pur-mobile"));
                    mobileFormShowParameter.setCustomParam("title", ResManager.loadKDString("收货成功", "PurBatReceiveMobilePlugin_5", "scm-pur-mobile"));
                    mobileFormShowParameter.setCustomParam("content", message.toString());
                    this.openTips(mobileFormShowParameter);
                }
                this.getView().setEnable(Boolean.TRUE, new String[]{"mtoolbarap"});
                if ("true".equals(this.getPageCache().get("list"))) {
                    this.getView().close();
                }
            } else {
                this.getView().showMessage(errorMessage.toString(), errorMessage.toString(), MessageTypes.Business, null);
                this.getView().setEnable(Boolean.TRUE, new String[]{"mtoolbarap"});
            }
        } else{
            // Loads the purchase orders behind the selected rows by their ids, with the full
            // entity type.
            DynamicObject[] pmPurorderbills = BusinessDataServiceHelper.load(selectOrder.toArray(), EntityMetadataCache.getDataEntityType("pm_purorderbill"));
            PushArgs pushArgs = new PushArgs();
            pushArgs.setSourceEntityNumber("pm_purorderbill");
            pushArgs.setTargetEntityNumber("im_purreceivebill");
            // The conversion report is requested so failure reasons can be read from getReports
            // when the push fails.
            pushArgs.setBuildConvReport(true);
            pushArgs.setRuleId(ruleNumber.toString());
            List<ListSelectedRow> selectedRowList = new ArrayList<>();
            // Only the order entries of the scanned rows whose receive quantity is above zero are
            // offered to the push.
            for (DynamicObject bill : pmPurorderbills) {
                DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : billentry) {
                    // dataMap holds a receiveqty key only for rows selected above, so order
                    // entries that were not scanned, or were set to zero, are skipped.
                    if (!dataMap.containsKey(RECEIVEQTY + entry.getPkValue())) {
                        continue;
                    }
                    ListSelectedRow row = new ListSelectedRow();
                    row.setEntryEntityKey("billentry");
                    row.setEntryPrimaryKeyValue(entry.getPkValue());
                    row.setPrimaryKeyValue(bill.getPkValue());
                    selectedRowList.add(row);
                }
            }

            pushArgs.setSelectedRows(selectedRowList);
            ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
            if (result.isSuccess()) {
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
                // The generated receipts are loaded as objects with their reference data filled
                // in, so entries can be edited before saving.
                List<DynamicObject> targetData = result.loadTargetDataObjects(new IRefrencedataProvider() {
                    @Override
                    public void fillReferenceData(Object[] objects, IDataEntityType iDataEntityType) {
                        BusinessDataServiceHelper.loadRefence(objects, iDataEntityType);
                    }
                }, mainType);
                OperateOption option = OperateOption.create();
                // 是否严格校验
                option.setVariableValue("isStrict", "false");
                option.setVariableValue("ishasright", String.valueOf(true));

                //字段赋值
                for (DynamicObject bill : targetData) {
                    DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
                    for (DynamicObject entry : billentry) {
                        // srcentryid holds the order entry id the receipt line came from, the same
                        // id used in the dataMap keys.
                        String poEntryId = entry.getString("srcentryid");
                        DynamicObject warehouse = QueryServiceHelper.queryOne("bd_warehouse", "id", new QFilter[]{new QFilter("number", "=", dataMap.get("warehouse" + poEntryId))});
                        DynamicObject location = QueryServiceHelper.queryOne("bd_location", "id", new QFilter[]{new QFilter("number", "=", dataMap.get("location" + poEntryId))});
                        // Replaces the quantity set by the conversion rule with the receive
                        // quantity entered in the grid.
                        entry.set("qty", new BigDecimal(dataMap.get(RECEIVEQTY + poEntryId)));

                        // 0L is written when no warehouse or location matches the stored number.
                        entry.set("warehouse_id", warehouse != null ? warehouse.getLong("id") : 0L);
                        entry.set("location_id", location != null ? location.getLong("id") : 0L);
                    }
                }
                OperateOption operateOption = OperateOption.create();
                OperationResult save = SaveServiceHelper.saveOperate("im_purreceivebill", targetData.toArray(new DynamicObject[0]), option);
                if (save.isSuccess()) {
                    // Submit and audit are run only on the primary keys that the save reported as
                    // successful.
                    OperationResult submit = OperationServiceHelper.executeOperate("submit", "im_purreceivebill", save.getSuccessPkIds().toArray(), operateOption);
                    if (submit.isSuccess()) {
                        OperationResult audit = OperationServiceHelper.executeOperate("audit", "im_purreceivebill", save.getSuccessPkIds().toArray(), operateOption);
                        StringBuilder messageError = new StringBuilder();
                        // The audit result is only logged; the success feedback below follows
                        // whatever the audit outcome.
                        audit.getAllErrorOrValidateInfo().forEach(row -> messageError.append(row.getMessage()));
                        log.info(messageError + audit.getMessage());
                        if ("true".equals(this.getPageCache().get("qcode"))) {
                            MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
                            StringBuilder message = new StringBuilder(ResManager.loadKDString("收货单号：", "PurBatReceiveMobilePlugin_6", "scm-pur-mobile"));
                            // The bill numbers of all saved receipts are appended to the tip text
                            // one after another.
                            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_purreceivebill", "billno", new QFilter[]{new QFilter("id", "in", save.getSuccessPkIds())}, "billno")) {
                                dataSet.forEach(row -> {
                                    message.append(row.getString("billno"));
                                });
                            }
                            mobileFormShowParameter.setCaption(ResManager.loadKDString("苍穹供应链收货成功反馈。", "PurBatReceiveMobilePluginScmShsfk", "scm-pur-mobile"));
                            mobileFormShowParameter.setCustomParam("title", ResManager.loadKDString("收货成功", "PurBatReceiveMobilePlugin_5", "scm-pur-mobile"));
                            mobileFormShowParameter.setCustomParam("content", message.toString());
                            this.openTips(mobileFormShowParameter);
                        }
                        this.getView().setEnable(Boolean.TRUE, new String[]{"mtoolbarap"});
                        if ("true".equals(this.getPageCache().get("list"))) {
                            this.getView().close();
                        }
                    } else {
                        StringBuilder messageError = new StringBuilder();
                        submit.getAllErrorOrValidateInfo().forEach(row -> messageError.append(row.getMessage()));
                        this.getView().showMessage(ResManager.loadKDString("提交收货单失败。", "PurBatReceiveMobilePlugin_7", "scm-pur-mobile"), submit.getMessage() + messageError, MessageTypes.ImageWithText_m, null);
                        this.getView().setEnable(Boolean.TRUE, new String[]{"mtoolbarap"});
                        log.info(messageError + submit.getMessage());
                    }
                } else {
                    this.getView().setEnable(Boolean.TRUE, new String[]{"mtoolbarap"});
                    StringBuilder messageError = new StringBuilder();
                    save.getAllErrorOrValidateInfo().forEach(row -> messageError.append(row.getMessage()));
                    this.getView().showMessage(ResManager.loadKDString("保存收货单失败。", "PurBatReceiveMobilePlugin_8", "scm-pur-mobile"), save.getMessage() + messageError, MessageTypes.ImageWithText_m, null);
                    log.info(messageError + save.getMessage());
                }
            } else {
                StringBuilder messageError = new StringBuilder();
                result.getReports().forEach(row -> messageError.append(row.getFailMessage()));
                // The format's three slots take a separator, the push result message and the
                // joined report failures.
                this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("下推收货单失败{0}{1}{2}。", "PurBatReceiveMobilePlugin_9", "scm-pur-mobile"), " : ", result.getMessage(), messageError));
                this.getView().setEnable(Boolean.TRUE, new String[]{"mtoolbarap"});
                log.info(messageError + result.getMessage());
            }
        }
    }

    /**
     * Shows the success tip as a floating form; the form reads the "title" and "content" custom
     * parameters set by the callers.
     */
    private void openTips(MobileFormShowParameter mobileFormShowParameter) {
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileFormShowParameter.setAppId("181/2AWNX/C6");
        mobileFormShowParameter.setFormId("pbd_succeedtips");
        this.getView().showForm(mobileFormShowParameter);
    }

    /**
     * Steps the receive quantity of the current grid row by one. For qty 10 and sumreceiptqty 3,
     * "+" raises 6 to 7 but leaves 7 unchanged. "-" acts only from 1 upward, so 0 and 0.5 stay as
     * they are.
     */
    private void calOutStockQty(String operator) {
        int rowindex = getModel().getEntryCurrentRowIndex("entryentity");
        BigDecimal sumreceiptqty = (BigDecimal) this.getModel().getValue("sumreceiptqty", rowindex);
        BigDecimal receiptqty = (BigDecimal) this.getModel().getValue(RECEIVEQTY, rowindex);
        BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", rowindex);
        BigDecimal maxqty = qty.subtract(sumreceiptqty);
        switch (operator) {
            case "+":
                if (maxqty.compareTo(receiptqty) > 0) {
                    // Setting the value through the model also raises propertyChanged, which
                    // checks it again.
                    this.getModel().setValue(RECEIVEQTY, receiptqty.add(BigDecimal.ONE), rowindex);
                }
                break;
            case "-":
                if (receiptqty.compareTo(BigDecimal.ONE) >= 0) {
                    this.getModel().setValue(RECEIVEQTY, receiptqty.subtract(BigDecimal.ONE), rowindex);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks edits to the receive quantity against what is still outstanding, using only the first
     * entry of the change set.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        switch (name) {
            case RECEIVEQTY:
                BigDecimal qty = (BigDecimal) this.getModel().getValue("qty");
                BigDecimal sumReceiptQty = (BigDecimal) this.getModel().getValue("sumreceiptqty");
                // With qty 10 and sumreceiptqty 3, entering 8 exceeds the 7 still outstanding, so
                // a tip is shown and the previous value is written back to the same row.
                if (qty.subtract(sumReceiptQty).compareTo((BigDecimal) newValue) < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("收货数量不能大于发货数量。", "PurBatReceiveMobilePlugin_10", "scm-pur-mobile"));
                    this.getModel().setValue(RECEIVEQTY, oldValue, rowIndex);
                }
                break;
            default:
                break;
        }
    }
}
