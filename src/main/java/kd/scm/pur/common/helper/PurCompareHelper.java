/*
 * Builds a comparison bill (sou_compare) from the inquiry shown on a mobile form, then saves,
 * submits and audits it, and also sets that form's row-by-row navigation buttons. compareConfirm
 * calls getCompareCfmInfo. That method validates the inquiry, reloads it, copies its head onto a
 * new bill, adds one quote entry per quote and one detail row per quote line marked adopted in the
 * page cache, then fills reference prices, amounts and per-supplier adopted amounts. Based on how
 * many inquiry rows got an adopted quote, compareConfirm shows a tip, asks for confirmation
 * through a callback, or calls createAndAuditCompBill. That method persists the bill in a new
 * transaction and writes the adopted quantities back to the quotes. The adopted quote entry ids
 * and quantities wait in instance fields between building and writing back, so both steps must run
 * on the same instance and in that order.
 */
package kd.scm.pur.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.enums.OrgTypeEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExchangeHelper;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.WriteBackUtil;
import kd.scm.common.util.cal.Cal4DynamicObj;
import kd.scm.pur.common.pojo.CompareConfirmInfo;
import kd.scm.pur.common.pojo.QuoteQueryInfo;
import kd.scm.pur.common.utils.MetaDataUtils;
import kd.scm.pur.common.utils.MobileControlUtils;
import kd.scm.pur.common.utils.NumberUtils;
import kd.scm.pur.common.utils.SouPermUtils;
import kd.scm.pur.formplugin.mobile.compare.PurCompareToolMobEdit;

/**
 * @Description 比价单相关的辅助类
 **/

public class PurCompareHelper {

	/**
	 * Logger used only when the inquiry has no exchange-rate table while last comparison prices
	 * are gathered.
	 */
	private static final Log log = LogFactory.getLog(PurCompareToolMobEdit.class);

	/**
	 * Ids of the quote entry rows adopted in the page cache; replaced on every call of
	 * createCompareBillEntry and read by writeBackQuoData, so it always refers to the bill most
	 * recently built by this instance.
	 */
	private List<Long> quoEntryIds;


	/**
	 * Adopted (confirmed) quantity per quote entry id, keyed by the id as a string; filled
	 * together with quoEntryIds and passed with it to the write-back of sumcompareqty.
	 */
	private Map<String, BigDecimal> quoEntryIdToCompQty;

	/**
	 * Base-data fields copied from each adopted quote row into a comparison detail row; a value
	 * that arrives as a DynamicObject is stored by its primary key.
	 */
	private static final String[] BD_PROS = {"supplier", "material", "unit"};


	/**
	 * Sets the last, next, back and finish buttons for the row at currEntryIdx of a step-through
	 * over entryRows inquiry rows. Zero rows changes nothing, one row enables only finish, and
	 * otherwise the first, middle and final rows each get their own layout. The #999999 background
	 * is paired with a disabled button and #276FF5 with an enabled one, so colour and enable state
	 * are set together. Example: with 3 rows, index 1 takes the middle branch and index 2 the
	 * final branch.
	 */
	public void setViewByRowIdx(AbstractMobBillPlugIn mobBillPlugin, int currEntryIdx, int entryRows) {

		IFormView view = mobBillPlugin.getView();

		if (entryRows == 0) {
			return;
		}
		if (entryRows == 1) {
			view.setEnable(true, "finish");
			view.setEnable(false, "last", "next");
			view.setVisible(false, "back");
			view.setVisible(true, "last", "next", "finish");
			MobileControlUtils.controlSetFrontAndBackColor(mobBillPlugin.getControl("next"), "#FFFFFF", "#999999");
		    MobileControlUtils.controlSetFrontAndBackColor(mobBillPlugin.getControl("last"), "#FFFFFF", "#999999");
				return;
		}

		if (currEntryIdx == 0) {
			view.setEnable(true, "back", "next");
			view.setEnable(false, "last");
			view.setVisible(false, "finish");
			view.setVisible(true, "last", "next", "back");
			MobileControlUtils.controlSetFrontAndBackColor(mobBillPlugin.getControl("last"), "#FFFFFF", "#999999");
		    MobileControlUtils.controlSetFrontAndBackColor(mobBillPlugin.getControl("next"), "#FFFFFF", "#276FF5");
		} else if (currEntryIdx > 0 && currEntryIdx < (entryRows - 1)) {
			view.setVisible(false, "finish");
			view.setEnable(true, "last", "back", "next");
			view.setVisible(true, "last", "next", "back");
			MobileControlUtils.controlSetFrontAndBackColor(mobBillPlugin.getControl("last"), "#FFFFFF", "#276FF5");
		    MobileControlUtils.controlSetFrontAndBackColor(mobBillPlugin.getControl("next"), "#FFFFFF", "#276FF5");
		} else { // 最后一行
			view.setVisible(true, "last", "next", "finish");
			view.setVisible(false, "back");
			view.setEnable(true, "last", "finish");
			view.setEnable(false, "next");
			MobileControlUtils.controlSetFrontAndBackColor(mobBillPlugin.getControl("last"), "#FFFFFF", "#276FF5");
            MobileControlUtils.controlSetFrontAndBackColor(mobBillPlugin.getControl("next"), "#FFFFFF", "#999999");
		}
	}

	/**
	 * Entry point for confirming the comparison. It builds the bill through getCompareCfmInfo,
	 * then compares the number of inquiry rows that got at least one adopted quote with the total
	 * row count. Nothing adopted shows a tip and stops. Some rows missing shows an OK/Cancel
	 * confirm whose answer arrives through the form's compareConfirmCB callback, while the bill
	 * stays unsaved. A null result means validation already showed its own message.
	 */
	public void compareConfirm(IFormView view) {

		IDataModel model = view.getModel();

		CompareConfirmInfo compareCfmInfo = getCompareCfmInfo(view);
		DynamicObject compareBill = compareCfmInfo == null ? null : compareCfmInfo.getCompareBill();
		if (compareBill == null) {
			return;
		}

		int maxCompPriceCount = compareCfmInfo.getMaxCompPriceCount();
		List<Integer> withoutCompPriceIdxs = compareCfmInfo.getWithoutCompPriceIdxs();
		int withoutCompPriceCount = withoutCompPriceIdxs.size();
		// Example: 5 inquiry rows with rows 1 and 3 lacking an adopted quote give 5 - 2 = 3, so
		// the partial-adoption branch asks for confirmation.
		int compPriceCount = maxCompPriceCount - withoutCompPriceCount;

		if (compPriceCount == 0) {
			view.showTipNotification(ResManager.loadKDString("请至少采纳一个物料。","PurCompareHelper_0","scm-pur-mobile",new Object[0]));
			return;
		} else if (0 < compPriceCount && compPriceCount < maxCompPriceCount) {
			DynamicObjectCollection materialInfo = model.getEntryEntity("materialentry");
			StringBuilder warnMsg = new StringBuilder();
			int indexCount = withoutCompPriceIdxs.size();
			// Lists the unadopted rows as 1-based row number plus material name, joined by the
			// localized separator; once the text passes 50 characters an ellipsis is added and the
			// remaining rows are dropped.
			for (int i = 0; i < indexCount; i++) {
				int index = withoutCompPriceIdxs.get(i);

				// The cached index is used directly as a position in the inquiry's material
				// entries, so cache keys and entry order must match.
				DynamicObject entryRow = materialInfo.get(index);
				DynamicObject material = entryRow.getDynamicObject("material");
				String materialName = material.getString("name");
				String rowMsg = ResManager.loadKDString("第{0}行的【{1}】","PurCompareHelper_confirm1","scm-pur-mobile",new Object[] {index + 1,materialName});
				warnMsg.append(rowMsg);

				if(warnMsg.toString().length() > 50) {
					warnMsg.append("...");
					break;
				}
				if (i < indexCount - 1) {
					warnMsg.append(ResManager.loadKDString("、","PurCompareHelper_confirm4","scm-pur-mobile",new Object[0]));
				}
			}
			warnMsg.append(ResManager.loadKDString("物料报价未采纳，是否确认完成？","PurCompareHelper_confirm5","scm-pur-mobile",new Object[0]));

			// The finished message is passed to loadKDString as its default text, with a leading
			// space added by String.format.
			view.showConfirm(ResManager.loadKDString(String.format(" %s",warnMsg.toString()),"PurCompareHelper_1","scm-pur-mobile",new Object[0]),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("compareConfirmCB"));
		} else {
			// With an empty unadopted list the bill is saved and audited without asking.
			createAndAuditCompBill(view, compareBill);
		}
	}

