/*
 * Drives the mobile batch-receive form on a seeded in-memory host. Tests open it for a purchase
 * bill, edit rows and click receive, then check the log, page cache, button states and stored
 * receipt bills. Some tests start a local stub ERP and point the system property named by
 * Example.EAS_URL at it, which moves rule loading and receiving to that server. After each test
 * the property is cleared and any stub is stopped, so later tests run locally.
 */
package kd.scm.pur.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import erpstub.ErpServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Example;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;

class PurBatReceiveMobilePluginTest {

    /**
     * Stays null unless the test started the stub ERP, so stopErp only stops a server that exists.
     */
    private HttpServer erp;

    @BeforeEach
    void seed() {
        Host.seed("example-data.json");
    }

    @AfterEach
    void stopErp() {
        System.clearProperty(Example.EAS_URL);
        if (erp != null) {
            erp.stop(0);
        }
    }

    private static FormView open(Object... params) {
        return FormView.open(Example.RECEIVE_FORM, Example.params(params));
    }

    private void startErp() throws Exception {
        // The stub knows one rule, RC01; its actual port is read from the server after it starts
        // and written into the property.
        erp = ErpServer.start(Collections.singletonMap("RC01", "EAS采购收货"));
        System.setProperty(Example.EAS_URL, "http://127.0.0.1:" + erp.getAddress().getPort());
    }

    private static Object row(FormView view, int row, String field) {
        return Host.show(view.getModel().getValue(field, row));
    }

    @Test
    void openingIsCancelledWhenNoRowIsOpen() {
        // Bill 2 has only closed rows, so opening shows a message and closes the form.
        FormView view = open("pkId", "2");
        assertTrue(view.isClosed());
        assertTrue(view.getLog().contains("message: 当前单据所有行状态为已关闭，无法继续收货。"));
    }

    @Test
    void loadsHeaderAndOpenRowsWithDefaultWarehouse() {
        // Bill 1 shows its two open rows. The receive quantities are filled with 6 and 8, the most
        // each row can take per the later tests. The first row gets warehouse WH01 and location
        // L01.
        FormView view = open("pkId", "1");
        assertEquals("SO-001", view.getModel().getValue("billno"));
        assertEquals("ORG-P1", Host.show(view.getModel().getValue("org")));
        assertEquals(2, view.getModel().getEntryEntity("entryentity").size());
        assertEquals("1003 M003 PCS 8", row(view, 1, "entryid") + " " + row(view, 1, "material") + " " + row(view, 1, "basicunit") + " " + row(view, 1, "receiveqty"));
        assertEquals("6 WH01 L01", row(view, 0, "receiveqty") + " " + row(view, 0, "warehouse") + " " + row(view, 0, "location"));
        // Without fromType, qcode is cached and list is not; fromType "list" swaps the two.
        assertEquals("true", view.getPageCache().get("qcode"));
        assertNull(view.getPageCache().get("list"));
        FormView fromList = open("pkId", "1", "fromType", "list");
        assertEquals("true", fromList.getPageCache().get("list"));
        assertNull(fromList.getPageCache().get("qcode"));
    }

    @Test
    void ruleListHasTheEnabledRulesOrThePlaceholder() {
        // Without the ERP, the rule list holds the enabled local rules. With none, it falls back
        // to placeholder 500, and receive then errors while the toolbar stays enabled.
        assertTrue(open("pkId", "1").getLog().contains("combo botplist: 501=采购订单生成收货单"));
        Host.table("botp_crrule").clear();
        FormView view = open("pkId", "1");
        assertEquals("500", view.getModel().getValue("botplist"));
        view.click("mbarreceive");
        assertTrue(view.getLog().contains("error: 无可用转换规则无法生成收货单。"));
        assertTrue(view.isEnabled("mtoolbarap"));
    }

    @Test
    void ruleListComesFromTheErpOrFallsBackToThePlaceholder() throws Exception {
        // With the stub running, the list shows the ERP's rule and isEAS is cached; once the stub
        // stops, a fresh open falls back to 500.
        startErp();
        FormView view = open("pkId", "1");
        assertTrue(view.getLog().contains("combo botplist: RC01=EAS采购收货"));
        assertEquals("true", view.getPageCache().get("isEAS"));
        erp.stop(0);
        assertEquals("500", open("pkId", "1").getModel().getValue("botplist"));
    }

    @Test
    void warehouseLookupIsLimitedToTheOrgsWarehouses() {
        FormView view = open("pkId", "1");
        // The warehouse lookup lists the org's two warehouses; clearing the org empties it and
        // shows a message.
        assertEquals(2, view.lookup("warehouse").size());
        assertTrue(view.getLog().contains("lookup warehouse: WH01, WH02"));
        view.type("org", null);
        assertTrue(view.lookup("warehouse").isEmpty());
        assertTrue(view.getLog().contains("message: 收货单无收货方不能添加仓库。"));
    }

