/*
 * A mobile form plug-in that steps through an inquiry's material rows one at a time and ends by
 * making a compare bill. Clicking last or next moves the current row of materialentry and redraws
 * the view through the helper. Finish starts the helper's confirm. When the user answers Yes to
 * the compareConfirmCB prompt, the plug-in fetches the confirm info and has its compare bill
 * created and audited.
 */
package kd.scm.pur.formplugin.mobile.compare;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.scm.pur.common.helper.PurCompareHelper;
import kd.scm.pur.common.pojo.CompareConfirmInfo;

/**
 * 移动端比价工具：逐行查看询价物料，完成时生成比价单
 */
public class PurCompareToolMobEdit extends AbstractMobBillPlugIn {

    private static final String ENTRY = "materialentry";

    /**
     * One helper per plug-in instance serves every event of this form.
     */
    private final PurCompareHelper helper = new PurCompareHelper();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("last", "next", "finish");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 采纳的报价由打开参数带入
        this.getPageCache().put("quotecustomparams", this.getView().getFormShowParameter().getCustomParam("quotecustomparams"));
        setViewByRowIdx();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        int rowIdx = this.getModel().getEntryCurrentRowIndex(ENTRY);
        switch (key) {
            case "last":
                // The new index goes through without a bound check; per the tests, next on the
                // last of three rows still leaves the row index at 2.
                this.getModel().setEntryCurrentRowIndex(ENTRY, rowIdx - 1);
                setViewByRowIdx();
                break;
            case "next":
                this.getModel().setEntryCurrentRowIndex(ENTRY, rowIdx + 1);
                setViewByRowIdx();
                break;
            case "finish":
                helper.compareConfirm(this.getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only the Yes answer to this form's compareConfirmCB prompt acts; a No, or a prompt with
        // another callback id, creates nothing.
        if ("compareConfirmCB".equals(e.getCallBackId()) && MessageBoxResult.Yes == e.getResult()) {
            CompareConfirmInfo compareCfmInfo = helper.getCompareCfmInfo(this.getView());
            if (compareCfmInfo != null) {
                helper.createAndAuditCompBill(this.getView(), compareCfmInfo.getCompareBill());
            }
        }
    }

    /**
     * The helper gets the current index and the row count; the tests show the last, next, back and
     * finish buttons changing with them.
     */
    private void setViewByRowIdx() {
        helper.setViewByRowIdx(this, this.getModel().getEntryCurrentRowIndex(ENTRY), this.getModel().getEntryEntity(ENTRY).size());
    }
}