	/**
	 * 比价确认信息
	 * @param view
	 * @return
	 */
	public CompareConfirmInfo getCompareCfmInfo(IFormView view) {

		IDataModel model = view.getModel();


		String inquiryNo = (String) model.getValue("billno");
		if (!validateCompare(view, inquiryNo)) {
			return null;
		}

		// Loading goes by the form's id while validation went by its bill number; both come from
		// the same model.
		Long inquiryId = (Long) model.getValue("id");
		DynamicObject[] inquirys = getInquiryData(inquiryId);
		if (inquirys == null || inquirys.length == 0) {
			view.showConfirm(ResManager.loadKDString("请选中一张询价单。","PurCompareHelper_2","scm-pur-mobile",new Object[0]), MessageBoxOptions.OK);
			return null;
		}
		return setCompareBillData(view, inquirys[0]);

	}


	/**
	 * 校验询价是否可以比价
	 * 
	 * @param inquiryNo
	 */
	private boolean validateCompare(IFormView view, String inquiryNo) {
		// Each failed check shows its own dialog or notification and returns false, so callers
		// only need to stop.
		if (StringUtils.isEmpty(inquiryNo)) {
			view.showConfirm(ResManager.loadKDString("未获取到询价单号。","PurCompareHelper_3","scm-pur-mobile",new Object[0]), MessageBoxOptions.OK);
			return false;
		}
		// Looks up the inquiry id by bill number so the view right on sou_compare can be checked
		// for that inquiry; the first returned row is used.
		DynamicObjectCollection selectDatas = QueryServiceHelper.query("sou_inquiry", "id",
				new QFilter[] { new QFilter("billno", "=", inquiryNo) });
		if(!SouPermUtils.hasSouBillViewRightForOrg(((DynamicObject)selectDatas.get(0)).getLong("id"), "sou_inquiry", "sou_compare")){
			view.showErrorNotification(ResManager.loadKDString("您没有[比价单]的[查询]操作的功能权限。",
					"PurCompareToolMobEdit_1", "scm-pur-mobile", new Object[0]));
			return false;
		}

		// Any existing comparison bill for this inquiry number blocks a second comparison.
		DynamicObject[] compareBills = PurInquiryOpHelper.getCompareData(inquiryNo);
		if ((compareBills != null) && (compareBills.length >= 1)) {
			view.showConfirm(ResManager.loadKDString("已生成比价单，不允许重复比价。","PurCompareToolMobEdit_2","scm-pur-mobile",new Object[0]), MessageBoxOptions.OK);
			return false;
		}
		return true;
	}

	/**
	 * Builds the bill in a fixed order: head copied from the inquiry, one quote entry per quote,
	 * detail rows from the cached adoptions, then the price and amount calculations. The
	 * calculations read the detail rows, so they must run last. Sequence numbers are assigned
	 * after each entry collection is filled. The total used for the adoption check is the
	 * inquiry's material row count, not the number of detail rows created.
	 */
	private CompareConfirmInfo setCompareBillData(IFormView view, DynamicObject inquiry) {
		CompareConfirmInfo compareCfmInfo =  new CompareConfirmInfo();
		IPageCache pageCache = view.getPageCache();

		IDataModel model = view.getModel();
		DynamicObject compareBill = createCompareBillHead(inquiry);

		String inquiryNo = (String) model.getValue("billno");
		createCompareQuoEntry(inquiryNo, compareBill, "quoentry");
		DynamicObjectUtil.setBillEntrySeq(compareBill, "quoentry");

		DynamicObjectCollection compareEntry = compareBill.getDynamicObjectCollection("materialentry");
		DynamicObjectCollection materialInfo = model.getEntryEntity("materialentry");
		// 根据缓存的采纳报价生成比价明细，返回未采纳的询价行号
		List<Integer> withoutCompPriceIdxs = createCompareBillEntry(pageCache, model, compareEntry);
		DynamicObjectUtil.setBillEntrySeq(compareBill, "materialentry");

		int maxCompPriceCount = materialInfo.size();
		calcCompBillData(model, compareBill);
		compareCfmInfo.setCompareBill(compareBill);
		compareCfmInfo.setMaxCompPriceCount(maxCompPriceCount);
		compareCfmInfo.setWithoutCompPriceIdxs(withoutCompPriceIdxs);
		return compareCfmInfo;
	}

	/**
	 * Fills reference prices for a 24-month window, recalculates detail amounts from the adopted
	 * quantities, then sums tax amounts per supplier onto the quote entries; the supplier sums
	 * read the recalculated taxamount, so they come last.
	 */
	private void calcCompBillData(IDataModel model, DynamicObject compareBill) {
		calcQuoDetailsPrice(model, compareBill, 24);
		// 按明细的采纳数量计算金额
		Cal4DynamicObj.calByQty(compareBill, "materialentry");
		calcQuoEntryAdoptAmt(compareBill);
	}

	/**
	 * Saves, submits and audits the bill inside a new transaction on sou_compare. A failed submit
	 * or audit marks the transaction for rollback, which undoes the save, and shows the collected
	 * error messages. On success the adopted quantities are written back inside the transaction
	 * block, then the comparison list opens and this form closes. Relies on quoEntryIds and
	 * quoEntryIdToCompQty having been set while this same bill was built.
	 */
	public void createAndAuditCompBill(IFormView view, DynamicObject compareBill) {

		try (TXHandle tx = TX.requiresNew("sou_compare")) {
			// 保存比价单
			SaveServiceHelper.save(compareBill.getDataEntityType(), new Object[] { compareBill });
			List<Long> compareIds = Collections.singletonList(compareBill.getLong("id"));
			// One default option object serves both the submit and the audit.
			OperateOption operateOption = OperateOption.create();
			OperationResult submit = OperationServiceHelper.executeOperate("submit", "sou_compare", compareIds.toArray(),
					operateOption);
			if (!submit.isSuccess()) {
				tx.markRollback();
				showErrTips(view, submit);
				return;
			}
			// 自动审核
			OperationResult audit = OperationServiceHelper.executeOperate("audit", "sou_compare", compareIds.toArray(),
					operateOption);
			if (!audit.isSuccess()) {
				tx.markRollback();
				showErrTips(view, audit);
				return;
			}
			writeBackQuoData();

			view.showSuccessNotification(ResManager.loadKDString("比价确认成功。","PurCompareHelper_4","scm-pur-mobile",new Object[0]));
			openCompareListPage(view);
			view.close();
		}
	}