    @Test
    void locationLookupIsLimitedToTheRowsWarehouse() {
        FormView view = open("pkId", "1");
        // Row 1 with warehouse 2 sees one location, while row 0 keeps the two of its own
        // warehouse. No warehouse means no locations and a prompt.
        view.select("entryentity", 1);
        view.type("warehouse", 2);
        assertEquals(1, view.lookup("location").size());
        view.select("entryentity", 0);
        assertEquals(2, view.lookup("location").size());
        view.type("warehouse", null);
        assertTrue(view.lookup("location").isEmpty());
        assertTrue(view.getLog().contains("message: 请先设置仓库"));
    }

    @Test
    void plusAndMinusStepWithinTheOpenQuantity() {
        FormView view = open("pkId", "1");
        // Plus at the open quantity 6 stays at 6, and two minus then one plus gives 5, a step of
        // 1. Minus from 0.5 leaves it unchanged.
        view.click("addimg");
        assertEquals("6", row(view, 0, "receiveqty"));
        view.click("minimg");
        view.click("minimg");
        view.click("addimg");
        assertEquals("5", row(view, 0, "receiveqty"));
        view.type("receiveqty", new BigDecimal("0.5"));
        view.click("minimg");
        assertEquals("0.5", row(view, 0, "receiveqty"));
    }

    @Test
    void aQuantityAboveTheOpenOneIsReverted() {
        FormView view = open("pkId", "1");
        view.select("entryentity", 1);
        // 9 exceeds row 1's open quantity of 8, so the value reverts to 8 with a tip.
        view.type("receiveqty", 9);
        assertEquals("8", row(view, 1, "receiveqty"));
        assertTrue(view.getLog().contains("tip: 收货数量不能大于发货数量。"));
    }

    @Test
    void receivesLocallyIntoAuditedReceipts() {
        FormView view = open("pkId", "1");
        // Row 0 at 5 and row 1 at its default 8, with warehouse 2 and location 3, give two audited
        // receipts. Their rows are for source entries 101 and 201, and the success page lists both
        // receipt numbers.
        view.type("receiveqty", 5);
        view.select("entryentity", 1);
        view.type("warehouse", 2);
        view.type("location", 3);
        view.click("mbarreceive");
        StringBuilder rows = new StringBuilder();
        for (DynamicObject receipt : Host.table("im_purreceivebill").values()) {
            assertEquals("C", receipt.getString("billstatus"));
            receipt.getDynamicObjectCollection("billentry").forEach(r -> rows.append(r.get("srcentryid") + " " + Host.show(r.get("qty")) + " " + r.get("warehouse_id") + " " + r.get("location_id") + ";"));
        }
        assertEquals("101 5 1 1;201 8 2 3;", rows.toString());
        assertTrue(view.getLog().stream().anyMatch(l -> l.startsWith("show pbd_succeedtips") && l.contains("收货单号：IM_PURRECEIVEBILL-0001IM_PURRECEIVEBILL-0002")));
        // Opened directly, the form stays open with the toolbar re-enabled; opened from the list,
        // it closes after receiving.
        assertTrue(!view.isClosed() && view.isEnabled("mtoolbarap"));
        FormView fromList = open("pkId", "1", "fromType", "list");
        fromList.click("mbarreceive");
        assertTrue(fromList.isClosed());
    }

    @Test
    void localReceiveStopsWithoutRowsOrWhenThePushFails() {
        FormView view = open("pkId", "1");
        // All quantities at 0 give an error, and disabled rule 502 makes the push fail. Both cases
        // leave the toolbar enabled and store no receipt.
        view.type("receiveqty", 0);
        view.select("entryentity", 1);
        view.type("receiveqty", 0);
        view.click("mbarreceive");
        assertTrue(view.getLog().contains("error: 没有选择分录或者所选分录收货数量为0。"));
        assertTrue(view.isEnabled("mtoolbarap"));
        FormView disabled = open("pkId", "1");
        disabled.type("botplist", "502");
        disabled.click("mbarreceive");
        assertTrue(disabled.getLog().contains("error: 下推收货单失败 : no enabled rule 502rule 502 is missing or disabled。"));
        assertTrue(disabled.isEnabled("mtoolbarap"));
        assertTrue(Host.table("im_purreceivebill").isEmpty());
    }

    @Test
    void receivesOnTheErpAndShowsItsBillNumbersOrErrors() throws Exception {
        // With the stub, receiving the open rows under RC01 shows the ERP's bill numbers. Unknown
        // rule RC09 shows the stub's per-row errors joined by semicolons and re-enables the
        // toolbar.
        startErp();
        FormView view = open("pkId", "1");
        view.click("mbarreceive");
        assertTrue(view.getLog().contains("message: 收货成功"));
        assertTrue(view.getLog().stream().anyMatch(l -> l.startsWith("show pbd_succeedtips") && l.contains("收货单号：EAS-RC-PO-001EAS-RC-PO-002")));
        FormView unknown = open("pkId", "1");
        unknown.type("botplist", "RC09");
        unknown.click("mbarreceive");
        assertTrue(unknown.getLog().contains("message: unknown rule RC09 for PO-001;unknown rule RC09 for PO-002;"));
        assertTrue(unknown.getLog().contains("enable true: mtoolbarap"));
    }
}