	/**
	 * Opens the mobile comparison list as a floating page on the generic mobile list form.
	 */
	private void openCompareListPage(IFormView view){
		MobileListShowParameter showParameter = new MobileListShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.Floating);
		showParameter.setAppId("eae607fb000143ac");
		showParameter.setBillFormId("pur_compare_m_list");
		showParameter.setFormId("bos_moblist");
		view.showForm(showParameter);
	}

	/**
	 * Writes the adopted quantities back to the sumcompareqty field of the sou_quote material
	 * entries listed in quoEntryIds, taking each entry's quantity from quoEntryIdToCompQty, under
	 * the audit operation. Both fields come from the last createCompareBillEntry call; until a
	 * bill has been built on this instance they are still null.
	 */
	private void writeBackQuoData() {
		Map<String, List<String>> writeBackProMap = new HashMap<>(16);
		List<String> proList = new ArrayList<>(10);
		proList.add("sumcompareqty");
		writeBackProMap.put("materialentry", proList);
		WriteBackUtil.writeBackBill("sou_quote", writeBackProMap, quoEntryIds, quoEntryIdToCompQty, "audit");
	}

	/**
	 * 获取询价单数据
	 *
	 * @param inquiryId
	 * @return
	 */
	private DynamicObject[] getInquiryData(Long inquiryId) {
		// Loads the full inquiry with its metadata type; callers check the returned array for
		// emptiness.
		DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("sou_inquiry");
		return BusinessDataServiceHelper.load(new Object[] { inquiryId }, entityType);
	}

	/**
	 * 填充比价单头部数据
	 *
	 * @param inquiry
	 * @return
	 */
	private DynamicObject createCompareBillHead(DynamicObject inquiry) {
		// Copies every inquiry property whose name also exists on the new comparison bill,
		// skipping null values and the remark. Shared fields such as org carry over, while status,
		// creator, modifier, audit fields and dates are then overwritten for a fresh bill that is
		// saved but not confirmed.
		DynamicObject billObj = ORMUtil.newDynamicObject("sou_compare");
		List<String> properties = DynamicObjectUtil.getEntryentityProperties(billObj.getDataEntityType());
		Map<String, Object> inquiryMap = DynamicObjectUtil.plainObject2Map(inquiry);
		for (String pro : properties) {
			Object val = inquiryMap.get(pro);
			if (null != val && !pro.equals("remark")) {
				billObj.set(pro, val);
			}

		}
		Date curDate = new Date();
		billObj.set("inquiryno", inquiry.getString("billno"));
		// 保存
		billObj.set("billstatus", BillStatusEnum.SAVE.getVal());
		// 比价确认状态
		billObj.set("cfmstatus", ConfirmStatusEnum.UNCONFIRM.getVal());
		billObj.set("creator", Long.valueOf(RequestContext.get().getUserId()));
		billObj.set("createtime", curDate);
		billObj.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
		billObj.set("modifytime", curDate);
		billObj.set("auditor", Integer.valueOf(0));
		billObj.set("auditdate", null);
		// 单据日期
		billObj.set("billdate", curDate);
		// Clears the bill number copied from the inquiry before the code rule is asked for a new
		// one, so the inquiry's number never reaches the comparison bill.
		billObj.set("billno", null);
		DynamicObject org = billObj.getDynamicObject("org");
		// Without an organization, the code rule is called with org id "0".
		String orgId = org == null ? "0" : String.valueOf(org.getLong("id"));
		String newCompareBillNo = CodeRuleServiceHelper.getNumber("sou_compare", billObj, orgId);
		billObj.set("billno", newCompareBillNo);
		// Applies only when the bill metadata has supcurrtype; an empty value on the inquiry is
		// replaced by "1".
		boolean isExistSupCurrType = MetaDataUtils.isExistFieldKey(billObj, "supcurrtype");
		if (isExistSupCurrType) {
			billObj.set("supcurrtype", (inquiry.getString("supcurrtype").isEmpty()) ? "1" : inquiry.getString("supcurrtype"));
		}
		return billObj;
	}

	/**
	 * 填充报价信息
	 *
	 * @param inquiryNo
	 * @param billObj
	 * @param entryKey
	 */
	private void createCompareQuoEntry(String inquiryNo, DynamicObject billObj, String entryKey) {
		// Builds one quote entry per quote of this inquiry from status-C quote rows whose material
		// entries are in status A. The query returns one row per quote material line. The first
		// pass finds the latest delivery date per quote, and the second pass keeps, per quote id,
		// the entry built from its first row with a positive tax price. Example: a quote whose
		// lines deliver on the 3rd and the 9th gets the 9th as its deliver date.
		DynamicObjectCollection entrys = billObj.getDynamicObjectCollection(entryKey);
		Set<Object> idset = new HashSet<>();
		List<DynamicObject> entryList = new ArrayList<>();
		Map<String, Date> maxmap = new HashMap<>();
		DynamicObjectCollection quoteCollections = QueryServiceHelper.query("quo_quote", "id,billno,supplier.id,remark,sumtaxamount,materialentry.taxprice,materialentry.taxrate,paycond.id,materialentry.delidate,materialentry.taxamount", new QFilter[] { new QFilter("inquiryno", "=", inquiryNo).and(new QFilter("billstatus", "=", "C")).and(new QFilter("materialentry.entrystatus", "=", "A")) });
		if (quoteCollections == null) {
			return;
		}
		for (DynamicObject obj : quoteCollections) {
			String quoid = obj.get(0).toString();
			Date delidate = obj.getDate("materialentry.delidate");
			// Lines without a delivery date don't affect the maximum; a quote with none of them
			// gets a null deliver date.
			if (delidate == null) {
				continue;
			}
			if (maxmap.get(quoid) == null) {
				maxmap.put(quoid, delidate);
			} else if (maxmap.get(quoid).before(delidate)) {
				maxmap.put(quoid, delidate);
			}
		}
		for (DynamicObject obj : quoteCollections) {
			// Rows with zero or negative tax price never produce an entry, so a quote priced only
			// that way is left out entirely.
			if (obj.getBigDecimal("materialentry.taxprice").compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			DynamicObject entry = ORMUtil.newDynamicObject("sou_compare." + entryKey);
			entry.set("quobillno", obj.get("billno"));
			entry.set("entrysupplier", obj.get("supplier.id"));
			entry.set("rate", obj.get("materialentry.taxrate"));
			entry.set("qoutaxamount", obj.get("sumtaxamount"));
			entry.set("paycondition", obj.get("paycond.id"));
			entry.set("deliverdate", maxmap.get(obj.get(0).toString()));
			entry.set("remarks", obj.get("remark"));
			// The set admits each quote id once, so later rows of the same quote are built but
			// discarded, and the tax rate kept is the first qualifying row's.
			if (idset.add(obj.get(0)))
				entryList.add(entry);
		}
		if (entryList.size() > 0) {
			entrys.addAll(entryList);
		}
	}

	/**
	 * 从比价单明细上，计算每个供应商的中标物料金额
	 *
	 * @param billObj
	 */
	private void calcQuoEntryAdoptAmt(DynamicObject billObj) {
		// For each quote entry with a supplier, sums the taxamount of every detail row whose
		// supplier matches. The entry is marked adopted ("1") when the sum is positive, otherwise
		// "2". Example: detail rows of supplier 7 with 100 and 50 give adoptamount 150 and isadopt
		// "1". Two quote entries from the same supplier each receive the full sum.
		DynamicObjectCollection entrys = billObj.getDynamicObjectCollection("materialentry");
		DynamicObjectCollection quoEntrys = billObj.getDynamicObjectCollection("quoentry");
		if (quoEntrys == null) {
			return;
		}
		for (DynamicObject obj : quoEntrys) {
			Long entrySupplier = obj.getLong("entrysupplier");
			// Entries without a supplier keep whatever adoptamount and isadopt they already had.
			if (entrySupplier == null || entrySupplier.equals(0L)) {
				continue;
			}
			long quosupid = obj.getLong("entrysupplier");
			obj.set("adoptamount", BigDecimal.ZERO);
			BigDecimal adoptAmt = obj.getBigDecimal("adoptamount");
			for (DynamicObject entry : entrys) {
				long sup = entry.getLong("supplier");
				if (sup == quosupid) {
					adoptAmt = adoptAmt.add((BigDecimal) entry.get("taxamount"));
				}
			}
			obj.set("adoptamount", adoptAmt);
			if (obj.getBigDecimal("adoptamount").compareTo(BigDecimal.ZERO) > 0) {
				obj.set("isadopt", "1");
			} else {
				obj.set("isadopt", "2");
			}
		}
	}

	/**
	 * 填充比价单物料信息
	 *
	 * @param pageCache
	 * @param model
	 * @param compareEntry
	 * @return
	 */
	private List<Integer> createCompareBillEntry(IPageCache pageCache, IDataModel model, DynamicObjectCollection compareEntry) {
		// Reads the JSON in page cache key quotecustomparams, a map from inquiry row index (as a
		// string) to that row's quote rows. Every quote row whose isadopt is "1" becomes a detail
		// row, and the indexes of inquiry rows with no adopted quote row are returned. Existing
		// detail rows are cleared first, so the result reflects only the cache. Example:
		// {"0":[adopted row],"1":[unadopted row]} yields one detail row and the list [1].
		compareEntry.clear();
		List<Long> quoEntryIdsTmp = new ArrayList<>(10);
		Map<String, BigDecimal> quoEntryIdToCompQtyTmp = new HashMap<>(16);
		Map<String, List<Map<String, Object>>> idxToQuoInfo = (Map<String, List<Map<String, Object>>>) SerializationUtils.fromJsonString(pageCache.get("quotecustomparams"), Map.class);
		List<DynamicObject> adoptedEntrys = new ArrayList<>();
		List<Integer> withoutCompPriceIdxs = new ArrayList<>(10);
		for (Map.Entry<String, List<Map<String, Object>>> indexQuoInfo : idxToQuoInfo.entrySet()) {
			boolean isNotCompared = true;
			// The key must parse as an integer row index; it is later used to read entryrcvorg and
			// entryreqorg from that inquiry row.
			int inqryIndex = Integer.parseInt(indexQuoInfo.getKey());
			List<Map<String, Object>> quoteEntry = indexQuoInfo.getValue();
			for (Map<String, Object> quoEntryRow : quoteEntry) {
				String isAdopt = (String) quoEntryRow.get("isadopt");
				if (!("1".equals(isAdopt))) {
					continue;
				}
				isNotCompared = false;
				Long quoEntryId = Long.valueOf(quoEntryRow.get("entryid").toString());
				quoEntryIdsTmp.add(quoEntryId);

				// 比价数量
				BigDecimal cfmqty = CommonUtil.getBigDecimalPro(quoEntryRow.get("cfmqty"));
				// Keyed by the id's string form, matching the map type handed to the write-back.
				quoEntryIdToCompQtyTmp.put(quoEntryId.toString(), cfmqty);
				DynamicObject compareEntryRow = setCompareEntry(model, quoEntryRow, inqryIndex);
				adoptedEntrys.add(compareEntryRow);
			}
			if (isNotCompared) {
				withoutCompPriceIdxs.add(inqryIndex);
			}
		}
		if (adoptedEntrys.size() > 0) {
			compareEntry.addAll(adoptedEntrys);
		}
		// Both fields are replaced together at the end, so they always describe the same set of
		// adopted rows.
		quoEntryIds = quoEntryIdsTmp;
		quoEntryIdToCompQty = quoEntryIdToCompQtyTmp;
		return withoutCompPriceIdxs;
	}

	/**
	 * 设置比价单明细数据
	 *
	 * @param model
	 * @param quoEntryRow
	 * @param inqryIndex 询价单分录行号
	 * @return
	 */
	private DynamicObject setCompareEntry(IDataModel model, Map<String, Object> quoEntryRow, int inqryIndex) {
		// Maps one cached quote row onto a new detail row. The confirmed values (cfmqty, cfmprice,
		// cfmtaxprice, cfmtaxrate) become qty, price, taxprice and taxrate, and source and request
		// ids are copied as they are. The receiving and requesting orgs come from the inquiry row
		// at inqryIndex rather than from the quote. cfmtaxrateid must be present, since its
		// toString is parsed as a Long.
		DynamicObject entry = ORMUtil.newDynamicObject("sou_compare.materialentry");


		for (int i = 0; i < PurCompareHelper.BD_PROS.length; i++) {
			Object val = null;
			if ("material".equals(PurCompareHelper.BD_PROS[i])) {
				val = quoEntryRow.get("material");
			} else {
				val = quoEntryRow.get(PurCompareHelper.BD_PROS[i]);
			}
			if (val instanceof DynamicObject) {
				entry.set(PurCompareHelper.BD_PROS[i], ((DynamicObject) val).getPkValue());
			} else {
				entry.set(PurCompareHelper.BD_PROS[i], val);
			}
		}

		String materialDesc = (String) quoEntryRow.get("materialdesc");
		BigDecimal inquiryQty = CommonUtil.getBigDecimalPro(quoEntryRow.get("inquiryqty"));
		BigDecimal qty = CommonUtil.getBigDecimalPro(quoEntryRow.get("cfmqty"));
		BigDecimal basicqty = CommonUtil.getBigDecimalPro(quoEntryRow.get("basicqty"));
		BigDecimal price = CommonUtil.getBigDecimalPro(quoEntryRow.get("cfmprice"));
		BigDecimal amount = CommonUtil.getBigDecimalPro(quoEntryRow.get("amount"));
		BigDecimal tax = CommonUtil.getBigDecimalPro(quoEntryRow.get("tax"));
		BigDecimal taxPrice = CommonUtil.getBigDecimalPro(quoEntryRow.get("cfmtaxprice"));
		Long taxRateId = Long.valueOf(quoEntryRow.get("cfmtaxrateid").toString());
		BigDecimal taxRate = CommonUtil.getBigDecimalPro(quoEntryRow.get("cfmtaxrate"));
		BigDecimal taxAmount = CommonUtil.getBigDecimalPro(quoEntryRow.get("taxamount"));
		entry.set("entrystatus", BillEntryStatusEnum.COMMON.getVal());

		// 供应商报价币别
		Object curr = quoEntryRow.get("curr");
		Long quoteCurr  = NumberUtils.getLong(curr);

		entry.set("materialdesc", materialDesc);
		entry.set("inquiryqty", inquiryQty);
		entry.set("qty", qty);
		entry.set("price", price);
		entry.set("amount", amount);
		entry.set("tax", tax);
		entry.set("taxamount", taxAmount);
		// 供应商报价币别
		boolean isExistQuoCurr = MetaDataUtils.isExistFieldKey(entry, "quotecurr");
		if (isExistQuoCurr) {
			entry.set("quotecurr", quoteCurr);
		}

		entry.set("taxprice", taxPrice);
		entry.set("taxrate", taxRate);
		entry.set("taxrateid", taxRateId);
		entry.set("note", quoEntryRow.get("note"));
		entry.set("minorderqty", quoEntryRow.get("minorderqty"));
		entry.set("purleadday", quoEntryRow.get("purleadday"));
		entry.set("srcentryid", quoEntryRow.get("entryid"));
		entry.set("srcbillid", quoEntryRow.get("billid"));
		entry.set("prentryid", quoEntryRow.get("prentryid"));
		entry.set("prbillid", quoEntryRow.get("prbillid"));
		entry.set("basicqty", basicqty);
		entry.set("basicunit", quoEntryRow.get("basicunit"));
		entry.set("entryrcvorg", model.getValue("entryrcvorg", inqryIndex));
		entry.set("entryreqorg", model.getValue("entryreqorg", inqryIndex));
		return entry;
	}

	/**
	 * 填充采购比价明细信息
	 *
	 * @param model
	 * @param compareBill
	 * @param monthNum
	 */
	private void calcQuoDetailsPrice(IDataModel model, DynamicObject compareBill, int monthNum) {
		// Fills each detail row with reference prices: the historical minimum over monthNum
		// months, the last comparison bill and price, and the minimum, maximum, newest and average
		// quoted tax prices among quote lines for the same inquiry line. Each supplier's quoted
		// price then goes into columns quote1 to quote8, numbered by the supplier's position in
		// the supplier list (ascending summed tax amount). Suppliers beyond the eighth get no
		// column. Example: the supplier at position 2 fills quote3 when it quoted this line.
		DynamicObjectCollection compareDetailsEntry = compareBill.getDynamicObjectCollection("materialentry");

		Map<String, BigDecimal> materialToMinPrice = getHisMinPrice(model, monthNum);

		Map<String, String> rcvIdMtToCompPriceInfo = getLastComparePrice(model, monthNum);

		String inquiryNo = (String)model.getValue("billno");
		Map<String, Object> dataMap = getQuoteByInquiry(inquiryNo);
		DynamicObjectCollection supplierCollections = (DynamicObjectCollection)dataMap.get("supplier");
		DynamicObjectCollection quoteCollections = (DynamicObjectCollection)dataMap.get("quote");

		Map<String, Map<String, BigDecimal>> quoEntryIdToPrices = null;

		if (quoteCollections != null) {
			quoEntryIdToPrices = getComparePriceData(quoteCollections);
		}
		for (DynamicObject entry : compareDetailsEntry) {
			Long material = Long.valueOf(entry.getLong("material"));
			// Rows without a material get no reference prices at all.
			if ((null == material) || (material.equals(Long.valueOf(0L))))
				continue;
			String materialId = String.valueOf(entry.getLong("material"));
			BigDecimal minTaxPrice = materialToMinPrice.get(materialId);
			entry.set("hisminprice", minTaxPrice);
			calcLastComparePrice(rcvIdMtToCompPriceInfo, entry, materialId);

			// Without quote data, only the historical and last-comparison prices are filled.
			if (quoEntryIdToPrices == null || quoEntryIdToPrices.size() == 0) {
				continue;
			}
			String quoEntryId =  entry.getString("srcentryid");
			// The price map is found by the row's source quote entry id; all quote entries of one
			// inquiry line share the same map.
			Map<String, BigDecimal> priceMap = quoEntryIdToPrices.get(quoEntryId);
			BigDecimal minPrice = priceMap.get("minprice");
			BigDecimal maxPrice = priceMap.get("maxprice");
			BigDecimal newPrice = priceMap.get("newprice");
			BigDecimal avgPrice = priceMap.get("avgprice");

			entry.set("minprice", minPrice);
			entry.set("maxprice", maxPrice);
			entry.set("newprice", newPrice);
			entry.set("avgprice", avgPrice);
			for (int i = 0; (i < supplierCollections.size()) && (i < 8); i++) {
				DynamicObject supplierRow = supplierCollections.get(i);
				String supplier = String.valueOf(supplierRow.getLong("supplier"));
				BigDecimal taxPrice = priceMap.get(supplier);
				if (taxPrice != null) {
					int quoteNo = i + 1;
					String quoteKey = "quote" + quoteNo;
					entry.set(quoteKey, taxPrice);
				}
			}
		}
	}
	/**
	 * Groups quote rows by their source inquiry entry and accumulates, per group in one map: the
	 * minimum, maximum, sum, the price from the row with the latest audit date, and each
	 * supplier's price under its id string. The minimum starts at Integer.MAX_VALUE and the
	 * maximum at zero, so the first row replaces both. The newest price starts from a fixed early
	 * audit date, so any real date later than it wins. Finally, every quote entry id in a group is
	 * mapped to that group's shared map.
	 */
	private Map<String, Map<String, BigDecimal>> getComparePriceData(DynamicObjectCollection quoteCollections) {
		Map<String, Map<String, BigDecimal>> quoEntryIdToPriceMap = new HashMap<>(16);
		Map<String, QuoteQueryInfo> inqryEIdToQuoInfo = new HashMap<>(16);
		for (DynamicObject quoteEntry : quoteCollections) {
			String inquiryEntryId = quoteEntry.getString("srcentryid");
			String quoteEntryId = String.valueOf(quoteEntry.getLong("entryid"));

			QuoteQueryInfo quoInfo = inqryEIdToQuoInfo.get(inquiryEntryId);
			if (quoInfo == null) {
				quoInfo = new QuoteQueryInfo();
				quoInfo.setPriceMap(new HashMap<>(16));
				quoInfo.setQuoteEntryIds(new ArrayList<>(10));
				quoInfo.setRecentQuoAuditAate(DateUtil.string2date("1990-12-12 00:00:00", null));
				quoInfo.setSupplierIds(new ArrayList<>(10));
				inqryEIdToQuoInfo.put(inquiryEntryId, quoInfo);
			}
			List<String> quoteEntryIds = quoInfo.getQuoteEntryIds();

			Map<String, BigDecimal> priceMap = quoInfo.getPriceMap();
			Date recentQuoAuditAate = quoInfo.getRecentQuoAuditAate();
			List<Long> supplierIds = quoInfo.getSupplierIds();

			BigDecimal minPrice = priceMap.get("minprice");
			BigDecimal maxPrice = priceMap.get("maxprice");
			BigDecimal newPrice = priceMap.get("newprice");
			BigDecimal sumPrice = priceMap.get("sumPrice");
			if (minPrice == null) {
				minPrice = new BigDecimal(Integer.MAX_VALUE);
				priceMap.put("minprice", minPrice);
			}

			if (maxPrice == null) {
				maxPrice = BigDecimal.ZERO;
				priceMap.put("maxprice", maxPrice);
			}
			if (newPrice == null) {
				newPrice = BigDecimal.ZERO;
				priceMap.put("newprice", newPrice);
			}
			if (sumPrice == null) {
				sumPrice = BigDecimal.ZERO;
				priceMap.put("sumPrice", sumPrice);
			}
			BigDecimal taxPrice = CommonUtil.getBigDecimalPro(quoteEntry.get("taxprice"));
			BigDecimal rate = quoteEntry.getBigDecimal("exchrate");
			int pricePrecision = quoteEntry.getInt("priceprecision");
			if ((null == rate) || (BigDecimal.ZERO.compareTo(rate) >= 0)) {
				rate = BigDecimal.ONE;
			}
			// Scale the quoted tax price into the quote's own currency terms before comparing;
			// rounding half up, so 12.345 at precision 2 becomes 12.35.
			// A missing, zero or negative exchange rate is treated as 1 so the price is kept
			// unchanged.
			taxPrice = taxPrice.multiply(rate).setScale(pricePrecision, RoundingMode.HALF_UP);
			sumPrice = sumPrice.add(taxPrice);
			priceMap.put("sumPrice", sumPrice);
			if (minPrice.compareTo(taxPrice) > 0) {
				minPrice = taxPrice;
				priceMap.put("minprice", minPrice);
			}
			if (maxPrice.compareTo(taxPrice) < 0) {
				maxPrice = taxPrice;
				priceMap.put("maxprice", maxPrice);
			}
			Date auditDate = quoteEntry.getDate("auditdate");
			// Only a strictly later audit date replaces the newest price; rows with equal or
			// missing dates keep the earlier one.
			if ((null != auditDate) && (auditDate.after(recentQuoAuditAate))) {
				newPrice = taxPrice;
				priceMap.put("newprice", newPrice);
				recentQuoAuditAate = auditDate;
				quoInfo.setRecentQuoAuditAate(recentQuoAuditAate);
			}

			Long supplier = Long.valueOf(quoteEntry.getLong("supplier"));
			// Only rows with a supplier count toward the average's divisor and get a per-supplier
			// entry; if one supplier appears twice, the later row's price overwrites the earlier
			// one under its id.
			if ((supplier != null) && (!supplier.equals(Long.valueOf(0L)))) {
				priceMap.put(String.valueOf(supplier), taxPrice);
				supplierIds.add(supplier);
			}
			quoteEntryIds.add(quoteEntryId);
		}
		for (QuoteQueryInfo quoInfo :  inqryEIdToQuoInfo.values()) {
			List<Long>  suppliers = quoInfo.getSupplierIds();
			Map<String, BigDecimal> priceMap = quoInfo.getPriceMap();
			List<String> quoteEntryIds = quoInfo.getQuoteEntryIds();
			int supplierCount = suppliers.size();
			BigDecimal sumPrice = priceMap.get("sumPrice");

			if (supplierCount > 0) {
				// The average keeps the scale of the running sum and rounds half up. Example:
				// 10.00 + 12.00 + 15.00 from three suppliers gives 37.00 / 3 = 12.33.
				priceMap.put("avgprice", sumPrice.divide(new BigDecimal(supplierCount), sumPrice.scale(), RoundingMode.HALF_UP));
			}

			for (String quoEntryId : quoteEntryIds) {
				quoEntryIdToPriceMap.put(quoEntryId, priceMap);
			}
		}
		return quoEntryIdToPriceMap;
	}

	/**
	 * Looks up "billId_price" for this row by receiving org id and material id. When nothing is
	 * found or the row has no receiving org, it falls back to the first map entry, in iteration
	 * order, whose material part equals this material id. Example: value "900_12.5" sets
	 * lastcompareid to 900 and lastcompareprice to 12.5; a value that doesn't split into exactly
	 * two parts is ignored.
	 */
	private void calcLastComparePrice(Map<String, String> rcvIdMtToCompPriceInfo, DynamicObject compDetailsEntryRow, String materialId) {

		DynamicObject rcvOrg = compDetailsEntryRow.getDynamicObject("entryrcvorg");
		String rcvId = rcvOrg == null ? "0" : String.valueOf(rcvOrg.getLong("id"));

		String billIdToPriceStr = rcvIdMtToCompPriceInfo.get(rcvId + "_" + materialId);
		if (StringUtils.isEmpty(billIdToPriceStr) || "0".equals(rcvId)) {
			Map.Entry<String, String> tail = null;
			for (Map.Entry<String, String> temp : rcvIdMtToCompPriceInfo.entrySet()) {
				if (materialId.equals(temp.getKey().split("_")[1])) {
					tail = temp;
					break;
				}
			}
			if (tail != null) {
				billIdToPriceStr = tail.getValue();
			}
		}
		if ((StringUtils.isEmpty(billIdToPriceStr)) || (billIdToPriceStr.split("_").length != 2)) {
			return;
		}
		String[] billIdToPrice = billIdToPriceStr.split("_");
		compDetailsEntryRow.set("lastcompareid", billIdToPrice[0]);
		compDetailsEntryRow.set("lastcompareprice", billIdToPrice[1]);
	}

	/**
	 * 查找最近num个月的所有比价单
	 *
	 * @param monthNum:num个月以后
	 * @param model
	 * @return
	 */
	public Map<String, BigDecimal> getHisMinPrice(IDataModel model, int monthNum) {
		// Returns the lowest tax price per material id among audited comparison bills in the
		// window, expressed in the inquiry's currency. The query is grouped by material and
		// currency with the minimum taxprice per group. Groups already in the inquiry currency are
		// compared directly. Others are multiplied by a rate obtained for the first accounting org
		// linked to the inquiry's purchasing org (org id 0 when none), with a null or zero rate
		// counting as 1. Returns an empty map when the inquiry has no currency or org.
		List<Long> materialIdList = getInquiryMaterialIds(model);

		String selectFields = "org,curr,materialentry.material material,materialentry.taxprice taxprice";
		Map<String, BigDecimal> matPriceMap = new HashMap<>();
		try (DataSet compareDataSet = QueryServiceHelper.queryDataSet("PurCompareHelper.getHisMinPrice", "sou_compare", selectFields, new QFilter[] { buildMinFilter(materialIdList, monthNum) }, "billdate")) {
			GroupbyDataSet groupDataSet = compareDataSet.groupBy(new String[] { "material", "curr" });
			DynamicObjectCollection compareCols = ORM.create().toPlainDynamicObjectCollection(groupDataSet.min("taxprice").finish());

			Object settCurr = model.getValue("curr");
			Object purOrg = model.getValue("org");
			if ((null == purOrg) || (null == settCurr)) {
				return matPriceMap;
			}
			DynamicObject purOrgObj = (DynamicObject)purOrg;
			DynamicObject settCurrObj = (DynamicObject)settCurr;
			for (DynamicObject compareCol : compareCols) {
				Object material = compareCol.get("material");
				Object curr = compareCol.get("curr");
				if ((null == material) || (null == curr)) {
					continue;
				}
				BigDecimal taxPrice = CommonUtil.getBigDecimalPro(compareCol.get("taxprice"));
				if (settCurrObj.getPkValue().toString().equals(curr.toString())) {
					BigDecimal price = matPriceMap.get(material.toString());
					if ((null == price) || (taxPrice.compareTo(price) < 0))
						matPriceMap.put(material.toString(), taxPrice);
				}
				else
				{
					List<Long> companyids = OrgUtil.getToOrg(OrgTypeEnum.PURCHASE.getVal(), OrgTypeEnum.ACCOUNTING.getVal(), (Long)purOrgObj.getPkValue());
					BigDecimal exchange = ExchangeHelper.getExChangeRateByOrg(Long.valueOf(settCurrObj.getPkValue().toString()), (Long)curr, companyids.isEmpty() ? Long.valueOf(0L) : companyids.get(0));
					if ((exchange == null) || (exchange.compareTo(BigDecimal.ZERO) == 0)) {
						exchange = BigDecimal.ONE;
					}
					taxPrice = taxPrice.multiply(exchange);
					BigDecimal price = matPriceMap.get(material.toString());
					if ((null == price) || (taxPrice.compareTo(price) < 0)) {
						matPriceMap.put(material.toString(), taxPrice);
					}
					compareCol.set("taxprice", taxPrice);
				}
			}
		}
		return matPriceMap;
	}


	/**
	 * Material ids of the inquiry's detail rows, used as the material filter by both price
	 * lookups.
	 */
	public List<Long> getInquiryMaterialIds(IDataModel model) {
		DynamicObjectCollection inquiryEntryCols = model.getEntryEntity("materialentry");

		return DynamicObjectUtil.col2ListId(inquiryEntryCols, "material");
	}

	/**
	 * 查找历史比价单的条件
	 *
	 * @param materialIds
	 *
	 * @param monthNum
	 * @return
	 */
	private QFilter buildMinFilter(List<Long> materialIds, int monthNum) {
		// Matches audited comparison bills that hold one of the materials at a positive tax price,
		// in orgs where the user may view comparison bills. The date range runs from monthParam
		// months back to the value getFormatDateEndMaxDate gives for now. monthParam is monthNum -
		// 1 for positive input and 24 otherwise, so the 24 used by calcQuoDetailsPrice becomes 23.
		QFilter filter = new QFilter("materialentry.material", "in", materialIds);
		filter.and("materialentry.taxprice", ">", Integer.valueOf(0));
		filter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
		filter.and("org", "in", OrgUtil.getAllPurViewPermissionOrgs("sou_compare"));

		Date date = new Date();
		int monthParam = monthNum > 0 ? monthNum - 1 : 24;
		filter.and("billdate", "<=", DateUtil.getFormatDateEndMaxDate(date));
		filter.and("billdate", ">=", DateUtil.getPreviousSomeMonth(date, monthParam));
		return filter;
	}


	/**
	 * 获取每个物料上次比价的单据和价格
	 *
	 * @param monthNum
	 * @param model
	 * @return
	 */
	public Map<String, String> getLastComparePrice(IDataModel model, int monthNum) {

		// Maps "receivingOrgId_materialId" to "compareBillId_taxPrice" for the latest comparison
		// bill line per key, then converts each price into the inquiry's currency through the
		// inquiry's exchange-rate table. The LinkedHashMap keeps keys in the order they were last
		// written, which calcLastComparePrice relies on when it falls back to the first key for a
		// material. A missing rate aborts with a KDBizException naming both bills and both
		// currencies.
		Map<String, String> matToLastPrice = new LinkedHashMap<String, String>();
		List<Long> materialIds = getInquiryMaterialIds(model);
		String selectFields = "id,billno,org,curr,materialentry.material.id,materialentry.taxprice,materialentry.entryrcvorg.id,curr.id,curr.name";

		DynamicObject inquiryCurr = (DynamicObject)model.getValue("curr");
		long inquiryCurrId = 0;
		String inquiryCurrName = "";
		if (inquiryCurr != null) {
			inquiryCurrId = inquiryCurr.getLong("id");
			inquiryCurrName = inquiryCurr.getString("name");
		}
		DynamicObject extable = (DynamicObject)model.getValue("exchtype");
		long extableId;
		if (extable == null) {
			log.info("获取上一次比价单过程中获取汇率表为空。");
			extableId = 0;
		} else {
			extableId = extable.getLong("id");
		}

		Map<String, Long> compareCurrMap = new HashMap<>();
		Map<Long, String> currNameMap = new HashMap<>();
		Map<String, String> compareBillnoMap = new HashMap<>();
		DynamicObject purOrg = (DynamicObject)model.getValue("org");

		// Rows come sorted by ascending billdate, then descending entry sequence. Each later row
		// overwrites its key, so the value kept comes from the latest bill date and, within that
		// date, from the lowest sequence.
		try (DataSet compareDataSet = QueryServiceHelper.queryDataSet("PurCompareHelper.getLastComparePrice", "sou_compare", selectFields, new QFilter[] { buildLastComparePriceFilter(materialIds, monthNum, purOrg) }, "billdate,materialentry.seq desc")) {
			compareDataSet.forEach(row -> {
				Long compareCurrId = row.getLong("curr.id");
				String materialId = row.getString("materialentry.material.id");
				String rcv = row.getString("materialentry.entryrcvorg.id");
				String key = rcv + "_" + materialId;
				compareBillnoMap.put(row.getString("id"),row.getString("billno"));
				if (compareCurrId != null) {
					compareCurrMap.put(row.getString("id"),compareCurrId);
					currNameMap.put(compareCurrId,row.getString("curr.name"));
				}

				BigDecimal taxprice = row.getBigDecimal("materialentry.taxprice");
				// Removing before putting moves the key to the end of the LinkedHashMap, where a
				// plain put would keep its first position. Example: key 101_88 seen on a January
				// bill and again on a March bill ends up last, with the March price.
				matToLastPrice.remove(key);
				matToLastPrice.put(key, row.getString("id") + "_" + taxprice);
			});
		}
		Map<Long, BigDecimal> cacheRateMap = new HashMap<>(16);
		String inquiryNo = (String)model.getValue("billno");
		for (Map.Entry<String, String> entry : matToLastPrice.entrySet()) {
			String billIdToPriceStr = entry.getValue();
			String[] billIdToPrice = billIdToPriceStr.split("_");
			BigDecimal taxprice = new BigDecimal(billIdToPrice[1]);
			Long compareCurrId = compareCurrMap.get(billIdToPrice[0]);
			// Bills without a currency keep their price unconverted.
			if ((compareCurrMap.size() == 0) || (compareCurrId == null) || (compareCurrId.equals(0L))) {
				entry.setValue(billIdToPrice[0] + "_" + taxprice);
			} else {
				// One rate cache serves every entry, since the target currency and the rate table
				// stay fixed within this call.
				taxprice = exchangeTaxprice(compareCurrId.longValue(), inquiryCurrId, extableId, taxprice, cacheRateMap);
				if (null == taxprice) {
					String compareBillno = compareBillnoMap.get(billIdToPrice[0]);
					String msg = MessageFormat.format(ResManager.loadKDString("根据比价单“{0}”结算币“{1}”和询价单“{2}”结算币“{3}”转换上次比价单价格错误，请到汇率表中维护相关币种换算关系。","PurCompareHelper_5","scm-pur-mobile",new Object[0]), new Object[] { compareBillno, currNameMap.get(compareCurrId), inquiryNo, inquiryCurrName });

					throw new KDBizException(msg);
				}
				entry.setValue(billIdToPrice[0] + "_" + taxprice);
			}
		}
		return matToLastPrice;
	}

	/**
	 * 查询最近一次比价单的条件
	 *
	 * @param materialIds
	 *
	 * @param monthNum
	 * @return
	 */
	private QFilter buildLastComparePriceFilter(List<Long> materialIds, int monthNum, DynamicObject purOrg) {
		// Matches status-C comparison bills with one of the materials, dated between monthParam
		// months before now and now. monthParam follows the same rule as in buildMinFilter:
		// monthNum - 1 for positive input, 24 otherwise.
		QFilter filter = new QFilter("materialentry.material", "in", materialIds);
		filter.and("billstatus", "=", "C");
		Date date = TimeServiceHelper.now();
		int monthParam = monthNum > 0 ? monthNum - 1 : 24;
		filter.and("billdate", "<=", date);
		filter.and("billdate", ">=", DateUtil.getPreviousSomeMonth(date, monthParam));
		// Without a purchasing org the filter keeps its material, status and date restriction.
		if (null == purOrg) {
			return filter;
		}
		filter.and("org", "=", purOrg.getPkValue());
		return filter;
	}

	/**
	 * 将比价单币别的含税单价换算为询价单币别
	 *
	 * @param taxprice
	 * @param cacheRateMap
	 * @return
	 */
	public BigDecimal exchangeTaxprice(long compareCurrId, long inquiryCurrId, long extableId, BigDecimal taxprice, Map<Long, BigDecimal> cacheRateMap) {
		// Converts a price from the comparison bill's currency to the inquiry's. Equal currencies
		// use rate 1; otherwise the rate is taken from the cache for the source currency or
		// fetched from the table for the current time. Returns null when no positive rate is
		// found, which getLastComparePrice turns into an error. Example: 10 with rate 0.14 gives
		// 1.40. The cache is keyed only by source currency, so it must not be shared across
		// different target currencies or tables.
		BigDecimal exchangeRate = null;
		if (inquiryCurrId == compareCurrId) {
			exchangeRate = BigDecimal.ONE;
		} else {
			BigDecimal cachedRate = cacheRateMap.get(compareCurrId);
			exchangeRate = cachedRate == null ?
					BaseDataServiceHelper.getExchangeRate(extableId, compareCurrId, inquiryCurrId, TimeServiceHelper.now()) :
					cachedRate;

			// Only successful lookups are cached; a null result is looked up again on the next
			// call.
			if ((cachedRate == null) && (exchangeRate != null)) {
				cacheRateMap.put(compareCurrId, exchangeRate);
			}
		}
		if ((exchangeRate != null) && (BigDecimal.ZERO.compareTo(exchangeRate) < 0)) {
			taxprice = taxprice.multiply(exchangeRate);
			return taxprice;
		}
		return null;
	}

	/**
	 * Without validation errors, the platform's operation-result view is shown; otherwise every
	 * validation error message is concatenated, with no separator, into one tip.
	 */
	private void showErrTips(IFormView view, OperationResult opResult) {
		ValidateResultCollection validateResults = opResult.getValidateResult();
		int size = validateResults.errorSize();
		if (size == 0) {
			view.showOperationResult(opResult, "");
			return;
		}
		List<ValidateResult> valResults = validateResults.getValidateErrors();
		StringBuilder sb = new StringBuilder();
		for (ValidateResult valResult : valResults) {
			List<OperateErrorInfo> allOpErrors = valResult.getAllErrorInfo();
			for (OperateErrorInfo opError : allOpErrors) {
				String message = opError.getMessage();
				sb.append(message);
			}
		}
		view.showTipNotification(sb.toString());
	}

	/**
	 * Queries quote lines of this inquiry in entry status A, ordered by tax price, then total tax
	 * amount, then price. The billstatus condition from buildCondition is replaced here by "="
	 * "C", since both use the same key.
	 */
	private Map<String, Object> getQuoteByInquiry(String inquiryNo) {
		Map<String, Map<String, Object>> quoParams = buildCondition();

		Map<String, Object> inquiryNoMap = new HashMap<>(16);
		inquiryNoMap.put("=", inquiryNo);
		quoParams.put("inquiryno", inquiryNoMap);
		Map<String, Object> entryStatusMap = new HashMap<>(16);
		entryStatusMap.put("=", "A");
		quoParams.put("materialentry.entrystatus", entryStatusMap);
		Map<String, Object> statusMap = new HashMap<>(16);
		statusMap.put("=", "C");
		quoParams.put("billstatus", statusMap);
		String orderBys = "materialentry.taxprice,sumtaxamount,materialentry.price";
		return getQuoteByInquiry("sou_quote", quoParams, orderBys);
	}

	/**
	 * Returns a mutable map from field name to operator-value pairs, seeded with billstatus equal
	 * to the audited value.
	 */
	private Map<String, Map<String, Object>> buildCondition() {
		Map<String, Map<String, Object>> paramMap = new HashMap<>();
		Map<String, Object> statusMap = new HashMap<>(16);
		statusMap.put("=", BillStatusEnum.AUDIT.getVal());
		paramMap.put("billstatus", statusMap);
		return paramMap;
	}

	/**
	 * Runs one query over quote header and line fields and returns two collections. "quote" holds
	 * one plain row per quote line in orderBys order. "supplier" holds one row per supplier with
	 * its summed taxamount, ordered by that sum. The grouping works on a copy, so the original
	 * data set still yields the detail rows. calcQuoDetailsPrice uses the supplier order to number
	 * the quote1 to quote8 columns.
	 */
	public Map<String, Object> getQuoteByInquiry(String entityName, Map<String, Map<String, Object>> params, String orderBys) {
		ORM orm = ORM.create();
		StringBuilder selectFieldsSB = new StringBuilder();
		selectFieldsSB
				.append("id billid,exchrate exchrate,billno,inquiryno,turns,supplier.name supplierName,supplier.simplename simplename,supplier.id supplier,curr.id curr,billdate,sumtax,sumtaxamount,sumamount,sumcost,totalamount,")
				.append("materialentry.id entryid,materialentry.material material,materialentry.unit unit,materialentry.qty qty,materialentry.price price,materialentry.basicqty basicqty,materialentry.basicunit basicunit,materialentry.minorderqty minorderqty,materialentry.purleadday purleadday,")
				.append("materialentry.prbillid prbillid,materialentry.srcbillid srcbillid,materialentry.srcentryid srcentryid,materialentry.prentryid prentryid,materialentry.materialdesc materialdesc,materialentry.entryrcvorg entryrcvorg, materialentry.entryreqorg entryreqorg,")
				.append("materialentry.taxprice taxprice,materialentry.taxrateid taxrateid,materialentry.taxrate taxrate,materialentry.taxamount taxamount,loccurr.amtprecision amtprecision,loccurr.priceprecision priceprecision,auditdate");
		DataSet dataSet = ORMUtil.queryDataSet(entityName, selectFieldsSB.toString(), params, orderBys);

		DataSet dataSetForSup = dataSet.copy();
		GroupbyDataSet groupDataSet = dataSetForSup.groupBy(new String[] { "supplier", "supplierName", "simplename" });
		groupDataSet.sum("taxamount");
		DynamicObjectCollection supplierCols = orm.toPlainDynamicObjectCollection(groupDataSet
				.finish().orderBy(new String[] { "taxamount" }));
		DynamicObjectCollection cols = orm.toPlainDynamicObjectCollection(dataSet);
		Map<String, Object> dataMap = new HashMap<>(16);
		dataMap.put("supplier", supplierCols);
		dataMap.put("quote", cols);

		return dataMap;
	}
}
